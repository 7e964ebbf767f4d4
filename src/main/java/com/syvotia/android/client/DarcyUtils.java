/*
 * Static helpers for JSON strings, the device id, the Wi-Fi check and the provider log. Log lines
 * always go to logcat. When the caller passes a stream from getLogStream, they also go to an
 * appended, timestamped file; the caller owns that stream and closes it.
 */
package com.syvotia.android.client;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.util.Log;

import org.json.JSONObject;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DarcyUtils {

    private static final String LOG_FILE = "provider.log";

    /** The string at key, or null when the key is missing or JSON null */
    public static String optString(JSONObject o, String key) {
        // isNull is true both for a missing key and for JSON null, so both give null rather than a
        // string.
        if (o == null || key == null || o.isNull(key)) {
            return null;
        }
        return o.optString(key, null);
    }

    public static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static boolean wifiConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = (cm == null) ? null : cm.getActiveNetworkInfo();
        // Only an active, connected Wi-Fi network counts; mobile data or no network gives false.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /** The provider log in the app's files, opened for appending */
    public static PrintStream getLogStream(Context context) throws FileNotFoundException {
        // Append mode keeps earlier lines, and autoflush writes each println at once.
        return new PrintStream(new FileOutputStream(new File(context.getFilesDir(), LOG_FILE), true), true);
    }

    public static void writeToProviderLog(PrintStream logStream, String msg) {
        Log.d("DarcyUtils", msg);
        if (logStream != null) {
            // Each line starts with the local time in the pattern shown.
            logStream.println(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()) + " " + msg);
        }
    }

    public static void log(PrintStream logStream, String where, String msg) {
        // e.g. where "Sync" and msg "done" give the line "Sync: done".
        writeToProviderLog(logStream, where + ": " + msg);
    }
}
