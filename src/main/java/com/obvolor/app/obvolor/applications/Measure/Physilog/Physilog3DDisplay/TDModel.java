package com.obvolor.app.obvolor.applications.Measure.Physilog.Physilog3DDisplay;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;

/**
 * A model read by OBJParser, drawn with GLES 1.x vertex and normal arrays. Each face is cut into
 * triangles around its first corner, and every triangle corner gets its own vertex and normal.
 */
public class TDModel {

    final ArrayList<Float> vertices;  // x, y, z of each OBJ vertex
    final ArrayList<Float> normals;   // x, y, z of each OBJ normal
    final ArrayList<int[][]> faces;   // per face, per corner: vertex index, normal index (0-based, -1 none)

    private FloatBuffer vertexBuffer;
    private FloatBuffer normalBuffer;
    private int cornerCount;

    TDModel(ArrayList<Float> vertices, ArrayList<Float> normals, ArrayList<int[][]> faces) {
        this.vertices = vertices;
        this.normals = normals;
        this.faces = faces;

        cornerCount = 0;
        for (int[][] face : faces) {
            cornerCount += 3 * (face.length - 2);
        }
        // GL reads the arrays from native memory: direct allocation, native order, 4 bytes per float.
        vertexBuffer = ByteBuffer.allocateDirect(cornerCount * 3 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        normalBuffer = ByteBuffer.allocateDirect(cornerCount * 3 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        for (int[][] face : faces) {
            for (int i = 1; i < face.length - 1; i++) {
                putCorner(face[0]);
                putCorner(face[i]);
                putCorner(face[i + 1]);
            }
        }
        vertexBuffer.position(0);
        normalBuffer.position(0);
    }

    private void putCorner(int[] corner) {
        for (int k = 0; k < 3; k++) {
            vertexBuffer.put(vertices.get(corner[0] * 3 + k));
            normalBuffer.put(corner[1] >= 0 ? normals.get(corner[1] * 3 + k) : 0f);
        }
    }

    public void draw(GL10 gl) {
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glEnableClientState(GL10.GL_NORMAL_ARRAY);
        gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexBuffer);
        gl.glNormalPointer(GL10.GL_FLOAT, 0, normalBuffer);
        gl.glDrawArrays(GL10.GL_TRIANGLES, 0, cornerCount);
        gl.glDisableClientState(GL10.GL_NORMAL_ARRAY);
    }
}
