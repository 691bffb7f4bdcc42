/*
 * Reads the current Firebase instance token and the saved keyLanguage preference, falling back to
 * the default_locale string when none is saved, and hands both to ConfRestClient.setFCMToken. The
 * request runs asynchronously, and its outcome only reaches the log under the class's simple name.
 */
package pl.ixtano.event.push.fcm;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.loopj.android.http.AsyncHttpResponseHandler;

import pl.ixtano.event.ConfRestClient;
import pl.ixtano.event.kfepta.R;

// rejestruje token push na serwerze, z kanałem = bieżący język
public class FcmManager {
    private static final String TAG = FcmManager.class.getSimpleName();

    public static void startRegistration(Context context) {
        String token = FirebaseInstanceId.getInstance().getToken();
        String lang = PreferenceManager.getDefaultSharedPreferences(context)
                .getString("keyLanguage", context.getString(R.string.default_locale));
        // Success and failure are only logged; nothing here retries the call or stores the result.
        ConfRestClient.setFCMToken(token, lang, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String response) {
                Log.i(TAG, "token registered: " + response);
            }

            @Override
            public void onFailure(Throwable e, String response) {
                Log.w(TAG, "token not registered", e);
            }
        });
    }
}
