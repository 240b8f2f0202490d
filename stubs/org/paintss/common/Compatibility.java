// Stand-in for the org.paintss helper library.
package org.paintss.common;

import android.view.ViewTreeObserver;

public class Compatibility {
    public static void removeOnGlobalLayoutListener(ViewTreeObserver observer,
                                                    ViewTreeObserver.OnGlobalLayoutListener listener) {
        observer.removeOnGlobalLayoutListener(listener);
    }
}
