/*
 * Base for ad types that keeps one shared instance per ad class and ad id, shows the ad in
 * AdActivity, and reports its life cycle to the listener and the server. Show, click and finish
 * reports each require isReady(), tell the listener, then send the matching impression request on
 * a TaskRunner worker; a finish can lead to a reward when the server allows it. Load and click
 * listener calls and activity starts are posted to the main looper, and the empty hooks at the end
 * let subclasses react to each step.
 */
package ly.persona.sdk;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.RequiresPermission;
import android.support.annotation.VisibleForTesting;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

import ly.persona.sdk.listener.AdListener;
import ly.persona.sdk.model.PersonaError;
import ly.persona.sdk.model.UrlMap;
import ly.persona.sdk.task.TaskRunner;

abstract class AdPresenter<T, L extends AdListener> extends AbstractAd<T, L> {

  /**
   * One ad per type and placement, so every call for a placement reaches the same instance.
   */
  private static final Map<String, AdPresenter<?, ?>> ADS = new HashMap<>();

  /**
   * Looks up the instance under a key made of the class's full name, "/" and the id, and creates
   * it through the class's no-argument constructor when it is missing. The value stored is the one
   * setAd returns. Reflection failures surface as IllegalStateException. This and find both lock
   * on AdPresenter.class, so two threads asking for the same new pair get one instance.
   */
  static synchronized <A extends AdPresenter<A, ?>> A get(Class<A> type, String adId) {
    AdPresenter<?, ?> ad = find(type.getName(), adId);
    if (ad == null) {
      try {
        ad = type.getDeclaredConstructor().newInstance().setAd(adId);
      } catch (Exception e) {
        throw new IllegalStateException(e);
      }
      ADS.put(type.getName() + "/" + adId, ad);
    }
    return type.cast(ad);
  }

  static synchronized AdPresenter<?, ?> find(String typeName, String adId) {
    return ADS.get(typeName + "/" + adId);
  }

  /**
   * Posts even when already on the main thread, so the runnable always runs later and never
   * inline.
   */
  static void runOnMainThread(Runnable runnable) {
    new Handler(Looper.getMainLooper()).post(runnable);
  }

  /**
   * Opens a link outside the SDK, in a task of its own.
   */
  static void openUrl(String url) {
    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    Personaly.getContext().startActivity(intent);
  }

  /**
   * Shows this ad full screen in AdActivity.
   */
  void startAdActivity() {
    final Intent intent = new Intent(Personaly.getContext(), AdActivity.class);
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    // These two extras are exactly the pair that find joins into its key.
    intent.putExtra(AdActivity.EXTRA_AD_TYPE, getClass().getName());
    intent.putExtra(AdActivity.EXTRA_AD_ID, getAdId());
    runOnMainThread(new Runnable() {
      @Override
      public void run() {
        Personaly.getContext().startActivity(intent);
      }
    });
  }

  /**
   * The listener is read on the main thread at run time, not when posted, and a missing listener
   * is skipped silently.
   */
  void notifyLoaded() {
    runOnMainThread(new Runnable() {
      @Override
      public void run() {
        L adListener = getListener();
        if (adListener != null) adListener.onAdLoaded();
      }
    });
  }

  /**
   * The address of the page to show, for ads that show a page rather than HTML.
   */
  String getPageUrl() {
    return null;
  }

  /**
   * The address of a page of the PERSONA environment with these parameters and the server params.
   */
  String personaPageUrl(String path, UrlMap<String, Object> params) {
    // Adds the server parameters into the caller's map, so the map passed in is changed as well.
    params.putAll(getUrlParameters());
    UrlRequest request = new UrlRequest(ApiEnvironment.PERSONA, path);
    request.setUrlParams(params);
    return request.getFullUrl();
  }

  /**
   * Empty by default; rewardUserOnMainThread calls it on the main thread once the server allows a
   * reward.
   */
  protected void justRewardUser() {
  }

  String getImpressionId() {
    return null;
  }

  /**
   * Unlike clicks, onAdShowed is called on the calling thread rather than posted; nothing at all
   * happens while the ad is not ready.
   */
  void reportImpressionStarted(String impressionId) {
    if (isReady()) {
      logTest("Advertise is showing");
      L adListener = getListener();
      if (adListener != null) adListener.onAdShowed();
      postOnStart(impressionId);
    }
  }

