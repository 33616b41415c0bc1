/*
 * Reads the asset line by line, collecting vertex and normal coordinates as flat float lists with
 * three values per entry and each face as pairs of 0-based vertex and normal indices, then hands
 * all three lists to TDModel. An IOException is logged and the model is still built from whatever
 * was read before it.
 */
package com.obvolor.app.obvolor.applications.Measure.Physilog.Physilog3DDisplay;

import android.content.Context;

import com.obvolor.app.obvolor.applications.Utilities.Console;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

/**
 * Reads the vertices (v), normals (vn) and faces (f) of a Wavefront OBJ file from the assets.
 * Other lines (comments, texture coordinates, groups, materials) are skipped.
 */
public class OBJParser {

    private Context context;

    public OBJParser(Context context) {
        this.context = context;
    }

    public TDModel parseOBJ(String assetPath) {
        ArrayList<Float> vertices = new ArrayList<>();
        ArrayList<Float> normals = new ArrayList<>();
        ArrayList<int[][]> faces = new ArrayList<>();

        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(context.getAssets().open(assetPath)));
            String line;
            while ((line = reader.readLine()) != null) {
                // A blank line yields a single empty token, which matches no key and is skipped.
                String[] tokens = line.trim().split("\\s+");
                if (tokens[0].equals("v") || tokens[0].equals("vn")) {
                    ArrayList<Float> target = tokens[0].equals("v") ? vertices : normals;
                    // Only the first three numbers are taken; a line with fewer throws
                    // ArrayIndexOutOfBoundsException, and an unparsable number throws
                    // NumberFormatException, neither of which the IOException handler catches.
                    for (int i = 1; i <= 3; i++) {
                        target.add(Float.parseFloat(tokens[i]));
                    }
                } else if (tokens[0].equals("f")) {
                    // Each corner is v, v/vt, v//vn or v/vt/vn, 1-based; a missing normal is -1.
                    int[][] face = new int[tokens.length - 1][2];
                    for (int i = 1; i < tokens.length; i++) {
                        String[] parts = tokens[i].split("/");
                        // Example: "5/2/7" gives vertex 4 and normal 6; "5//7" splits into "5", ""
                        // and "7", giving the same pair; "5/2" and "5" give normal -1.
                        face[i - 1][0] = Integer.parseInt(parts[0]) - 1;
                        face[i - 1][1] = (parts.length > 2) ? Integer.parseInt(parts[2]) - 1 : -1;
                    }
                    faces.add(face);
                }
            }
            reader.close();
        } catch (IOException e) {
            Console.error("OBJParser", assetPath + ": " + e.getMessage());
        }
        return new TDModel(vertices, normals, faces);
    }
}
