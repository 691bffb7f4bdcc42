/*
 * Base of the entries that are looked up by id. It is serializable so that entries can travel in
 * intent extras.
 */
package pl.ixtano.event.data;

import java.io.Serializable;

public class DataEntry implements Serializable {
    public String id;
}
