/*
 * Checks a password against the server and keeps the resulting authorized flag in shared
 * preferences. authorize shows a blocking progress dialog and sends the request through
 * ConfRestClient. Once the response arrives it reports SUCCESS, WRONG_PASSWORD or ERROR through
 * the callback. It does not store the flag itself, so a caller that wants it kept must call
 * saveAuthorized.
 */
package pl.ixtano.event;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;

import com.loopj.android.http.AsyncHttpResponseHandler;

import pl.ixtano.event.kfepta.R;
import pl.ixtano.util.UITools;

public class ConfAuthorize {
    private static final String PREF_ID_IS_AUTHORIZED = "isAuthorized";

    public static boolean isAuthorized(SharedPreferences prefs) {
        // Defaults to false when the flag has never been written.
        return prefs.getBoolean(PREF_ID_IS_AUTHORIZED, false);
    }

    public static void saveAuthorized(SharedPreferences prefs, boolean isAuthorized) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(PREF_ID_IS_AUTHORIZED, isAuthorized);
        // commit writes synchronously, so the flag is on disk before this method returns.
        editor.commit();
    }

    /**
     * Returns false at once because the request is asynchronous; the real result arrives only
     * through onCompleted, which may be null and is then skipped.
     */
    public static boolean authorize(final Context context, String password, final ITaskCompleted onCompleted) {
        // wyświetl przed zapytaniem
        final ProgressDialog pd = new ProgressDialog(context);
        pd.setTitle(context.getString(R.string.please_wait));
        pd.setMessage(context.getString(R.string.authorize_progress_message));
        // The dialog cannot be cancelled, so it stays on screen until one of the handlers below
        // dismisses it.
        pd.setCancelable(false);
        pd.setIndeterminate(true);
        pd.show();

        ConfRestClient.getAuthorize(
                password
                , new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(String responseString) {
                        UITools.safelyDismissDialog(pd);
                        // Only the exact body "true" counts as success; any other text, such as
                        // "false" or "True", is reported as a wrong password.
                        if ( onCompleted != null )
                            onCompleted.onTaskCompleted(responseString.equals("true") ? ITaskCompleted.Status.SUCCESS : ITaskCompleted.Status.WRONG_PASSWORD);

                    }

                    @Override
                    public void onFailure(Throwable e) {
                        e.printStackTrace();
                        UITools.safelyDismissDialog(pd);
                        if ( onCompleted != null )
                            onCompleted.onTaskCompleted(ITaskCompleted.Status.ERROR);
                    }

                    @Override
                    public void onFailure(Throwable e, String responseString) {
                        e.printStackTrace();
                        UITools.safelyDismissDialog(pd);
                        if ( onCompleted != null )
                            onCompleted.onTaskCompleted(ITaskCompleted.Status.ERROR);
                    }
                }
        );

        return false;
    }
}
