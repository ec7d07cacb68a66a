/*
 * Exposes static entry points that Unity calls to initialize the SDK and to load, show and query
 * app wall, campaign, offer wall, popup offer and native ad placements by id. Each entry fetches
 * the placement object through its type's get(adId), optionally parses server parameters from a
 * JSON string, attaches a listener and starts load or show. Listener events become
 * UnitySendMessage calls to the named game object, with a fixed method name per event and a JSON
 * payload carrying the placementId plus error, reward or canView details. The IsReady queries
 * report only whether the SDK is initialized.
 */
package ly.persona.sdk;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.unity3d.player.UnityPlayer;

import java.util.List;
import java.util.Map;

import ly.persona.sdk.listener.AdListener;
import ly.persona.sdk.listener.NativeAdListener;
import ly.persona.sdk.model.CanViewCallback;
import ly.persona.sdk.model.Impression;
import ly.persona.sdk.model.NativeDataSet;
import ly.persona.sdk.model.PersonaError;
import ly.persona.sdk.task.CollectionUtils;
import ly.persona.sdk.task.JsonUtils;

import org.json.JSONObject;

/**
 * Utility class to communicate with Unity messages
 */
public final class UnityBridge {

    /*-------------------------------------------------[ Controller ]---------------------------------------------------*/

    public static void init(final String gameObjectName, String appId, String configJson) {
        if (!hasUnity()) {
            return;
        }

        // The user config is applied before Personaly.init, so its fields are in place before
        // initialization starts.
        setConfig(configJson);

        // Initialization uses the application context of Unity's current activity rather than the
        // activity itself.
        Activity activity = UnityPlayer.currentActivity;
        Context context = activity.getApplicationContext();

        Personaly.init(context, appId, new Personaly.InitCallback() {

            @Override
            public void onSuccess() {
                // Success carries an empty payload; Unity receives no JSON for this event.
                sendUnityMessage(gameObjectName, "ConfigureSuccess", "");

                // With precaching enabled, video placements from the initialization result get
                // campaign listeners right away, so any events they later raise reach Unity
                // without a campaignLoad call.
                if (Precache.isEnabled()) {
                    preCacheAds(gameObjectName);
                }
            }

            @Override
            public void onFailure(Throwable error) {
                String errorStr = errorToJson(error);
                sendUnityMessage(gameObjectName, "ConfigureFailure", errorStr);
            }
        });
    }

    private static void preCacheAds(String gameObjectName){
        try {
            // Placements come from the initialization result held by AdService; an error anywhere
            // in the loop is logged and skips the remaining placements.
            List<InitResult.Placement> placements = AdService.getInstance().getPlacements();

            if(CollectionUtils.isNotEmpty(placements)){
                for(InitResult.Placement placement : placements){
                    // Matching is on the exact type string: rewarded_video and video_interstitial
                    // go to CampaignAd, and every other type is passed over.
                    switch (placement.type){
                        case "rewarded_video":
                        case "video_interstitial":
                            // video placements only get their listener attached here
                            CampaignAd.get(placement.id).setListener(createCampaignListener(gameObjectName, placement.id));
                            break;

                        default:
                            break;
                    }
                }
            }
        } catch (Throwable throwable){
            AdService.getInstance().errorLogger.logError(throwable, "Can't preCache ads after initialization");
        }
    }

