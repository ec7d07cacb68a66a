/*
 * Parses a native-ad HTTP response into an HTML tag and an impression id plus the common Response
 * fields, and builds the placementId and campaignId request parameter maps. CampaignTracking
 * separately parses a campaign id and a tracking URL from a JSON string and checks that both are
 * present.
 */
package ly.persona.sdk;

import android.text.TextUtils;

import ly.persona.sdk.model.UrlMap;

import org.json.JSONObject;

class NativeAdData extends Response {

    public String impressionId;
    public String htmlTag;

    /**
     * Returns null when the response or its body is missing or the body is not valid JSON; absent
     * htmlTag or impressionId keys become empty strings through optString.
     */
    static NativeAdData fromResponse(HttpClient.HttpResponse buffer) {
        NativeAdData response = null;
        try {
            if (buffer != null && !TextUtils.isEmpty(buffer.getBody())) {

                JSONObject json = new JSONObject(buffer.getBody());
                response = new NativeAdData();
                response.code = buffer.getCode();
                response.htmlTag = json.optString("htmlTag");
                response.impressionId = json.optString("impressionId");
                // The inherited parseJson reads further fields from the same JSON object.
                response.parseJson(json);
            }
        } catch (Throwable error) {
            error.printStackTrace();
            response = null;
        }

        return response;
    }

    static UrlMap<String, Object> placementParams(String adId) {
        UrlMap<String, Object> map = new UrlMap<>();
        map.put("placementId", adId);
        return map;
    }

    static class CampaignTracking {

        public String campaignId;
        public String trackingUrl;

        public static CampaignTracking fromJson(String data) {

            if (TextUtils.isEmpty(data)) {
                return null;
            }

            CampaignTracking campaign = null;
            try {

                JSONObject json = new JSONObject(data);
                campaign = new CampaignTracking();
                campaign.campaignId = json.optString("campaignId");
                campaign.trackingUrl = json.optString("trackingUrl");

            } catch (Throwable error) {
                error.printStackTrace();
                campaign = null;
            }

            return campaign;
        }

        public static UrlMap<String, Object> campaignParams(String campaignId) {
            UrlMap<String, Object> map = new UrlMap<>();
            map.put("campaignId", campaignId);
            return map;
        }

        /**
         * Both campaignId and trackingUrl must be non-empty; since fromJson stores empty strings
         * for absent keys, an object parsed from {} is invalid.
         */
        public static boolean isValid(CampaignTracking tracking) {
            return tracking != null && !TextUtils.isEmpty(tracking.campaignId) && !TextUtils.isEmpty(tracking.trackingUrl);
        }
    }
}
