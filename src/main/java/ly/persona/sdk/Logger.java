/*
 * Static logging to Logcat and to a text file in the app's external cache directory, controlled by
 * two separate flags. logDebug, logDebugWithTag and logExceptionWithMessage return early when
 * loggingEnabled is off, so their file copies need both flags. Info, error, warning and
 * detailed-error calls write to the file whenever fileLoggingEnabled is on. Output goes under
 * defaultTag, with the caller's tag folded into the message text.
 */
package ly.persona.sdk;

import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import ly.persona.sdk.task.ConnectionInfo;

final class Logger {

    private static String defaultTag = "Personaly";
    private static String logFileName = "PersonaLog.txt";

    private static boolean loggingEnabled = false;
    private static boolean fileLoggingEnabled = false;

    public static void setLoggingEnabled(boolean enableLogging) {
        Log.i("PersonaSdkLog","enableLogging: " + enableLogging);
        loggingEnabled = enableLogging;
    }

    public static void setFileLoggingEnabled(boolean enabled){
        fileLoggingEnabled = enabled;
    }

    public static void logInfo(String logMessage) {
        logInfoWithTag(defaultTag, logMessage);
    }

    public static void logInfoWithTag(String tag, String logMessage) {

        if (loggingEnabled) {
            Log.i(defaultTag, tag + " - " + logMessage);
        }

        if (fileLoggingEnabled){
            writeToFile(defaultTag, tag + " - " + logMessage, false);
        }
    }

    public static void logError(String logMessage) {

        if (loggingEnabled) {
            logErrorWithTag(defaultTag, logMessage);
        }

        // With logging enabled, logErrorWithTag has already written the file.
        if (fileLoggingEnabled && !loggingEnabled){
            writeToFile(defaultTag, logMessage, false);
        }
    }

    /**
     * Not gated by either flag, so it always goes to Logcat and never to the file.
     */
    public static void logException(Throwable ex) {
        Log.e(defaultTag, ex.getMessage(), ex);
    }

    public static void logExceptionWithMessage(String logMessage, Throwable e) {

        if (loggingEnabled) {
            logErrorDetailed(defaultTag, logMessage, e);
        }
    }

    public static void logErrorDetailed(String tag, String logMessage, Throwable e) {

        if (loggingEnabled) {
            Log.e(tag, logMessage, e);
        }

        if (fileLoggingEnabled){
            writeToFile(defaultTag, tag + " - " + logMessage, false);
        }
    }

    public static void logErrorWithTag(String tag, String logMessage) {

        if (loggingEnabled) {
            Log.e(defaultTag, tag + " - " + logMessage);
        }

        if (fileLoggingEnabled){
            writeToFile(defaultTag, tag + " - " + logMessage, false);
        }
    }

    public static void logWarning(String logMessage) {

        if (loggingEnabled) {
            Log.w(defaultTag, logMessage);
        }

        if (fileLoggingEnabled){
            writeToFile(defaultTag, logMessage, false);
        }
    }

    public static void logDebug(String logMessage) {
        if (loggingEnabled) {
            logDebugChunked(defaultTag, logMessage);
        }
    }

    /**
     * The text ends up with two tag prefixes, for example "Personaly - Request - Accept :
     * application/json;".
     */
    public static void logDebugWithTag(String tag, String logMessage) {
        if (loggingEnabled) {
            String message = tag + " - " + logMessage;
            logDebugChunked(defaultTag, message);
        }
    }

    // Logs each line separately, splitting long lines into chunks of at most 4000 characters.
    public static void logDebugChunked(String tag, String message) {

        final int chunkSize = 4000;
        final int length = message.length();

        // Trace for "ab\ncd": the first pass logs "ab" and stops at the newline at index 2. The
        // loop's i++ then skips the newline, and the next pass finds no newline, so it runs to
        // length 5 and logs "cd". A 9000-character line is logged as 4000, 4000 and 1000
        // characters. An empty message logs nothing.
        for (int i = 0; i < length; i++) {
            int newline = message.indexOf('\n', i);
            newline = newline != -1 ? newline : length;
            do {
                int end = Math.min(newline, i + chunkSize);
                String text = tag + " - " + message.substring(i, end);
                Log.d(defaultTag, text);

                if (fileLoggingEnabled) {
                    writeToFile(defaultTag,text, false);
                }
                i = end;
            } while (i < newline);
        }
    }

    /**
     * Bypasses loggingEnabled, so test-mode output reaches Logcat even when logging is off.
     */
    public static void logTestMode(boolean testMode, String logMsg) {
        if (testMode) {
            logDebugChunked("TEST MODE", logMsg);
        }
    }

    /**
     * Every caller here passes clearFile false, so the file only grows. Each entry is "[timestamp]
     * key: message" followed by the text's own newline and newLine's separator, which leaves a
     * blank line between entries. Any failure is caught and printed rather than thrown, including
     * a null directory from getExternalCacheDir.
     */
    public static void writeToFile(String key, String message, boolean clearFile) {
        try {
            final String timestamp = ConnectionInfo.getCurrentDate();
            final String text = "[" + timestamp + "] " + key + ": " + message + "\n";
            final File sdDir = new File(getLogDirectory());

            final File file = new File(sdDir + File.separator + logFileName);

            if (!sdDir.exists()) {
                sdDir.mkdirs();
            }

            if (file.exists() && clearFile) {
                file.delete();
            }

            if (!file.exists()) {
                try {
                    file.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            final BufferedWriter buf = new BufferedWriter(new FileWriter(file, true));
            try {
                buf.append(text);
                buf.newLine();
            } finally {
                buf.close();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private static String getLogDirectory() {
        return Personaly.getContext().getExternalCacheDir().toString();
    }
}
