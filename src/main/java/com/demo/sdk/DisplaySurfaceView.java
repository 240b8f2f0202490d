/*
 * Software fallback display. updateFrame converts each I420 frame to an ARGB bitmap with toBitmap,
 * keeps it under the object's lock, and draws it on the SurfaceView's canvas, letterboxed unless
 * fullScreen. takePhoto takes the same lock and returns a copy of the last frame, so the captured
 * image is not altered by later frames.
 */
package com.demo.sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.Surface;
import android.view.SurfaceView;

/**
 * The display without OpenGL ES 2: each I420 frame becomes a Bitmap drawn on the surface, and the
 * last one is the photo.
 */
class DisplaySurfaceView extends SurfaceView {

    private Bitmap      _lastFrame;

    DisplaySurfaceView(Context context)
    {
        super(context);
    }

    void updateFrame(int width, int height, byte[] y, byte[] u, byte[] v, boolean fullScreen)
    {
        Bitmap frame = toBitmap(width, height, y, u, v);
        // The frame is stored before the surface checks, so takePhoto still gets the latest frame
        // while the surface cannot be drawn on.
        synchronized (this) {
            _lastFrame = frame;
        }
        Surface surface = getHolder().getSurface();
        // While there is no valid surface, for example before it is created or after it is
        // destroyed, the frame is kept but not drawn.
        if (surface == null || !surface.isValid())
            return;
        Canvas canvas = getHolder().lockCanvas();
        if (canvas == null)
            return;
        Rect target = new Rect(0, 0, canvas.getWidth(), canvas.getHeight());
        if (!fullScreen) {
            // keep the aspect ratio, centred
            float scale = Math.min((float) canvas.getWidth() / width, (float) canvas.getHeight() / height);
            int w = (int) (width * scale), h = (int) (height * scale);
            target.set((canvas.getWidth() - w) / 2, (canvas.getHeight() - h) / 2, (canvas.getWidth() + w) / 2, (canvas.getHeight() + h) / 2);
        }
        // Clearing to black stops the bars around a letterboxed image from showing the previous
        // frame's pixels.
        canvas.drawColor(Color.BLACK);
        canvas.drawBitmap(frame, null, target, null);
        getHolder().unlockCanvasAndPost(canvas);
    }

    synchronized Bitmap takePhoto()
    {
        return _lastFrame == null ? null : _lastFrame.copy(Bitmap.Config.ARGB_8888, false);
    }

    /** BT.601 I420 to ARGB: a U and a V sample serve each 2x2 block of Y. */
    static Bitmap toBitmap(int width, int height, byte[] y, byte[] u, byte[] v)
    {
        int[] pixels = new int[width * height];
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                // Index of the chroma sample shared by a 2x2 block. Example: with width 4, the
                // pixel at row 3, column 2 reads chroma index 1*2+1 = 3.
                int c = (row / 2) * (width / 2) + col / 2;
                // Coefficients are scaled by 1024, and 1192/1024 ≈ 1.164. Luma below 16 is clamped
                // to 0. Example: Y=235 with U=V=128 gives 219*1192 = 261048, and >>10 gives 254,
                // nearly white.
                int yy = Math.max((y[row * width + col] & 0xff) - 16, 0) * 1192;
                int uu = (u[c] & 0xff) - 128;
                int vv = (v[c] & 0xff) - 128;
                // The shift by 10 removes the 1024 scaling. clamp is needed because the sums can
                // fall below 0 or rise above 255 for saturated colours.
                int r = clamp((yy + 1634 * vv) >> 10);
                int g = clamp((yy - 833 * vv - 400 * uu) >> 10);
                int b = clamp((yy + 2066 * uu) >> 10);
                // Packs opaque alpha with the three channels in ARGB order, as
                // Bitmap.Config.ARGB_8888 expects for int pixels.
                pixels[row * width + col] = 0xff000000 | (r << 16) | (g << 8) | b;
            }
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    private static int clamp(int value)
    {
        return value < 0 ? 0 : (value > 255 ? 255 : value);
    }
}
