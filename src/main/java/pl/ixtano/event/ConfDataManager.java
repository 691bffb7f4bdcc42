/*
 * Keeps one event's downloaded data on disk and in memory and answers the app's queries about it.
 * update chains three server calls (version, event JSON, file list), writes the JSON to event.json
 * and syncs the local files folder with the listed assets through DownloadTask. It then reparses
 * the event into the cached event field. Most getters lazily load that cached event and return
 * empty or null results when it can't be read. Per-event user state (saved sessions, read news,
 * shaken ads) goes to three managers that share the default preferences and are keyed by event
 * code.
 */
package pl.ixtano.event;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.JsonSyntaxException;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;

import pl.ixtano.event.data.Data;
import pl.ixtano.event.data.DataEntry;
import pl.ixtano.event.data.Day;
import pl.ixtano.event.data.Event;
import pl.ixtano.event.data.FilesWrapper;
import pl.ixtano.event.data.Link;
import pl.ixtano.event.data.ModuleBag;
import pl.ixtano.event.data.ProgramSettings;
import pl.ixtano.event.data.Session;
import pl.ixtano.event.data.SessionList;
import pl.ixtano.event.data.Version;
import pl.ixtano.event.data.VersionWrapper;
import pl.ixtano.event.kfepta.R;
import pl.ixtano.util.IO;
import pl.ixtano.util.UITools;

public class ConfDataManager {
    private final static String TAG = "ConfDataManager";
    /**
     * Milliseconds timestamp of the last version fetch, written by saveUpdateTime.
     */
    private static final String PREF_ID_LAST_UPDATE = "lastUpdate";
    /**
     * Stored as a string and parsed to a long; 0 disables automatic updates and 1 makes every
     * check answer yes.
     */
    private static final String PREF_UPDATE_FREQUENCY = "keyUpdateFrequency";
    /**
     * Data version of the last completed update; 0 means none has been stored yet.
     */
    private static final String PREF_DATA_VERSION = "dataVersion";
    public static final String PREF_UPDATE_ONLY_WIFI = "keyUpdateOnlyWiFi";

    public Context context;
    private SharedPreferences mPrefs;

    private String mRootDir;
    private String mFilesRootDir;
    private String mFilesRootUrl;
    private String mAbstractsRootUrl;

    private String mJsonRootDir;
    private String mEventJSONFilePath;

    /**
     * Cached parsed event; null until a read from event.json succeeds, and replaced after each
     * completed update.
     */
    public Event event;

    private ConfMyTimetableManager mTimetableManager = null;
    private ConfReadNewsManager mReadNewsManager = null;
    private ConfShakenAdsManager mShakenAdsManager = null;

    /**
     * setPaths must run before getEvent because the event is read from the JSON path it sets. The
     * managers are still null during that call, so each one gets the event code from its own
     * constructor instead.
     */
    public ConfDataManager(Context context, String rootDir, String rootUrl, String eventCode) {
        this.context = context;
        setPaths(rootDir, rootUrl, eventCode);
        this.event = this.getEvent();
        mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        mTimetableManager = new ConfMyTimetableManager(mPrefs, eventCode);
        mReadNewsManager = new ConfReadNewsManager(mPrefs, eventCode);
        mShakenAdsManager = new ConfShakenAdsManager(mPrefs, eventCode);
    }

    // ustawia ścieżki dla projektu
    public void setPaths(String rootDir, String rootUrl, String eventCode) {
        // Addresses are built by plain concatenation: for a rootUrl R, assets come from R +
        // "Assets/" and abstracts from R + "Abstracts/", so R needs its own trailing separator.
        mRootDir = rootDir;
        mFilesRootDir = rootDir + "/files";
        mFilesRootUrl = rootUrl + "Assets/";
        mAbstractsRootUrl = rootUrl + "Abstracts/";

        mJsonRootDir = rootDir + "/json";
        mEventJSONFilePath = mJsonRootDir + "/event.json";

        // On a later call the existing managers reload their stored sets under the new event code;
        // the cached event is not reloaded here and stays until it is replaced.
        if ( mTimetableManager != null )
            mTimetableManager.setEventCode(eventCode);

        if ( mReadNewsManager != null )
            mReadNewsManager.setEventCode(eventCode);

        if ( mShakenAdsManager != null )
            mShakenAdsManager.setEventCode(eventCode);
    }

