package com.demo.sdk;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The non-GL display: I420 frames to pixels, one U and V sample for each 2x2 block. */
@RunWith(RobolectricTestRunner.class)
public class DisplaySurfaceViewTest {
    @Test
    public void convertsI420ToColours() {
        // 4x2: white and black on the left 2x2 block's rows, red on the right block
        byte[] y = {(byte) 235, (byte) 235, 81, 81, 16, 16, 81, 81};
        byte[] u = {(byte) 128, 90};
        byte[] v = {(byte) 128, (byte) 240};
        Bitmap bitmap = DisplaySurfaceView.toBitmap(4, 2, y, u, v);
        assertNear(Color.WHITE, bitmap.getPixel(0, 0));
        assertNear(Color.BLACK, bitmap.getPixel(1, 1));
        assertNear(Color.RED, bitmap.getPixel(2, 0));
        assertNear(Color.RED, bitmap.getPixel(3, 1));
    }

    private static void assertNear(int expected, int actual) {
        int[] e = {Color.red(expected), Color.green(expected), Color.blue(expected)};
        int[] a = {Color.red(actual), Color.green(actual), Color.blue(actual)};
        for (int i = 0; i < 3; i++)
            assertTrue(Arrays.toString(a) + " is not " + Arrays.toString(e), Math.abs(e[i] - a[i]) <= 3);
        assertEquals(255, Color.alpha(actual));
    }
}
