/*
 * Lists either the abstracts or the sessions of one theme and opens the item that is tapped.
 * startActivity packs the mode, abstract form and theme into the intent, and onCreate reads them
 * back. It then filters the loaded data into TwoLine rows for TwoLineAdapter. Each row's tag holds
 * the Abstract or Session it was built from, and the click handler picks its action by that tag's
 * type.
 */
package pl.ixtano.event;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.widget.ListView;

import java.util.ArrayList;

import pl.ixtano.event.data.Abstract;
import pl.ixtano.event.data.AbstractForm;
import pl.ixtano.event.data.Data;
import pl.ixtano.event.data.Session;
import pl.ixtano.event.data.Theme;
import pl.ixtano.event.kfepta.R;

/**
 * Abstracts or sessions of one theme ("all" has no theme); typing filters the list. An abstract
 * opens its file, a session opens SessionActivity.
 */
public class AbstractsActivity extends ConfBaseActivity {

    public static void startActivity(Context context, String mode, AbstractForm abstractForm, TwoLineAdapter.TwoLine theme) {
        Intent intent = new Intent(context, AbstractsActivity.class);
        intent.putExtra(Intent.EXTRA_TITLE, theme.title);
        intent.putExtra("mode", mode);
        intent.putExtra("abstractForm", abstractForm);
        // A null tag still casts and stores no theme, which onCreate reads as "no theme filter".
        intent.putExtra("theme", (Theme) theme.tag);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.listview_content);

        Intent intent = getIntent();
        // Any mode other than MODE_SESSIONS lists abstracts, and that includes a missing mode
        // extra.
        boolean abstracts = !ThemesActivity.MODE_SESSIONS.equals(intent.getStringExtra("mode"));
        AbstractForm form = (AbstractForm) intent.getSerializableExtra("abstractForm");
        Theme theme = (Theme) intent.getSerializableExtra("theme");
        Data data = dataManager.getData();

        ArrayList<TwoLineAdapter.TwoLine> rows = new ArrayList<TwoLineAdapter.TwoLine>();
        if (abstracts) {
            // An abstract is kept only when it matches both the theme and the form. A null theme
            // or a null form drops that condition.
            for (Abstract a : data.get(Abstract.class))
                if ((theme == null || theme.id.equals(a.theme)) && (form == null || form.id.equals(a.form)))
                    rows.add(new TwoLineAdapter.TwoLine(a.title, a.authors, true, a, false, false, false, ""));
        } else {
            // Sessions with no themes list show up only when no theme is given. The second line is
            // the formatted start-to-end range, and the saved flag comes from the data manager.
            for (Session s : data.get(Session.class))
                if (theme == null || (s.themes != null && s.themes.contains(theme.id)))
                    rows.add(new TwoLineAdapter.TwoLine(s.name,
                            DateUtils.formatDateRange(this, s.from.getTime(), s.to.getTime(),
                                    DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_TIME),
                            true, s, dataManager.isSessionSaved(s.id), false, false, s.description));
        }

        ListView lv = (ListView) findViewById(R.id.mainListView);
        lv.setAdapter(new TwoLineAdapter(this, R.layout.listview_row_content, rows));
        lv.setTextFilterEnabled(true);
        lv.setOnItemClickListener((parent, view, position, id) -> {
            // Rows built here carry only Abstract or Session tags, so any tag that is not an
            // Abstract is cast to Session.
            Object tag = ((TwoLineAdapter.TwoLine) parent.getItemAtPosition(position)).tag;
            if (tag instanceof Abstract) {
                // The data manager turns the abstract's path into a URL, and the URL is handed to
                // any app that can view it.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(dataManager.getAbstractUrl(((Abstract) tag).path))));
            } else {
                Intent i = new Intent(this, SessionActivity.class);
                i.putExtra(Intent.EXTRA_TITLE, getString(R.string.session_session));
                i.putExtra("data", (Session) tag);
                startActivity(i);
            }
        });
    }
}
