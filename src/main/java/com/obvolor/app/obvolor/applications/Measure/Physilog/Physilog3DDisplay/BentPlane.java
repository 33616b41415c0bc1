/*
 * Builds a Mesh shaped as a strip of width by height in the XY plane, centred on the origin and
 * cut into `divisions` bands along Y. Each band is two triangles, and Z bows out as a half-sine
 * that is 0 at both ends and reaches `depth` at the middle. The constructor fills index, vertex
 * and texture arrays and passes them to the Mesh setters.
 */
package com.obvolor.app.obvolor.applications.Measure.Physilog.Physilog3DDisplay;

public class BentPlane extends Mesh {

	public BentPlane() {
		this(1.0f,3.0f,0,0.0f);
	}

	public BentPlane(float width, float height, int divisions, float depth) {
		super();
		
		// Rows are pairs of vertices (left 2i, right 2i+1); with divisions 1 the indices are
		// {0,1,3, 0,3,2}, two triangles covering the one band.
		short[] indices = new short[divisions * 2 * 3];
		
		for(int i=0;i<divisions;i++) {
			indices[i*6+0] = (short) (i*2);
			indices[i*6+1] = (short) (i*2+1);
			indices[i*6+2] = (short) (i*2+3);
			
			indices[i*6+3] = (short) (i*2);
			indices[i*6+4] = (short) (i*2+3);
			indices[i*6+5] = (short) (i*2+2);
		}
		
		float[] vertices = new float[(divisions + 1) * 2 * 3];
		float[] texCoords = new float[(divisions + 1) * 2 * 3];
		
		for(int i=0;i<=divisions;++i) {
			vertices[i*6 + 0] = -width/2.0f;
			vertices[i*6 + 1] = -height/2.0f + (1.0f * i / divisions) * height;
			// With divisions 2, row 1 gives sin(π/2 − 0)·depth = depth, and rows 0 and 2 give
			// sin(0)·depth = 0.
			vertices[i*6 + 2] = (float) Math.sin(Math.PI/2-Math.abs(0.5f-i/(float)divisions)*Math.PI)*depth;
			
			vertices[i*6 + 3] = width / 2.0f;
			vertices[i*6 + 4] = -height/2.0f + (1.0f * i / divisions) * height;
			vertices[i*6 + 5] = (float) Math.sin(Math.PI/2-Math.abs(0.5f-i/(float)divisions)*Math.PI)*depth;
			
			// Vertical texture coordinate follows the position along the plane, scaled to the image
			texCoords[i*6 + 0] = 0;
			texCoords[i*6 + 1] = ((1.0f * i / divisions) * height) * 0.245f;
			texCoords[i*6 + 2] = 0;
			texCoords[i*6 + 3] = 1.0f * width / 3;
			texCoords[i*6 + 4] = ((1.0f * i / divisions) * height) * 0.245f;
			texCoords[i*6 + 5] = 0;
		}
		
		super.setIndices(indices);
		super.setVertices(vertices);
		super.setTextureCoordinates(texCoords);
	}

}
