/*
 * Unit checks of parsing and request-building rules that need no server. They cover query string
 * building, response and error-body handling, native ad validity, and how a profile update
 * replaces the configuration and feeds error reports.
 */
package ly.persona.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import ly.persona.sdk.model.UrlMap;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ParsingRulesTest {

    @Test
    public void queriesRepeatCachedIdsSkipBlanksAndSendOnlyKnownCreativeTypes() {
        // Blank cached ids are skipped and each remaining id repeats its key. The space in "p 1"
        // is form-encoded as +, and VIDEO is lower-cased.
        CampaignParams params = new NativeAdResponse.CreativeParams("wifi", "p 1", 2, "VIDEO", Arrays.asList("a", "", "b"));
        assertEquals("?connectionType=wifi&placementId=p+1&numOfCampaigns=2&cachedCampaignIds=a&cachedCampaignIds=b&creativeType=video",
                params.toParams().toQueryParams());
        // Null fields are left out, and the creative type "all" is not sent.
        assertEquals("?placementId=p", new NativeAdResponse.CreativeParams(null, "p", null, "all", null).toParams().toQueryParams());

        // A map whose only value is null yields an empty string, not a lone question mark.
        UrlMap<String, Object> onlyNulls = new UrlMap<>();
        onlyNulls.put("key", null);
        assertEquals("", onlyNulls.toQueryParams());
    }

    @Test
    public void responsesKeepErrorBodiesAndDropUnreadableOnes() {
        // The body of a 404 reply is kept as the error text even though it is not JSON.
        Response notFound = Response.parseResponse(new HttpClient.HttpResponse(404, "Not found"));
        assertEquals("Not found", notFound.error);
        assertTrue(Response.isErrorResponse(notFound));
        // A 200 reply that is not JSON parses to null.
        assertNull(Response.parseResponse(new HttpClient.HttpResponse(200, "<html>")));
        assertFalse(Response.isErrorResponse(Response.parseResponse(new HttpClient.HttpResponse(200, "{\"status\":\"ok\"}"))));

        // An empty campaign body gives null, and a placement entry that is not an object makes the
        // whole init result null.
        assertNull(Campaign.parse(new HttpClient.HttpResponse(200, "")));
        assertNull(InitResult.parse(new HttpClient.HttpResponse(200, "{\"placements\":[1]}")));
        // A popup reply without an offer parses but does not pass validation.
        assertFalse(PopupResponse.isValid(PopupResponse.parse(new HttpClient.HttpResponse(200, "{\"status\":\"ok\"}"))));
    }

    @Test
    public void nativeAdsNeedInfoAdIdAndImpressionId() {
        // A native reply without a result list parses to null.
        assertNull(NativeAdResponse.parse(new HttpClient.HttpResponse(200, "{\"status\":\"ok\"}")));
        NativeAdResponse response = NativeAdResponse.parse(new HttpClient.HttpResponse(200,
                "{\"result\":[{\"impressionId\":\"i\"},{\"impressionId\":\"i\",\"info\":{\"adId\":\"a\",\"rating\":\"x\"}}]}"));
        assertTrue(NativeAdResponse.isInvalid(response.ads.get(0)));
        assertTrue(NativeAdResponse.isValid(response.ads.get(1)));
        assertEquals(0f, response.ads.get(1).getRating(), 0f);
    }

    @Test
    public void theProfileOverwritesMissingFieldsAndIgnoresBadJson() throws Exception {
        // Each setConfig replaces the whole profile, so u2 resets age to 0 and gender to empty;
        // invalid JSON is ignored, leaving u2 in place.
        UnityBridge.setConfig("{\"userId\":\"u1\",\"age\":20,\"gender\":\"f\"}");
        UnityBridge.setConfig("{\"userId\":\"u2\"}");
        UnityBridge.setConfig("{not json");
        assertEquals("u2", Personaly.CONFIG.getUserId());
        assertEquals(Integer.valueOf(0), Personaly.CONFIG.getAge());
        assertEquals("", Personaly.CONFIG.getGender());

        // The report carries the current user id, the given description, and a log containing the
        // exception's message.
        JSONObject report = new JSONObject(ErrorReport.buildErrorJson(new IllegalStateException("boom"), "Loading failed"));
        assertEquals("u2", report.getString("userId"));
        assertEquals("Loading failed", report.getString("description"));
        assertTrue(report.getString("log").contains("boom"));
    }
}
