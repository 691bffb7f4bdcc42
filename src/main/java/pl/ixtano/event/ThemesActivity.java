/*
 * Lists conference themes, either for abstracts in one abstract form or for sessions, and opens
 * AbstractsActivity for the chosen theme. The mode and the optional form arrive as intent extras.
 * The mode is "abstract" unless the extras say otherwise. When the data has no themes, the list is
 * skipped and an "all themes" entry is passed on directly. A successful background update sends
 * the user to MainActivity.
 */
package pl.ixtano.event;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;

import pl.ixtano.event.data.AbstractForm;
import pl.ixtano.event.data.Data;
import pl.ixtano.event.data.Theme;
import pl.ixtano.event.kfepta.R;

public class ThemesActivity extends ConfBaseActivity {
    public static final String MODE_ABSTRACT = "abstract";
    public static final String MODE_SESSIONS = "sessions";

    private String mode;
    private AbstractForm abstractForm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.listview_content);

        mode = MODE_ABSTRACT;
        Bundle extras = this.getIntent().getExtras();
        if(extras != null) {
            if(extras.containsKey("mode")) {
                mode = extras.getString("mode");
            }
        }

        abstractForm = null;

        // The abstract form is only read in abstract mode; in sessions mode it stays null and is
        // passed on as null.
        if(mode.equals(MODE_ABSTRACT) && extras != null) {
            if(extras.containsKey("abstractForm")) {
                abstractForm = (AbstractForm)extras.getSerializable("abstractForm");
            }
        }

        Data d = dataManager.getData();
        // Without loaded data there is nothing to list, so the activity closes.
        if(d == null) {
            finish();
            return;
        }

        ArrayList<Theme> t =
                (mode.equals(MODE_ABSTRACT)) ? d.getThemesByAbstractsByAbstractForm(abstractForm)
                        : d.getThemesBySessions();

        // With no themes, a synthetic "all themes" row is sent to AbstractsActivity, and finish()
        // removes this screen from the back stack.
        if(t.isEmpty()) {
            TwoLineAdapter.TwoLine allThemes = new TwoLineAdapter.TwoLine(getString(R.string.themes_all));
            AbstractsActivity.startActivity(this, mode, abstractForm, allThemes);
            finish();
            return;
        }

        ArrayList<TwoLineAdapter.TwoLine> nt = TwoLineConverter.fromThemes(t);

        // Only sessions mode gets an extra "all themes" row, placed at index 0 so that it is
        // listed first.
        if(mode.equals(MODE_SESSIONS)) {
            nt.add(0, new TwoLineAdapter.TwoLine(getString(R.string.themes_all)));
        }
        TwoLineAdapter adapter = new TwoLineAdapter(this, R.layout.listview_row_content, nt);

        ListView lv = (ListView) this.findViewById(R.id.mainListView);
        lv.setAdapter(adapter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view,
                int position, long id) {
                // Reads the clicked row back from the adapter, so the inserted "all themes" row is
                // handled like any theme.
                TwoLineAdapter.TwoLine h = (TwoLineAdapter.TwoLine) parent.getAdapter().getItem(position);
                AbstractsActivity.startActivity(ThemesActivity.this, mode, abstractForm, h);
            }
        });
    }


	@Override
    protected void performAfterUpdateTask(final ITaskCompleted.Status status) {
        // Only a successful update leads to MainActivity; other statuses leave this screen as it
        // is.
        if(status == ITaskCompleted.Status.SUCCESS) {
            Intent intent = new Intent(ThemesActivity.this, MainActivity.class);
            startActivity(intent);
        }
    }
}
