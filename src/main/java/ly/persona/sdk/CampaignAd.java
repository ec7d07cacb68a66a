/*
 * Loads a campaign in two backend steps on a background task, first the campaign reply and then
 * its end-card HTML, and keeps both for the ad activity, which reads them through getHtml and
 * getImpressionId. show starts the activity only after a load has succeeded, and the reward uses
 * the stored campaign's amount. Closing the activity clears the loaded flag, so the next show
 * needs a fresh load.
 */
package ly.persona.sdk;

import ly.persona.sdk.listener.AdListener;
import ly.persona.sdk.model.CanViewCallback;
import ly.persona.sdk.model.Impression;
import ly.persona.sdk.model.PersonaError;
import ly.persona.sdk.task.TaskRunner;

/**
 * A video campaign of one placement: loads its campaign and end card, shows it and rewards the
 * user.
 */
final class CampaignAd extends AdPresenter<CampaignAd, AdListener> {

    private volatile Campaign campaign;
    private volatile String html;

    static CampaignAd get(String adId) {
        return get(CampaignAd.class, adId);
    }

    @Override
    protected void load() {
        setLoading(true);
        TaskRunner.execute(new TaskRunner.Task("CAMPAIGN", 0, "") {
            @Override
            public void run() {
                RestClient restClient = AdService.getInstance().restClient;
                Campaign result = restClient.requestCampaigns(getAdId(), 1, null);
                // The end card is fetched only for a non-null, non-error campaign reply and stays
                // null otherwise, so a missing campaign and a missing end card both end in NO_AD.
                String endCard = result == null || Response.isErrorResponse(result) ? null : restClient.getEndCardHtml(result.endCardUrl);
                // Loading is cleared before either outcome is reported.
                setLoading(false);
                if (endCard == null) {
                    onFailed(PersonaError.create(PersonaError.NO_AD, null));
                    return;
                }
                campaign = result;
                html = endCard;
                setLoaded(true);
                notifyLoaded();
            }
        });
    }

    @Override
    protected void show() {
        if (isReady()) {
            startAdActivity();
        } else {
            onFailed(PersonaError.create(PersonaError.NOT_READY, null));
        }
    }

    void canView(final CanViewCallback callback) {
        TaskRunner.execute(new TaskRunner.Task("CAN_VIEW", 0, "") {
            @Override
            public void run() {
                final boolean canView = AdService.getInstance().restClient.canView(getAdId());
                // The network check runs on the task's thread, and its answer is handed to the
                // callback on the main thread.
                runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.canView(canView);
                    }
                });
            }
        });
    }

    @Override
    public boolean isReady() {
        return super.isReady() && isLoaded();
    }

    @Override
    String getHtml() {
        return html;
    }

    @Override
    String getImpressionId() {
        return campaign != null ? campaign.impressionId : null;
    }

    @Override
    protected void justRewardUser() {
        AdListener listener = getListener();
        if (listener != null) listener.onAdRewarded(new Impression(campaign.rewardedAmount));
    }

    @Override
    void onActivityFinished() {
        setLoaded(false);
    }
}
