/*
 * init stores the application context and the app, package and screen values in CONFIG on the
 * calling thread, and then asks the backend from a task. A successful, non-error reply stores the
 * placements in AdService and marks the SDK initialized before onSuccess is posted. A null reply
 * or an error reply is reported as INIT_FAILED, carrying the reply's error message when there is a
 * reply.
 */
package ly.persona.sdk;

import android.content.Context;
import android.util.DisplayMetrics;

import ly.persona.sdk.model.PersonaError;
import ly.persona.sdk.task.TaskRunner;

/**
 * The SDK's entry point: keeps the application context and the configuration, and initializes
 * the SDK with its backend.
 */
public final class Personaly {

    public static final Config CONFIG = new Config();

    /**
     * Volatile because init writes it on the caller's thread while background tasks, such as
     * native pre-caching, read it.
     */
    private static volatile Context context;
    private static volatile boolean initialized;

    public interface InitCallback {

        void onSuccess();

        void onFailure(Throwable error);
    }

    private Personaly() {
    }

    public static Context getContext() {
        return context;
    }

    public static boolean isInitialized() {
        return initialized;
    }

    public static void setAutoCaching(boolean autoCaching) {
        Precache.setEnabled(autoCaching);
    }

    /**
     * Sends the configuration to the backend on a background thread; the callback is answered on
     * the main thread.
     */
    public static void init(Context appContext, String appId, final InitCallback callback) {
        // The application context is kept instead of the one passed in, so a passed activity is
        // not held.
        context = appContext.getApplicationContext();
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        CONFIG.setAppId(appId);
        CONFIG.setPackageName(context.getPackageName());
        CONFIG.setScreenW(metrics.widthPixels);
        CONFIG.setScreenH(metrics.heightPixels);

        TaskRunner.execute(new TaskRunner.Task("INIT", 0, "") {
            @Override
            public void run() {
                InitResult result = AdService.getInstance().restClient.initialize();
                if (result != null && !Response.isErrorResponse(result)) {
                    AdService.getInstance().setPlacements(result.placements);
                    // Set on the background thread before the callback is posted, so isInitialized
                    // already returns true inside onSuccess.
                    initialized = true;
                    AdPresenter.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onSuccess();
                            // Started once onSuccess has run, so the listeners attached there get
                            // every load's callbacks.
                            Precache.start(result.placements);
                        }
                    });
                } else {
                    final PersonaError error = PersonaError.create(PersonaError.INIT_FAILED,
                            result == null ? null : new Exception(result.error));
                    AdPresenter.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onFailure(error);
                        }
                    });
                }
            }
        });
    }
}
