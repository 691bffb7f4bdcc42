/*
 * Keeps one random UUID in the default shared preferences under deviceId, creating it on the first
 * call.
 */
package pl.ixtano.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.UUID;

public class DeviceIdGenerator {
    private static final String PREF_DEVICE_ID = "deviceId";

    // identyfikator tworzony raz i zapamiętywany
    public static String readDeviceId(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String id = prefs.getString(PREF_DEVICE_ID, null);
        if ( id == null ) {
            id = UUID.randomUUID().toString();
            // commit writes synchronously, so the new id is stored before it is returned.
            prefs.edit().putString(PREF_DEVICE_ID, id).commit();
        }
        return id;
    }
}
