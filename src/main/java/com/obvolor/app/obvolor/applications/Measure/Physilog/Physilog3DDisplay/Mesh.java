package com.obvolor.app.obvolor.applications.Measure.Physilog.Physilog3DDisplay;

import android.graphics.Bitmap;

// SKELETON: to be written (issue 11)
public class Mesh {
    public float y;
    public float rx;
    public boolean mShouldLoadTexture = false;

    public Mesh() {
    }

    protected void setIndices(short[] indices) {
    }

    protected void setVertices(float[] vertices) {
    }

    protected void setTextureCoordinates(float[] textureCoordinates) {
    }

    public void setColor(float red, float green, float blue, float alpha) {
    }

    public void loadBitmap(Bitmap bitmap) {
    }
}
