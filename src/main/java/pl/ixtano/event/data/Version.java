/*
 * Holds a single data version number, as parsed from JSON.
 */
package pl.ixtano.event.data;

public class Version {
    public int version;
}
