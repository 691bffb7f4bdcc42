/*
 * A data entry that adds only a public theme name.
 */
package pl.ixtano.event.data;

public class Theme extends DataEntry {
    public String name;
}
