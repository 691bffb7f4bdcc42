/*
 * Home screen that lists the current event's modules and opens the one tapped. showModules builds
 * the rows from the data manager's modules, after first marking the news module when there is
 * unread news. Each row's tag holds its ModuleBag, and openModule acts on its type. Some types
 * start other activities, while events, news and map open dialogs in place. Choosing another event
 * marks an update as pending and runs checkUpdate, and a successful update rebuilds the list.
 */
package pl.ixtano.event;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.ImageView;
import android.widget.ListView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import pl.ixtano.event.current.ConfApplication;
import pl.ixtano.event.data.Data;
import pl.ixtano.event.data.EventEntry;
import pl.ixtano.event.data.ModuleBag;
import pl.ixtano.event.data.NewsList;
import pl.ixtano.event.kfepta.BuildConfig;
import pl.ixtano.event.kfepta.R;
import pl.ixtano.util.EulaHelper;

/**
 * The launcher: the event's modules; a tap opens the module's screen.
 */
public class MainActivity extends ConfBaseActivity {
    private ListView mList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.listview_content);

        mList = (ListView) findViewById(R.id.mainListView);
        mList.setOnItemClickListener((parent, view, position, id) ->
                openModule((ModuleBag) ((TwoLineAdapter.TwoLine) parent.getItemAtPosition(position)).tag));
        showModules();

        // When the build has an EULA, showHelp is passed to showEula as its callback; otherwise
        // the help is shown right away.
        if (BuildConfig.HAS_EULA) EulaHelper.showEula(false, this, this::showHelp);
        else showHelp();
    }

    private void showModules() {
        ModuleBag news = dataManager.getNews();
        Data data = dataManager.getData();
        // The wobble flag is refreshed only when both a news module and a news list exist. Every
        // row takes its highlight from its module's flag.
        if (news != null && data.newsList != null)
            news.wobble = dataManager.hasUnreadNews(data.newsList.getIds());

        ArrayList<TwoLineAdapter.TwoLine> rows = new ArrayList<TwoLineAdapter.TwoLine>();
        for (ModuleBag mb : dataManager.getModules())
            rows.add(new TwoLineAdapter.TwoLine(mb.title, mb.subtitle, true, mb, mb.wobble, false, false, ""));
        mList.setAdapter(new TwoLineAdapter(this, R.layout.listview_row_content, rows));
    }

    // pomoc pokazywana, dopóki helpMainDisplayed nie jest ustawione
    private void showHelp() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The flag is stored before the dialog opens, so the help shows once per preferences
        // store, however the dialog is closed.
        if (prefs.getBoolean("helpMainDisplayed", false)) return;
        prefs.edit().putBoolean("helpMainDisplayed", true).apply();
        new AlertDialog.Builder(this).setTitle(R.string.help_main_title).setMessage(R.string.help_main)
                .setPositiveButton(R.string.ok, null).show();
    }

    private void openModule(ModuleBag mb) {
        Intent intent = null;
        // A type with no case here leaves the intent null, so tapping that row does nothing.
        switch (mb.type) {
            case ModuleBag.TYPE_PROGRAM:
            case ModuleBag.TYPE_MY_SESSIONS:
                intent = new Intent(this, TimetableActivity.class);
                // Program and my sessions both open TimetableActivity, and the mode tells it
                // whether to show all sessions or the user's sessions.
                intent.putExtra("mode", mb.type.equals(ModuleBag.TYPE_PROGRAM)
                        ? TimetableActivity.MODE_SESSIONS_ALL : TimetableActivity.MODE_SESSIONS_USER);
                break;
            case ModuleBag.TYPE_ABSTRACTS:
            case ModuleBag.TYPE_SESSION_THEMES:
                intent = new Intent(this, ThemesActivity.class);
                if (mb.type.equals(ModuleBag.TYPE_ABSTRACTS)) {
                    intent.putExtra("mode", ThemesActivity.MODE_ABSTRACT);
                    // Only the abstracts module passes an abstract form; the session themes mode
                    // carries none.
                    intent.putExtra("abstractForm", mb.abstractForm);
                } else {
                    intent.putExtra("mode", ThemesActivity.MODE_SESSIONS);
                }
                break;
            case ModuleBag.TYPE_SETTINGS:
                intent = new Intent(this, SettingsActivity.class);
                break;
            case ModuleBag.TYPE_EVENTS:
                showEvents(mb);
                break;
            case ModuleBag.TYPE_NEWS:
                showNews(mb);
                break;
            case ModuleBag.TYPE_MAP:
                ImageView iv = new ImageView(this);
                ImageLoader.getInstance().displayImage("file://" + ((ConfApplication) getApplication()).getFilesRootDir()
                        + "/files/" + mb.image, iv, ConfApplication.MapDisplayOptions);
                new AlertDialog.Builder(this).setTitle(mb.title).setView(iv).setPositiveButton(R.string.ok, null).show();
                break;
        }
        if (intent != null) {
            // Every screen started here gets the module title, which ConfBaseActivity applies in
            // onCreate.
            intent.putExtra(Intent.EXTRA_TITLE, mb.title);
            startActivity(intent);
        }
    }

    private void showEvents(ModuleBag mb) {
        final List<EventEntry> events = dataManager.getData().events;
        String[] names = new String[events.size()];
        for (int i = 0; i < names.length; i++) names[i] = events.get(i).name;
        // Picking an event switches the event code, marks an update as pending and runs
        // checkUpdate at once. Because the update is pending, it is forced whatever the Wi-Fi
        // setting.
        new AlertDialog.Builder(this).setTitle(mb.subtitle).setItems(names, (dialog, which) -> {
            ((ConfApplication) getApplication()).changeEventCode(events.get(which).code);
            ((ConfApplication) getApplication()).setUpdatePending(true);
            checkUpdate();
        }).show();
    }

    // pokazuje tytuły wiadomości i oznacza je jako przeczytane
    private void showNews(ModuleBag mb) {
        NewsList newsList = dataManager.getData().newsList;
        // A missing news list gives zero titles instead of a null access.
        String[] titles = new String[newsList == null ? 0 : newsList.size()];
        for (int i = 0; i < titles.length; i++) titles[i] = newsList.get(i).title;
        new AlertDialog.Builder(this).setTitle(mb.title).setItems(titles, null)
                .setPositiveButton(R.string.ok, null).show();
        // All listed ids are saved as read as soon as the dialog opens. The rows are then rebuilt
        // so the wobble flag is worked out again.
        if (newsList != null) dataManager.saveReadNews(newsList.getIds());
        showModules();
    }

    @Override
    protected void performAfterUpdateTask(ITaskCompleted.Status status) {
        // Only a successful update reloads the rows; every other status keeps the current list.
        if (status == ITaskCompleted.Status.SUCCESS) showModules();
    }
}