    public boolean isSendErrorsEnabled() {
        // Defaults to true when the user has never changed the setting.
        return mPrefs.getBoolean("keySendErrors", true);
    }


    /**
     * sprawdza czy czas najwyższy pobrać nowe dane
     * metoda nie sprawdza, czy są nowsze dane na serwerze
     */
    public boolean isTimeForUpdate() {
        long lastUpdate = mPrefs.getLong(PREF_ID_LAST_UPDATE, 0);
        String updateFrequencyString = mPrefs.getString(PREF_UPDATE_FREQUENCY, "1");
        // A non-numeric stored value throws NumberFormatException out of this method.
        long updateFrequency = Long.parseLong(updateFrequencyString, 10);

        Log.i(TAG, "Update frequency: " + updateFrequency);

        if (updateFrequency == 0) return false;
        if (updateFrequency == 1) return true;

        // The elapsed time is in milliseconds, so the frequency is compared as milliseconds. With
        // 3600000 and a last update 3600001 ms ago this returns true. With no stored timestamp
        // lastUpdate is 0, so any normal frequency is already exceeded.
        long lastOn = new Date().getTime();

        if ((lastOn - lastUpdate) > updateFrequency)
            return true;

        return false;
    }

    public void saveUpdateTime() {
        SharedPreferences.Editor editor = mPrefs.edit();
        // Records the current wall-clock time in milliseconds for isTimeForUpdate.
        editor.putLong(PREF_ID_LAST_UPDATE, (new Date()).getTime());
        editor.commit();
    }

    /**
     * sprawdza liczbę wersji i porównuje to z tym co zostało pobrane wcześniej
     * jeśli w wersja 0 to zawsze pobiera update
     * jeśli w versja nie jest 0 to porównuje wartości wersji
     * */
    public boolean isUpdateNeeded(Version version) {
        if (version == null || version.version == 0)
            return true;

        int myVersion = mPrefs.getInt(PREF_DATA_VERSION, 0);

        if (myVersion == 0) return true;

        // Strictly greater: a server version equal to or below the stored one, for example 7
        // against 7, means no update.
        return version.version > myVersion;
    }

    /**
     * update calls this only after a download has been reparsed, so a failed update keeps the old
     * number and the next check still asks for data.
     */
    protected void saveVersion(int version) {
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putInt(PREF_DATA_VERSION, version);
        editor.commit();
    }

