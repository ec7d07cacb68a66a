/*
 * Holds the shared state of one ad placement: its id, volatile loading/loaded/showing/cancelled
 * flags, optional server parameters and a listener. The fluent setters all return the subclass
 * type T. Subclasses override load, show and getHtml. getUrlParameters turns the server parameters
 * into request parameters, onFailed logs an error and hands it to the listener on the main thread,
 * and dispose clears the listener, the flags and the id.
 */
package ly.persona.sdk;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.CallSuper;
import android.text.TextUtils;

import java.util.Map;

import ly.persona.sdk.listener.AdListener;
import ly.persona.sdk.model.UrlMap;
import ly.persona.sdk.task.CollectionUtils;

/**
 * T must be the concrete subclass itself, because the fluent setters cast this to T unchecked; a
 * mismatched T fails with ClassCastException at the caller's assignment.
 */
abstract class AbstractAd<T, L extends AdListener> {

    /**
     * These flags are volatile, so a write from a loading thread is seen by the main thread
     * without locking; each one is set and read on its own, with no combined check.
     */
    private volatile String adId;
    private volatile boolean loading;
    private volatile boolean loaded;
    private volatile boolean showing;
    private volatile boolean cancelled;

    private Map<String, String> serverParams;
    private L listener;

    protected void load() {
    }

    protected void show() {
    }

    String getHtml() {
        return null;
    }

    void setShowing(boolean showing) {
        this.showing = showing;
    }

    T setAd(String adId) {
        setAdId(adId);

        return (T) this;
    }

    void setAdId(String adId) {
        this.adId = adId;
    }

    public String getAdId() {
        return adId;
    }

    public boolean isShowing() {
        return this.showing;
    }

    boolean isLoaded() {
        return this.loaded;
    }

    void setLoaded(boolean loaded) {
        this.loaded = loaded;
    }

    public boolean isLoading() {
        return loading;
    }

    void setLoading(boolean loading) {
        this.loading = loading;
    }

    boolean isCancelled() {
        return cancelled;
    }

    /**
     * Only sets cancelled; nothing in this class clears it again, so isCancelled stays true after
     * dispose.
     */
    void cancelTasks() {
        this.cancelled = true;
    }

    public Map<String, String> getServerParams() {
        return this.serverParams;
    }

    public T setServerParams(Map<String, String> customParams) {
        this.serverParams = customParams;

        return (T) this;
    }

    public T clearServerParams() {
        this.serverParams = null;

        return (T) this;
    }

    /*----------------------------------------------[ Request Utilities ]----------------------------------------------*/

    final UrlMap<String, Object> getUrlParameters() {
        // Builds a fresh map on each call and copies only entries whose key and value are both
        // non-empty: {"a":"1","b":""} yields just a=1. Any error is printed, and the entries
        // copied so far are returned.
        UrlMap<String, Object> params = new UrlMap<>();
        try {
            // Reading the field once into a local keeps the loop on one map even if
            // setServerParams or clearServerParams runs at the same time.
            Map<String, String> customParameters = serverParams;
            if (CollectionUtils.isNotEmpty(customParameters)) {
                for (Map.Entry<String, String> entry : customParameters.entrySet()) {
                    String key = entry.getKey();
                    String value = entry.getValue();

                    if(!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)){
                        params.put(key, value);
                    }
                }
            }
        } catch (Throwable error) {
            error.printStackTrace();
        }
        return params;
    }


    /*------------------------------------------------[ Logging Utilities ]--------------------------------------------*/

    void logTest(String message){
        Logger.logInfoWithTag(AdService.getInstance().getLogTag(), message);
    }

    /*------------------------------------------------[ Lifecycle ]----------------------------------------------------*/

    @CallSuper
    protected void dispose() {
        // The listener is dropped first, so a failure posted after this point finds no listener
        // and is not delivered.
        removeListener();

        cancelTasks();

        setLoading(false);

        setLoaded(false);

        setAdId(null);
    }

    /*-------------------------------------------------[ Listeners]----------------------------------------------------*/

    public boolean isReady() {
        // Reports only whether the SDK has been initialized, not whether this ad has loaded.
        return Personaly.isInitialized();
    }

    public T setListener(L listener) {
        this.listener = listener;

        return (T) this;
    }

    L getListener() {
        return this.listener;
    }

    public void removeListener() {
        this.listener = null;
    }

    void onFailed(String message, Throwable error) {
        Logger.logExceptionWithMessage(message, error);
        notifyFailure(error);
    }

    void onFailed(Throwable error) {
        Logger.logException(error);
        notifyFailure(error);
    }

    private void notifyFailure(final Throwable error) {
        // The early null check only skips posting when no listener is set; the callback itself
        // runs on the main looper, whichever thread reported the failure.
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // A listener removed before the Runnable runs gets no callback.
                    L adListener = getListener();
                    if (adListener != null) {
                        adListener.onAdFailed(error);
                    }
                }
            });
        }
    }
}
