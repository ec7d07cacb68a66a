/*
 * Holds volatile values that are written and read on different threads. Personaly.init sets the
 * app id, package name and screen size through package-private setters, and public setters take
 * the user id and profile. InitResult.toRequestBody copies the app, user and profile values into
 * the init request, but the screen size is not part of it.
 */
package ly.persona.sdk;

/**
 * The app's, the user's and the device's values that the SDK sends to its backend.
 */
public final class Config {

    private volatile String appId;
    /**
     * Taken from the application context in Personaly.init.
     */
    private volatile String packageName;
    private volatile String advertisingId;
    /**
     * Pixel width from the display metrics at init, and zero until init has run.
     */
    private volatile int screenW;
    private volatile int screenH;
    private volatile String userId;
    private volatile String dateOfBirth;
    private volatile String gender;
    /**
     * Boxed, so null means no age was given.
     */
    private volatile Integer age;

    public String getAppId() {
        return appId;
    }

    void setAppId(String appId) {
        this.appId = appId;
    }

    public String getPackageName() {
        return packageName;
    }

    void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    /**
     * The Google advertising id; no advertising-id service is asked here, so it stays null.
     */
    public String getAdvertisingId() {
        return advertisingId;
    }

    public int getScreenW() {
        return screenW;
    }

    void setScreenW(int screenW) {
        this.screenW = screenW;
    }

    public int getScreenH() {
        return screenH;
    }

    void setScreenH(int screenH) {
        this.screenH = screenH;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getDateOfBirth() {
        return dateOfBirth;
    }

    public void setDateOfBirth(String dateOfBirth) {
        this.dateOfBirth = dateOfBirth;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public Integer getAge() {
        return age;
    }

    public void setAge(Integer age) {
        this.age = age;
    }
}
