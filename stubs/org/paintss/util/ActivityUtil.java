// Stand-in for the org.paintss helper library: screen orientation lock and the current orientation.
package org.paintss.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.view.Surface;
import android.view.WindowManager;

public class ActivityUtil {
    /** Locks to the current orientation, or releases the lock. */
    public static void lockScreenOrientation(Activity activity, boolean lock) {
        activity.setRequestedOrientation(lock ? getScreenOrientation(activity)
                : ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    /** The ActivityInfo.SCREEN_ORIENTATION_* value that the current rotation means. */
    public static int getScreenOrientation(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        int rotation = wm.getDefaultDisplay().getRotation();
        int orientation = context.getResources().getConfiguration().orientation;
        boolean turned = rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270;
        // A device whose natural orientation is portrait shows portrait at 0 and 180 degrees.
        boolean naturalPortrait = turned == (orientation == Configuration.ORIENTATION_LANDSCAPE);
        switch (rotation) {
            case Surface.ROTATION_90:
                return naturalPortrait ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
            case Surface.ROTATION_180:
                return naturalPortrait ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
            case Surface.ROTATION_270:
                return naturalPortrait ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            default:
                return naturalPortrait ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        }
    }
}