    public static void setConfig(String config) {
        try {
            if(!TextUtils.isEmpty(config)){
                JSONObject json = new JSONObject(config);

                // optString yields an empty string and optInt yields 0 for absent keys, so a
                // config without age sets age to 0 and missing strings are set as empty values; a
                // malformed string throws in the constructor, is printed, and leaves the config
                // unchanged.
                String dob = json.optString("dateOfBirth");
                String gender = json.optString("gender");
                Integer age = json.optInt("age");
                String userId = json.optString("userId");

                Personaly.CONFIG.setDateOfBirth(dob);
                Personaly.CONFIG.setGender(gender);
                Personaly.CONFIG.setAge(age);
                Personaly.CONFIG.setUserId(userId);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public static void setAutoCaching(boolean autoCaching) {
        Personaly.setAutoCaching(autoCaching);
    }

    public static boolean isInitialized(){
        return Personaly.isInitialized();
    }

    /*-------------------------------------------------[ App Wall ]---------------------------------------------------*/

    public static void appWallShow(String gameObjectName, String adId){
        appWallShow(gameObjectName, adId, null);
    }

    public static void appWallShow(String gameObjectName, String adId, String serverParams) {
        if (!hasUnity()) {
            return;
        }

        // parseServerParams returns null for an empty or malformed string, and setServerParams
        // stores that null as no parameters.
        Map<String, String> parameters = parseServerParams(serverParams);

        // A new listener is set on each show and replaces any earlier one for this placement, so
        // only the latest caller's game object receives the close or failure message.
        AppWallAd.get(adId).setServerParams(parameters).setListener(new AdListener() {
            @Override
            public void onAdClosed() {
                String json = placementToJson(adId);
                sendUnityMessage(gameObjectName, "CloseAppWallCallback", json);
            }

            @Override
            public void onAdFailed(Throwable error) {
                String json = errorToJsonWithPlacement(error, adId);
                sendUnityMessage(gameObjectName, "FailureAppWallCallback", json);
            }
        }).show();
    }

    public static boolean appWallIsShowing(String adId) {
        return AppWallAd.get(adId).isShowing();
    }

    public static boolean appWallIsReady(String adId) {
        return AppWallAd.get(adId).isReady();
    }

    /*------------------------------------------------[ Campaign Ad ]--------------------------------------------------*/

    public static void campaignLoad(String gameObjectName, String adId) {
        if (!hasUnity()) {
            return;
        }

        CampaignAd.get(adId)
                .setListener(createCampaignListener(gameObjectName, adId))
                .load();
    }

    /**
     * Shared by campaignLoad and preCacheAds, so both send the same four campaign callbacks keyed
     * by placementId; the reward payload also carries the amount when an impression is supplied.
     */
    private static AdListener createCampaignListener(final String gameObjectName, final String adId){
        return new AdListener() {
            @Override
            public void onAdLoaded() {
                String data = placementToJson(adId);
                sendUnityMessage(gameObjectName, "PrecacheCampaignCallback", data);
            }

            @Override
            public void onAdClosed() {
                String json = placementToJson(adId);
                sendUnityMessage(gameObjectName, "CloseCampaignCallback", json);
            }

            @Override
            public void onAdFailed(Throwable error) {
                String json = errorToJsonWithPlacement(error, adId);
                sendUnityMessage(gameObjectName, "FailureCampaignCallback", json);
            }

            @Override
            public void onAdRewarded(Impression impression) {
                String json = rewardToJson(adId, impression);
                sendUnityMessage(gameObjectName, "DidReceiveRewardCampaignCallback", json);
            }
        };
    }

    public static void campaignShow(String adId) {
        campaignShow(adId, null);
    }

    public static void campaignShow(String adId, String serverParams) {
        if (!hasUnity()) {
            return;
        }

        Map<String, String> extras = parseServerParams(serverParams);
        CampaignAd campaign = CampaignAd.get(adId);

        // No listener is attached here, so events go to whichever listener was set earlier on this
        // placement, such as by campaignLoad or precaching.
        campaign.setServerParams(extras)
                .show();
    }

    public static void campaignCanView(final String gameObjectName, final String adId) {
        if (!hasUnity()) {
            return;
        }

        // The answer arrives through the callback and goes to Unity as a JSON object holding
        // placementId and canView.
        CampaignAd.get(adId).canView(new CanViewCallback() {
            @Override
            public void canView(boolean canView) {
                String json = canViewToJson(adId, canView);
                sendUnityMessage(gameObjectName, "CanViewCampaignCallback", json);
            }
        });
    }

    public static boolean campaignIsShowing(String adId) {
        return CampaignAd.get(adId).isShowing();
    }

    public static boolean campaignIsReady(String adId) {
        return CampaignAd.get(adId).isReady();
    }

    /*-----------------------------------------------[ Offer Wall ]----------------------------------------------------*/

    public static void offerWallShow(String gameObjectName, String adId){
        offerWallShow(gameObjectName, adId, null);
    }

    public static void offerWallShow(String gameObjectName, String adId, String serverParams) {
        if (!hasUnity()) {
            return;
        }

        Map<String, String> extras = parseServerParams(serverParams);

        // Unity passes clickId, but the offer wall receives it under pub_click_id:
        // {"clickId":"42"} becomes {"pub_click_id":"42"}. A map without clickId is passed on
        // unchanged.
        if(CollectionUtils.isNotEmpty(extras) && extras.containsKey("clickId")){
            String clickId = extras.get("clickId");
            extras.put("pub_click_id", clickId);
            extras.remove("clickId");
        }

        OfferWallAd.get(adId).setServerParams(extras).setListener(new AdListener() {
            @Override
            public void onAdClosed() {
                String json = placementToJson(adId);
                sendUnityMessage(gameObjectName, "CloseOfferWallCallback", json);
            }

            @Override
            public void onAdFailed(Throwable error) {
                String json = errorToJsonWithPlacement(error, adId);
                sendUnityMessage(gameObjectName, "FailureOfferWallCallback", json);
            }
        }).show();
    }

    public static boolean offerWallIsShowing(String adId) {
        return OfferWallAd.get(adId).isShowing();
    }

    public static boolean offerWallIsReady(String adId) {
        return OfferWallAd.get(adId).isReady();
    }

    /*----------------------------------------------[ Popup Offer ]----------------------------------------------------*/

    public static void popupOfferLoad(final String gameObjectName, String adId) {
        if (!hasUnity()) {
            return;
        }

        PopupOfferAd.get(adId)
                .setListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        // Unlike the campaign load callback, this one sends an empty payload
                        // without the placementId.
                        sendUnityMessage(gameObjectName, "PrecachePopupOfferCallback", "");
                    }

                    @Override
                    public void onAdClosed() {
                        String json = placementToJson(adId);
                        sendUnityMessage(gameObjectName, "ClosePopupOfferCallback", json);
                    }

                    @Override
                    public void onAdFailed(Throwable error) {
                        String json = errorToJsonWithPlacement(error, adId);
                        sendUnityMessage(gameObjectName, "FailurePopupOfferCallback", json);
                    }
                })
                .load();
    }

