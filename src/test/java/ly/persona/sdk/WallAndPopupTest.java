/*
 * Drives the app wall, the offer wall and the popup offer through the Unity bridge against the
 * test ad server. It covers showing, click reports, closing, and failures for placements that have
 * nothing to show. Each page is checked through the shadow of the host's web view, and each close
 * must clear the showing state.
 */
package ly.persona.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.unity3d.player.UnityPlayer;

import ly.persona.example.UnityHostExample;

import org.json.JSONObject;
import org.junit.Test;

public class WallAndPopupTest extends HostTestBase {

    @Test
    public void appWallShowsReportsAValidClickAndCloses() throws Exception {
        // The app wall is shown without a separate load step, and showing posts its impression
        // start.
        UnityBridge.appWallShow("Game", "wall-1");
        request("POST /impressions/w-imp ");
        assertTrue(UnityBridge.appWallIsShowing("wall-1"));
        // The wall page is loaded into the web view as data built from the server's wall reply.
        assertTrue(shadowOf(UnityHostExample.webView()).getLastLoadDataWithBaseURL().data.contains("Game 7"));

        // A wall click without a trackingUrl is ignored, and no click report is sent.
        UnityHostExample.call("wallClick", "{\"campaignId\":\"c9\"}");
        assertEquals(0, count(server.requests, "POST /impressions/w-imp/click"));
        UnityHostExample.call("wallClick", "{\"campaignId\":\"c9\",\"trackingUrl\":\"https://t.example/9\"}");
        // With a tracking URL, the click posts campaignId as a parameter and opens that URL.
        request("POST /impressions/w-imp/click campaignId=c9 ");
        assertEquals("https://t.example/9", UnityHostExample.opened.get(0).getDataString());

        UnityHostExample.call("close");
        assertEquals("{\"placementId\":\"wall-1\"}", message("CloseAppWallCallback"));
        assertFalse(UnityBridge.appWallIsShowing("wall-1"));
    }

    @Test
    public void aPlacementWithoutWallFails() throws Exception {
        UnityBridge.appWallShow("Game", "wall-none");

        assertEquals("wall-none", new JSONObject(message("FailureAppWallCallback")).getString("placementId"));
        // No ad screen was started for the failed wall.
        assertEquals(null, UnityHostExample.shown);
    }

    @Test
    public void offerWallOpensItsPageWithTheClickIdRenamed() throws Exception {
        // The offer wall's extra parameters arrive as a JSON string.
        UnityBridge.offerWallShow("Game", "offer-1", "{\"clickId\":\"c7\"}");
        UnityHostExample.settle();

        String page = shadowOf(UnityHostExample.webView()).getLastLoadedUrl();
        // The page URL begins with the placement, app and user ids. The clickId parameter is sent
        // as pub_click_id and never under its own name.
        assertTrue(page, page.startsWith("https://vendor.example/offerwall?placementId=offer-1&appId=app-1&userId=user-1"));
        assertTrue(page, page.contains("pub_click_id=c7") && !page.contains("clickId="));
        assertTrue(UnityBridge.offerWallIsShowing("offer-1"));

        UnityHostExample.call("close");
        assertEquals("{\"placementId\":\"offer-1\"}", message("CloseOfferWallCallback"));
        assertFalse(UnityBridge.offerWallIsShowing("offer-1"));
    }

    @Test
    public void popupOfferLoadsShowsAndCloses() throws Exception {
        UnityBridge.popupOfferLoad("Game", "popup-1");
        // A popup load success carries an empty payload, unlike the campaign callback.
        assertEquals("", message("PrecachePopupOfferCallback"));
        assertTrue(UnityBridge.popupOfferIsReady("popup-1"));

        UnityBridge.popupOfferShow("popup-1");
        request("POST /impressions/p-imp ");
        // The popup page URL carries the offer's parameters as a form-encoded query, with spaces
        // sent as +.
        assertEquals("https://vendor.example/popup?title=Gold+pack&reward=500+coins",
                shadowOf(UnityHostExample.webView()).getLastLoadedUrl());
        assertTrue(UnityBridge.popupOfferIsShowing("popup-1"));
        UnityHostExample.call("click", "https://example.com/offer");
        request("POST /impressions/p-imp/click ");

        UnityHostExample.call("close");
        assertEquals("{\"placementId\":\"popup-1\"}", message("ClosePopupOfferCallback"));
        assertFalse(UnityBridge.popupOfferIsShowing("popup-1"));
        // Closing clears the loaded state, so the popup must be loaded again before it can show.
        assertFalse(UnityBridge.popupOfferIsReady("popup-1"));
    }

    @Test
    public void popupOfferFailsWithoutIdOrParametersAndCannotShowUnloaded() throws Exception {
        // An empty placement id fails without sending any request to the server.
        UnityBridge.popupOfferLoad("Game", "");
        message("FailurePopupOfferCallback");
        assertEquals(0, count(server.requests, "GET /offers"));

        // An offer with no parameters fails validation after the request, which gives the second
        // failure.
        write("offers/popup-empty", "{\"status\":\"ok\",\"impressionId\":\"e-imp\",\"offer\":{}}");
        UnityBridge.popupOfferLoad("Game", "popup-empty");
        request("GET /offers/popup-empty ");
        assertEquals(2, count(UnityPlayer.messages, "Game FailurePopupOfferCallback"));

        // Showing the unloaded popup fails a third time and opens nothing.
        UnityBridge.popupOfferShow("popup-empty");
        assertEquals(3, count(UnityPlayer.messages, "Game FailurePopupOfferCallback"));
        assertEquals(null, UnityHostExample.shown);
    }
}
