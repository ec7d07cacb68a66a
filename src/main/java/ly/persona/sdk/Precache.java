/*
 * After init, starts a campaign load for each placement whose type is rewarded_video or
 * video_interstitial and skips all other types; nothing happens once setEnabled(false) has been
 * called.
 */
package ly.persona.sdk;

import java.util.List;

/**
 * Auto caching: after init, the video placements load their campaigns by themselves.
 */
final class Precache {

    /**
     * On by default; volatile so a change is seen by whichever thread calls start.
     */
    private static volatile boolean enabled = true;

    private Precache() {
    }

    static boolean isEnabled() {
        return enabled;
    }

    static void setEnabled(boolean enabled) {
        Precache.enabled = enabled;
    }

    static void start(List<InitResult.Placement> placements) {
        if (!enabled) {
            return;
        }
        for (InitResult.Placement placement : placements) {
            if ("rewarded_video".equals(placement.type) || "video_interstitial".equals(placement.type)) {
                CampaignAd.get(placement.id).load();
            }
        }
    }
}
