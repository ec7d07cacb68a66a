package ly.persona.sdk;

import android.text.TextUtils;

import org.json.JSONObject;

/**
 * The reply to /campaigns: one campaign with its end card and reward.
 */
final class Campaign extends Response {

    public String impressionId;
    public String endCardUrl;
    public int rewardedAmount;

    /**
     * Returns null for a missing or empty body and for unparsable JSON.
     */
    static Campaign parse(HttpClient.HttpResponse buffer) {
        Campaign campaign = null;
        if (buffer != null && !TextUtils.isEmpty(buffer.getBody())) {
            try {
                JSONObject json = new JSONObject(buffer.getBody());
                campaign = new Campaign();
                // The HTTP status is kept, so an error reply with a JSON body still parses and
                // carries its code.
                campaign.code = buffer.getCode();
                campaign.parseJson(json);
                // Missing keys give "" for the strings and 0 for the reward.
                campaign.impressionId = json.optString("impressionId");
                campaign.endCardUrl = json.optString("endCardUrl");
                campaign.rewardedAmount = json.optInt("rewardedAmount");
            } catch (Throwable ex) {
                campaign = null;
                ex.printStackTrace();
            }
        }
        return campaign;
    }
}
