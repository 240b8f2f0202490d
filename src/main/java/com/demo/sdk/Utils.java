/*
 * Reports whether the device's configuration declares OpenGL ES 2.0 or later.
 */
package com.demo.sdk;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;

public class Utils {

    public static boolean supportsOpenGLES2(Context context)
    {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ConfigurationInfo info = activityManager.getDeviceConfigurationInfo();
        // reqGlEsVersion holds the major version in its upper 16 bits and the minor version in its
        // lower 16 bits. 0x20000 is 2.0, so 3.0 (0x30000) also passes.
        return info != null && info.reqGlEsVersion >= 0x20000;
    }
}
