/*
 * Base activity for the app's screens. It takes the shared data manager from the application,
 * wraps each layout passed to setContentView in a frame with an ad bar, and checks for a data
 * update on every resume. Ad visibility must be set before setContentView, because that is where
 * the bar is shown or hidden. Subclasses override performAfterUpdateTask to react when an update
 * finishes.
 */
package pl.ixtano.event;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;

import pl.ixtano.event.current.AdKS6IxtanoActivity;
import pl.ixtano.event.current.ConfApplication;
import pl.ixtano.event.kfepta.R;

/**
 * Base of the app's screens: the data manager, the ad bar under the content and the data update
 * when it is due or pending.
 */
public class ConfBaseActivity extends AppCompatActivity {
    protected ConfDataManager dataManager;
    protected LayoutInflater inflater;
    private boolean mAdsVisible = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dataManager = ((ConfApplication) getApplication()).getDataManager();
        inflater = getLayoutInflater();

        String title = getIntent().getStringExtra(Intent.EXTRA_TITLE);
        if (!TextUtils.isEmpty(title))
            setTitle(title);
        // The hideAds extra sets the starting value, and setAdsVisibility can still change it
        // before setContentView runs.
        mAdsVisible = !getIntent().getBooleanExtra("hideAds", false);
    }

    // wywoływane przed setContentView
    public void setAdsVisibility(boolean visible) {
        mAdsVisible = visible;
    }

    @Override
    public void setContentView(int layoutResID) {
        // The base layout takes the place of the requested one. The requested layout is inflated
        // as a child of content_frame, so subclasses still find their views by id.
        super.setContentView(R.layout.activity_base);
        inflater.inflate(layoutResID, (ViewGroup) findViewById(R.id.content_frame));
        View adBar = findViewById(R.id.ad_bar);
        adBar.setVisibility(mAdsVisible ? View.VISIBLE : View.GONE);
        adBar.setOnClickListener(v -> AdKS6IxtanoActivity.startActivity(this, getString(R.string.ads)));
    }

    @Override
    protected void onResume() {
        super.onResume();
        checkUpdate();
    }

    /**
     * A pending update (after a change of the event) is forced; a due one runs only when the data
     * version changed, and not off Wi-Fi when keyUpdateOnlyWiFi is set.
     */
    protected void checkUpdate() {
        ConfApplication app = (ConfApplication) getApplication();
        boolean pending = app.isUpdatePending();
        boolean onlyWiFi = PreferenceManager.getDefaultSharedPreferences(this)
                .getBoolean(ConfDataManager.PREF_UPDATE_ONLY_WIFI, false);
        // Goes on when an update is pending, or when one is due and Wi-Fi is either not required
        // or active. Example: not pending, due, onlyWiFi true and on mobile data, so it returns
        // without updating.
        if (!pending && !(dataManager.isTimeForUpdate() && (!onlyWiFi || isOnWiFi())))
            return;

        // The pending flag is cleared before the update starts, so a later resume does not force
        // the same update again.
        app.setUpdatePending(false);
        ProgressDialog pd = new ProgressDialog(this);
        pd.setTitle(getString(R.string.please_wait));
        pd.setMessage(getString(R.string.update_progress_message));
        pd.setCancelable(false);
        // The last argument is true for a due update and false for a forced pending one. The
        // result arrives in performAfterUpdateTask.
        dataManager.update(dataManager, this, pd, this::performAfterUpdateTask, !pending);
    }

    private boolean isOnWiFi() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // Only a connected network of type Wi-Fi counts, and no active network gives false.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * Hook for subclasses; the base version ignores the status.
     */
    protected void performAfterUpdateTask(ITaskCompleted.Status status) {
    }
}
