/*
 * Tracks which news ids the user has read for one event. The ids are kept in memory and in
 * preferences as a semicolon-joined string under "readNews-" plus the event code. setEventCode
 * switches the key and reloads the set.
 */
package pl.ixtano.event;

import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class ConfReadNewsManager {
    private SharedPreferences mPrefs;

    private static final String PREF_READ_NEWS = "readNews";
    private String prefKey = "readNews";
    private Set<String> mReadNews;

    private static final String SEPARATOR = ";";

    public ConfReadNewsManager(SharedPreferences prefs, String eventCode) {
        mPrefs = prefs;
        setEventCode(eventCode);
    }

    public void setEventCode(String eventCode) {
        prefKey = "readNews-" + eventCode;
        loadReadNewsFromString(mPrefs.getString(prefKey, ""));
    }

    private void loadReadNewsFromString(String readNews) {
        mReadNews = new HashSet<String>(Arrays.asList(readNews.split(SEPARATOR)));
        // Drops the empty entry that splitting an empty string produces.
        mReadNews.remove("");
    }

    private void saveReadNewsToPrefs() {
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putString(prefKey, TextUtils.join(SEPARATOR, mReadNews));
        editor.commit();
    }

    /*
    METODY
     */
    public boolean hasUnreadNews(Collection<String> keys) {
        // True when any given id is missing from the read set; an empty collection gives false.
        return !mReadNews.containsAll(keys);
    }

    public void saveReadNews(Collection<String> keys) {
        // Replaces the whole set rather than adding to it, so ids not passed here count as unread
        // again.
        mReadNews.clear();
        mReadNews.addAll(keys);
        saveReadNewsToPrefs();
    }

    public Set<String> getReadNews() {
        return mReadNews;
    }

}
