// Stand-in for the org.paintss helper library.
package org.paintss.util;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.TimeUnit;

public class RunUtil {
    /** Runs on the main thread after the delay. */
    public static void delayRun(Runnable runnable, long delay, TimeUnit unit) {
        new Handler(Looper.getMainLooper()).postDelayed(runnable, unit.toMillis(delay));
    }
}
