/*
 * Holds the event's parsed lists and answers lookups over them. get maps an entry class to its
 * list, and returns a fresh empty list when the class is not mapped or the list is missing, so
 * callers can loop without null checks. getById, getByIds and the theme helpers all build on get.
 * The day helpers filter sessions by start time and can drop sessions on hidden paths.
 */
package pl.ixtano.event.data;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

import pl.ixtano.event.current.ConfApplication;

public class Data {
    public SessionList sessionList;
    public NewsList newsList;
    public ArrayList<Theme> themes;
    public ArrayList<Abstract> abstracts;
    public ArrayList<AbstractForm> abstractForms;
    public ArrayList<Path> paths;
    public ArrayList<EventEntry> events;

    // lista danego typu, pusta gdy brak
    @SuppressWarnings("unchecked")
    public <T extends DataEntry> ArrayList<T> get(Class<T> c) {
        // Classes are compared by identity, so a subclass of an entry type falls through to null
        // and gets an empty list.
        ArrayList<?> l = c == Session.class ? sessionList : c == News.class ? newsList
                : c == Theme.class ? themes : c == Abstract.class ? abstracts
                : c == AbstractForm.class ? abstractForms : c == Path.class ? paths
                : c == EventEntry.class ? events : null;
        // When a list exists, the stored list itself is returned, so changes to it change the
        // data.
        return l == null ? new ArrayList<T>() : (ArrayList<T>) l;
    }

    /**
     * The id must not be null, since it is the receiver of equals. When ids repeat, the first
     * matching entry in data order wins.
     */
    public <T extends DataEntry> T getById(String id, Class<T> c) {
        for (T e : get(c))
            if (id.equals(e.id)) return e;
        return null;
    }

    // w kolejności danych
    public <T extends DataEntry> List<T> getByIds(Collection<String> ids, Class<T> c) {
        List<T> r = new ArrayList<T>();
        // The result follows data order, not the order of ids, and repeating an id in ids does not
        // repeat the entry.
        for (T e : get(c))
            if (ids.contains(e.id)) r.add(e);
        return r;
    }

    // sesje zaczynające się w [from, to); visibleIn != null pomija sesje ukrytych ścieżek
    private static SessionList byDay(List<Session> list, long from, long to, Data visibleIn) {
        SessionList r = new SessionList();
        if (list != null)
            for (Session s : list) {
                long t = s.from.getTime();
                // A start time t counts when from <= t < to, so a session that starts exactly at
                // to falls outside this range.
                if (t >= from && t < to && (visibleIn == null || !s.isAnyPathHidden(visibleIn)))
                    r.add(s);
            }
        return r;
    }

    public SessionList getSessionsByDay(List<Session> list, Day day, boolean visibleOnly) {
        return byDay(list, day.from.getTime(), day.to.getTime(), visibleOnly ? this : null);
    }

    public boolean hasSessionsByDay(long from, long to, boolean visibleOnly) {
        return !byDay(sessionList, from, to, visibleOnly ? this : null).isEmpty();
    }

    // sesje dnia, których kolumny zachodzą na [colStart, colEnd]
    public static ArrayList<Session> getSessionsByDayAndColRange(List<Session> list, long from, long to, int colStart, int colEnd) {
        ArrayList<Session> r = new ArrayList<Session>();
        for (Session s : byDay(list, from, to, null))
            if (s.col <= colEnd && s.getColEnd() >= colStart) r.add(s);
        return r;
    }

    public String getLanguageEventCode(String lang) {
        for (EventEntry e : get(EventEntry.class))
            if (lang.equalsIgnoreCase(e.language)) return e.code;
        // When no entry has a matching language, the code falls back to
        // ConfApplication.EVENT_CODE.
        return ConfApplication.EVENT_CODE;
    }

    // tematy streszczeń danej formy (null = wszystkich)
    public ArrayList<Theme> getThemesByAbstractsByAbstractForm(AbstractForm form) {
        HashSet<String> ids = new HashSet<String>();
        for (Abstract a : get(Abstract.class))
            if (form == null || form.id.equals(a.form)) ids.add(a.theme);
        return new ArrayList<Theme>(getByIds(ids, Theme.class));
    }

    public ArrayList<Theme> getThemesBySessions() {
        HashSet<String> ids = new HashSet<String>();
        for (Session s : get(Session.class))
            if (s.themes != null) ids.addAll(s.themes);
        return new ArrayList<Theme>(getByIds(ids, Theme.class));
    }
}
