/*
 * Parses the two OBJ model assets with OBJParser and checks the sizes of their vertex, normal and
 * face lists, and the conversion of face indices. It then draws the physilog model through a GL10
 * proxy that records the vertex count passed to glDrawArrays.
 */
package com.obvolor.app.obvolor.applications.Measure.Physilog.Physilog3DDisplay;

import static org.junit.Assert.assertEquals;

import com.obvolor.app.obvolor.AppTest;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;

import javax.microedition.khronos.opengles.GL10;

public class OBJParserTest extends AppTest {

    /** The two model assets Physilog3DView names parse into their vertices, normals and faces. */
    @Test
    public void parsesTheModelAssets() {
        OBJParser parser = new OBJParser(RuntimeEnvironment.getApplication());

        TDModel physilog = parser.parseOBJ("model/physilog5.obj");
        // Coordinates are held flat, three floats per vertex: 8 corners give 24 values.
        assertEquals(8 * 3, physilog.vertices.size());
        assertEquals(6 * 3, physilog.normals.size());
        assertEquals(6, physilog.faces.size());
        // f 2//3 6//3 7//3 3//3: 1-based vertex//normal indices become 0-based
        assertEquals(1, physilog.faces.get(2)[0][0]);
        assertEquals(2, physilog.faces.get(2)[0][1]);

        TDModel led = parser.parseOBJ("model/led.obj");
        assertEquals(6 * 3, led.vertices.size());
        assertEquals(8, led.faces.size());

        // The box's six quads are drawn as twelve triangles.
        final int[] drawn = new int[1];
        // Every GL10 call returns null. Only glDrawArrays is watched, and its third argument, the
        // vertex count, is saved.
        GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class[]{GL10.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("glDrawArrays")) {
                        drawn[0] = (Integer) args[2];
                    }
                    return null;
                });
        physilog.draw(gl);
        // Six quads split into two triangles each give 12 triangles, and 12 × 3 vertices is 36.
        assertEquals(36, drawn[0]);
    }
}
