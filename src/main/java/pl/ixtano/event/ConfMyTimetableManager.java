/*
 * Keeps the set of session ids the user saved to their timetable for one event. The set is held in
 * memory and mirrored to preferences as one semicolon-joined string under "savedSessions-" plus
 * the event code. setEventCode switches the key and reloads the set, and each change is written
 * back at once.
 */
package pl.ixtano.event;

import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class ConfMyTimetableManager {
    private SharedPreferences mPrefs;

    private static final String PREF_SAVED_SESSIONS = "savedSessions";
    private String prefKey = "savedSessions";
    private Set<String> mSavedSessions;

    private static final String SEPARATOR = ";";

    public ConfMyTimetableManager(SharedPreferences prefs, String eventCode) {
        mPrefs = prefs;
        setEventCode(eventCode);
    }

    public void setEventCode(String eventCode) {
        prefKey = "savedSessions-" + eventCode;
        loadSavedSessionsFromString(mPrefs.getString(prefKey, ""));
    }

    private void loadSavedSessionsFromString(String savedSessions) {
        mSavedSessions = new HashSet<String>(Arrays.asList(savedSessions.split(SEPARATOR)));
        // Splitting an absent or empty string yields one empty entry, removed here so that it
        // leaves an empty set.
        mSavedSessions.remove("");
    }

    private void saveSavedSessionsToPrefs() {
        SharedPreferences.Editor editor = mPrefs.edit();
        // An id containing ";" would come back as several ids on the next load.
        editor.putString(prefKey, TextUtils.join(SEPARATOR, mSavedSessions));
        editor.commit();
    }

    public boolean isSessionSaved(String uuid) {
        return mSavedSessions.contains(uuid);
    }

    public void saveSession(String uuid) {
        mSavedSessions.add(uuid);
        saveSavedSessionsToPrefs();
    }

    public void forgetSession(String uuid) {
        // Preferences are written only when the id was actually present.
        if ( mSavedSessions.remove(uuid) )
            saveSavedSessionsToPrefs();
    }

    public Set<String> getSavedSessions() {
        // Returns the live set, so callers see later changes, and edits they make are not written
        // to preferences.
        return mSavedSessions;
    }

}
