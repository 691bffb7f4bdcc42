/*
 * Turns JSON text into a Version through the shared Event.GSON parser.
 */
package pl.ixtano.event.data;

public class VersionWrapper {
    public static Version fromJson(String json) {
        return Event.GSON.fromJson(json, Version.class);
    }
}
