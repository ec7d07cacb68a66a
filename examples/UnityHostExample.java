/*
 * The example host: Robolectric plays the Android device and this class plays the Unity game. It
 * starts the ad-server stand-in, points the SDK at it, and makes the UnityBridge calls of a
 * session file, printing every Unity message that the SDK sends back.
 *
 * Run: mvn test -Dtest=UnityHostExample [-Dsession=FILE] [-Ddata=DIR]
 */
package ly.persona.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import adserver.AdServer;
import ly.persona.sdk.UnityBridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    public static AdServer server;
    /** The ad on screen, if any. */
    public static ActivityController<? extends Activity> shown;
    /** The links that the SDK opened outside itself. */
    public static final List<Intent> opened = new ArrayList<>();

    @Test
    public void runSession() throws Exception {
        startServer(Paths.get(System.getProperty("data", "stubs/ad-server/data")));
        startGame();
        // Each line is one call. Blank lines and lines that start with "#" in the first column are
        // skipped.
        for (String line : Files.readAllLines(Paths.get(System.getProperty("session", "examples/session.txt")))) {
            if (line.trim().isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            call(line.trim().replace("{base}", server.getBase()).split(" "));
            // Settling after every line lets the next line see the messages, requests and
            // activities that this one caused.
            settle();
        }
    }

    /**
     * Starts the stand-in once and points the SDK at it, unless the command line already sets
     * where the SDK goes.
     */
    public static AdServer startServer(Path data) throws Exception {
        if (server == null) {
            server = new AdServer(data, 0);
            // Both properties are set only when absent, so values given on the command line win.
            // They must be set before ApiConstants is first loaded, because it reads
            // api.environment once.
            if (System.getProperty("api.environment") == null) {
                System.setProperty("api.environment", "MOCK");
            }
            if (System.getProperty("api.mock.url") == null) {
                System.setProperty("api.mock.url", server.getBase());
            }
        }
        return server;
    }

    /** Marks the device online and starts the game's activity. */
    public static void startGame() {
        Context app = RuntimeEnvironment.getApplication();
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected Wi-Fi network, so the SDK sees the device as online.
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        // Setting the field by reflection makes getTypeName return "WIFI".
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
        shadowOf(manager).setActiveNetworkInfo(wifi);
        UnityPlayer.currentActivity = Robolectric.setupActivity(Activity.class);
        // Each game start forgets any earlier ad on screen and any links opened before.
        shown = null;
        opened.clear();
    }

    /**
     * Makes one call: a UnityBridge method with its arguments ("" for an empty one), or close,
     * click URL and wallClick JSON, which act for the user on the ad on screen.
     */
    public static Object call(String... words) throws Exception {
        // The words after the command word.
        String[] args = Arrays.copyOfRange(words, 1, words.length);
        // These three act on the ad's activity. Without an ad on screen, shown would be null.
        if (shown == null && words[0].matches("close|click|wallClick")) {
            System.out.println("No ad on screen");
            return null;
        }
        switch (words[0]) {
            case "close":
                // AdActivity finishes on back. Driving the lifecycle to destroy then lets its
                // onDestroy see isFinishing and report the close.
                shown.get().onBackPressed();
                shown.pause().stop().destroy();
                shown = null;
                return null;
            case "click":
                // Goes through the WebViewClient as a tapped link would, which reports a click and
                // opens the URL outside.
                shadowOf(webView()).getWebViewClient().shouldOverrideUrlLoading(webView(), args[0]);
                return null;
            case "wallClick":
                // The object that AdActivity registered under this name. Its click result is
                // returned; for a void method it is null.
                Object wall = shadowOf(webView()).getJavascriptInterface("PersonaAppWall");
                return wall.getClass().getMethod("click", String.class).invoke(wall, args[0]);
            default:
                break;
        }
        // The first method with a matching name and argument count is used.
        for (Method method : UnityBridge.class.getMethods()) {
            if (method.getName().equals(words[0]) && method.getParameterTypes().length == args.length) {
                Object[] values = new Object[args.length];
                for (int i = 0; i < args.length; i++) {
                    Class<?> type = method.getParameterTypes()[i];
                    String arg = "\"\"".equals(args[i]) ? "" : args[i];
                    // Strings are passed as given. An int is parsed and throws on a non-number.
                    // Any other parameter is taken as a boolean, so anything other than "true" in
                    // any case becomes false.
                    values[i] = type == String.class ? arg : type == int.class ? (Object) Integer.valueOf(arg) : Boolean.valueOf(arg);
                }
                // UnityBridge methods are static, hence the null target.
                Object result = method.invoke(null, values);
                if (method.getReturnType() != void.class) {
                    System.out.println(words[0] + ": " + result);
                }
                return result;
            }
        }
        throw new IllegalArgumentException("No UnityBridge call " + words[0] + " with " + args.length + " arguments");
    }

    public static WebView webView() {
        // AdActivity's setContentView(webView) makes the WebView the first child of the content
        // view.
        return (WebView) ((ViewGroup) shown.get().findViewById(android.R.id.content)).getChildAt(0);
    }

    /** Runs what the SDK posted to the main thread, and launches the activities that it started. */
    public static void step() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            // An intent with no component is a link opened outside the SDK. It is recorded rather
            // than launched.
            if (intent.getComponent() == null) {
                System.out.println("Opened: " + intent.getDataString());
                opened.add(intent);
                continue;
            }
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            // setup runs onCreate, so the ad's page or HTML is already loaded when the next line
            // reads it.
            shown = Robolectric.buildActivity(type, intent).setup();
            String url = shadowOf(webView()).getLastLoadedUrl();
            // An ad loaded as HTML has no last URL, so its data is printed instead.
            System.out.println("On screen: " + (url != null ? url : shadowOf(webView()).getLastLoadDataWithBaseURL().data));
        }
    }

    /** Steps until the SDK has been quiet for half a second. */
    public static void settle() throws Exception {
        // Ten quiet rounds of about 50 ms make half a second. seen starts at -1, so the first
        // round never counts, and any change resets quiet to 0.
        for (int quiet = 0, seen = -1; quiet < 10; ) {
            step();
            Thread.sleep(50);
            // Progress is measured as the count of Unity messages plus server requests.
            int now = UnityPlayer.messages.size() + server.requests.size();
            quiet = now == seen && shadowOf(Looper.getMainLooper()).isIdle() ? quiet + 1 : 0;
            seen = now;
        }
    }
}
