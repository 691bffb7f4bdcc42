/*
 * A track whose hidden flag hides the sessions on it, and whose color is used for sessions that
 * have none.
 */
package pl.ixtano.event.data;

// ścieżka (track)
public class Path extends DataEntry {
    public String name;
    public Color color;
    public boolean hidden;
}
