package com.obvolor.app.obvolor.applications.Measure.Physilog.Physilog3DDisplay;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

/**
 * A shape for GLES 1.x: vertex, index and texture coordinate arrays in native buffers, a colour,
 * a position and rotation, and the bitmap to load as texture.
 */
public class Mesh {

    private FloatBuffer mVerticesBuffer = null;
    private ShortBuffer mIndicesBuffer = null;
    private FloatBuffer mTextureBuffer = null;

    // Flat colour: red, green, blue, alpha.
    private final float[] mRGBA = new float[]{1.0f, 1.0f, 1.0f, 1.0f};

    private Bitmap mBitmap;
    // True when mBitmap still has to be loaded as the texture.
    public boolean mShouldLoadTexture = false;

    // Translation and rotation (degrees about x) of the mesh.
    public float y = 0;
    public float rx = 0;

    public Mesh() {
    }

    protected void setVertices(float[] vertices) {
        mVerticesBuffer = floatBuffer(vertices);
    }

    protected void setIndices(short[] indices) {
        // GL reads the arrays from native memory: 2 bytes per short.
        ByteBuffer ibb = ByteBuffer.allocateDirect(indices.length * 2);
        ibb.order(ByteOrder.nativeOrder());
        mIndicesBuffer = ibb.asShortBuffer();
        mIndicesBuffer.put(indices);
        mIndicesBuffer.position(0);
    }

    protected void setTextureCoordinates(float[] textureCoordinates) {
        mTextureBuffer = floatBuffer(textureCoordinates);
    }

    public void setColor(float red, float green, float blue, float alpha) {
        mRGBA[0] = red;
        mRGBA[1] = green;
        mRGBA[2] = blue;
        mRGBA[3] = alpha;
    }

    public void loadBitmap(Bitmap bitmap) {
        this.mBitmap = bitmap;
        mShouldLoadTexture = true;
    }

    private static FloatBuffer floatBuffer(float[] values) {
        // 4 bytes per float, native order, read from the first element.
        ByteBuffer bb = ByteBuffer.allocateDirect(values.length * 4);
        bb.order(ByteOrder.nativeOrder());
        FloatBuffer fb = bb.asFloatBuffer();
        fb.put(values);
        fb.position(0);
        return fb;
    }
}