    public static void popupOfferShow(String adId) {
        popupOfferShow(adId, null);
    }

    public static void popupOfferShow(String adId, String serverParams) {
        if (!hasUnity()) {
            return;
        }

        Map<String, String> extras = parseServerParams(serverParams);

        PopupOfferAd.get(adId)
                .setServerParams(extras)
                .show();
    }

    public static boolean popupOfferIsShowing(String adId) {
        return PopupOfferAd.get(adId).isShowing();
    }

    public static boolean popupOfferIsReady(String adId) {
        return PopupOfferAd.get(adId).isReady();
    }

    /*-------------------------------------------------[ Native Ad ]--------------------------------------------------*/

    public static void nativeLoad(final String gameObjectName, final String adId, Boolean preCaching, String type, int numberOfAds) {
        if (!hasUnity()) {
            return;
        }

        // The precache flag and creative type are set on the shared NativeAd instance before load,
        // which receives numberOfAds.
        NativeAd.get(adId)
                .setPreCaching(preCaching)
                .setCreativeType(type)
                .setListener(new NativeAdListener() {
                    @Override
                    public void onNativeDataSetLoaded(List<NativeDataSet> list) {
                        try {
                            // The payload is built from the placement's stored native response,
                            // not from the list passed in; a null response or a serialization
                            // error is routed to onAdFailed, so Unity receives
                            // FailureNativeCallback instead.
                            NativeAdResponse nativeAd = NativeAd.get(adId).getNative();

                            JSONObject json = nativeAd.toJson(adId);
                            String data = json.toString();
                            sendUnityMessage(gameObjectName, "PrecacheNativeCallback", data);

                        } catch (Throwable error) {
                            error.printStackTrace();
                            onAdFailed(error);
                        }
                    }

                    @Override
                    public void onAdFailed(Throwable error) {
                        String json = errorToJsonWithPlacement(error, adId);
                        sendUnityMessage(gameObjectName, "FailureNativeCallback", json);
                    }
                })
                .load(numberOfAds);
    }

