/*
 * Parses a popup-offer HTTP response: trackingUrl, impressionId, the base status and error fields,
 * and an offer object in which every key becomes an OfferParam. isValid accepts a response only
 * when its offer has at least one parameter.
 */
package ly.persona.sdk;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import ly.persona.sdk.task.CollectionUtils;

import org.json.JSONObject;

class PopupResponse extends Response {
    public String trackingUrl;
    public String impressionId;
    public Offer offer;

    /**
     * Returns null for a null buffer, an empty body, invalid JSON, or an offer value that is not a
     * JSON object. A body without an offer key still parses, but offer stays null and so the
     * response fails isValid.
     */
    static PopupResponse parse(HttpClient.HttpResponse buffer) {

    	PopupResponse popupOffer = null;
    	
    	if (buffer != null && !TextUtils.isEmpty(buffer.getBody())){
            try {
                JSONObject json = new JSONObject(buffer.getBody());
                popupOffer = new PopupResponse();
                popupOffer.code = buffer.getCode();

                popupOffer.trackingUrl = json.optString("trackingUrl");
                popupOffer.impressionId = json.optString("impressionId");
                popupOffer.parseJson(json);

                if (json.has("offer")){
                    JSONObject offerObj = json.getJSONObject("offer");
                    popupOffer.offer = Offer.fromJson(offerObj);
                }
            } catch (Throwable ex) {
                popupOffer = null;
                ex.printStackTrace();
            }
    	}
        return popupOffer;
    }

    public static boolean isValid(PopupResponse popupOffer) {
        return popupOffer != null && popupOffer.offer != null &&
                CollectionUtils.isNotEmpty(popupOffer.offer.params);
    }

    public static class Offer {
        private String id;
        public List<OfferParam> params = new ArrayList<OfferParam>();
        private String htmlUrl;

        /**
         * Calling getId here fixes a random UUID at construction, so every Offer has an id that
         * does not change later. An "id" key in the JSON becomes a parameter, not this id.
         */
        public Offer() {
            getId();
        }

        public String getId() {
            if (TextUtils.isEmpty(id)) {
                id = UUID.randomUUID().toString();
            }
            return id;
        }

        public String getHtmlUrl() {
            return htmlUrl;
        }

        public void setHtmlUrl(String htmlUrl) {
            this.htmlUrl = htmlUrl;
        }

        /**
         * Values are read with getString, which turns numbers and booleans into text, so
         * {"reward": 5} gives the parameter ("reward", "5"). An empty object yields an Offer with
         * no params.
         */
        public static Offer fromJson(JSONObject obj) throws Throwable {

            Offer offer = null;
            if (obj != null) {
                offer = new Offer();

                Iterator<String> i = obj.keys();
                while (i.hasNext()) {
                    String key = i.next();
                    String value = obj.getString(key);
                    if (!TextUtils.isEmpty(key)) {
                        offer.params.add(new OfferParam(key, value));
                    }
                }
            }
            return offer;
        }
    }

    static class OfferParam {

        public String key;
        public String value;

        public OfferParam(String key, String value) {
            this.key = key;
            this.value = value;
        }
    }
}
