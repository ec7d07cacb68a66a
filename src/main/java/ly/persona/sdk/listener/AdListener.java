package ly.persona.sdk.listener;

import ly.persona.sdk.model.Impression;

/**
 * Callbacks of an ad, all delivered on the main thread; override the ones you need.
 */
public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdShowed() {
    }

    public void onAdClicked() {
    }

    public void onAdClosed() {
    }

    /**
     * The error is not always a PersonaError, so check its type before reading an error code.
     */
    public void onAdFailed(Throwable error) {
    }

    public void onAdRewarded(Impression impression) {
    }
}
