// Stand-in for the org.paintss helper library.
package org.paintss.util;

import android.app.Activity;
import android.view.WindowManager;

public class KeyboardUtil {
    public static void hide(Activity activity) {
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }
}
