/*
 * Time span of one program day; a session belongs to it when it starts at or after from and before
 * to.
 */
package pl.ixtano.event.data;

import java.io.Serializable;
import java.util.Date;

public class Day implements Serializable {
    public Date from, to;
}
