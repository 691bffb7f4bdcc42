/*
 * Robolectric tests that run the data update, password authorization and push registration against
 * a local HttpServer. That server serves files from a per-test temporary folder. startServer
 * writes the server-side event JSON, version, password and asset files, then starts the server on
 * port 80. Each call under test reports through an ITaskCompleted callback or by writing a file.
 * The await helpers poll for that result while idling the main looper, for up to 20 seconds.
 */
package pl.ixtano.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;

import pl.ixtano.event.current.ConfApplication;
import pl.ixtano.event.kfepta.R;
import pl.ixtano.event.push.fcm.FcmManager;
import stubs.EventServer;

// data update, authorize and push registration against the server stand-in (stubs/server)
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    /**
     * update compares the downloaded event.json with this text character for character, so it must
     * match exactly what is served.
     */
    private static final String EVENT = "{\"name\":\"Served\",\"modules\":[{\"type\":\"news\",\"title\":\"News\",\"order\":1}],"
            + "\"data\":{\"newsList\":[{\"id\":\"n1\",\"title\":\"Hi\",\"text\":\"x\",\"date\":\"2026-05-20T09:00:00+02:00\"}]}}";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private File data;
    private HttpServer server;
    private ConfApplication app;

    @Before
    public void startServer() throws Exception {
        app = (ConfApplication) RuntimeEnvironment.getApplication();
        data = tmp.getRoot();
        put("kfepta/event.json", EVENT);
        put("kfepta/version.json", "{\"version\":3}");
        put("kfepta/password", "secret\n");
        put("Data/kfepta/Assets/maps/new.png", "new");
        put("Data/kfepta/Assets/kept.txt", "server");
        server = EventServer.start(data, 80);
    }

    @After
    public void stopServer() {
        // authorize stops the server itself and sets it to null, which avoids stopping it twice.
        if (server != null) server.stop(0);
    }

    @Test
    public void update() throws Exception {
        ConfDataManager dm = app.getDataManager();
        File root = new File(app.getFilesDir(), "kfepta");
        assertTrue("seeded from assets", new File(root, "json/event.json").isFile());
        // These local files show what the update overwrites and what it removes. The server serves
        // a different kept.txt, yet "local" must survive. The stale file is not on the server and
        // must be gone afterwards.
        put(root, "files/kept.txt", "local");
        put(root, "files/old/stale.txt", "stale");

        assertEquals(ITaskCompleted.Status.SUCCESS, await(cb -> dm.update(dm, app, null, cb, true)));
        assertEquals(EVENT, read(new File(root, "json/event.json")));
        assertEquals("Served", dm.getEvent().name);
        assertEquals("new", read(new File(root, "files/maps/new.png")));
        assertEquals("local", read(new File(root, "files/kept.txt")));
        assertFalse(new File(root, "files/old/stale.txt").exists());
        // The served version 3 is saved as "dataVersion".
        assertEquals(3, PreferenceManager.getDefaultSharedPreferences(app).getInt("dataVersion", 0));
        assertTrue(dm.getNews().wobble);

        // Serving the same version again leads to UPTODATE rather than a new download.
        assertEquals(ITaskCompleted.Status.UPTODATE, await(cb -> dm.update(dm, app, null, cb, true)));
        put("kfepta/version.json", "null"); // no version: updates, keeps the saved one
        assertEquals(ITaskCompleted.Status.SUCCESS, await(cb -> dm.update(dm, app, null, cb, true)));
        assertEquals(3, PreferenceManager.getDefaultSharedPreferences(app).getInt("dataVersion", 0));

        put("kfepta/version.json", "{\"version\":4}");
        new File(data, "kfepta/event.json").delete();
        // Version 4 is newer, but its event.json is missing, so the update fails with ERROR.
        assertEquals(ITaskCompleted.Status.ERROR, await(cb -> dm.update(dm, app, null, cb, true)));
    }

    // the launcher runs the due update, but not off Wi-Fi while keyUpdateOnlyWiFi is set, and reloads after it
    @Test
    public void launcherUpdatesWhenDueButNotOffWiFi() throws Exception {
        // commit writes synchronously, so MainActivity sees the Wi-Fi-only setting as soon as it
        // starts.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("keyUpdateOnlyWiFi", true).commit();
        ShadowConnectivityManager cm = shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE));
        cm.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        ListView lv = c.get().findViewById(R.id.mainListView);
        // Gives any background update time to run. lastUpdate staying 0 shows that none ran over
        // mobile data.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, PreferenceManager.getDefaultSharedPreferences(app).getLong("lastUpdate", 0));

        cm.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // Pausing and resuming triggers the due-update check again, now on Wi-Fi. After the
        // reload, the list's first entry is the served "News" module.
        c.pause().resume();
        await(() -> "News".equals(((TwoLineAdapter.TwoLine) lv.getItemAtPosition(0)).title));
        assertEquals("News", ((TwoLineAdapter.TwoLine) lv.getItemAtPosition(0)).title);
    }

    @Test
    public void authorize() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The password file holds "secret" followed by a newline, yet "secret" is accepted.
        assertEquals(ITaskCompleted.Status.SUCCESS, await(cb -> ConfAuthorize.authorize(activity, "secret", cb)));
        assertEquals(ITaskCompleted.Status.WRONG_PASSWORD, await(cb -> ConfAuthorize.authorize(activity, "nope", cb)));
        server.stop(0);
        server = null;
        // With the server gone, the request fails with ERROR rather than WRONG_PASSWORD.
        assertEquals(ITaskCompleted.Status.ERROR, await(cb -> ConfAuthorize.authorize(activity, "secret", cb)));
    }

    @Test
    public void pushRegistration() throws Exception {
        FcmManager.startRegistration(app);
        // The server records one line per registration: the token, a tab, then the app's default
        // locale.
        String line = FirebaseInstanceId.getInstance().getToken() + "\t" + app.getString(R.string.default_locale);
        File push = new File(data, "kfepta/push.txt");
        await(() -> push.exists() && read(push).contains(line));
        assertTrue(read(push).contains(line));
    }

    /**
     * got::set serves as the ITaskCompleted callback. If no status arrives within the timeout,
     * this returns null.
     */
    private ITaskCompleted.Status await(Consumer<ITaskCompleted> call) throws InterruptedException {
        AtomicReference<ITaskCompleted.Status> got = new AtomicReference<>();
        call.accept(got::set);
        await(() -> got.get() != null);
        return got.get();
    }

    /**
     * Idles the main looper so posted callbacks can run between checks. It does not throw on
     * timeout, so callers assert on the state afterwards.
     */
    private static void await(Supplier<Boolean> done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!done.get() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    private void put(String path, String text) throws Exception {
        put(data, path, text);
    }

    private static void put(File dir, String path, String text) throws Exception {
        File f = new File(dir, path);
        // Creates the parent directories first, because server paths such as
        // "Data/kfepta/Assets/maps" are nested.
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private static String read(File f) {
        try {
            return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
        } catch (Exception e) {
            // A file that is missing or unreadable reads as "", so the polling in pushRegistration
            // can retry without an exception.
            return "";
        }
    }
}
