/*
 * Loads one placement's popup offer on a background task, keeps the parsed response, and on show
 * turns the offer's key-value parameters into the query of the popup page before starting the ad
 * activity. Loading raises the loading flag during the request. It sets the loaded flag only when
 * the response passes validation, and isReady needs both that flag and the base readiness. When
 * the activity finishes, the loaded flag is cleared, so the offer must be loaded again before the
 * next show.
 */
package ly.persona.sdk;

import ly.persona.sdk.listener.AdListener;
import ly.persona.sdk.model.PersonaError;
import ly.persona.sdk.model.UrlMap;
import ly.persona.sdk.task.TaskRunner;

/**
 * The popup offer of one placement: loads the offer, then shows the popup page of the PERSONA
 * environment with the offer's parameters.
 */
final class PopupOfferAd extends AdPresenter<PopupOfferAd, AdListener> {

    /**
     * Written on the loader thread and read on show and by the getters, hence volatile; null until
     * the first valid response arrives.
     */
    private volatile PopupResponse popup;

    static PopupOfferAd get(String adId) {
        return get(PopupOfferAd.class, adId);
    }

    @Override
    protected void load() {
        setLoading(true);
        TaskRunner.execute(new TaskRunner.Task("POPUP_OFFER", 0, "") {
            @Override
            public void run() {
                PopupResponse response = AdService.getInstance().restClient.getPopupOffers(getAdId());
                // Cleared before the validity check, so a failed request also leaves the ad no
                // longer loading.
                setLoading(false);
                if (!PopupResponse.isValid(response)) {
                    onFailed(PersonaError.create(PersonaError.NO_AD, null));
                    return;
                }
                popup = response;
                setLoaded(true);
                notifyLoaded();
            }
        });
    }

    @Override
    protected void show() {
        if (!isReady()) {
            onFailed(PersonaError.create(PersonaError.NOT_READY, null));
            return;
        }
        UrlMap<String, Object> params = new UrlMap<>();
        for (PopupResponse.OfferParam param : popup.offer.params) {
            params.put(param.key, param.value);
        }
        // The built URL is kept on the offer, which is where getPageUrl reads it for the activity.
        popup.offer.setHtmlUrl(personaPageUrl("/popup", params));
        startAdActivity();
    }

    @Override
    public boolean isReady() {
        return super.isReady() && isLoaded();
    }

    @Override
    String getPageUrl() {
        return popup != null ? popup.offer.getHtmlUrl() : null;
    }

    @Override
    String getImpressionId() {
        return popup != null ? popup.impressionId : null;
    }

    @Override
    void onActivityFinished() {
        setLoaded(false);
    }
}
