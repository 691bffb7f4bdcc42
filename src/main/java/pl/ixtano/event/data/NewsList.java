/*
 * A list of news that can also give the ids of all its items in list order, including null ids.
 */
package pl.ixtano.event.data;

import java.util.ArrayList;

public class NewsList extends ArrayList<News> {
    public ArrayList<String> getIds() {
        ArrayList<String> ids = new ArrayList<String>();
        for (News n : this)
            ids.add(n.id);
        return ids;
    }
}
