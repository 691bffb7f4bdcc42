/*
 * A form of abstract; abstracts refer to its id in their form field.
 */
package pl.ixtano.event.data;

public class AbstractForm extends DataEntry {
    public String name;
}
