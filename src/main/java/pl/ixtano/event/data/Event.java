/*
 * Root object of an event file parsed by Gson, with its module list adjusted before it is shown.
 * fromJSONFile reads the file as UTF-8. removeHiddenAndUnknown also replaces a missing module
 * list, so it has to run before detach, add, sortModules or hasAbstractModule, which all assume
 * modules is not null. The ads modules are then taken out of the list, settings and the event
 * selector are added, and sortModules orders the result.
 */
package pl.ixtano.event.data;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class Event {
    /**
     * Dates are parsed with a time zone offset after the seconds.
     */
    static final Gson GSON = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX").create();
    // typy modułów z event.json, które aplikacja obsługuje
    private static final List<String> KNOWN_TYPES = Arrays.asList(ModuleBag.TYPE_NEWS, ModuleBag.TYPE_PROGRAM,
            ModuleBag.TYPE_MY_SESSIONS, ModuleBag.TYPE_ABSTRACTS, ModuleBag.TYPE_SESSION_THEMES,
            ModuleBag.TYPE_MAP, ModuleBag.TYPE_ADS, ModuleBag.TYPE_RES_ADS);

    public String name;
    public ArrayList<ModuleBag> modules;
    public Data data;
    /**
     * Transient, so Gson neither reads these fields from the file nor writes them.
     */
    public transient ModuleBag ads, resAds;

    public static Event fromJSONFile(String path) throws IOException, JsonSyntaxException {
        try (Reader r = new InputStreamReader(new FileInputStream(path), "UTF-8")) {
            return GSON.fromJson(r, Event.class);
        }
    }

    public void removeHiddenAndUnknown() {
        if (modules == null) modules = new ArrayList<ModuleBag>();
        for (Iterator<ModuleBag> it = modules.iterator(); it.hasNext(); ) {
            ModuleBag m = it.next();
            // Removal goes through the iterator so the loop can keep going. Settings and events
            // are not in the known types, so any such module in the file is dropped here.
            if (m.hidden || !KNOWN_TYPES.contains(m.type)) it.remove();
        }
    }

    private ModuleBag detach(String type) {
        for (Iterator<ModuleBag> it = modules.iterator(); it.hasNext(); ) {
            ModuleBag m = it.next();
            // Only the first module of that type is removed and returned, and null is returned
            // when there is none.
            if (type.equals(m.type)) {
                it.remove();
                return m;
            }
        }
        return null;
    }

    public ModuleBag detachAds() {
        return detach(ModuleBag.TYPE_ADS);
    }

    public ModuleBag detachResAds() {
        return detach(ModuleBag.TYPE_RES_ADS);
    }

    private void add(String type, String title, String subtitle, int order) {
        ModuleBag m = new ModuleBag();
        m.type = type;
        m.title = title;
        m.subtitle = subtitle;
        m.order = order;
        modules.add(m);
    }

    public void addSettings(String title) {
        add(ModuleBag.TYPE_SETTINGS, title, null, Integer.MAX_VALUE);
    }

    public boolean hasEventList() {
        return data != null && !data.get(EventEntry.class).isEmpty();
    }

    // selektor wydarzeń: za modułami wydarzenia, przed ustawieniami
    public void addEventSelector(String title, String subtitle) {
        // The selector and settings both get the largest order; sortModules still puts settings
        // after the selector.
        add(ModuleBag.TYPE_EVENTS, title, subtitle, Integer.MAX_VALUE);
    }

    // wg order, ustawienia zawsze na końcu
    public void sortModules() {
        Collections.sort(modules, (a, b) -> {
            // A settings module compares as true, and false sorts before true, so settings always
            // go last; the other modules follow order ascending.
            int c = Boolean.compare(ModuleBag.TYPE_SETTINGS.equals(a.type), ModuleBag.TYPE_SETTINGS.equals(b.type));
            return c != 0 ? c : Integer.compare(a.order, b.order);
        });
    }

    public List<ModuleBag> getModules() {
        return modules;
    }

    public Data getData() {
        return data;
    }

    public boolean hasAbstracts() {
        return data != null && !data.get(Abstract.class).isEmpty();
    }

    public boolean hasAbstractModule() {
        for (ModuleBag m : modules)
            if (ModuleBag.TYPE_ABSTRACTS.equals(m.type)) return true;
        return false;
    }
}
