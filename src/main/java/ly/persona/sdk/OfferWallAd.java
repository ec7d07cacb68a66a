/*
 * Builds the offer wall page URL with the placement, app and user ids, but only when the ad is
 * ready, and then starts the ad activity. The activity loads that page through getPageUrl instead
 * of loading HTML.
 */
package ly.persona.sdk;

import ly.persona.sdk.listener.AdListener;
import ly.persona.sdk.model.PersonaError;
import ly.persona.sdk.model.UrlMap;

/**
 * The offer wall of one placement: the offer wall page of the PERSONA environment.
 */
final class OfferWallAd extends AdPresenter<OfferWallAd, AdListener> {

    private volatile String pageUrl;

    static OfferWallAd get(String adId) {
        return get(OfferWallAd.class, adId);
    }

    @Override
    protected void show() {
        if (!isReady()) {
            onFailed(PersonaError.create(PersonaError.NOT_READY, null));
            return;
        }
        UrlMap<String, Object> params = new UrlMap<>();
        params.put("placementId", getAdId());
        params.put("appId", Personaly.CONFIG.getAppId());
        params.put("userId", Personaly.CONFIG.getUserId());
        // The URL is rebuilt on every show, so a user id changed since the last show is picked up.
        pageUrl = personaPageUrl("/offerwall", params);
        startAdActivity();
    }

    @Override
    String getPageUrl() {
        return pageUrl;
    }
}
