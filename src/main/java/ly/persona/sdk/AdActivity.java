package ly.persona.sdk;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import ly.persona.sdk.listener.AdListener;

/**
 * Shows an ad full screen in a WebView: its HTML, or its page. Tapped links are reported as
 * clicks and opened outside; the back key closes the ad.
 */
public class AdActivity extends Activity {

    /**
     * Together these name the presenter that AdPresenter.find looks up.
     */
    static final String EXTRA_AD_TYPE = "ly.persona.sdk.AD_TYPE";
    static final String EXTRA_AD_ID = "ly.persona.sdk.AD_ID";

    /**
     * The name under which an app wall page finds the interface that reports its clicks.
     */
    static final String APP_WALL_INTERFACE = "PersonaAppWall";

    private AdPresenter<?, ?> ad;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ad = AdPresenter.find(getIntent().getStringExtra(EXTRA_AD_TYPE), getIntent().getStringExtra(EXTRA_AD_ID));
        // With no presenter the activity closes at once, and onDestroy skips its reports because
        // ad is null.
        if (ad == null) {
            finish();
            return;
        }

        WebView webView = new WebView(this);
        // Needed for an app wall page to call the interface below.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.addJavascriptInterface(new AppWallInterface(), APP_WALL_INTERFACE);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every link tap counts as a click. Returning true stops the WebView from loading
                // the link itself.
                ad.reportAdClicked(ad.getImpressionId());
                AdPresenter.openUrl(url);
                return true;
            }
        });
        setContentView(webView);
        // A page URL takes precedence over the HTML.
        if (ad.getPageUrl() != null) {
            webView.loadUrl(ad.getPageUrl());
        } else {
            webView.loadDataWithBaseURL(null, ad.getHtml(), "text/html", "UTF-8", null);
        }

        // The ad is marked showing and its impression started before the presenter hears that the
        // activity started.
        ad.setShowing(true);
        ad.reportImpressionStarted(ad.getImpressionId());
        ad.onActivityStarted();
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only a real close reports the end of the impression and onAdClosed, not a destruction
        // the activity comes back from.
        if (ad != null && isFinishing()) {
            ad.reportImpressionFinished(ad.getImpressionId());
            ad.setShowing(false);
            ad.onActivityFinished();
            AdListener listener = ad.getListener();
            if (listener != null) listener.onAdClosed();
        }
    }

    /**
     * An app wall page calls click with {"campaignId":"…","trackingUrl":"…"} when a campaign on
     * it is tapped.
     */
    public final class AppWallInterface {

        @JavascriptInterface
        public void click(String json) {
            // Calls made from the page run on a WebView thread, not the main thread. Replies
            // without a valid campaign id and tracking URL are ignored.
            NativeAdData.CampaignTracking tracking = NativeAdData.CampaignTracking.fromJson(json);
            if (NativeAdData.CampaignTracking.isValid(tracking)) {
                ad.reportAdClicked(tracking.campaignId, ad.getImpressionId());
                AdPresenter.openUrl(tracking.trackingUrl);
            }
        }
    }
}
