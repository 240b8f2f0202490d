/*
 * Draws YUV frames on a GLSurfaceView through a GLYUVRenderer and keeps the latest frame so it can
 * be rendered again off screen into a Bitmap. setGLSurfaceView must be called before setImageData,
 * which asks that view to redraw.
 */
package com.demo.sdk;

import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;

class GLYUVImage {

    private GLSurfaceView       _glSurfaceView;
    private GLYUVRenderer       _renderer = new GLYUVRenderer();
    private int                 _cacheWidth;
    private int                 _cacheHeight;
    private byte[]              _cacheYData, _cacheUData, _cacheVData;

    void setGLSurfaceView(GLSurfaceView glSurfaceView)
    {
        _glSurfaceView = glSurfaceView;
        _glSurfaceView.setEGLContextClientVersion(2);
        _glSurfaceView.setEGLConfigChooser(8, 8, 8, 8, 16, 0);
        _glSurfaceView.getHolder().setFormat(PixelFormat.RGB_565);
        _glSurfaceView.setRenderer(_renderer);
        // Draws only when requestRender is called, so each setImageData produces one redraw.
        _glSurfaceView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        _glSurfaceView.requestRender();
    }

    void setImageData(int width, int height, byte[] y, byte[] u, byte[] v, boolean fullScreen)
    {
        _renderer.setYUVImage(width, height, y, u, v, fullScreen);
        _glSurfaceView.requestRender();

        // save last image
        _cacheWidth = width;
        _cacheHeight = height;
        // Only references are stored, so a caller that reuses these arrays changes what
        // saveToBitmap later renders.
        _cacheYData = y;
        _cacheUData = u;
        _cacheVData = v;
    }

    Bitmap saveToBitmap()
    {
        Bitmap bitmap = null;

        if (_cacheWidth != 0 && _cacheHeight != 0
                && _cacheYData != null && _cacheUData != null && _cacheVData != null) {
            // A separate renderer in a PixelBuffer of the frame's own size draws the cached frame
            // with full-screen off; the result is null until a frame has arrived.
            GLYUVRenderer renderer = new GLYUVRenderer();
            PixelBuffer pixelBuffer = new PixelBuffer(_cacheWidth, _cacheHeight);
            pixelBuffer.setRenderer(renderer);
            renderer.setYUVImage(_cacheWidth, _cacheHeight, _cacheYData, _cacheUData, _cacheVData, false);
            bitmap = pixelBuffer.getBitmap();
            pixelBuffer.destroy();
        }

        return bitmap;
    }
}
