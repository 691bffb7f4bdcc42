/*
 * Shows the app's settings screen: the activity hosts a preference fragment that fills the list
 * from an XML resource, drops the language and licence entries when the build flags turn them off,
 * and shows each list setting's stored value as readable text in its summary. Clicks are routed
 * through onPreferenceClick by key. A change listener, registered only while the fragment is
 * resumed, keeps those summaries current; a language change also switches the application's event
 * code and closes the screen. A hidden long press on one list row opens a password-gated dialog
 * for changing the event code.
 */
package pl.ixtano.event;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.InputType;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceScreen;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.iid.FirebaseInstanceId;

import java.util.Arrays;
import java.util.List;

import pl.ixtano.event.current.ConfApplication;
import pl.ixtano.event.kfepta.BuildConfig;
import pl.ixtano.event.kfepta.R;
import pl.ixtano.util.Convert;
import pl.ixtano.util.EulaHelper;

import timber.log.Timber;

public class SettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        // replace() puts the fragment into the R.id.settings container of the layout set just
        // above, so that layout must be set first.
        getSupportFragmentManager().beginTransaction().replace(R.id.settings, new SettingsFragment()).commit();

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) { actionBar.setDisplayHomeAsUpEnabled(true); }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the action bar's Up arrow is handled here; any other item goes to the default
        // handling.
        if (item.getItemId() != android.R.id.home) {
            return super.onOptionsItemSelected(item);
        }
        // Up opens MainActivity as a new start rather than just finishing this activity.
        startActivity(new Intent(this, MainActivity.class));
        return true;
    }

    public static class SettingsFragment extends PreferenceFragmentCompat
            implements Preference.OnPreferenceClickListener,
            SharedPreferences.OnSharedPreferenceChangeListener  {
        /**
         * These references are kept so that onSharedPreferenceChanged can update the summaries
         * after onCreatePreferences has looked them up.
         */
        Preference mETP_about;
        Preference mETP_help;
        ListPreference mETP_frequency;
        ListPreference mETP_language;
        CheckBoxPreference mETP_errors;
        Preference mETP_license;
        Preference mETP_suggestion;

        /**
         * Maps a stored value to its display text using two parallel string arrays matched by
         * index. If key sits at index 2 of the keys array, values[2] is returned. A key that is
         * absent, or whose index is past the end of the shorter values array, gives "-".
         */
        private String getTranslation(final String key, final int keysId, final int valuesId) {
            final List<String> keys = Arrays.asList(getResources().getStringArray(keysId));
            final List<String> values = Arrays.asList(getResources().getStringArray(valuesId));

            int index = keys.indexOf(key);
            String translated = "-";
            if((index >= 0) && (index < values.size())) {
                translated = values.get(index);
            }
            return translated;
        }

        private String getTranslation(final String key, final String defaultKey, final int keysId, final int valuesId) {
            String translated = getTranslation(key, keysId, valuesId);
            // "-" is the marker for a failed lookup, so the default key is tried instead; if that
            // fails too, "-" is returned.
            if(TextUtils.isEmpty(translated) || translated.equalsIgnoreCase("-")) {
                translated = getTranslation(defaultKey, keysId, valuesId);
            }
            return translated;
        }

        private String updateFrequencyToDisplayValue(final String keyUpdate, final String defaultKey) {
            // The value and display arrays must stay in the same order, since matching is by
            // position.
            return getTranslation(keyUpdate, defaultKey, R.array.listUpdateFrequencyValue, R.array.listUpdateFrequencyDisplay);
        }

        private String updateLanguageToDisplayValue(final String keyLanguage, final String defaultKey) {
            return getTranslation(keyLanguage, defaultKey, R.array.listLanguageValue, R.array.listLanguageDisplay);
        }

        @SuppressLint("InflateParams")
        private void showServiceDialog() {
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            @SuppressLint("InflateParams")
            View serviceLayout = inflater.inflate(R.layout.dialog_service, null);
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());

            dialogBuilder.setView(serviceLayout);

            final EditText editTextPassword = serviceLayout.findViewById(R.id.txtPassword);
            final EditText editTextCode = serviceLayout.findViewById(R.id.txtCode);
            final EditText editTextFcm = serviceLayout.findViewById(R.id.txtFcm);
            ConfApplication app = (ConfApplication)ConfApplication.getAppContext();
            // Prefills the current event code so it can be edited rather than typed from scratch.
            editTextCode.setText(ConfApplication.EVENT_CODE);
            editTextFcm.setText(FirebaseInstanceId.getInstance().getToken());
            // Input type TYPE_NULL and a null key listener make the FCM token field read-only,
            // while setTextIsSelectable still lets the token be selected and copied.
            editTextFcm.setInputType(InputType.TYPE_NULL);
            editTextFcm.setTextIsSelectable(true);
            editTextFcm.setKeyListener(null);

            Timber.d("FCM Token: %s", editTextFcm.getText());

            // With setCancelable(false), back presses and taps outside don't close the dialog;
            // only its buttons do.
            dialogBuilder.setCancelable(false)
                    .setPositiveButton(R.string.ok, (dialog, id)-> {
                        // The password is compared case-insensitively with a string resource. A
                        // mismatch only shows a toast, and the event code is left unchanged.
                        if(!editTextPassword.getText().toString().equalsIgnoreCase(getString(R.string.service_password))){
                            Toast.makeText(getActivity(), R.string.authorize_error_title, Toast.LENGTH_SHORT).show();
                        } else {
                            final String eventCode = editTextCode.getText().toString();
                            // The new code is passed on without checks, so an empty field is
                            // passed as an empty string.
                            app.changeEventCode(eventCode);
                            Toast.makeText(getActivity(), R.string.source_saved, Toast.LENGTH_SHORT).show();
                        }
                    })
                    .setNegativeButton(R.string.cancel, (dialog, id)-> dialog.cancel());

            AlertDialog alertDialog = dialogBuilder.create();

            alertDialog.show();
        }

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            // The stored language, or the default locale when none is stored, is handed to
            // UIUtils.setLocale before the preference XML is inflated.
            final SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(getContext());
            final String defaultLocale = getString(R.string.default_locale);
            final String currentLang = myPrefs.getString("keyLanguage", defaultLocale);
            UIUtils.setLocale(getActivity(), currentLang);

            addPreferencesFromResource(R.xml.settings);

            mETP_frequency = (ListPreference) getPreferenceScreen()
                    .findPreference("keyUpdateFrequency");

            // Summary shows the display text for the stored frequency. Both the missing-value
            // default and the lookup fallback are "1", so an unknown stored value still shows the
            // text for "1".
            mETP_frequency.setSummary(updateFrequencyToDisplayValue(getPreferenceScreen()
                    .getSharedPreferences().getString("keyUpdateFrequency", "1"), "1"));
            mETP_frequency.setOnPreferenceClickListener(this);

            mETP_language = (ListPreference) getPreferenceScreen()
                    .findPreference("keyLanguage");

            mETP_language.setSummary(updateLanguageToDisplayValue(getPreferenceScreen()
                    .getSharedPreferences().getString("keyLanguage", getString(R.string.default_locale)), getString(R.string.default_locale)));
            mETP_language.setOnPreferenceClickListener(this);

            // Builds without language selection remove the whole category from the root screen.
            // mETP_language still holds the detached preference, so later summary updates still
            // work.
            if(!BuildConfig.HAS_LANGUAGE_SELECTION) {
                PreferenceScreen ps = (PreferenceScreen) findPreference(getResources().getString(R.string.settings_preferencescreen_key));
                ps.removePreference(ps.findPreference(getString(R.string.settings_preferencecategory_key)));
            }

            mETP_errors = (CheckBoxPreference)getPreferenceScreen().findPreference("keySendErrors");
            mETP_errors.setOnPreferenceClickListener(this);

            mETP_license = getPreferenceScreen().findPreference("keyLicense");
            // The licence entry is looked up with a null check, and in builds without a EULA it is
            // then removed from the screen.
            if(mETP_license != null) {
                mETP_license.setOnPreferenceClickListener(this);
            }

            if(!BuildConfig.HAS_EULA) {
                PreferenceScreen ps = (PreferenceScreen) findPreference(getResources().getString(R.string.settings_preferencescreen_key));
                ps.removePreference(ps.findPreference("keyLicense"));
            }

            mETP_help = getPreferenceScreen().findPreference("keyHelp");
            mETP_help.setOnPreferenceClickListener(this);

            mETP_about = getPreferenceScreen().findPreference("keyAbout");
            // The version name is formatted into the about summary through a format string
            // resource.
            mETP_about.setSummary(getString(R.string.settings_info_version, UIUtils.getVersionName(getContext())));
            mETP_about.setOnPreferenceClickListener(this);

            mETP_suggestion = getPreferenceScreen().findPreference("keySendSuggestion");
            mETP_suggestion.setOnPreferenceClickListener(this);

            // Long press on the ninth list row opens the service dialog
            new Handler().postDelayed(() -> {
                // The delay gives the list time to create its rows. If the list or that row's view
                // holder doesn't exist yet, for example because the row is off screen, the method
                // returns and no long-press handler is set.
                RecyclerView recyclerView = getListView();
                if(recyclerView == null) {
                    return;
                }
                RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(8);
                if(holder == null) {
                    return;
                }
                if(holder.itemView == null) {
                    return;
                }
                // Returning true consumes the long press, so no normal click follows it.
                holder.itemView.setOnLongClickListener(view -> {
                    showServiceDialog();
                    return true;
                });
            }, 1000);
        }

        @Override
        public boolean onPreferenceClick(Preference preference) {
            final String key = preference.getKey();
            if (key.equals("keyLicense")) {
                EulaHelper.showEula(true, getActivity(), null);
                return true;
            }
            if (key.equals("keyHelp")) {
                // Clears the stored help flag before MainActivity starts, so MainActivity reads it
                // as false.
                SharedPreferences.Editor ed = getPreferenceScreen().getSharedPreferences().edit();
                ed.putBoolean("helpMainDisplayed", false);
                ed.apply();
                startActivity(new Intent(getContext(), MainActivity.class));
                return true;
            }
            if (key.equals("keyAbout")) {
                // The HTML about text is cast to Spannable so Linkify can add link spans in place.
                // LinkMovementMethod makes those links clickable inside the TextView.
                Spannable sp = (Spannable) Html.fromHtml(getString(R.string.settings_info_about_content));
                // Uses a 24 dp margin, turned into pixels for the current screen density, as
                // padding on all four sides.
                int textMargin = Convert.toDP(24, getContext());
                TextView textView = new TextView(getContext());
                textView.setText(sp);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
                textView.setPadding(textMargin, textMargin, textMargin, textMargin);
                textView.setAutoLinkMask(-1);
                textView.setMovementMethod(LinkMovementMethod.getInstance());
                Linkify.addLinks(sp, Linkify.ALL);

                new AlertDialog.Builder(getContext())
                        .setTitle(getString(R.string.app_name) + " " + UIUtils.getVersionName(getActivity()))
                        .setCancelable(true)
                        .setNegativeButton(R.string.ok, null)
                        .setView(textView)
                        .show();
                return true;
            }
            if(key.equals("keySendSuggestion")) {
                Intent intent = new Intent(Intent.ACTION_SEND);
                // The MIME type "message/rfc822" limits the chooser to apps that handle email
                // messages.
                intent.setType("message/rfc822");
                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@conference-app.example"});
                intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.settings_privacy_suggestion_email_subject, getString(R.string.app_name)));
                startActivity(Intent.createChooser(intent, getString(R.string.settings_privacy_suggestion)));
            }

            // Reached by any key not matched above, and also after the suggestion email chooser
            // has been started.
            return false;
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            if (key.equals("keyUpdateFrequency")) {
                // Same lookup and "1" fallback as the initial summary in onCreatePreferences.
                mETP_frequency.setSummary(updateFrequencyToDisplayValue(sharedPreferences.getString(key, "1"), "1"));
            } else if (key.equals("keyLanguage")) {
                final String defaultLocale = getString(R.string.default_locale);
                final String lang = sharedPreferences.getString(key, defaultLocale);
                mETP_language.setSummary(updateLanguageToDisplayValue(lang, defaultLocale));

                ConfApplication app = (ConfApplication)ConfApplication.getAppContext();
                // The selected language picks the event code from the loaded data. Switching to
                // that code and marking an update as pending makes new content load for that
                // language.
                final String eventCode = app.getDataManager().getData().getLanguageEventCode(lang);
                app.changeEventCode(eventCode);
                app.setUpdatePending(true);

                // Finishes the host activity right after the switch, so the settings screen is
                // closed after any language change.
                getActivity().finish();
            } else if (key.equals("keySendErrors")) {

            }
        }

        @Override
        public void onResume() {
            super.onResume();
            getPreferenceScreen().getSharedPreferences()
                    .registerOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onPause() {
            super.onPause();
            getPreferenceScreen().getSharedPreferences()
                    .unregisterOnSharedPreferenceChangeListener(this);
        }
    }
}