    /**
     * @param analyseVersion jeśli true to sprawdza czy potrzebny jest update
     *                       jeśli false to wymusza update
     */
    public void update(final ConfDataManager dataManager,
                       final Context context,
                       final ProgressDialog pd,
                       final ITaskCompleted onCompleted,
                       final boolean analyseVersion) {
        // The handlers below dismiss pd and report to onCompleted: UPTODATE when no download is
        // needed, ERROR on a failed request or unreadable data, and otherwise the DownloadTask
        // status. Preferences are read and written through dataManager, while file paths and the
        // cached event belong to this instance.
        ConfRestClient.getVersion(
                new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(String responseString) {
                        // Zapamiętujemy, kiedy pobrano wersję
                        dataManager.saveUpdateTime();


                        // The fetch time is saved before parsing, so isTimeForUpdate waits again
                        // even if the rest fails. A null version makes isUpdateNeeded ask for a
                        // download, and no version number is saved at the end.
                        final Version version = VersionWrapper.fromJson(responseString);

                        if (!analyseVersion || dataManager.isUpdateNeeded(version)) {
                            // The dialog is shown only once a download is certain, so a check that
                            // finds current data stays silent.
                            if (pd != null) pd.show();
                            ConfRestClient.getEvent(new AsyncHttpResponseHandler() {
                                @Override
                                public void onSuccess(String responseString) {
                                    // An empty body is treated as an error and nothing is written,
                                    // so the previous event.json stays in place.
                                    if (TextUtils.isEmpty(responseString)) {
                                        UITools.safelyDismissDialog(pd);
                                        if (onCompleted != null)
                                            onCompleted.onTaskCompleted(ITaskCompleted.Status.ERROR);
                                    } else {
                                        try {
                                            // The raw JSON is written before the asset list is
                                            // fetched; the cached event is refreshed from this
                                            // file only after the downloads finish.
                                            IO.saveText(responseString, new File(mEventJSONFilePath));
                                            ConfRestClient.getFiles(new AsyncHttpResponseHandler() {
                                                @Override
                                                public void onSuccess(String responseString) {
                                                    // w wyniku przychodzi JSON
                                                    FilesWrapper fw = FilesWrapper.fromJson(responseString);
                                                    // These asset paths are relative to the files folder
                                                    // and decide both what is deleted and what is
                                                    // fetched.
                                                    final List<Link> files = fw.files;

                                                    // sprawdzamy, co usunąć
                                                    final ArrayList<File> toDelete = new ArrayList<File>();
                                                    // Local files not named in the list are collected
                                                    // for deletion; a missing folder is created and then
                                                    // has nothing to delete.
                                                    File filesRootDirFile = new File(mFilesRootDir);
                                                    if (!filesRootDirFile.exists())
                                                        filesRootDirFile.mkdirs();
                                                    else {
                                                        ArrayList<File> filesList = IO.getFiles(filesRootDirFile);
                                                        for ( File f : filesList ) {
                                                            // Turns an absolute path into a list-style relative
                                                            // one: mFilesRootDir + "/img/a.png" becomes
                                                            // "img/a.png", which must equal a Link url exactly.
                                                            String path = f.getAbsolutePath().replace(mFilesRootDir + "/", "");
                                                            boolean hasFile = false;
                                                            for ( Link l : files ) {
                                                                if ( l.url.equals(path) ) {
                                                                    hasFile = true;
                                                                    break;
                                                                }
                                                            }
                                                            if ( !hasFile ) toDelete.add(f);
                                                        }
                                                    }

                                                    // sprawdzamy, co pobrać
                                                    ArrayList<String> toDownload = new ArrayList<String>();
                                                    for ( Link l : files ) {
                                                        // Entries whose resolved path falls outside the
                                                        // files folder, for example through "..", are
                                                        // skipped. A file that already exists is never
                                                        // downloaded again, so a changed asset under the
                                                        // same path stays as it is.
                                                        File f = new File(mFilesRootDir + "/" + l.url);
                                                        if ( !isInFilesRootDir(f) )
                                                            continue;
                                                        if ( !f.exists() )
                                                            toDownload.add(mFilesRootUrl + l.url);
                                                    }

                                                    // czyścimy stare, pobieramy nowe
                                                    new DownloadTask(mFilesRootDir, new ITaskCompleted() {
                                                        // Stale files are deleted only after the downloads
                                                        // end, whatever the status.
                                                        @Override
                                                        public void onTaskCompleted(Status status) {
                                                            // usuwamy stare pliki
                                                            for ( File f : toDelete )
                                                                f.delete();

                                                            // Reloading from disk replaces the cached event even
                                                            // when one was already loaded; on a parse failure
                                                            // the old cached event stays and ERROR is reported.
                                                            try {
                                                                // odczytaj dane z dysku lokalnego
                                                                event = getEventWithException();
                                                            } catch (JsonSyntaxException e1) {
                                                                e1.printStackTrace();
                                                                UITools.safelyDismissDialog(pd);
                                                                if ( onCompleted != null )
                                                                    onCompleted.onTaskCompleted(ITaskCompleted.Status.ERROR);
                                                                return;
                                                            } catch (IOException e1) {
                                                                e1.printStackTrace();
                                                                UITools.safelyDismissDialog(pd);
                                                                if ( onCompleted != null )
                                                                    onCompleted.onTaskCompleted(ITaskCompleted.Status.ERROR);
                                                                return;
                                                            }

                                                            if ( version != null )
                                                                dataManager.saveVersion(version.version);

                                                            // i sprawdzenie czy są jeszcze nieprzeczytane newsy
                                                            ModuleBag news = dataManager.getNews();
                                                            // The news module gets wobble set when any current
                                                            // news id is missing from the read set.
                                                            Data data = dataManager.getData();
                                                            if ( data != null && data.newsList != null && news != null )
                                                                news.wobble = dataManager.hasUnreadNews(data.newsList.getIds());

                                                            UITools.safelyDismissDialog(pd);
                                                            if ( onCompleted != null )
                                                                onCompleted.onTaskCompleted(status);
                                                        }
                                                    }).execute(toDownload.toArray(new String[0]));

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
                                            });
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                            UITools.safelyDismissDialog(pd);
                                            if ( onCompleted != null )
                                                onCompleted.onTaskCompleted(ITaskCompleted.Status.ERROR);
                                        }
                                    }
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
                            });
                        } else {
                            // With no new data only the dialog is closed and UPTODATE is reported;
                            // pd may never have been shown.
                            UITools.safelyDismissDialog(pd);
                            if (onCompleted != null)
                                onCompleted.onTaskCompleted(ITaskCompleted.Status.UPTODATE);
                        }
                    }

                    @Override
                    public void onFailure(Throwable e) {
                        e.printStackTrace();
                        UITools.safelyDismissDialog(pd);
                        if ( onCompleted != null )
                            onCompleted.onTaskCompleted(ITaskCompleted.Status.ERROR);
                    }

                    @Override
                    public void onFailure(Throwable e, String response) {
                        e.printStackTrace();
                        UITools.safelyDismissDialog(pd);
                        if ( onCompleted != null )
                            onCompleted.onTaskCompleted(ITaskCompleted.Status.ERROR);
                    }
                }
        );

    }

    public void clearStorage() {
        // Removes the whole root folder, including event.json and downloaded files; the cached
        // event field is left untouched.
        IO.delete(new File(mRootDir));
    }

    /**
     * Compares canonical paths, which resolve ".." and links. A file counts as inside only when
     * its path starts with the root plus a separator, so the root itself does not count, and any
     * IOException means outside.
     */
    private boolean isInFilesRootDir(File f) {
        try {
            String root = new File(mFilesRootDir).getCanonicalPath();
            return f.getCanonicalPath().startsWith(root + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Parses event.json and prepares it for display. Hidden and unknown items are removed first,
     * then ads move to their own fields, and the settings module and optional event selector are
     * added. Sorting runs last so the added modules are ordered too. Parser errors go to the
     * caller.
     */
    private Event getEventWithException() throws JsonSyntaxException, IOException {
        Event newEvent = Event.fromJSONFile(mEventJSONFilePath);
        if ( newEvent != null ) {
            // usuń wszystko co ukryte
            newEvent.removeHiddenAndUnknown();
            // wyjmij reklamy z osobnego pola
            newEvent.ads = newEvent.detachAds();
            newEvent.resAds = newEvent.detachResAds();
            // dodaj moduł z ustawieniami
            newEvent.addSettings("settings");
            // dodaj selektor wydarzeń
            if ( newEvent.hasEventList() )
                newEvent.addEventSelector(context.getString(R.string.events), context.getString(R.string.eventsTitle));
            // sortuj moduły
            newEvent.sortModules();
        }

        return newEvent;
    }

    /**
     * Reads from disk only while event is null. A failed read is logged and null is returned, so
     * the next call tries again.
     */
    public Event getEvent() {
        if (event == null) {
            // nie mamy eventu w pamięci, pobierz go, jeśli masz

            try {
                event = getEventWithException();
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return event;
    }

    public List<ModuleBag> getModules() {
        Event event = this.getEvent();
        // Callers get an empty list instead of null when no event can be loaded.
        if ( event == null ) return new ArrayList<ModuleBag>();
        return event.getModules();
    }

    public Data getData() {
        Event event = this.getEvent();
        // An empty Data is returned instead of null when no event can be loaded.
        if ( event == null ) return new Data();
        return event.getData();
    }

    public <T extends DataEntry> ArrayList<T> getData(Class<T> classType) {
        Data data = getData();
        if ( data == null ) return null;
        return data.get(classType);
    }

    public boolean hasEventList() {
        Event event = this.getEvent();
        if ( event == null ) return false;
        return event.hasEventList();
    }

    public boolean hasAbstracts() {
        Event event = getEvent();
        if ( event == null ) return false;
        return event.hasAbstracts();
    }

    public boolean hasAbstractModule() {
        Event event = getEvent();
        if ( event == null ) return false;
        return event.hasAbstractModule();
    }

    /**
     * Plain concatenation: for path "a/b.pdf" the result is the abstracts root followed directly
     * by "a/b.pdf".
     */
    public String getAbstractUrl(String path) {
        return mAbstractsRootUrl + path;
    }

    /*
    METODY POMOCNICZE
    */
    public ModuleBag getNews() {
        // Returns the first module marked as news, or null when there is none or no event loaded.
        List<ModuleBag> modules = getModules();
        if (modules == null || modules.isEmpty())
            return null;

        for (ModuleBag mb : modules)
            if (mb.isNews())
                return mb;

        return null;
    }

    public ModuleBag getProgram() {
        List<ModuleBag> modules = getModules();
        if (modules == null || modules.isEmpty())
            return null;

        for (ModuleBag mb : modules)
            if (mb.isProgram())
                return mb;

        return null;
    }

    public ProgramSettings getProgramSettings() {
        ModuleBag program = getProgram();
        if ( program == null ) return null;

        if ( !program.hasProgramSettings() ) return null;

        return program.programSettings;
    }

    public ModuleBag getMap() {
        List<ModuleBag> modules = getModules();
        if (modules == null || modules.isEmpty())
            return null;

        for (ModuleBag mb : modules)
            if (mb.isMap())
                return mb;

        return null;
    }

    public ModuleBag getAds() {
        Event event = getEvent();
        if ( event == null ) return null;
        // Ads were detached from the module list at load time and live in these separate fields.
        return event.ads;
    }

    public ModuleBag getResAds() {
        Event event = getEvent();
        if ( event == null ) return null;
        return event.resAds;
    }

    // mój terminarz - obsługujemy
    public boolean isSessionSaved(String uuid) {
        return mTimetableManager.isSessionSaved(uuid);
    }
    public void saveSession(String uuid) {
        mTimetableManager.saveSession(uuid);
    }
    public void forgetSession(String uuid) {
        mTimetableManager.forgetSession(uuid);
    }
    public SessionList getSavedSessions(boolean arrangePanels) {

        // Each saved session is copied so that the column renumbering below does not change the
        // sessions held in the shared data.
        SessionList result = new SessionList();
        Data data = getData();

        if ( data == null ) return result;

        List<Session> sessions = data.getByIds(mTimetableManager.getSavedSessions(), Session.class);
        for ( Session s : sessions )
            result.add(Session.copy(s));

        // aranżuj panele
        if ( arrangePanels && !result.isEmpty() ) {
            // For each program day, the saved sessions are grouped by col, and TreeMap visits the
            // groups in ascending col order. They are renumbered to consecutive columns from 0, so
            // cols 2 and 5 become 0 and 1, closing gaps left by sessions not saved. Sessions that
            // fall on no program day are left out of this result.
            SessionList resultColumns = new SessionList();
            for ( Day day : getProgram().dayList ) {
                // dla każdego dnia
                int colIndex = 0;
                SessionList sessionsForDay = data.getSessionsByDay(result, day, false);
                TreeMap<Integer, SessionList> cols = new TreeMap<Integer, SessionList>();
                for ( Session session : sessionsForDay ) {
                    if ( !cols.containsKey(session.col) )
                        cols.put(session.col, new SessionList());
                    cols.get(session.col).add(session);
                }

                for ( Integer currentCol : cols.keySet() ) {
                    SessionList sess = cols.get(currentCol);
                    for ( Session s : sess ) {
                        s.col = colIndex;
                        resultColumns.add(s);
                    }
                    colIndex++;
                }

            }

            return resultColumns;
        }

        return result;
    }

    // przeczytane newsy - obsługujemy
    public boolean hasUnreadNews(Collection<String> newsIds) {
        // The read-news state is per event, so the answer refers to the event code last set.
        return mReadNewsManager.hasUnreadNews(newsIds);
    }
    public void saveReadNews(Collection<String> newsIds) {
        mReadNewsManager.saveReadNews(newsIds);
    }
    public Set<String> getReadNews() {
        return mReadNewsManager.getReadNews();
    }

    // dni programu - obsługujemy
    /*
        Lista dni jest zdefiniowana w module programu.
        Opcjonalnie ukrywane są puste dni.
     */
    public ArrayList<Day> getProgramDays(boolean hideEmptyDays) {
        ArrayList<Day> result = new ArrayList<Day>();
        ModuleBag program = getProgram();

        // An empty list is returned when there is no program module or it has no days.
        if ( program == null || program.dayList == null || program.dayList.isEmpty() ) return result;

        if ( !hideEmptyDays )
            return program.dayList;

        Data data = getData();
        if ( data == null ) return result;

        for ( Day day : program.dayList )
            if ( data.hasSessionsByDay(day.from.getTime(), day.to.getTime(), true) )
                result.add(day);

        return result;
    }

    public boolean isAdShaken(String adId) {
        // Shaken-ad state is stored per event code, like saved sessions and read news.
        return mShakenAdsManager.isAdShaken(adId);
    }
    public void saveAdAsShaken(String adId) {
        mShakenAdsManager.saveAd(adId);
    }
    public void forgetAdAsShaken(String adId) {
        mShakenAdsManager.forgetAd(adId);
    }

}
