// Stand-in for the org.paintss helper library.
package org.paintss.util;

import android.graphics.Bitmap;
import android.graphics.Matrix;

public class DrawUtil {
    public static Bitmap rotateImage(Bitmap bitmap, Matrix matrix) {
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }
}
