/*
 * Hosts one video rendering child that is chosen once at construction: a GLSurfaceView driven by
 * GLYUVImage when the device supports OpenGL ES 2, otherwise a DisplaySurfaceView. Frames pushed
 * through updateFrame and snapshots taken through takePhoto go to whichever backend init created,
 * and the full-screen flag is passed along with every frame.
 */
package com.demo.sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class DisplayView extends RelativeLayout {

    private DisplaySurfaceView  _displaySurfaceView;
    private GLYUVImage          _glYUVImage;
    /**
     * Set once in init and never changed, so only one of _glYUVImage and _displaySurfaceView is
     * non-null, and each dispatch below checks this flag to pick it.
     */
    private boolean             _supportsOpenGL = false;
    private boolean             _fullScreen = false;

    public DisplayView(Context context)
    {
        super(context);
        init(context);
    }

    public DisplayView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context);
    }

    public DisplayView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init(context);
    }

    public boolean isGpuRender()
    {
        return _supportsOpenGL;
    }

    public void setFullScreen(boolean fullScreen)
    {
        // Only stored here; it takes effect on the next updateFrame call.
        _fullScreen = fullScreen;
    }

    Bitmap takePhoto()
    {
        return _supportsOpenGL ? _glYUVImage.saveToBitmap() : _displaySurfaceView.takePhoto();
    }

    void updateFrame(int width, int height, byte[] y, byte[] u, byte[] v)
    {
        if (_supportsOpenGL)
            _glYUVImage.setImageData(width, height, y, u, v, _fullScreen);
        else
            _displaySurfaceView.updateFrame(width, height, y, u, v, _fullScreen);
    }

    private void init(Context context)
    {
        _supportsOpenGL = Utils.supportsOpenGLES2(context);
        if (_supportsOpenGL){
            GLSurfaceView  displayGLSurfaceView = new GLSurfaceView(context);
            _glYUVImage = new GLYUVImage();
            _glYUVImage.setGLSurfaceView(displayGLSurfaceView);
            addView(displayGLSurfaceView);
            ((RelativeLayout.LayoutParams) displayGLSurfaceView.getLayoutParams()).addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        } else {
            _displaySurfaceView = new DisplaySurfaceView(context);
            addView(_displaySurfaceView);
        }
    }
}
