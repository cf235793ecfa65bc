package io.cymeria.hd.ui;

import android.app.Activity;
import android.view.WindowManager;

public class ThemeHelper {

    /**
     * Lets the screen draw under a translucent status bar. Call before setContentView.
     */
    public static void apply(Activity activity) {
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
    }
}