  void reportAdClicked(String impressionId) {
    reportAdClicked(null, impressionId);
  }

  void reportAdClicked(String campaignId, String impressionId) {
    if (isReady()) {
      logTest("User has clicked on the link");
      // A listener exception is caught and printed, so a throwing listener does not crash the main
      // thread.
      runOnMainThread(new Runnable() {
        @Override
        public void run() {
          try {
            L adListener = getListener();
            if (adListener != null) adListener.onAdClicked();
          } catch (Throwable e) {
            e.printStackTrace();
          }
        }
      });
      postOnClick(campaignId, impressionId);
    }
  }

  void reportImpressionFinished(String impressionId) {
    if (isReady()) {
      logTest("Advertise is finished");
      postOnFinish(impressionId);
    }
  }

  private void rewardUserOnMainThread() {
    runOnMainThread(new Runnable() {
      @Override
      public void run() {
        try {
          L adListener = getListener();
          if (adListener != null) AdPresenter.this.justRewardUser();
        } catch (Throwable e) {
          e.printStackTrace();
        }
      }
    });
    // Runs on the worker thread right away, without waiting for the posted reward to run.
    onActivityRewarded();
  }

  @RequiresPermission(Manifest.permission.INTERNET)
  @VisibleForTesting
  protected void postOnStart(final String impressionId) {
    TaskRunner.execute(new TaskRunner.Task("IMPRESSIONS_STARTED", 0, "") {
      @Override
      public void run() {
        try {
          // Offline or without an impression id the task does nothing and reports no error.
          if (RestClient.isNetworkConnected(Personaly.getContext()) && !TextUtils.isEmpty(impressionId)) {
            AdService.getInstance().restClient.postImpressionStarted(impressionId);
            // Runs once the request call returns, whatever the server answered, since the returned
            // Response is not checked.
            postOnStartPerformed();
          }
        } catch (Throwable e) {
          onFailed(PersonaError.create(PersonaError.REQUEST_FAILED, e));
        }
      }
    });
  }

  @RequiresPermission(Manifest.permission.INTERNET)
  @VisibleForTesting
  protected void postOnClick(final String campaignId, final String impressionId) {
    TaskRunner.execute(new TaskRunner.Task("IMPRESSIONS_CLICK", 0, "") {
      @Override
      public void run() {
        try {
          if (RestClient.isNetworkConnected(Personaly.getContext()) && !TextUtils.isEmpty(impressionId)) {
            UrlMap<String, Object> urlMap = getUrlParameters();
            // A campaign id picks the overload that adds that campaign's tracking parameters.
            if (TextUtils.isEmpty(campaignId)) {
              AdService.getInstance().restClient.postImpressionClick(impressionId, urlMap); }
            else {
              AdService.getInstance().restClient.postImpressionClick(campaignId, impressionId, urlMap); }
          }
        } catch (Throwable e) {
          onFailed(PersonaError.create(PersonaError.REQUEST_FAILED, e));
        }
        // Outside the try, so the hook runs even when offline, without an id, or after a failed
        // request.
        onActivityClicked();
      }
    });
  }

  @RequiresPermission(Manifest.permission.INTERNET)
  @VisibleForTesting
  protected void postOnFinish(final String impressionId) {
    TaskRunner.execute(new TaskRunner.Task("CAN_REWARD", 0, "") {
      @Override
      public void run() {
        try {
          if (RestClient.isNetworkConnected(Personaly.getContext()) && !TextUtils.isEmpty(impressionId)) {
            // The finish is posted before the reward check, and the reward is given only when the
            // server answers true for this ad's id.
            AdService.getInstance().restClient.postImpressionFinished(impressionId);
            boolean canReward = AdService.getInstance().restClient.canReward(getAdId());
            if(canReward)
              AdPresenter.this.rewardUserOnMainThread();
          }
        } catch (Throwable e) {
          onFailed(PersonaError.create(PersonaError.REQUEST_FAILED, e));
        }
      }
    });
  }

  /**
   * Empty hooks for subclasses; postOnStartPerformed runs on the worker thread after the start
   * request.
   */
  void postOnStartPerformed() {
  }

  void onActivityStarted() {
  }

  void onActivityClicked() {
  }

  void onActivityRewarded() {
  }

  void onActivityFinished() {
  }
}
