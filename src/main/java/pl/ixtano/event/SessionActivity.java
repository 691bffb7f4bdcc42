/*
 * Shows one session passed as the serializable "data" extra: its title, its weekday, date and time
 * range, its description and a star checkbox. The star starts from whether the data manager has
 * the session saved. Each toggle saves or forgets the session id at once.
 */
package pl.ixtano.event;

import android.os.Bundle;
import android.text.format.DateUtils;
import android.widget.CheckBox;
import android.widget.TextView;

import pl.ixtano.event.data.Session;
import pl.ixtano.event.kfepta.R;

/**
 * One session, from the "data" extra, with a star that adds it to or removes it from my timetable.
 */
public class SessionActivity extends ConfBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_session);

        final Session session = (Session) getIntent().getSerializableExtra("data");
        // Without a session there is nothing to show, so the screen closes before touching any
        // view.
        if (session == null) {
            finish();
            return;
        }

        ((TextView) findViewById(R.id.session_title)).setText(session.name);
        ((TextView) findViewById(R.id.session_time)).setText(DateUtils.formatDateRange(this,
                session.from.getTime(), session.to.getTime(),
                DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME));
        ((TextView) findViewById(R.id.session_description)).setText(session.description);

        CheckBox star = (CheckBox) findViewById(R.id.session_star);
        star.setChecked(dataManager.isSessionSaved(session.id));
        star.setOnCheckedChangeListener((button, checked) -> {
            if (checked) dataManager.saveSession(session.id);
            else dataManager.forgetSession(session.id);
        });
    }
}
