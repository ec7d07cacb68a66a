/*
 * Checks SDK initialization through the Unity bridge: the profile fields sent in the init request,
 * failure on a reply that is not JSON, and auto caching. After init, auto caching loads only the
 * video placements and reports a success or a failure for each. The base class has already
 * initialized once, so each init here is a second one.
 */
package ly.persona.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.unity3d.player.UnityPlayer;

import ly.persona.sdk.model.PersonaError;

import org.json.JSONObject;
import org.junit.Test;

public class InitTest extends HostTestBase {

    @Test
    public void initSendsTheProfileAndSucceeds() throws Exception {
        init("{\"userId\":\"u7\",\"age\":31,\"gender\":\"male\",\"dateOfBirth\":\"1990-02-03\"}");

        assertEquals("", message("ConfigureSuccess"));
        assertTrue(UnityBridge.isInitialized());
        String line = request("POST /init ");
        // The logged request line holds the body after the path, so parsing starts at the first
        // brace.
        JSONObject body = new JSONObject(line.substring(line.indexOf('{')));
        assertEquals("app-1", body.getString("appId"));
        assertEquals("u7", body.getString("userId"));
        assertEquals(31, body.getInt("age"));
        assertEquals("male", body.getString("gender"));
        assertEquals("1990-02-03", body.getString("dateOfBirth"));
    }

    @Test
    public void initFailsOnAReplyThatIsNotJson() throws Exception {
        // An HTML body cannot be parsed, so init fails with INIT_FAILED and no success message
        // follows.
        write("init", "<html>Bad gateway</html>");
        init(null);

        JSONObject error = new JSONObject(message("ConfigureFailure"));
        assertEquals(PersonaError.INIT_FAILED, error.getInt("errorCode"));
        assertEquals(0, count(UnityPlayer.messages, "Game ConfigureSuccess"));
    }

    @Test
    public void autoCachingLoadsEveryVideoPlacementAfterInit() throws Exception {
        // Four placements: two video types with campaigns, a rewarded video without a campaign,
        // and an app wall that auto caching must skip.
        write("init", "{\"status\":\"ok\",\"sessionId\":\"s2\",\"placements\":[{\"id\":\"video-1\",\"type\":\"rewarded_video\"},"
                + "{\"id\":\"video-2\",\"type\":\"video_interstitial\"},"
                + "{\"id\":\"video-none\",\"type\":\"rewarded_video\"},{\"id\":\"wall-1\",\"type\":\"app_wall\"}]}");
        // video-2 gets a copy of video-1's campaign so that its load succeeds.
        write("campaigns/video-2", new String(java.nio.file.Files.readAllBytes(data.resolve("campaigns/video-1")), "UTF-8"));
        UnityBridge.setAutoCaching(true);
        init(null);

        message("ConfigureSuccess");
        // Two successes, for video-1 and video-2; video-none fails instead.
        assertEquals(2, count(UnityPlayer.messages, "Game PrecacheCampaignCallback"));
        assertEquals(1, count(UnityPlayer.messages, "Game PrecacheCampaignCallback {\"placementId\":\"video-2\"}"));
        assertEquals("video-none", new JSONObject(message("FailureCampaignCallback")).getString("placementId"));
        assertEquals(1, count(UnityPlayer.messages, "Game FailureCampaignCallback"));
        // No campaign request names the app wall placement.
        assertEquals(0, count(server.requests, "GET /campaigns connectionType=wifi&placementId=wall-1"));
        assertTrue(UnityBridge.campaignIsReady("video-2"));
    }

    @Test
    public void withoutAutoCachingInitLoadsNothing() throws Exception {
        // The base class turned auto caching off, so this init requests no campaigns.
        init(null);

        message("ConfigureSuccess");
        assertEquals(0, count(server.requests, "GET /campaigns"));
    }
}
