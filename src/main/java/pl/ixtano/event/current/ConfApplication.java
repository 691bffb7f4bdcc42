/*
 * Holds process-wide setup and shared state for the event app. onCreate reads the current event
 * code from shared preferences and builds the asset and data managers under a per-event folder in
 * the files directory. It then starts FCM registration and sets up the shared ImageLoader.
 * Activities reach the managers by casting getApplicationContext. changeEventCode switches the
 * saved code, the folder and both managers to a new event in place.
 */
package pl.ixtano.event.current;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.yariksoffice.lingver.Lingver;

import java.text.SimpleDateFormat;
import java.util.Locale;

import pl.ixtano.event.ConfAssetManager;
import pl.ixtano.event.ConfDataManager;
import pl.ixtano.event.kfepta.R;
import pl.ixtano.event.push.fcm.FcmManager;
import pl.ixtano.util.DeviceIdGenerator;

public class ConfApplication extends Application
{

    public static final String ASK_EVENT_CODE = "kfepta";

    /**
     * Mutable and static: it starts as ASK_EVENT_CODE, is replaced in onCreate by the saved
     * "keyEventCode" preference, and is replaced again by changeEventCode.
     */
    public static String EVENT_CODE = ASK_EVENT_CODE;

    public static final String PUSH_TOPIC = "a_kfepta";

    public static final String ROOT_API_URL = "http://api.example/devapi/";
    public static final String ROOT_DATA_URL = ROOT_API_URL + "Data/";

    private static Context mContext;
    private static String deviceId;

    private ConfAssetManager mConfAssetManager;
    private ConfDataManager mDataManager;

    public static SimpleDateFormat sdfDayName = new SimpleDateFormat("EEEE", Locale.getDefault());
    public static SimpleDateFormat sdfDate = new SimpleDateFormat("d MMMM", Locale.getDefault());
    public static SimpleDateFormat sdfFullDate = new SimpleDateFormat("d MMMM yyyy", Locale.getDefault());

    private String mFilesRootDir;

    public boolean updatePending = false;


    @Override
    public void onCreate()
    {
        mContext = getApplicationContext();
        Lingver.init(this, getString(R.string.default_locale));

        // A saved code takes precedence; on first run nothing is stored, so EVENT_CODE stays
        // "kfepta".
        EVENT_CODE = PreferenceManager.getDefaultSharedPreferences(this).getString("keyEventCode", EVENT_CODE);
        mConfAssetManager = new ConfAssetManager(this, this.getFilesDir().getPath(), EVENT_CODE);
        mConfAssetManager.initialize();

        super.onCreate();

        // With the default code this is the files directory plus "/kfepta", and the data manager
        // fetches from ROOT_API_URL followed by "Data/kfepta/".
        mFilesRootDir = getFilesDir().getPath() + "/" + EVENT_CODE;
        mDataManager = new ConfDataManager(this, mFilesRootDir, ROOT_DATA_URL + EVENT_CODE + "/", EVENT_CODE);

        FcmManager.startRegistration(this);
        // create default imageloader configuration
        ImageLoaderConfiguration configuration = new ImageLoaderConfiguration.Builder(getApplicationContext()).build();
        // Initialising the singleton here means it is ready before any activity displays images
        // with the option sets below.
        ImageLoader.getInstance().init(configuration);
    }

    public static Context getAppContext()
    {
        return mContext;
    }

    public void changeEventCode(String eventCode) {
        EVENT_CODE = eventCode;
        // commit() writes synchronously, so the new code is stored before the managers are
        // re-pointed, and the next onCreate reads it back.
        PreferenceManager.getDefaultSharedPreferences(this).edit().putString("keyEventCode", EVENT_CODE).commit();
        mFilesRootDir = getFilesDir().getPath() + "/" + EVENT_CODE;

        mDataManager.setPaths(mFilesRootDir, ROOT_DATA_URL + EVENT_CODE + "/", EVENT_CODE);
        mConfAssetManager.setEventCode(EVENT_CODE);
    }

    public ConfAssetManager getConfAssetManager()
    {
        return mConfAssetManager;
    }

    public ConfDataManager getDataManager()
    {
        return mDataManager;
    }

    public String getFilesRootDir() { return mFilesRootDir; }

    public void setUpdatePending(boolean updatePending) {
        this.updatePending = updatePending;
    }

    public boolean isUpdatePending() { return updatePending; }

    public static String getDeviceId_2() {
        // The id is read once and then reused. This relies on onCreate having set mContext first,
        // and an empty result is read again on the next call.
        if (TextUtils.isEmpty(deviceId)) {
            deviceId = DeviceIdGenerator.readDeviceId(getAppContext());
        }
        return deviceId;
    }

    public static DisplayImageOptions MapDisplayOptions = new DisplayImageOptions.Builder()
            .resetViewBeforeLoading(true)
            .cacheOnDisk(true)
            .imageScaleType(ImageScaleType.EXACTLY)
            .bitmapConfig(Bitmap.Config.RGB_565)
            .displayer(new SimpleBitmapDisplayer())
            .build();

    /**
     * Matches MapDisplayOptions except that ImageScaleType.NONE keeps the decoded size instead of
     * scaling to the target view; RGB_565 uses two bytes per pixel and drops alpha.
     */
    public static final DisplayImageOptions ImageDisplayOptions = new DisplayImageOptions.Builder()
            .resetViewBeforeLoading(true)
            .cacheOnDisk(true)
            .imageScaleType(ImageScaleType.NONE)
            .bitmapConfig(Bitmap.Config.RGB_565)
            .displayer(new SimpleBitmapDisplayer())
            .build();

}
