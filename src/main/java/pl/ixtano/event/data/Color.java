/*
 * A color stored as a string and parsed into an Android color int on every getInt call.
 */
package pl.ixtano.event.data;

import java.io.Serializable;

public class Color implements Serializable {
    public String value; // "#RRGGBB"

    public int getInt() {
        return android.graphics.Color.parseColor(value);
    }
}
