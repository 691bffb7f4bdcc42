/*
 * Collects sessions and reports the largest column end among them, or 0 when the list is empty.
 */
package pl.ixtano.event.data;

import java.util.ArrayList;

public class SessionList extends ArrayList<Session> {
    // najwyższa zajęta kolumna (od 0)
    public int getMaxCol() {
        int max = 0;
        for (Session s : this)
            max = Math.max(max, s.getColEnd());
        return max;
    }
}
