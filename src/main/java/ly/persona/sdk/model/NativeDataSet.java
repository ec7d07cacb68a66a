/*
 * A read-only view of one native ad. Each of the icon, image, video and privacy policy has a URL
 * getter, and all but the privacy policy also have a local file-path getter. Beside these are app
 * details, rating and reviews, the call to action, tracking and identifying ids, and flags for
 * caching, use and data presence.
 */
package ly.persona.sdk.model;

/**
 * One native ad as the app reads it: texts, links and, once pre-cached, local file paths.
 */
public interface NativeDataSet {

    String getIconFilePath();

    String getImageFilePath();

    String getVideoFilePath();

    String getIconUrl();

    String getImageUrl();

    String getVideoUrl();

    String getCreativeType();

    boolean isPreCached();

    boolean wasUsed();

    String getAppName();

    String getAppDescription();

    String getAppDeveloper();

    float getRating();

    long getReviews();

    String getCTA();

    String getLandingPage();

    String getAppId();

    String getAdId();

    String getTrackingUrl();

    String getPlacementId();

    String getImpressionId();

    String getPrivacyPolicyUrl();

    String getPrivacyPolicyFilePath();

    String getPrivacyPolicyImageUrl();

    boolean hasData();
}
