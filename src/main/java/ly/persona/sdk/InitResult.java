/*
 * Parses the /init reply into a session id and a list of placements, and builds the /init request
 * body from Personaly.CONFIG. Any JSON or parsing failure discards the whole result instead of
 * returning part of it.
 */
package ly.persona.sdk;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The reply to /init: the session and the app's placements.
 */
final class InitResult extends Response {

    public String sessionId;
    public final List<Placement> placements = new ArrayList<>();

    /**
     * Returns null for a missing or empty body and for unparsable JSON.
     */
    static InitResult parse(HttpClient.HttpResponse buffer) {
        InitResult result = null;
        if (buffer != null && !TextUtils.isEmpty(buffer.getBody())) {
            try {
                JSONObject json = new JSONObject(buffer.getBody());
                result = new InitResult();
                // The HTTP status is copied before parseJson, so an error reply with a JSON body
                // still yields a result, which callers check with Response.isErrorResponse.
                result.code = buffer.getCode();
                result.parseJson(json);
                result.sessionId = json.optString("sessionId");

                JSONArray placements = json.optJSONArray("placements");
                // A missing placements array leaves the list empty, while an entry that is not an
                // object throws and makes the whole parse return null.
                for (int i = 0; placements != null && i < placements.length(); i++) {
                    JSONObject item = placements.getJSONObject(i);
                    Placement placement = new Placement();
                    // optString gives an empty string for a missing id or type.
                    placement.id = item.optString("id");
                    placement.type = item.optString("type");
                    result.placements.add(placement);
                }
            } catch (Throwable ex) {
                result = null;
                ex.printStackTrace();
            }
        }
        return result;
    }

    /**
     * The app, the device and the user profile from Personaly.CONFIG.
     */
    static String toRequestBody() throws Throwable {
        Config cfg = Personaly.CONFIG;
        JSONObject json = new JSONObject();
        json.put("appId", cfg.getAppId());
        json.put("userId", cfg.getUserId());
        json.put("googleAdId", cfg.getAdvertisingId());
        json.put("package", cfg.getPackageName());
        json.put("dateOfBirth", cfg.getDateOfBirth());
        json.put("gender", cfg.getGender());
        json.put("age", cfg.getAge());
        return json.toString();
    }

    static class Placement {

        public String id;
        public String type;
    }
}
