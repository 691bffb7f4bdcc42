/*
 * Robolectric tests of ConfDataManager and Data against the sample event that the application
 * loads. setUp fetches the data manager from the running ConfApplication and caches its data and
 * program days, so every test reads the same loaded event. The ids and cols helpers flatten lists
 * to space-separated strings, so one assertEquals checks both content and order. ofDay and inCols
 * wrap the day and column queries for a day index.
 */
package pl.ixtano.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import pl.ixtano.event.current.ConfApplication;
import pl.ixtano.event.data.Data;
import pl.ixtano.event.data.DataEntry;
import pl.ixtano.event.data.Day;
import pl.ixtano.event.data.ModuleBag;
import pl.ixtano.event.data.Session;
import pl.ixtano.event.data.SessionList;
import pl.ixtano.event.data.Version;
import pl.ixtano.event.data.VersionWrapper;
import pl.ixtano.util.DeviceIdGenerator;

// Przykładowe wydarzenie z assets/kfepta (kopiowane do filesDir przy starcie aplikacji)
@RunWith(RobolectricTestRunner.class)
public class DataManagerTest {
    private static final long HOUR = 3600000L;
    private ConfDataManager dm;
    private Data data;
    private List<Day> days;

    @Before
    public void setUp() {
        dm = ((ConfApplication) RuntimeEnvironment.getApplication()).getDataManager();
        data = dm.getData();
        days = dm.getProgram().dayList;
    }

    private static String ids(List<? extends DataEntry> list) {
        StringBuilder sb = new StringBuilder();
        for (DataEntry e : list)
            sb.append(sb.length() == 0 ? "" : " ").append(e.id);
        return sb.toString();
    }

    private static String cols(List<Session> list) {
        StringBuilder sb = new StringBuilder();
        for (Session s : list)
            sb.append(sb.length() == 0 ? "" : " ").append(s.id).append(':').append(s.col);
        return sb.toString();
    }

    /**
     * Index 0 is the first program day; visibleOnly leaves out sessions on hidden paths, as the
     * visibleOnly test shows with s5.
     */
    private SessionList ofDay(int day, boolean visibleOnly) {
        return data.getSessionsByDay(data.sessionList, days.get(day), visibleOnly);
    }

    /**
     * Passes the day's start and end as milliseconds and keeps sessions whose column range
     * overlaps colStart to colEnd.
     */
    private ArrayList<Session> inCols(int day, int colStart, int colEnd) {
        return Data.getSessionsByDayAndColRange(data.sessionList, days.get(day).from.getTime(),
                days.get(day).to.getTime(), colStart, colEnd);
    }

    // ukryty moduł i nieznany typ usunięte, reklamy wyjęte, selektor wydarzeń i ustawienia dodane, kolejność wg order
    @Test
    public void loadsEvent() {
        List<String> types = new ArrayList<String>();
        for (ModuleBag m : dm.getModules())
            types.add(m.type);
        assertEquals(Arrays.asList("news", "program", "mysessions", "abstracts", "abstracts",
                "sessionthemes", "map", "events", "settings"), types);
        assertEquals("Aktualności", dm.getNews().title);
        assertEquals("ads", dm.getAds().type);
        assertNull(dm.getResAds());
        assertEquals("maps/map.png", dm.getMap().image);
        assertTrue(dm.hasEventList());
        assertTrue(dm.hasAbstracts());
        assertTrue(dm.hasAbstractModule());
    }

    @Test
    public void programDays() {
        assertTrue(dm.getProgramSettings().hideEmptyDays);
        // Three days exist, but hiding empty days leaves only the first two.
        assertEquals(3, dm.getProgramDays(false).size());
        // 2027-05-22 nie ma sesji
        assertEquals(Arrays.asList(days.get(0), days.get(1)), dm.getProgramDays(true));
    }

    // zapisane sesje: kolumny każdego dnia przenumerowane kolejno od 0, dane bez zmian
    @Test
    public void savedSessionsInColumns() {
        for (String id : new String[]{"s8", "s6", "s1", "s3"})
            dm.saveSession(id);
        assertTrue(dm.isSessionSaved("s3"));
        // Saved in the order s8, s6, s1, s3, they come back with s1, s3 and s6 of the first day
        // numbered 0 to 2, and s8, alone on its day, at 0.
        assertEquals("s1:0 s3:1 s6:2 s8:0", cols(dm.getSavedSessions(true)));
        // Renumbering leaves the stored Session as it was: s6 still has column 4.
        assertEquals(4, data.getById("s6", Session.class).col);
        dm.forgetSession("s3");
        // With false the stored columns come back, so s6 keeps 4 and s8 its stored 1.
        assertEquals("s1:0 s6:4 s8:1", cols(dm.getSavedSessions(false)));
    }

    @Test
    public void unreadNews() {
        List<String> newsIds = data.newsList.getIds();
        assertEquals(Arrays.asList("n1", "n2"), newsIds);
        // Nothing is marked read yet, so both news items count as unread.
        assertTrue(dm.hasUnreadNews(newsIds));
        dm.saveReadNews(newsIds);
        assertFalse(dm.hasUnreadNews(newsIds));
        // Marking n1 and n2 read does not cover n3, which is still unread.
        assertTrue(dm.hasUnreadNews(Arrays.asList("n1", "n3")));
    }

    @Test
    public void shakenAds() {
        assertFalse(dm.isAdShaken("ad1"));
        dm.saveAdAsShaken("ad1");
        assertTrue(dm.isAdShaken("ad1"));
        assertFalse(dm.isAdShaken("ad2"));
        dm.forgetAdAsShaken("ad1");
        assertFalse(dm.isAdShaken("ad1"));
    }

