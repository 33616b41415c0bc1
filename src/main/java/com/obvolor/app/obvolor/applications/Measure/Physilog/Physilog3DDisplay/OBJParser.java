package com.obvolor.app.obvolor.applications.Measure.Physilog.Physilog3DDisplay;

import android.content.Context;

// SKELETON: to be written (issue 11)
public class OBJParser {
    public OBJParser(Context context) {
    }

    public TDModel parseOBJ(String assetPath) {
        return null;
    }
}
