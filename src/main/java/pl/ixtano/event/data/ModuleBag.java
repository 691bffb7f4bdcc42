/*
 * One module of an event's home screen as read from the event file, identified by one of the type
 * strings. Some fields are used only by some types: image by the map and abstractForm by
 * abstracts. wobble is transient, so it is never read from the file and starts false.
 */
package pl.ixtano.event.data;

import java.io.Serializable;
import java.util.ArrayList;

public class ModuleBag implements Serializable {
    public static final String TYPE_NEWS = "news";
    public static final String TYPE_PROGRAM = "program";
    public static final String TYPE_MY_SESSIONS = "mysessions";
    public static final String TYPE_ABSTRACTS = "abstracts";
    public static final String TYPE_SESSION_THEMES = "sessionthemes";
    public static final String TYPE_MAP = "map";
    public static final String TYPE_ADS = "ads";
    public static final String TYPE_RES_ADS = "resads";
    public static final String TYPE_SETTINGS = "settings";
    public static final String TYPE_EVENTS = "events";

    public String type, title, subtitle;
    public String image; // mapa: plik względem katalogu files
    public int order;
    public boolean hidden;
    public ProgramSettings programSettings;
    public ArrayList<Day> dayList;
    public AbstractForm abstractForm;
    public transient boolean wobble; // nieprzeczytane newsy

    public boolean isNews() {
        return TYPE_NEWS.equals(type);
    }

    public boolean isProgram() {
        return TYPE_PROGRAM.equals(type);
    }

    public boolean isMap() {
        return TYPE_MAP.equals(type);
    }

    public boolean hasProgramSettings() {
        return programSettings != null;
    }
}
