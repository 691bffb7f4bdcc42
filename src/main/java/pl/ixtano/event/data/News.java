/*
 * One news item; its id is what the read-news tracking stores.
 */
package pl.ixtano.event.data;

import java.util.Date;

public class News extends DataEntry {
    public String title, text;
    public Date date;
}
