/*
 * Program module options from the event file; the only one is whether to hide empty days.
 */
package pl.ixtano.event.data;

import java.io.Serializable;

public class ProgramSettings implements Serializable {
    public boolean hideEmptyDays;
}
