/*
 * Converts a whole number of dp to pixels with the context's display metrics, dropping any
 * fraction.
 */
package pl.ixtano.util;

import android.content.Context;
import android.util.TypedValue;

public class Convert {
    // dp -> piksele
    public static int toDP(int dp, Context context) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }
}
