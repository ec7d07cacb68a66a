/*
 * Loads a batch of native ads on a background task and tells the backend which ad ids it already
 * holds. It drops invalid entries, tags each remaining ad with this placement and, when
 * pre-caching is on, downloads the ad's icon and assets into the app's cache before passing the
 * list to the listener on the main thread. The held response is replaced only by a successful,
 * non-empty one, so a failed reload keeps the earlier ads.
 */
package ly.persona.sdk;

import android.net.Uri;
import android.text.TextUtils;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import ly.persona.sdk.listener.NativeAdListener;
import ly.persona.sdk.model.NativeDataSet;
import ly.persona.sdk.model.PersonaError;
import ly.persona.sdk.task.TaskRunner;

/**
 * The native ads of one placement: loads them, with their files downloaded when pre-caching is
 * on, and hands them to the app to show itself.
 */
final class NativeAd extends AdPresenter<NativeAd, NativeAdListener> {

    /**
     * Boxed, and only Boolean.TRUE turns pre-caching on, so null behaves as off.
     */
    private volatile Boolean preCaching;
    private volatile String creativeType;
    private volatile NativeAdResponse nativeResponse;

    static NativeAd get(String adId) {
        return get(NativeAd.class, adId);
    }

    NativeAd setPreCaching(Boolean preCaching) {
        this.preCaching = preCaching;
        return this;
    }

    NativeAd setCreativeType(String creativeType) {
        this.creativeType = creativeType;
        return this;
    }

    NativeAdResponse getNative() {
        return nativeResponse;
    }

    void load(final int numberOfAds) {
        setLoading(true);
        TaskRunner.execute(new TaskRunner.Task("NATIVE", 0, "") {
            @Override
            public void run() {
                List<String> cachedIds = new ArrayList<>();
                NativeAdResponse held = nativeResponse;
                if (held != null) {
                    for (NativeAdResponse.NativeAd ad : held.ads) {
                        cachedIds.add(ad.getInfoAdId());
                    }
                }
                NativeAdResponse response = AdService.getInstance().restClient.requestNative(getAdId(), numberOfAds, creativeType, cachedIds);
                boolean answered = response != null && !Response.isErrorResponse(response);
                if (answered) {
                    // Removing through the iterator drops invalid ads during the walk, so only the
                    // ads that survive are counted below.
                    for (Iterator<NativeAdResponse.NativeAd> it = response.ads.iterator(); it.hasNext(); ) {
                        NativeAdResponse.NativeAd ad = it.next();
                        if (NativeAdResponse.isInvalid(ad)) {
                            it.remove();
                            continue;
                        }
                        ad.placementId = getAdId();
                        if (Boolean.TRUE.equals(preCaching)) {
                            preCache(ad);
                        }
                    }
                }
                setLoading(false);
                // A null reply, an error reply, or a reply whose ads were all invalid ends in
                // NO_AD and leaves the held response untouched.
                if (!answered || response.ads.isEmpty()) {
                    onFailed(PersonaError.create(PersonaError.NO_AD, null));
                    return;
                }
                nativeResponse = response;
                setLoaded(true);
                // The listener gets a copy, so later changes to the held response's list do not
                // reach it.
                final List<NativeDataSet> list = new ArrayList<NativeDataSet>(response.ads);
                runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        NativeAdListener listener = getListener();
                        if (listener != null) listener.onNativeDataSetLoaded(list);
                    }
                });
            }
        });
    }

    private void preCache(NativeAdResponse.NativeAd ad) {
        // Each ad gets its own folder under cache/persona, named by its ad id. For example, ad id
        // 42 with an icon at .../img/icon.png is saved as cache/persona/42/icon.png.
        File folder = new File(Personaly.getContext().getCacheDir(), "persona/" + ad.getInfoAdId());
        ad.info.iconFilePath = download(folder, ad.getIconUrl());
        if (ad.imageAsset != null) ad.imageAsset.filePath = download(folder, ad.imageAsset.url);
        if (ad.videoAsset != null) ad.videoAsset.filePath = download(folder, ad.videoAsset.url);
        if (ad.privacyPolicy != null) ad.privacyPolicy.filePath = download(folder, ad.privacyPolicy.imageUrl);
        // The ad is marked pre-cached even when some downloads failed, and each failed file simply
        // keeps a null path.
        ad.preCached = true;
        ad.updateCreativeType();
    }

    /**
     * Returns the downloaded file's path, or null when there is nothing to download or it failed.
     */
    private static String download(File folder, String url) {
        try {
            // A null url throws inside the try and, like any failed download, is logged and gives
            // null.
            String name = Uri.parse(url).getLastPathSegment();
            if (!TextUtils.isEmpty(name) && AdService.getInstance().restClient.downloadFile(new URL(url), folder, name)) {
                return new File(folder, name).getPath();
            }
        } catch (Throwable e) {
            Logger.logException(e);
        }
        return null;
    }

    /**
     * Requests the tracking URL in the background and opens the app's page in the store.
     */
    void openGooglePlayById(String appId, final String trackingUrl) {
        TaskRunner.execute(new TaskRunner.Task("TRACKING", 0, "") {
            @Override
            public void run() {
                try {
                    ApiRequest request = new ApiRequest("GET", trackingUrl);
                    // The empty base makes HttpClient use the tracking URL exactly as given, since
                    // it puts the base in front of the path.
                    request.setBaseUrl("");
                    AdService.getInstance().restClient.getHttpClient().execute(request);
                } catch (Throwable e) {
                    AdService.getInstance().errorLogger.logError(e, "Tracking request failed");
                }
            }
        });
        // The store page opens right away, without waiting for the tracking request.
        openUrl("market://details?id=" + appId);
    }
}
