/*
 * A GLSurfaceView that is its own renderer and draws an external texture fed through a
 * SurfaceTexture. When the surface is created, on the GL thread, it makes the OES texture, links
 * the shader pair, wraps the texture in a SurfaceTexture and passes it to the callback. Each frame
 * posted into the SurfaceTexture triggers onFrameAvailable, which requests one render. onDrawFrame
 * then latches the newest image and draws it as a full-view quad, using the texture's transform.
 * The callback has to be set before the surface is created to receive the SurfaceTexture.
 */
package com.rallaria.linkbell.sdk.opengl;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Shows what a decoder renders into a SurfaceTexture: on its GL thread it makes an external (OES)
 * texture and its SurfaceTexture, hands the SurfaceTexture over through the callback, and draws the
 * texture over the whole view whenever a new frame is available.
 */
public class CameraGLSurfaceView extends GLSurfaceView implements GLSurfaceView.Renderer,
        SurfaceTexture.OnFrameAvailableListener {

    public interface CameraGLSurfaceViewCallback {
        void onSurfaceViewCreate(SurfaceTexture surface);

        void onSurfaceViewChange(int width, int height);
    }

    /**
     * Positions pass through unchanged, and texture coordinates are multiplied by the
     * SurfaceTexture's transform, which can flip or crop the image.
     */
    private static final String VERTEX_SHADER = "attribute vec4 aPosition;\n"
            + "attribute vec4 aTexCoord;\n"
            + "uniform mat4 uTexMatrix;\n"
            + "varying vec2 vTexCoord;\n"
            + "void main() {\n"
            + "  gl_Position = aPosition;\n"
            + "  vTexCoord = (uTexMatrix * aTexCoord).xy;\n"
            + "}\n";
    /**
     * An external texture can only be sampled through the GL_OES_EGL_image_external extension with
     * a samplerExternalOES.
     */
    private static final String FRAGMENT_SHADER = "#extension GL_OES_EGL_image_external : require\n"
            + "precision mediump float;\n"
            + "varying vec2 vTexCoord;\n"
            + "uniform samplerExternalOES sTexture;\n"
            + "void main() {\n"
            + "  gl_FragColor = texture2D(sTexture, vTexCoord);\n"
            + "}\n";
    /**
     * Clip-space corners in triangle-strip order: bottom-left, bottom-right, top-left, top-right.
     * Together they cover the whole viewport.
     */
    private static final float[] VERTICES = {-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f};
    /**
     * The texture corners from 0 to 1, in the same order as the vertices.
     */
    private static final float[] TEX_COORDS = {0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f};

    /**
     * glVertexAttribPointer reads from these client buffers, so they are direct and in native byte
     * order.
     */
    private final FloatBuffer mVertices = floatBuffer(VERTICES);
    private final FloatBuffer mTexCoords = floatBuffer(TEX_COORDS);
    /**
     * Refilled on every frame from getTransformMatrix before it is uploaded as uTexMatrix.
     */
    private final float[] mTexMatrix = new float[16];
    private CameraGLSurfaceViewCallback mCallback;
    /**
     * Created in onSurfaceCreated. onDrawFrame uses it without a null check, relying on the GL
     * thread creating the surface before any draw.
     */
    private SurfaceTexture mSurfaceTexture;
    private int mProgram;

    public CameraGLSurfaceView(Context context) {
        this(context, null);
    }

    public CameraGLSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The GLES 2 context needed for the shaders has to be requested before setRenderer.
        setEGLContextClientVersion(2);
        setRenderer(this);
        // Draws happen only when requested, which here means once per new frame rather than
        // continuously.
        setRenderMode(RENDERMODE_WHEN_DIRTY);
    }

    public void setCallback(CameraGLSurfaceViewCallback callback) {
        mCallback = callback;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        int[] tex = new int[1];
        GLES20.glGenTextures(1, tex, 0);
        // GL_TEXTURE_EXTERNAL_OES is the texture target a SurfaceTexture writes into.
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, tex[0]);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        // External textures allow only clamp-to-edge wrapping, so both axes are set to it.
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        mProgram = GLES20.glCreateProgram();
        GLES20.glAttachShader(mProgram, shader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
        GLES20.glAttachShader(mProgram, shader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER));
        GLES20.glLinkProgram(mProgram);
        mSurfaceTexture = new SurfaceTexture(tex[0]);
        // This listener may be called on any thread, and requestRender can be called from any
        // thread.
        mSurfaceTexture.setOnFrameAvailableListener(this);
        if (mCallback != null) {
            // Runs on the GL thread. If the EGL context is recreated, this method runs again and
            // hands over a new SurfaceTexture.
            mCallback.onSurfaceViewCreate(mSurfaceTexture);
        }
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        // The viewport spans the whole surface, so the picture is stretched to the view's aspect
        // ratio.
        GLES20.glViewport(0, 0, width, height);
        if (mCallback != null) {
            mCallback.onSurfaceViewChange(width, height);
        }
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        GLES20.glClearColor(0f, 0f, 0f, 1f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        // updateTexImage must run on the thread that owns the GL context. It latches the newest
        // frame, and any frames queued before it are skipped.
        mSurfaceTexture.updateTexImage();
        mSurfaceTexture.getTransformMatrix(mTexMatrix);
        GLES20.glUseProgram(mProgram);
        int position = GLES20.glGetAttribLocation(mProgram, "aPosition");
        int texCoord = GLES20.glGetAttribLocation(mProgram, "aTexCoord");
        GLES20.glEnableVertexAttribArray(position);
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 0, mVertices);
        GLES20.glEnableVertexAttribArray(texCoord);
        GLES20.glVertexAttribPointer(texCoord, 2, GLES20.GL_FLOAT, false, 0, mTexCoords);
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(mProgram, "uTexMatrix"), 1, false, mTexMatrix, 0);
        // Draws four vertices as a strip, which makes two triangles forming the quad.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    }

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        // Frames that arrive before the next draw collapse into a single render showing the newest
        // one.
        requestRender();
    }

    private static int shader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        return shader;
    }

    private static FloatBuffer floatBuffer(float[] values) {
        // Four bytes per float, so the eight-value arrays take 32 bytes. The position is reset to
        // 0 so GL reads from the start.
        FloatBuffer b = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        b.put(values).position(0);
        return b;
    }
}
