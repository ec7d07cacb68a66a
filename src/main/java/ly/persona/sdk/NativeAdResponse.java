/*
 * Parses a native-ad HTTP response into a list of NativeAd entries. Each entry is built from an
 * AdInfo, an optional PrivacyPolicy and its image and video Creative assets, and toJson writes the
 * entries back with local file paths added. Parsing is lenient: missing string keys become empty
 * strings and numbers default to 0, so validity is checked separately through isValid or hasData.
 * CreativeParams extends the campaign request parameters with a normalized creative type, and
 * NativeAd exposes its nested data through the NativeDataSet getters.
 */
package ly.persona.sdk;

import android.text.TextUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import ly.persona.sdk.model.NativeDataSet;
import ly.persona.sdk.model.UrlMap;

import ly.persona.sdk.task.JsonUtils;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeAdResponse extends Response{

    public final List<NativeAd> ads = new ArrayList<NativeAd>();

    /**
     * Returns null when buffer is null, when the body is empty, or when anything in parsing
     * throws. A body without a result array leaves res null, so res.length() throws and the catch
     * returns null. An array element that is not a JSON object also gives null, through the failed
     * cast.
     */
    static NativeAdResponse parse(HttpClient.HttpResponse buffer) {

        NativeAdResponse resp = null;

        if (buffer != null && !TextUtils.isEmpty(buffer.getBody())) {
            try {
                resp = new NativeAdResponse();
                // code and status are set before the ads are read, but a later failure still
                // discards the whole response.
                resp.code = buffer.getCode();
                JSONObject jobj = new JSONObject(buffer.getBody());
                resp.parseJson(jobj);

                JSONArray res = jobj.optJSONArray("result");

                for (int i = 0; i < res.length(); i++) {
                    JSONObject jObject = (JSONObject) res.get(i);
                    NativeAd entry = NativeAd.fromJson(jObject);
                    // NativeAd.fromJson returns null only for a null object, so entries are added
                    // without any validity check.
                    if (entry != null) {
                        resp.ads.add(entry);
                    }
                }
            } catch (Throwable throwable) {
                resp = null;
                throwable.printStackTrace();
            }
        }

        return resp;
    }

    /**
     * Writes the same keys that fromJson reads, plus filePath and iconFilePath, which fromJson
     * never fills. Those paths appear only if they were assigned before this call, because
     * JSONObject.put drops keys whose value is null.
     */
    JSONObject toJson(String placementId) throws Throwable {
        JSONObject root = new JSONObject();
        root.put("placementId", placementId);
        JSONArray ads = new JSONArray();
        for (NativeAd ad : this.ads) {
            JSONObject jObject = new JSONObject();
            jObject.put("impressionId", ad.impressionId);
            jObject.put("trackingUrl", ad.trackingUrl);
            jObject.put("cta", ad.cta);
            // Assumes every ad has info, which isValid checks; the privacy policy is optional and
            // left out when missing.
            jObject.put("info", ad.info.toJson());
            jObject.put("privacyPolicy", ad.privacyPolicy != null ? ad.privacyPolicy.toJson() : null);

            JSONArray assets = new JSONArray();
            if (ad.imageAsset != null) {
                assets.put(ad.imageAsset.toJson());
            }

            if (ad.videoAsset != null) {
                assets.put(ad.videoAsset.toJson());
            }

            // An ad with neither asset gets no assets key rather than an empty array.
            if (assets.length() != 0) {
                jObject.put("assets", assets);
            }
            ads.put(jObject);
        }
        root.put("result", ads);

        return root;
    }

    static boolean isInvalid(NativeAd ad) {
        return !isValid(ad);
    }

    /**
     * An ad is valid only when info is present and both adId and impressionId are non-empty.
     * Parsing turns missing keys into "", so missing and empty values both fail. hasData is
     * stricter and also requires appId.
     */
    static boolean isValid(NativeAd ad) {
        return ad != null && ad.info != null
                && !TextUtils.isEmpty(ad.info.adId)
                && !TextUtils.isEmpty(ad.impressionId);
    }

    /**
     * Request parameters for native ads. creativeType is added only when it matches image or video
     * ignoring case, and it is written as the lower-case constant, so "VIDEO" becomes "video"
     * while "all" or any other value is left out.
     */
    static class CreativeParams extends CampaignParams {
        String creativeType;

        CreativeParams(String connectionType, String placementId, Integer numOfCampaigns, String creativeType,List<String> cachedCampaignIds) {
            super(connectionType, placementId, numOfCampaigns, cachedCampaignIds);
            this.creativeType = creativeType;
        }

        @Override
        UrlMap<String, Object> toParams() {

            UrlMap<String, Object> params = super.toParams();
            if (!TextUtils.isEmpty(creativeType)){
                if (creativeType.equalsIgnoreCase(Creative.TYPE_IMAGE)){
                    params.put("creativeType", Creative.TYPE_IMAGE);
                }else if (creativeType.equalsIgnoreCase(Creative.TYPE_VIDEO)){
                    params.put("creativeType", Creative.TYPE_VIDEO);
                }
            }
            return  params;
        }
    }

    final static class PrivacyPolicy {

        String url;
        String imageUrl;
        /**
         * fromJson leaves this null, and toJson writes it only when it has been assigned.
         */
        String filePath;

        /**
         * Returns null only for a null object. Missing keys become empty strings, so a policy
         * object without url still yields a PrivacyPolicy whose url is "".
         */
        private static PrivacyPolicy fromJson(JSONObject jObject) {
            PrivacyPolicy ppObj = null;
            try {
                if (jObject != null) {
                    ppObj = new PrivacyPolicy();
                    ppObj.url = jObject.optString("url");
                    ppObj.imageUrl = jObject.optString("image");
                }

            } catch (Throwable ex) {
                ex.printStackTrace();
            }
            return ppObj;
        }

        private JSONObject toJson() throws Throwable {
            JSONObject jObject = new JSONObject();
            jObject.put("url", url);
            jObject.put("image", imageUrl);
            jObject.put("filePath", filePath);
            return jObject;
        }
    }

    final static class AdInfo {

        String appName;
        String developer;
        float rating;
        long reviews;
        String description;
        List<String> categories;
        String iconUrl;
        String iconFilePath;
        String adId;
        String appId;
        String landingPage;

        /**
         * Missing string keys become "" and a missing reviews count becomes 0.
         */
        private static AdInfo fromJson(JSONObject jObject) {
            AdInfo res = null;
            try {
                if (jObject != null) {
                    res = new AdInfo();
                    res.adId = jObject.optString("adId");
                    res.appName = jObject.optString("appName");
                    res.appId = jObject.optString("appId");
                    res.landingPage = jObject.optString("landingPage");
                    // Going through BigDecimal.valueOf turns the double into a float from its
                    // decimal text, so 4.7 stays 4.7 and does not pick up binary rounding digits.
                    // A missing rating reads as 0, since BigDecimal rejects NaN.
                    res.rating = BigDecimal.valueOf(jObject.optDouble("rating", 0)).floatValue();
                    res.reviews = jObject.optLong("reviews");
                    res.developer = jObject.optString("appDeveloper");
                    res.description = jObject.optString("appDescription");
                    res.iconUrl = jObject.optString("appIcon");
                    JSONArray categories = jObject.optJSONArray("categories");
                    res.categories = JsonUtils.toStringList(categories);
                }
            } catch (Throwable ex) {
                ex.printStackTrace();
            }
            return res;
        }

        private JSONObject toJson() throws Throwable {
            JSONObject jObject = new JSONObject();
            jObject.put("adId", adId);
            jObject.put("appName", appName);
            jObject.put("appId", appId);
            jObject.put("landingPage", landingPage);
            jObject.put("rating", rating);
            jObject.put("reviews", reviews);
            jObject.put("appDeveloper", developer);
            jObject.put("appDescription", description);
            jObject.put("appIcon", iconUrl);
            jObject.put("iconFilePath", iconFilePath);
            jObject.put("categories", JsonUtils.toJsonArray(categories));

            return jObject;
        }
    }

    /**
     * Holds a single ad. used and preCached start false, and fromJson does not fill placementId or
     * creativeType. Getters that read info without a null check, such as getAppName and getRating,
     * need a non-null info, which isValid and hasData confirm.
     */
    final static class NativeAd implements NativeDataSet {

        String impressionId;
        String trackingUrl;
        String cta;
        AdInfo info;
        Creative imageAsset;
        Creative videoAsset;
        String creativeType;
        String placementId;
        PrivacyPolicy privacyPolicy;
        boolean used;
        boolean preCached;


        /**
         * Requires a non-null info.
         */
        String getInfoAdId() {
            return info.adId;
        }

        /**
         * The ad is assigned before its fields are read, so an exception part-way is caught and a
         * partly filled ad is returned instead of null; an assets element that is not a JSON
         * object is one such case. Assets go to image or video by their type, ignoring case. A
         * later asset of the same type replaces an earlier one, and an asset with a missing type
         * (read as "") is dropped.
         */
        private static NativeAd fromJson(JSONObject jObject) {
            NativeAd ad = null;
            try {
                if (jObject != null) {

                    ad = new NativeAd();
                    ad.impressionId = jObject.optString("impressionId");
                    ad.trackingUrl = jObject.optString("trackingUrl");
                    ad.cta = jObject.optString("cta");
                    JSONObject iObj = jObject.optJSONObject("info");
                    ad.info = AdInfo.fromJson(iObj);
                    ad.privacyPolicy=PrivacyPolicy.fromJson(jObject.optJSONObject("privacyPolicy"));

                    JSONArray assets = jObject.optJSONArray("assets");

                    if (assets != null && assets.length() != 0) {
                        for (int i = 0; i < assets.length(); i++) {
                            JSONObject sObj = assets.getJSONObject(i);
                            Creative creative = Creative.fromJson(sObj);
                            if (creative.type.equalsIgnoreCase(Creative.TYPE_IMAGE)) {
                                ad.imageAsset = creative;
                            } else if (creative.type.equalsIgnoreCase(Creative.TYPE_VIDEO)) {
                                ad.videoAsset = creative;
                            }
                        }
                    }
                }
            } catch (Throwable ex) {
                ex.printStackTrace();
            }
            return ad;
        }

        /**
         * Derives the type from which local files exist: image and video paths give all, a video
         * path alone gives video, and an image path alone gives image. With neither, creativeType
         * keeps its previous value, which is null for a freshly parsed ad.
         */
        void updateCreativeType() {
            String image = getImageFilePath();
            String video = getVideoFilePath();

            if (!TextUtils.isEmpty(image) && !TextUtils.isEmpty(video)){
                creativeType = Creative.TYPE_ALL;
            }else if (TextUtils.isEmpty(image) && !TextUtils.isEmpty(video)){
                creativeType = Creative.TYPE_VIDEO;
            }else if (!TextUtils.isEmpty(image) && TextUtils.isEmpty(video)){
                creativeType = Creative.TYPE_IMAGE;
            }
        }

        @Override
        public String getIconFilePath() {
            return this.info != null ? this.info.iconFilePath : null;
        }

        @Override
        public String getImageFilePath() {
            return this.imageAsset != null ? this.imageAsset.filePath : null;
        }

        @Override
        public String getVideoFilePath() {
            return this.videoAsset != null ? this.videoAsset.filePath : null;
        }

        @Override
        public String getIconUrl() {
            return this.info != null ? this.info.iconUrl : null;
        }

        @Override
        public String getImageUrl() {
            return this.imageAsset != null ? this.imageAsset.url : null;
        }

        @Override
        public String getVideoUrl() {
            return this.videoAsset != null ? this.videoAsset.url : null;
        }

        @Override
        public String getCreativeType() {
            return this.creativeType;
        }

        @Override
        public boolean isPreCached() {
            return this.preCached;
        }

        @Override
        public boolean wasUsed() {
            return this.used;
        }

        @Override
        public String getAppName() {
            return this.info.appName;
        }

        @Override
        public String getAppDescription() {
            return this.info.description;
        }

        @Override
        public String getAppDeveloper() {
            return this.info.developer;
        }

        @Override
        public float getRating() {
            return this.info.rating;
        }

        @Override
        public long getReviews() {
            return this.info.reviews;
        }

        @Override
        public String getCTA() {
            return this.cta;
        }

        @Override
        public String getLandingPage() {
            return this.info.landingPage;
        }

        @Override
        public String getAppId() {
            return this.info.appId;
        }

        @Override
        public String getAdId() {
            return this.info.adId;
        }

        @Override
        public String getTrackingUrl() {
            return this.trackingUrl;
        }

        @Override
        public String getPlacementId() {
            return this.placementId;
        }

        @Override
        public String getImpressionId() {
            return this.impressionId;
        }

        @Override
        public String getPrivacyPolicyUrl() {
            return this.privacyPolicy !=null ? this.privacyPolicy.url:null;
        }

        @Override
        public String getPrivacyPolicyFilePath() {
            return this.privacyPolicy !=null ? this.privacyPolicy.filePath:null;
        }

        @Override
        public String getPrivacyPolicyImageUrl() {
            return this.privacyPolicy !=null ? this.privacyPolicy.imageUrl:null;
        }

        /**
         * Unlike isValid, this also requires a non-empty appId. info is checked first, so getAdId
         * and getAppId cannot reach a null info.
         */
        @Override
        public boolean hasData() {

            return info != null
                    && !TextUtils.isEmpty(impressionId)
                    && !TextUtils.isEmpty(getAdId())
                    && !TextUtils.isEmpty(getAppId());
        }
    }


    /**
     * Holds a single image or video asset. width and height default to 0 and type defaults to ""
     * when they are absent from the JSON.
     */
    static class Creative {

        static final String TYPE_IMAGE = "image";
        static final String TYPE_VIDEO = "video";
        static final String TYPE_ALL = "all";

        String url;
        int width;
        int height;
        String type;
        String filePath;
        String id;

        private static Creative fromJson(JSONObject jObject) {

            Creative creative = null;

            try {

                if (jObject != null) {

                    creative = new Creative();
                    creative.id = jObject.optString("id");
                    creative.url = jObject.optString("url");
                    creative.width = jObject.optInt("width");
                    creative.height = jObject.optInt("height");
                    creative.type = jObject.optString("type");
                }

            } catch (Throwable ex) {
                ex.printStackTrace();
            }
            return creative;
        }

        /**
         * filePath is written only here, since fromJson never reads it.
         */
        private JSONObject toJson() throws Throwable {

            JSONObject jObject = new JSONObject();
            jObject.put("id", id);
            jObject.put("url", url);
            jObject.put("width", width);
            jObject.put("height", height);
            jObject.put("type", type);
            jObject.put("filePath", filePath);

            return jObject;
        }
    }
}
