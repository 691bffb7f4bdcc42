/*
 * Small shared helpers: the time zone of the event data, the current time, switching the app
 * language through Lingver, and reading the app's version name.
 */
package pl.ixtano.event;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import com.yariksoffice.lingver.Lingver;

import java.util.TimeZone;

public class UIUtils {
    // czas w danych wydarzenia
    public static final TimeZone CONFERENCE_DATA_TIME_ZONE = TimeZone.getTimeZone("Europe/Warsaw");

    /**
     * Returns the device clock; the context is not used.
     */
    public static long getCurrentTime(Context context) {
        return System.currentTimeMillis();
    }

    public static void setLocale(Activity activity, String lang) {
        Lingver.getInstance().setLocale(activity, lang);
    }

    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // A package that cannot be found gives an empty name instead of an exception.
            return "";
        }
    }
}
