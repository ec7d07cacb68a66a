/*
 * Reads device state for requests: the active network type from the system connectivity service,
 * and the current time as millisecond-precision text.
 */
package ly.persona.sdk.task;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import ly.persona.sdk.Personaly;

public final class ConnectionInfo {

    private ConnectionInfo() {
    }

    /**
     * The type of the active network in lower case, such as "wifi" or "mobile"; "none" when
     * offline.
     */
    public static String getConnectionType() {
        // getActiveNetworkInfo gives null when no network is active, which the check below treats
        // as offline.
        ConnectivityManager manager = (ConnectivityManager) Personaly.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return "none";
        }
        // Lower-cased with a fixed locale so the result does not depend on the device language;
        // for example, WIFI becomes wifi.
        return info.getTypeName().toLowerCase(Locale.US);
    }

    public static String getCurrentDate() {
        // A new formatter on each call, because SimpleDateFormat is not thread-safe; the time is
        // in the device's default time zone.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
    }
}
