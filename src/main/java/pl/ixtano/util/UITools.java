package pl.ixtano.util;

import android.app.Dialog;

public class UITools {
    // okno mogło już zniknąć razem z aktywnością
    public static void safelyDismissDialog(Dialog dialog) {
        try {
            if ( dialog != null && dialog.isShowing() ) dialog.dismiss();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }
}
