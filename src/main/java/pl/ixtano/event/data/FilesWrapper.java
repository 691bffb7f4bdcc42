/*
 * Parses a JSON object whose files array holds links, using the event's Gson setup.
 */
package pl.ixtano.event.data;

import java.util.List;

public class FilesWrapper {
    public List<Link> files;

    public static FilesWrapper fromJson(String json) {
        return Event.GSON.fromJson(json, FilesWrapper.class);
    }
}
