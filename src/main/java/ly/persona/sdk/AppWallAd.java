/*
 * When asked to show, fetches an app wall on a background task, stores it, and only then starts
 * the ad activity. The activity reads the wall's HTML and impression id back through getHtml and
 * getImpressionId.
 */
package ly.persona.sdk;

import android.text.TextUtils;

import ly.persona.sdk.listener.AdListener;
import ly.persona.sdk.model.PersonaError;
import ly.persona.sdk.task.TaskRunner;

/**
 * The app wall of one placement: an HTML page of campaigns whose clicks the page reports.
 */
final class AppWallAd extends AdPresenter<AppWallAd, AdListener> {

    private volatile NativeAdData appWall;

    static AppWallAd get(String adId) {
        return get(AppWallAd.class, adId);
    }

    @Override
    protected void show() {
        TaskRunner.execute(new TaskRunner.Task("APP_WALL", 0, "") {
            @Override
            public void run() {
                NativeAdData wall = AdService.getInstance().restClient.getAppWall(getAdId());
                // A null reply or one without HTML ends in a NO_AD failure, and any wall stored by
                // an earlier show is left in place.
                if (wall == null || TextUtils.isEmpty(wall.htmlTag)) {
                    onFailed(PersonaError.create(PersonaError.NO_AD, null));
                    return;
                }
                appWall = wall;
                startAdActivity();
            }
        });
    }

    @Override
    String getHtml() {
        return appWall != null ? appWall.htmlTag : null;
    }

    @Override
    String getImpressionId() {
        return appWall != null ? appWall.impressionId : null;
    }
}
