/*
 * Drives the video campaign placement through the Unity bridge against the test ad server. It
 * covers load, show, click and a close that rewards, a refused reward, a placement without a
 * campaign, an end card that fails to download, and the can-view check. Each step waits for the
 * Unity message or server request it expects, so the waits follow the order in which the SDK emits
 * them.
 */
package ly.persona.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.unity3d.player.UnityPlayer;

import ly.persona.example.UnityHostExample;

import org.json.JSONObject;
import org.junit.Test;

public class CampaignTest extends HostTestBase {

    /**
     * Campaign reply template: the first %s is the impression id and the second is the end-card
     * file under the server's files folder. write replaces {base} with the server address.
     */
    private static final String CAMPAIGN = "{\"status\":\"ok\",\"impressionId\":\"%s\",\"endCardUrl\":\"{base}/files/%s\",\"rewardedAmount\":5}";

    @Test
    public void loadShowClickAndCloseRewardTheUser() throws Exception {
        // video-1's campaign comes from the server's stored data. A successful load is announced
        // by PrecacheCampaignCallback with the placement id.
        UnityBridge.campaignLoad("Game", "video-1");
        assertEquals("{\"placementId\":\"video-1\"}", message("PrecacheCampaignCallback"));
        assertTrue(UnityBridge.campaignIsReady("video-1"));

        UnityBridge.campaignShow("video-1");
        // Showing posts the start of the campaign's impression.
        request("POST /impressions/c-imp ");
        assertTrue(UnityBridge.campaignIsShowing("video-1"));
        // The end card is loaded into the web view as data rather than from a URL.
        assertTrue(shadowOf(UnityHostExample.webView()).getLastLoadDataWithBaseURL().data.contains("Play the game"));

        // A click from the page both reports to the server and opens the link as a VIEW intent.
        UnityHostExample.call("click", "https://example.com/install");
        request("POST /impressions/c-imp/click ");
        Intent link = UnityHostExample.opened.get(0);
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://example.com/install", link.getDataString());

        // Closing sends the close callback and then reports the impression finished. A canReward
        // check follows, and the reward message carries amount 5.
        UnityHostExample.call("close");
        assertEquals("{\"placementId\":\"video-1\"}", message("CloseCampaignCallback"));
        request("POST /impressions/c-imp/finished ");
        request("GET /canReward/video-1 ");
        assertEquals(5, new JSONObject(message("DidReceiveRewardCampaignCallback")).getInt("amount"));
        assertFalse(UnityBridge.campaignIsShowing("video-1"));
        // After close the campaign is no longer ready, so it must be loaded again before another
        // show.
        assertFalse(UnityBridge.campaignIsReady("video-1"));
    }

    @Test
    public void noRewardWhenTheBackendSaysNo() throws Exception {
        write("campaigns/video-3", String.format(CAMPAIGN, "c3-imp", "endcard.html"));
        // The canReward reply is false, so no reward message may follow the close.
        write("canReward/video-3", "false");
        UnityBridge.campaignLoad("Game", "video-3");
        message("PrecacheCampaignCallback");
        UnityBridge.campaignShow("video-3");
        request("POST /impressions/c3-imp ");
        UnityHostExample.call("close");

        message("CloseCampaignCallback");
        // count settles pending work before counting, so a late reward message would still be
        // counted.
        request("GET /canReward/video-3 ");
        assertEquals(0, count(UnityPlayer.messages, "Game DidReceiveRewardCampaignCallback"));
    }

    @Test
    public void aPlacementWithoutCampaignFailsToLoadAndToShow() throws Exception {
        UnityBridge.campaignLoad("Game", "video-none");
        assertEquals("video-none", new JSONObject(message("FailureCampaignCallback")).getString("placementId"));

        UnityBridge.campaignShow("video-none");
        // Showing a placement that never loaded fails too, giving a second failure message.
        assertEquals(2, count(UnityPlayer.messages, "Game FailureCampaignCallback"));
        assertFalse(UnityBridge.campaignIsShowing("video-none"));

        CampaignAd ad = CampaignAd.get("video-none");
        // A failure is reported and the listener removed before count settles pending work; the
        // test checks that no third message results.
        ad.onFailed(new Exception("late"));
        ad.removeListener();
        assertEquals(2, count(UnityPlayer.messages, "Game FailureCampaignCallback"));
    }

    @Test
    public void anEndCardThatFailsFailsTheLoadAndIsReported() throws Exception {
        // The end-card file does not exist on the server, so its download fails and the load fails
        // with it.
        write("campaigns/video-404", String.format(CAMPAIGN, "c404-imp", "missing.html"));
        UnityBridge.campaignLoad("Game", "video-404");

        message("FailureCampaignCallback");
        assertFalse(UnityBridge.campaignIsReady("video-404"));
        // The failure goes to logError with a description and the user id from the profile that
        // HostTestBase sets at init.
        String report = request("POST /logError ");
        assertTrue(report, report.contains("Error on backend side") && report.contains("\"userId\":\"user-1\""));
    }

    @Test
    public void canViewAnswersWithTheBackendsWord() throws Exception {
        // The answer comes from the server: true for video-1 and false for an unknown placement.
        UnityBridge.campaignCanView("Game", "video-1");
        assertEquals("{\"placementId\":\"video-1\",\"canView\":true}", message("CanViewCampaignCallback"));

        // Cleared so the second message() call cannot match the first answer.
        UnityPlayer.messages.clear();
        UnityBridge.campaignCanView("Game", "video-unknown");
        assertEquals("{\"placementId\":\"video-unknown\",\"canView\":false}", message("CanViewCampaignCallback"));
    }
}
