/*
 * Shows the licence dialog or reports an earlier acceptance, which is tracked by the eulaAccepted
 * preference; the listener may be null and hears only of acceptance.
 */
package pl.ixtano.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import pl.ixtano.event.kfepta.R;

public class EulaHelper {
    private static final String PREF_EULA_ACCEPTED = "eulaAccepted";

    public interface OnEulaAgreedTo {
        void onEulaAgreedTo();
    }

    /**
     * Shows the licence unless it was accepted before; force shows it anyway. Refusing it at the
     * first start closes the activity.
     */
    public static void showEula(final boolean force, final Activity activity, final OnEulaAgreedTo listener) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        final boolean accepted = prefs.getBoolean(PREF_EULA_ACCEPTED, false);
        // Without force, an earlier acceptance skips the dialog and calls the listener at once.
        if ( accepted && !force ) {
            if ( listener != null ) listener.onEulaAgreedTo();
            return;
        }
        // The dialog cannot be cancelled, so only its two buttons close it.
        new AlertDialog.Builder(activity)
                .setTitle(R.string.eula_title)
                .setMessage(R.string.eula_text)
                .setCancelable(false)
                .setPositiveButton(R.string.eula_accept, (dialog, which) -> {
                    prefs.edit().putBoolean(PREF_EULA_ACCEPTED, true).commit();
                    if ( listener != null ) listener.onEulaAgreedTo();
                })
                .setNegativeButton(R.string.eula_refuse, (dialog, which) -> {
                    // accepted was read before the dialog opened, so refusing a forced showing
                    // after an earlier acceptance only closes the dialog.
                    if ( !accepted ) activity.finish();
                })
                .show();
    }
}
