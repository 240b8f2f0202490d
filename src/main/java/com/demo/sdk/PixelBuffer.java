/*
 * Renders a GLSurfaceView.Renderer into an off-screen EGL pbuffer and reads the pixels back as a
 * Bitmap. The constructor sets up the display, an ES 2 context and a width-by-height pbuffer, and
 * makes them current on the calling thread. setRenderer then runs the renderer's surface
 * callbacks, getBitmap draws one frame and copies it, and destroy releases the EGL objects.
 * setRenderer and getBitmap do their GL work only on the constructing thread, where the context is
 * current.
 */
package com.demo.sdk;

import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;

import java.nio.IntBuffer;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

/**
 * Off-screen render
 */
class PixelBuffer
{
    String          _threadOwner;
    EGL10           _eGL10;
    EGLDisplay      _eGLDisplay;
    EGLConfig       _eGLConfig;
    EGLSurface      _eGLSurface;
    EGLContext      _eGLContext;
    EGLConfig[]     _eGLConfigs;
    GL10            _gL10;
    int             _width;
    int             _height;
    Bitmap          _bitmap;
    GLSurfaceView.Renderer _renderer;

    PixelBuffer(int width, int height)
    {
        _width = width;
        _height = height;

        int EGL_CONTEXT_CLIENT_VERSION = 0x3098;

        int[] version          = new int[2];
        int[] attribList       = new int[] {
                EGL10.EGL_WIDTH,        _width,
                EGL10.EGL_HEIGHT,       _height,
                EGL10.EGL_NONE
        };

        // EGL init
        _eGL10 = (EGL10) EGLContext.getEGL();
        _eGLDisplay = _eGL10.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
        _eGL10.eglInitialize(_eGLDisplay, version);
        _eGLConfig = chooseConfig();
        // Asks for client version 2, i.e. an OpenGL ES 2 context.
        int[] attrib_list	= {EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE };
        _eGLContext = _eGL10.eglCreateContext(_eGLDisplay, _eGLConfig,
                EGL10.EGL_NO_CONTEXT, attrib_list);
        _eGLSurface = _eGL10.eglCreatePbufferSurface(_eGLDisplay, _eGLConfig, attribList);

        // bind context to surface
        _eGL10.eglMakeCurrent(_eGLDisplay, _eGLSurface, _eGLSurface, _eGLContext);
        _gL10 = (GL10) _eGLContext.getGL();
        // Ownership is compared by thread name, so any thread with the same name also passes the
        // checks below.
        _threadOwner = Thread.currentThread().getName();
    }

    void setRenderer(GLSurfaceView.Renderer renderer) {
        _renderer = renderer;

        // On another thread the renderer is only stored and never set up, and getBitmap then
        // returns null.
        if(Thread.currentThread().getName().equals(_threadOwner)){
            _renderer.onSurfaceCreated(_gL10, _eGLConfig);
            _renderer.onSurfaceChanged(_gL10, _width, _height);

        }
    }

    Bitmap getBitmap()
    {
        Bitmap bitmap = null;
        if (_renderer != null) {
            if(Thread.currentThread().getName().equals(_threadOwner)) {
                _renderer.onDrawFrame(_gL10);
                convertToBitmap();
                bitmap = _bitmap;
            }
        }

        return bitmap;
    }

    void destroy()
    {
        // The context is released from this thread before the surface and context are destroyed;
        // terminating the display ends this EGL session.
        _eGL10.eglMakeCurrent(_eGLDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
        _eGL10.eglDestroySurface(_eGLDisplay, _eGLSurface);
        _eGL10.eglDestroyContext(_eGLDisplay, _eGLContext);
        _eGL10.eglTerminate(_eGLDisplay);
    }

    private EGLConfig chooseConfig()
    {
        int[] attribList = new int[] {
                EGL10.EGL_DEPTH_SIZE, 0,
                EGL10.EGL_STENCIL_SIZE, 0,
                EGL10.EGL_RED_SIZE, 8,
                EGL10.EGL_GREEN_SIZE, 8,
                EGL10.EGL_BLUE_SIZE, 8,
                EGL10.EGL_ALPHA_SIZE, 8,
                EGL10.EGL_RENDERABLE_TYPE, 4,
                EGL10.EGL_NONE	};

        int[] numConfig	= new int[1];


        // Get the number of minimally matching EGL configurations
        _eGL10.eglChooseConfig(_eGLDisplay, attribList, null, 0, numConfig);

        int configSize = numConfig[0];
        _eGLConfigs = new EGLConfig[configSize];

        // Get the actual minimally matching EGL configurations
        _eGL10.eglChooseConfig(_eGLDisplay, attribList, _eGLConfigs, configSize, numConfig);
        return  _eGLConfigs[0];
    }

    private void convertToBitmap()
    {
        int[] iat = new int[_width * _height];
        IntBuffer ib = IntBuffer.allocate(_width * _height);
        // glReadPixels returns rows starting from the bottom of the image.
        _gL10.glReadPixels(0, 0, _width, _height, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, ib);
        int[] ia = ib.array();

        // flip rows vertically
        for(int i = 0; i < _height; i++)
        {
            // Row i moves to row height-1-i, so with height 4, row 0 lands in row 3.
            System.arraycopy(ia, i * _width, iat, (_height - i - 1) * _width, _width);
        }

        _bitmap = Bitmap.createBitmap(_width, _height, Bitmap.Config.ARGB_8888);
        // ARGB_8888 stores bytes in R, G, B, A order in memory, matching the RGBA bytes read back,
        // so the ints are copied without reordering.
        _bitmap.copyPixelsFromBuffer(IntBuffer.wrap(iat));
    }
}
