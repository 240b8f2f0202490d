/*
 * Renders, on a GLSurfaceView's GL thread, the latest I420 frame handed to setYUVImage.
 * setYUVImage only stores the planes, size and mode under the object's lock. onDrawFrame holds the
 * same lock while it uploads each plane into its own luminance texture, fits a quad to the surface
 * and draws it, and the fragment shader converts the result to RGB. onSurfaceCreated must run
 * first to build the program and textures, and onSurfaceChanged supplies the surface size that
 * letterboxing uses.
 */
package com.demo.sdk;

import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Draws an I420 image with OpenGL ES 2.0: one luminance texture per plane, turned into RGB by the
 * fragment shader. The aspect ratio is kept unless fullScreen.
 */
class GLYUVRenderer implements GLSurfaceView.Renderer {

    /**
     * Positions pass through unchanged. All aspect scaling is done on the CPU by choosing the
     * vertex coordinates in onDrawFrame.
     */
    private static final String VERTEX_SHADER =
            "attribute vec4 aPosition;\n" +
            "attribute vec2 aTexCoord;\n" +
            "varying vec2 vTexCoord;\n" +
            "void main() {\n" +
            "  gl_Position = aPosition;\n" +
            "  vTexCoord = aTexCoord;\n" +
            "}\n";

    /**
     * A luminance texture puts each byte, scaled to 0-1, into the red channel. The shader
     * subtracts 0.0625 (about 16/255) from luma and 0.5 from chroma before applying the BT.601
     * factors, which are the same ones the bitmap fallback uses.
     */
    private static final String FRAGMENT_SHADER =
            "precision mediump float;\n" +
            "varying vec2 vTexCoord;\n" +
            "uniform sampler2D yTexture;\n" +
            "uniform sampler2D uTexture;\n" +
            "uniform sampler2D vTexture;\n" +
            "void main() {\n" +
            "  float y = 1.164 * (texture2D(yTexture, vTexCoord).r - 0.0625);\n" +
            "  float u = texture2D(uTexture, vTexCoord).r - 0.5;\n" +
            "  float v = texture2D(vTexture, vTexCoord).r - 0.5;\n" +
            "  gl_FragColor = vec4(y + 1.596 * v, y - 0.391 * u - 0.813 * v, y + 2.018 * u, 1.0);\n" +
            "}\n";

    /**
     * Listed in the same order as the vertices: bottom-left, bottom-right, top-left, top-right.
     * The bottom of the screen samples t=1 because image row 0 is uploaded at t=0, so the picture
     * appears upright.
     */
    private static final float[] TEX_COORDS = { 0f, 1f, 1f, 1f, 0f, 0f, 1f, 0f };

    private int             _program;
    private final int[]     _textures = new int[3];
    private int             _surfaceWidth;
    private int             _surfaceHeight;
    private int             _width;
    private int             _height;
    private ByteBuffer      _y, _u, _v;
    private boolean         _fullScreen;

    synchronized void setYUVImage(int width, int height, byte[] y, byte[] u, byte[] v, boolean fullScreen)
    {
        _width = width;
        _height = height;
        // ByteBuffer.wrap shares the caller's arrays rather than copying them. The planes are
        // therefore read at draw time, and any change the caller makes before the next draw shows
        // up in that draw.
        _y = ByteBuffer.wrap(y);
        _u = ByteBuffer.wrap(u);
        _v = ByteBuffer.wrap(v);
        _fullScreen = fullScreen;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config)
    {
        _program = GLES20.glCreateProgram();
        GLES20.glAttachShader(_program, loadShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
        GLES20.glAttachShader(_program, loadShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER));
        GLES20.glLinkProgram(_program);
        // One texture per plane, on units 0-2 for Y, U and V in upload. In OpenGL ES 2.0, textures
        // whose sides are not powers of two need CLAMP_TO_EDGE and a non-mipmap filter, which is
        // why these are linear and clamped.
        GLES20.glGenTextures(3, _textures, 0);
        for (int texture : _textures) {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        }
        // The black clear colour also fills the letterbox bars.
        GLES20.glClearColor(0f, 0f, 0f, 1f);
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height)
    {
        _surfaceWidth = width;
        _surfaceHeight = height;
        // The stored size feeds the aspect comparison in onDrawFrame. Until this runs, both values
        // stay 0 and the quad fills the surface.
        GLES20.glViewport(0, 0, width, height);
    }

    @Override
    public synchronized void onDrawFrame(GL10 gl)
    {
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        // Until a frame has been set, or while its size is zero, the surface is only cleared to
        // black.
        if (_y == null || _width == 0 || _height == 0)
            return;
        GLES20.glUseProgram(_program);
        upload(0, "yTexture", _y, _width, _height);
        // The chroma planes are half size in each direction; for 1280x720 each is 640x360. They
        // share the texture coordinates, so each chroma texel stretches over a 2x2 block of luma.
        upload(1, "uTexture", _u, _width / 2, _height / 2);
        upload(2, "vTexture", _v, _width / 2, _height / 2);

        float scaleX = 1f, scaleY = 1f;
        if (!_fullScreen && _surfaceWidth > 0 && _surfaceHeight > 0) {
            float imageAspect = (float) _width / _height;
            float surfaceAspect = (float) _surfaceWidth / _surfaceHeight;
            // Example: a 1280x720 image (1.778) on a 1080x1920 surface (0.5625) is wider, so
            // scaleY = 0.5625/1.778 ≈ 0.316. The quad then spans the full width and about 32% of
            // the height, centred.
            if (imageAspect > surfaceAspect)
                scaleY = surfaceAspect / imageAspect;
            else
                scaleX = imageAspect / surfaceAspect;
        }
        // Clip-space corners in triangle-strip order, which draws the quad as two triangles
        // sharing the middle edge.
        float[] vertices = { -scaleX, -scaleY, scaleX, -scaleY, -scaleX, scaleY, scaleX, scaleY };
        int position = GLES20.glGetAttribLocation(_program, "aPosition");
        int texCoord = GLES20.glGetAttribLocation(_program, "aTexCoord");
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 0, floatBuffer(vertices));
        GLES20.glEnableVertexAttribArray(position);
        GLES20.glVertexAttribPointer(texCoord, 2, GLES20.GL_FLOAT, false, 0, floatBuffer(TEX_COORDS));
        GLES20.glEnableVertexAttribArray(texCoord);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(position);
        GLES20.glDisableVertexAttribArray(texCoord);
    }

    private void upload(int unit, String sampler, ByteBuffer plane, int width, int height)
    {
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + unit);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, _textures[unit]);
        // With alignment 1, plane rows are read tightly packed. The default of 4 would expect
        // padding on rows whose width is not a multiple of 4.
        GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
        // Re-specifying the whole texture each frame lets size changes take effect at once.
        // position(0) makes GL read the plane from its first byte.
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, width, height, 0,
                GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, plane.position(0));
        // Points each sampler uniform at the texture unit its plane was bound to.
        GLES20.glUniform1i(GLES20.glGetUniformLocation(_program, sampler), unit);
    }

    private static FloatBuffer floatBuffer(float[] values)
    {
        // GL vertex arrays need a direct buffer in native byte order; each float takes 4 bytes.
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values).position(0);
        return buffer;
    }

    private static int loadShader(int type, String source)
    {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        return shader;
    }
}
