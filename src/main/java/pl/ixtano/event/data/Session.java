/*
 * A program session with its times, its place in the grid, and its path and theme ids. Its column
 * span counts as at least one, so a session with colSpan 0 has getColEnd equal to col. Its color
 * comes from the session itself or, through ensureColorSet, from its first path. copy is shallow:
 * the lists, dates and color are shared with the original.
 */
package pl.ixtano.event.data;

import java.util.ArrayList;
import java.util.Date;

public class Session extends DataEntry {
    public String name, description, room;
    public Date from, to;
    public int col, colSpan;
    public ArrayList<String> paths, themes;
    public Color color;

    public boolean hasColor() {
        return color != null && color.value != null && !color.value.isEmpty();
    }

    public boolean hasColSpan() {
        return colSpan > 1;
    }

    public int getColEnd() {
        return col + Math.max(colSpan, 1) - 1;
    }

    public boolean isAnyPathHidden(Data data) {
        // Returns true when any known path of this session is hidden. Path ids that are missing
        // from the data are ignored.
        if (paths != null)
            for (Path p : data.getByIds(paths, Path.class))
                if (p.hidden) return true;
        return false;
    }

    // brak koloru -> kolor pierwszej ścieżki
    public void ensureColorSet(Data data) {
        if (hasColor() || paths == null || paths.isEmpty()) return;
        Path p = data.getById(paths.get(0), Path.class);
        if (p != null) color = p.color;
    }

    public static Session copy(Session s) {
        Session c = new Session();
        c.id = s.id;
        c.name = s.name;
        c.description = s.description;
        c.room = s.room;
        c.from = s.from;
        c.to = s.to;
        c.col = s.col;
        c.colSpan = s.colSpan;
        c.paths = s.paths;
        c.themes = s.themes;
        c.color = s.color;
        return c;
    }
}
