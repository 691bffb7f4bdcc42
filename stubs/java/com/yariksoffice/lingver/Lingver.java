/*
 * Stand-in for the Lingver library (com.yariksoffice:lingver), which no registry here serves.
 * It applies the chosen locale to the process and the given context and keeps it in the
 * preferences; only the members this app calls are here.
 */
package com.yariksoffice.lingver;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

public class Lingver {
    private static final String PREF_LANGUAGE = "language";
    private static Lingver instance;

    private final Application application;
    private final SharedPreferences prefs;

    private Lingver(Application application) {
        this.application = application;
        this.prefs = application.getSharedPreferences("lingver", Context.MODE_PRIVATE);
    }

    public static Lingver init(Application application, String defaultLanguage) {
        instance = new Lingver(application);
        instance.apply(application, instance.prefs.getString(PREF_LANGUAGE, defaultLanguage));
        return instance;
    }

    public static Lingver getInstance() {
        return instance;
    }

    public void setLocale(Context context, String language) {
        prefs.edit().putString(PREF_LANGUAGE, language).apply();
        apply(application, language);
        apply(context, language);
    }

    private void apply(Context context, String language) {
        Locale locale = new Locale(language);
        Locale.setDefault(locale);
        Resources res = context.getResources();
        Configuration config = new Configuration(res.getConfiguration());
        config.setLocale(locale);
        res.updateConfiguration(config, res.getDisplayMetrics());
    }
}
