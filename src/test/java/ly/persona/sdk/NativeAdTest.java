/*
 * Exercises native ads through the Unity bridge. It covers loading with and without pre-caching,
 * downloading again a cached file that the server sends without a length, and rejecting replies
 * with no valid ad. It also covers impression and click reports and opening the store page.
 * Pre-cached files are compared byte for byte with the server's copies. Replies are written into
 * the server's data for one test and restored afterwards by the base class.
 */
package ly.persona.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import ly.persona.example.UnityHostExample;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class NativeAdTest extends HostTestBase {

    /** Two ads, the second without rating and privacy policy. */
    private static final String TWO_ADS = "{\"status\":\"ok\",\"result\":["
            + "{\"impressionId\":\"n1\",\"info\":{\"adId\":\"b1\",\"appId\":\"com.example.one\",\"appIcon\":\"{base}/files/icon.png\",\"rating\":4.5},"
            + "\"privacyPolicy\":{\"url\":\"{base}/privacy\",\"image\":\"{base}/files/pp.png\"},"
            + "\"assets\":[{\"id\":\"i1\",\"url\":\"{base}/files/image.png\",\"type\":\"image\"}]},"
            + "{\"impressionId\":\"n2\",\"info\":{\"adId\":\"b2\",\"appId\":\"com.example.two\",\"appIcon\":\"{base}/files/icon.png\","
            + "\"appDescription\":\"Second game\",\"reviews\":7}}]}";

    @Test
    public void loadWithPreCachingDownloadsTheFilesOfEveryAd() throws Exception {
        // Two ads are requested, and the query carries both the count and the creative type.
        write("sdk/native/native-2", TWO_ADS);
        UnityBridge.nativeLoad("Game", "native-2", true, "image", 2);

        JSONArray ads = new JSONObject(message("PrecacheNativeCallback")).getJSONArray("result");
        assertTrue(request("GET /sdk/native ").contains("numOfCampaigns=2&creativeType=image"));
        assertEquals(2, ads.length());
        JSONObject first = ads.getJSONObject(0);
        // The first ad has an image asset, a privacy-policy image and an icon, and each one is
        // reported at a local file path.
        assertSameFile("image.png", first.getJSONArray("assets").getJSONObject(0).getString("filePath"));
        assertSameFile("pp.png", first.getJSONObject("privacyPolicy").getString("filePath"));
        assertSameFile("icon.png", first.getJSONObject("info").getString("iconFilePath"));
        // The second ad has no privacy policy, so that key is absent from its JSON, while its icon
        // is still cached.
        JSONObject second = ads.getJSONObject(1);
        assertEquals("Second game", second.getJSONObject("info").getString("appDescription"));
        assertEquals(7, second.getJSONObject("info").getLong("reviews"));
        assertSameFile("icon.png", second.getJSONObject("info").getString("iconFilePath"));
        assertFalse(second.has("privacyPolicy"));
    }

    @Test
    public void aCachedFileOfUnknownSizeIsDownloadedAgain() throws Exception {
        // The stand-in sends an empty file chunked, without a length.
        write("files/empty.png", "");
        // The icon URL points at the empty file, and the pre-made cache folder below is named r1
        // to match this ad.
        write("sdk/native/native-r", "{\"status\":\"ok\",\"result\":[{\"impressionId\":\"r1\",\"info\":{\"adId\":\"r1\",\"appId\":\"com.example.r\",\"appIcon\":\"{base}/files/empty.png\"}}]}");
        File folder = new File(Personaly.getContext().getCacheDir(), "persona/r1");
        folder.mkdirs();
        // A stale copy under the same name. The server sends no length, so the cached size cannot
        // be confirmed and the file must be downloaded again, replacing "stale" with the empty
        // content.
        Files.write(new File(folder, "empty.png").toPath(), "stale".getBytes("UTF-8"));
        UnityBridge.nativeLoad("Game", "native-r", true, "all", 1);

        JSONObject ad = new JSONObject(message("PrecacheNativeCallback")).getJSONArray("result").getJSONObject(0);
        assertSameFile("empty.png", ad.getJSONObject("info").getString("iconFilePath"));
    }

    /**
     * Compares the bytes served under files/ with the bytes at the local path that the SDK
     * reported.
     */
    private static void assertSameFile(String served, String path) throws Exception {
        assertArrayEquals(Files.readAllBytes(data.resolve("files/" + served)), Files.readAllBytes(Paths.get(path)));
    }

    @Test
    public void loadWithoutPreCachingDownloadsNothing() throws Exception {
        // Without pre-caching, the ad data is still delivered but no file is requested from the
        // server.
        UnityBridge.nativeLoad("Game", "native-1", false, "all", 1);

        JSONObject ad = new JSONObject(message("PrecacheNativeCallback")).getJSONArray("result").getJSONObject(0);
        assertEquals("com.example.game", ad.getJSONObject("info").getString("appId"));
        assertEquals(0, count(server.requests, "GET /files/"));
    }

    @Test
    public void aReplyWithoutValidAdFails() throws Exception {
        // The first ad has an empty impression id and the second has no info, so neither is valid
        // and the load fails.
        write("sdk/native/native-bad", "{\"status\":\"ok\",\"result\":[{\"impressionId\":\"\",\"info\":{\"adId\":\"x\"}},{\"impressionId\":\"n3\"}]}");
        UnityBridge.nativeLoad("Game", "native-bad", true, "video", 2);

        assertEquals("native-bad", new JSONObject(message("FailureNativeCallback")).getString("placementId"));
    }

    @Test
    public void impressionAndClickReportsReachTheBackend() throws Exception {
        // Start, click and finish each post to the impression's path. The click's JSON extras
        // become query parameters, and finishing also asks canReward.
        UnityBridge.reportNativeAdImpressionStarted("native-1", "n-imp");
        request("POST /impressions/n-imp ");
        UnityBridge.reportNativeAdClicked("native-1", "n-imp", "{\"sub\":\"x\"}");
        request("POST /impressions/n-imp/click sub=x ");
        UnityBridge.reportNativeAdImpressionFinished("native-1", "n-imp");
        request("POST /impressions/n-imp/finished ");
        request("GET /canReward/native-1 ");

        server.requests.clear();
        // An empty impression id sends nothing for either start or finish.
        UnityBridge.reportNativeAdImpressionStarted("native-1", "");
        UnityBridge.reportNativeAdImpressionFinished("native-1", "");
        assertEquals(0, count(server.requests, "POST /impressions"));
    }

    @Test
    public void openGooglePlayOpensTheStoreAndRequestsTheTrackingUrl() throws Exception {
        // The tracking URL is requested and the store is opened as a market link.
        UnityBridge.openGooglePlayById("native-1", "com.example.game", server.getBase() + "/track/t1");

        request("GET /track/t1 ");
        Intent store = UnityHostExample.opened.get(0);
        assertEquals("market://details?id=com.example.game", store.getDataString());
        // The new-task flag lets the store open outside the caller's task.
        assertTrue((store.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }
}