    public static void reportNativeAdImpressionStarted(String adId, String impressionId) {
        if (!hasUnity()) {
            return;
        }

        // Start and finish reports identify the impression by the id Unity passes in.
        NativeAd.get(adId).reportImpressionStarted(impressionId);
    }

    public static void reportNativeAdClicked(String adId, String impressionId) {
        reportNativeAdClicked(adId, impressionId, null);
    }

    public static void reportNativeAdClicked(String adId, String impressionId, String serverParams) {
        if (!hasUnity()) {
            return;
        }

        Map<String, String> extras = parseServerParams(serverParams);

        // The parsed parameters are stored on the placement before the click report, so they stay
        // for later requests until replaced or cleared.
        NativeAd.get(adId).setServerParams(extras).reportAdClicked(impressionId);
    }

    public static void openGooglePlayById(String adId, @NonNull String appId, @NonNull String trackingUrl) {
        if (!hasUnity()) {
            return;
        }

        NativeAd.get(adId).openGooglePlayById(appId, trackingUrl);
    }

    public static void reportNativeAdImpressionFinished(String adId, String impressionId) {
        if (!hasUnity()) {
            return;
        }

        NativeAd.get(adId).reportImpressionFinished(impressionId);
    }

    /*-----------------------------------------------[ Utility ]--------------------------------------------------------*/

    static boolean hasUnity() {
        try {
            Class.forName("com.unity3d.player.UnityPlayer");
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Every callback goes through here; Unity delivers the string to the method of that name on
     * the named game object.
     */
    private static void sendUnityMessage(String gameObjectName, String methodName, String result) {
        UnityPlayer.UnitySendMessage(gameObjectName, methodName, result);
    }

    /**
     * A PersonaError gives errorCode plus its message; any other Throwable gives only errorMessage
     * from toString, for example java.lang.IllegalStateException: boom. If building fails
     * part-way, the fields put so far are still returned.
     */
    private static String errorToJson(Throwable error) {
        JSONObject json = new JSONObject();
        try {
            if (error instanceof PersonaError) {
                PersonaError personaError = (PersonaError) error;
                json.put("errorCode", personaError.getErrorCode());
                json.put("errorMessage", personaError.getMessage());
            } else {
                json.put("errorMessage", error.toString());
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    /**
     * Same as errorToJson, but both branches add placementId, so Unity can tell which placement
     * failed.
     */
    private static String errorToJsonWithPlacement(Throwable error, String placementId) {
        JSONObject json = new JSONObject();
        try {
            if (error instanceof PersonaError) {
                PersonaError personaError = (PersonaError) error;
                json.put("errorCode", personaError.getErrorCode());
                json.put("errorMessage", personaError.getMessage());
                json.put("placementId", placementId);
            } else {
                json.put("errorMessage", error.toString());
                json.put("placementId", placementId);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    private static String placementToJson(String adId){
        JSONObject json = new JSONObject();

        try {
            json.put("placementId", adId);

        } catch (Throwable error) {
            error.printStackTrace();
        }

        return json.toString();
    }

    private static String canViewToJson(String adId, boolean canView){
        JSONObject json = new JSONObject();

        try {
            json.put("placementId", adId);
            json.put("canView", canView);

        } catch (Throwable error) {
            error.printStackTrace();
        }

        return json.toString();
    }

    /**
     * amount is omitted when the reward arrives without an impression, so the payload may hold
     * only placementId.
     */
    private static String rewardToJson(String adId, Impression impression){
        JSONObject json = new JSONObject();

        try {
            json.put("placementId", adId);

            if(impression != null){
                json.put("amount", impression.getRewardedAmount());
            }

        } catch (Throwable error) {
            error.printStackTrace();
        }

        return json.toString();
    }

    /**
     * Converts a flat JSON object string into a string map; empty input and malformed JSON both
     * return null, the latter after printing the error.
     */
    private static Map<String, String> parseServerParams(String serverParams){
        Map<String, String> params = null;

        try {
            if(!TextUtils.isEmpty(serverParams)){
                JSONObject extras = new JSONObject(serverParams);

                params = JsonUtils.toStringMap(extras);
            }

        } catch (Throwable error) {
            error.printStackTrace();
        }

        return params;
    }
}
