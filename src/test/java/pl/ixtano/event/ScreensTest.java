/*
 * Robolectric tests that start the app's activities on the sample event, press their rows, dialogs
 * and preferences, and check the resulting intents, dialogs and stored state. Each helper runs the
 * main looper after its step. start builds and sets up an activity, click performs a list item
 * click and returns the next started intent, and dialog finds the newest shown AlertDialog by
 * title. press clicks a dialog button, and runFor10ms lets real time pass for work finished off
 * the main thread. Tests change the static ConfApplication.EVENT_CODE, so resetEventCode puts
 * ASK_EVENT_CODE back after each one.
 */
package pl.ixtano.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import pl.ixtano.event.current.AdKS6Ixtano1Activity;
import pl.ixtano.event.current.AdKS6Ixtano3Activity;
import pl.ixtano.event.current.AdKS6IxtanoActivity;
import pl.ixtano.event.current.ConfApplication;
import pl.ixtano.event.data.AbstractForm;
import pl.ixtano.event.data.Session;
import pl.ixtano.event.kfepta.R;

// screens on the sample event (assets/kfepta) as the app starts them
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreensTest {
    private final ConfApplication app = (ConfApplication) RuntimeEnvironment.getApplication();

    @After
    public void resetEventCode() {
        ConfApplication.EVENT_CODE = ConfApplication.ASK_EVENT_CODE;
    }

    private static <T extends Activity> T start(Class<T> c, Intent i) {
        // setup drives the activity through create, start and resume; idling the main looper then
        // runs anything the activity posted.
        T a = Robolectric.buildActivity(c, i).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    private static TwoLineAdapter.TwoLine row(Activity a, int position) {
        return (TwoLineAdapter.TwoLine) ((ListView) a.findViewById(R.id.mainListView)).getItemAtPosition(position);
    }

    private static Intent click(Activity a, int position) {
        ListView lv = a.findViewById(R.id.mainListView);
        lv.performItemClick(null, position, position);
        shadowOf(Looper.getMainLooper()).idle();
        // getNextStartedActivity removes the intent it returns and gives null when the click
        // started nothing.
        return shadowOf(a).getNextStartedActivity();
    }

    // the newest dialog of that title
    private static AlertDialog dialog(int title) {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Searching from the end returns the newest match when a title was shown more than once.
        for (int i = shown.size() - 1; i >= 0; i--)
            if (shown.get(i) instanceof AlertDialog && RuntimeEnvironment.getApplication().getString(title)
                    .equals(String.valueOf(shadowOf((AlertDialog) shown.get(i)).getTitle())))
                return (AlertDialog) shown.get(i);
        return null;
    }

    private static void runFor10ms() throws InterruptedException {
        // A real sleep lets other threads post their results before the looper is drained.
        Thread.sleep(10);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void press(AlertDialog d, int button) {
        d.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void launcherListsAndOpensModules() throws Exception {
        // with a server stand-in running, the update at the launcher's start runs under its progress
        // dialog; native graphics at times lose its first answer, so the launcher is then resumed again,
        // as when the user comes back to it
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        // Up to three rounds run while no lastUpdate time is stored. Each round idles in 10 ms
        // steps for at most 1000 steps and stops after the first 50 once no please-wait dialog is
        // showing.
        for (int tries = 0; tries < 3 && PreferenceManager.getDefaultSharedPreferences(app).getLong("lastUpdate", 0) == 0; tries++) {
            if (tries > 0) c.pause().resume();
            for (int n = 0; n < 1000; n++) {
                runFor10ms();
                AlertDialog pd = dialog(R.string.please_wait);
                if (n > 50 && (pd == null || !pd.isShowing())) break;
            }
        }
        MainActivity a = c.get();
        // the licence comes first, then the help
        press(dialog(R.string.eula_title), DialogInterface.BUTTON_POSITIVE);
        assertEquals(app.getString(R.string.help_main), shadowOf(dialog(R.string.help_main_title)).getMessage());

        ListView lv = a.findViewById(R.id.mainListView);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < lv.getCount(); i++) titles.add(row(a, i).title);
        // Printed for the test log only; the assertion below is what checks the rows.
        System.out.println("First screen lists: " + titles + ", data version from the server: "
                + PreferenceManager.getDefaultSharedPreferences(app).getInt("dataVersion", 0));
        // Rows follow the module order from the data manager, with the settings row last.
        assertEquals("[Aktualności, Program, Mój program, Referaty, Plakaty, Tematy sesji, Mapa, Events, settings]", titles.toString());
        View root = a.getWindow().getDecorView();
        // The decor view is drawn into a bitmap and saved as a PNG under target for visual checks.
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        // Row 1, the program, opens TimetableActivity with every session; row 2 opens it with the
        // user's saved sessions.
        Intent i = click(a, 1);
        assertEquals(TimetableActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(TimetableActivity.MODE_SESSIONS_ALL, i.getStringExtra("mode"));
        assertEquals(TimetableActivity.MODE_SESSIONS_USER, click(a, 2).getStringExtra("mode"));
        // Row 4 is the second abstracts module, so its intent carries form f2.
        i = click(a, 4);
        assertEquals(ThemesActivity.class.getName(), i.getComponent().getClassName());
        assertEquals("f2", ((AbstractForm) i.getSerializableExtra("abstractForm")).id);
        assertEquals(ThemesActivity.MODE_SESSIONS, click(a, 5).getStringExtra("mode"));
        assertEquals(SettingsActivity.class.getName(), click(a, 8).getComponent().getClassName());
        // The map row opens a dialog titled Mapa, not an activity.
        click(a, 6);
        assertEquals("Mapa", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

        // news: starred while unread, read once opened
        assertTrue(row(a, 0).hasStar);
        click(a, 0);
        // Opening the news row lists the news titles, the first being Witamy, and marks them read
        // so the star goes away.
        assertEquals("Witamy", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()[0]);
        assertFalse(row(a, 0).hasStar);
        assertFalse(app.getDataManager().hasUnreadNews(app.getDataManager().getData().newsList.getIds()));

        // the event picker switches the event code
        click(a, 7);
        // Item 1 of the event picker selects the event whose code is kfepta_en.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals("kfepta_en", ConfApplication.EVENT_CODE);

        // Clicking the ad bar opens the first ad screen.
        a.findViewById(R.id.ad_bar).performClick();
        assertEquals(AdKS6IxtanoActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void newsModuleWithoutNewsListOpensEmptyDialog() {
        // The shared data object is changed before the launcher starts, so the news row meets a
        // null news list.
        app.getDataManager().getData().newsList = null;
        MainActivity a = start(MainActivity.class, new Intent());
        click(a, 0);
        assertEquals(row(a, 0).title, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        // The dialog carries the row's title and no items, and the launcher stays open.
        assertEquals(0, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems().length);
        assertFalse(a.isFinishing());
    }

    @Test
    public void refusedLicenceClosesLauncher() {
        MainActivity a = start(MainActivity.class, new Intent());
        // With no stored acceptance the licence is the newest dialog, and refusing it finishes the
        // launcher.
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(a.isFinishing());
    }

    @Test
    public void themesToAbstractsWithFilter() throws InterruptedException {
        Intent i = new Intent(app, ThemesActivity.class).putExtra("mode", ThemesActivity.MODE_ABSTRACT)
                .putExtra("abstractForm", app.getDataManager().getData().getById("f1", AbstractForm.class));
        ThemesActivity themes = start(ThemesActivity.class, i);
        // Row 1 of form f1's themes is Technologia; that theme holds one abstract, whose row opens
        // a2's PDF through ACTION_VIEW.
        assertEquals("Technologia", row(themes, 1).title);
        AbstractsActivity abstracts = start(AbstractsActivity.class, click(themes, 1));
        assertEquals(1, ((ListView) abstracts.findViewById(R.id.mainListView)).getCount());
        i = click(abstracts, 0);
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("http://api.example/devapi/Data/kfepta/Abstracts/a2.pdf", i.getDataString());

        // sessions: "all" first, no theme filter; typing filters the list
        themes = start(ThemesActivity.class, new Intent(app, ThemesActivity.class).putExtra("mode", ThemesActivity.MODE_SESSIONS));
        // Row 0 in session mode is the themes_all row, which opens every session without a theme
        // filter.
        assertEquals(app.getString(R.string.themes_all), row(themes, 0).title);
        AbstractsActivity sessions = start(AbstractsActivity.class, click(themes, 0));
        ListView lv = sessions.findViewById(R.id.mainListView);
        // All nine sessions are listed; warsztaty matches two, the second being s7.
        assertEquals(9, lv.getCount());
        filter(lv, "warsztaty");
        assertEquals(2, lv.getCount());
        i = click(sessions, 1);
        assertEquals(SessionActivity.class.getName(), i.getComponent().getClassName());
        assertEquals("s7", ((Session) i.getSerializableExtra("data")).id);
        // a changed query searches all rows again; no match empties the list; added rows stay
        filter(lv, "technologia");
        assertEquals("Technologia I", ((TwoLineAdapter.TwoLine) lv.getItemAtPosition(0)).title);
        ((TwoLineAdapter) lv.getAdapter()).addAll(Collections.singletonList(new TwoLineAdapter.TwoLine("Nowa")));
        filter(lv, "zzz");
        assertEquals(0, lv.getAdapter().getCount());
        filter(lv, "");
        // The empty query returns the nine sessions plus the added Nowa row.
        assertEquals(10, lv.getCount());
    }

    private static void filter(ListView lv, String query) throws InterruptedException {
        AtomicBoolean done = new AtomicBoolean();
        ((TwoLineAdapter) lv.getAdapter()).getFilter().filter(query, n -> done.set(true));
        // Filtering finishes off the main thread, so the loop waits up to 500 steps of 10 ms for
        // the filter listener.
        for (int n = 0; n < 500 && !done.get(); n++) runFor10ms();
    }

    @Test
    public void sessionStarSavesAndForgets() {
        Session s = app.getDataManager().getData().getById("s2", Session.class);
        SessionActivity a = start(SessionActivity.class, new Intent(app, SessionActivity.class).putExtra("data", s));
        View star = a.findViewById(R.id.session_star);
        // Each press on the star toggles whether s2 is saved.
        star.performClick();
        assertTrue(app.getDataManager().isSessionSaved("s2"));
        star.performClick();
        assertFalse(app.getDataManager().isSessionSaved("s2"));
    }

    private static PreferenceFragmentCompat settings(Activity a) {
        return (PreferenceFragmentCompat) ((SettingsActivity) a).getSupportFragmentManager().findFragmentById(R.id.settings);
    }

    @Test
    public void languageChangeSwitchesEventAndUpdatesOnReturn() {
        SettingsActivity a = start(SettingsActivity.class, new Intent());
        ((ListPreference) settings(a).findPreference("keyLanguage")).setValue("en");
        // Choosing en switches to the kfepta_en event, marks an update pending and closes
        // settings; the next launcher start takes up the pending update.
        assertEquals("kfepta_en", ConfApplication.EVENT_CODE);
        assertTrue(app.isUpdatePending());
        assertTrue(a.isFinishing());
        start(MainActivity.class, new Intent());
        assertFalse(app.isUpdatePending());
    }

    @Test
    public void settingsSummariesAndRows() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("keyUpdateFrequency", "3600000").commit();
        SettingsActivity a = start(SettingsActivity.class, new Intent());
        PreferenceFragmentCompat f = settings(a);
        // Summaries show the labels of the stored values: 3600000 ms reads Every hour.
        assertEquals("Every hour", f.findPreference("keyUpdateFrequency").getSummary());
        assertEquals("Polski", f.findPreference("keyLanguage").getSummary());
        // a value with no label falls back to the default one
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("keyUpdateFrequency", "5").commit();
        // The summary follows the newly stored value on the same screen, without restarting it.
        assertEquals("On every start", f.findPreference("keyUpdateFrequency").getSummary());

        f.findPreference("keyLicense").performClick();
        // The licence, about, suggestion and home actions each open their own dialog or screen.
        assertEquals(app.getString(R.string.eula_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        f.findPreference("keyAbout").performClick();
        assertEquals(app.getString(R.string.app_name) + " 1.0", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        f.findPreference("keySendSuggestion").performClick();
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(a).getNextStartedActivity().getAction());
        shadowOf(a).clickMenuItem(android.R.id.home);
        assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void helpIsShownAgain() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("helpMainDisplayed", true).commit();
        SettingsActivity a = start(SettingsActivity.class, new Intent());
        settings(a).findPreference("keyHelp").performClick();
        // The help row clears helpMainDisplayed before returning to the launcher.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("helpMainDisplayed", true));
        assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    @Config(qualifiers = "w360dp-h800dp")
    public void serviceDialogOnLongPressOfRow8() {
        SettingsActivity a = start(SettingsActivity.class, new Intent());
        // A second of looper time lets the preference list finish its layout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        View row8 = settings(a).getListView().findViewHolderForAdapterPosition(8).itemView;

        row8.performLongClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) d.findViewById(R.id.txtPassword)).setText("wrong");
        ((EditText) d.findViewById(R.id.txtCode)).setText("other");
        press(d, DialogInterface.BUTTON_POSITIVE);
        // A wrong password shows the authorize_error_title toast and keeps the kfepta event.
        assertEquals(app.getString(R.string.authorize_error_title), ShadowToast.getTextOfLatestToast());
        assertEquals("kfepta", ConfApplication.EVENT_CODE);

        row8.performLongClick();
        d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) d.findViewById(R.id.txtPassword)).setText(app.getString(R.string.service_password));
        ((EditText) d.findViewById(R.id.txtCode)).setText("other");
        press(d, DialogInterface.BUTTON_POSITIVE);
        // The service_password string unlocks the dialog, and the typed code becomes the event
        // code.
        assertEquals("other", ConfApplication.EVENT_CODE);
    }

    @Test
    public void adScreensOpenTheirScreensAndLinks() {
        AdKS6IxtanoActivity a = start(AdKS6IxtanoActivity.class, new Intent());
        // Ad screens hide their own ad bar.
        assertEquals(View.GONE, a.findViewById(R.id.ad_bar).getVisibility());
        a.findViewById(R.id.btn1).performClick();
        assertEquals(AdKS6Ixtano1Activity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        a.findViewById(R.id.btnCenter).performClick();
        assertEquals("http://vendor.example/", shadowOf(a).getNextStartedActivity().getDataString());

        AdKS6Ixtano3Activity a3 = start(AdKS6Ixtano3Activity.class, new Intent());
        assertEquals(View.GONE, a3.findViewById(R.id.ad_bar).getVisibility());
        a3.findViewById(R.id.bg_ad_main).performClick();
        assertEquals("http://vendor.example/", shadowOf(a3).getNextStartedActivity().getDataString());
        // The earlier getNextStartedActivity call took the only intent, so the background click
        // started exactly one activity.
        assertNull(shadowOf(a3).getNextStartedActivity());
    }
}
