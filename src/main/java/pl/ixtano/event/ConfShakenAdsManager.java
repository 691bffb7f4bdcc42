/*
 * Keeps the set of shaken ad ids for each event in shared preferences, stored as one
 * semicolon-joined string under a key that includes the event code. setEventCode switches the key
 * and reloads the set from it. saveAd and forgetAd write the whole set back, but only when the set
 * actually changed.
 */
package pl.ixtano.event;

import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class ConfShakenAdsManager {
    private SharedPreferences mPrefs;

    private String prefKey = "shakenAds";
    private Set<String> mShakenAds;

    private static final String SEPARATOR = ";";

    public ConfShakenAdsManager(SharedPreferences prefs, String eventCode) {
        mPrefs = prefs;
        setEventCode(eventCode);
    }

    public void setEventCode(String eventCode) {
        prefKey = "shakenAds-" + eventCode;
        mShakenAds = new HashSet<String>(Arrays.asList(mPrefs.getString(prefKey, "").split(SEPARATOR)));
        // Splitting an empty stored string gives one empty element. It is removed so that it never
        // counts as an ad id.
        mShakenAds.remove("");
    }

    private void saveShakenAdsToPrefs() {
        mPrefs.edit().putString(prefKey, TextUtils.join(SEPARATOR, mShakenAds)).commit();
    }

    public boolean isAdShaken(String adId) {
        return mShakenAds.contains(adId);
    }

    public void saveAd(String adId) {
        if ( mShakenAds.add(adId) )
            saveShakenAdsToPrefs();
    }

    public void forgetAd(String adId) {
        if ( mShakenAds.remove(adId) )
            saveShakenAdsToPrefs();
    }
}
