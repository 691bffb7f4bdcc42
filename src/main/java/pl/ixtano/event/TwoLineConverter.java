/*
 * Turns themes into list rows with the name as the first line, no second line, and the Theme
 * itself as the row's tag for later lookups.
 */
package pl.ixtano.event;

import java.util.ArrayList;
import java.util.List;

import pl.ixtano.event.data.Theme;

public class TwoLineConverter {
    public static ArrayList<TwoLineAdapter.TwoLine> fromThemes(List<Theme> themes) {
        ArrayList<TwoLineAdapter.TwoLine> result = new ArrayList<TwoLineAdapter.TwoLine>();
        for ( Theme t : themes )
            result.add(new TwoLineAdapter.TwoLine(t.name, null, true, t, false, false, false, ""));
        return result;
    }
}