    // s1: kolumny 0..1 (colSpan 2), s3: 1, s4: 2, s5: 3, s6: 4
    @Test
    public void columnRangeOverlap() {
        // Range 1..2 hits s1 through its second column, s3 at 1 and s4 at 2; range 3..5 hits s5
        // and s6; 5..7 hits nothing because the highest column is 4.
        assertEquals("s1 s3 s4", ids(inCols(0, 1, 2)));
        assertEquals("s5 s6", ids(inCols(0, 3, 5)));
        assertEquals("", ids(inCols(0, 5, 7)));
        assertEquals("s7 s8 s9", ids(inCols(1, 0, 2)));
    }

    // s5 należy do ukrytej ścieżki p3
    @Test
    public void visibleOnly() {
        assertTrue(data.getById("s5", Session.class).isAnyPathHidden(data));
        assertFalse(data.getById("s4", Session.class).isAnyPathHidden(data));
        assertEquals("s1 s2 s3 s4 s5 s6", ids(ofDay(0, false)));
        assertEquals("s1 s2 s3 s4 s6", ids(ofDay(0, true)));
        long from = days.get(0).from.getTime() + 4 * HOUR, to = from + 2 * HOUR; // 13:00-15:00
        assertTrue(data.hasSessionsByDay(from, to, false));
        // The window has sessions, but only ones on hidden paths, so the visible-only check finds
        // none.
        assertFalse(data.hasSessionsByDay(from, to, true));
    }

    @Test
    public void languageToEventCode() {
        assertEquals("kfepta_en", data.getLanguageEventCode("en"));
        assertEquals("kfepta", data.getLanguageEventCode("pl"));
        String code = ConfApplication.EVENT_CODE;
        ConfApplication.EVENT_CODE = "other";
        try {
            // A language with no event of its own falls back to the current EVENT_CODE; the
            // finally block restores the shared static for other tests.
            assertEquals("other", data.getLanguageEventCode("de"));
        } finally {
            ConfApplication.EVENT_CODE = code;
        }
    }

    // formy z modułów streszczeń: f1 (a1: t1, a2: t2), f2 (a3: t3); sesje: t1, t4
    @Test
    public void themesByForm() {
        List<String> forms = new ArrayList<String>();
        for (ModuleBag m : dm.getModules())
            if (ModuleBag.TYPE_ABSTRACTS.equals(m.type)) {
                forms.add(m.abstractForm.id);
                // Each abstracts module's form gives the themes of that form's abstracts: f1
                // yields t1 and t2, f2 yields t3.
                forms.add(ids(data.getThemesByAbstractsByAbstractForm(m.abstractForm)));
            }
        assertEquals(Arrays.asList("f1", "t1 t2", "f2", "t3"), forms);
        // A null form collects the themes of all abstracts.
        assertEquals("t1 t2 t3", ids(data.getThemesByAbstractsByAbstractForm(null)));
        assertEquals("t1 t4", ids(data.getThemesBySessions()));
    }

    @Test
    public void maxColumn() {
        // The first day's highest column end is 4, from s6; the last day has no sessions, so the
        // empty list returns the starting 0.
        assertEquals(4, ofDay(0, false).getMaxCol());
        assertEquals(1, ofDay(1, false).getMaxCol());
        assertEquals(0, ofDay(2, false).getMaxCol());
        SessionList opening = new SessionList();
        opening.add(data.getById("s1", Session.class)); // col 0, colSpan 2
        // s1 at column 0 with colSpan 2 ends at column 1.
        assertEquals(1, opening.getMaxCol());
    }

    // "0" nigdy, "1" zawsze, inaczej odstęp w ms; wersja 0 albo brak zapisanej = aktualizuj
    @Test
    public void updateRules() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        prefs.edit().putString("keyUpdateFrequency", "0").commit();
        assertFalse(dm.isTimeForUpdate());
        prefs.edit().putString("keyUpdateFrequency", "1").commit();
        assertTrue(dm.isTimeForUpdate());
        prefs.edit().putString("keyUpdateFrequency", "3600000").commit();
        // An hour-long interval with no saved update time is due at once; after saveUpdateTime
        // less than an hour has passed, so it is not.
        assertTrue(dm.isTimeForUpdate());
        dm.saveUpdateTime();
        assertFalse(dm.isTimeForUpdate());

        Version v3 = VersionWrapper.fromJson("{\"version\":3}");
        assertTrue(dm.isUpdateNeeded(v3));
        dm.saveVersion(3);
        // With no version saved, 3 is needed; once 3 is saved, only a higher 4 or a 0 still asks
        // for an update.
        assertFalse(dm.isUpdateNeeded(v3));
        assertTrue(dm.isUpdateNeeded(VersionWrapper.fromJson("{\"version\":4}")));
        assertTrue(dm.isUpdateNeeded(VersionWrapper.fromJson("{\"version\":0}")));
    }

    // identyfikator urządzenia robiony raz i zapamiętany; czyszczenie usuwa katalog wydarzenia
    @Test
    public void deviceIdSettingsAndClearStorage() {
        ConfApplication app = (ConfApplication) RuntimeEnvironment.getApplication();
        String id = ConfApplication.getDeviceId_2();
        // getDeviceId_2 returns a non-empty id equal to the one DeviceIdGenerator reads back from
        // preferences.
        assertFalse(id.isEmpty());
        assertEquals(id, DeviceIdGenerator.readDeviceId(app));
        assertTrue(dm.isSendErrorsEnabled());
        assertTrue(new File(app.getFilesRootDir()).exists());
        // clearStorage removes the event's files root directory, which exists after the
        // application's start.
        dm.clearStorage();
        assertFalse(new File(app.getFilesRootDir()).exists());
    }
}
