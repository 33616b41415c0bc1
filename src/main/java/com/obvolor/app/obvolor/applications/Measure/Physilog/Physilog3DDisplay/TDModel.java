package com.obvolor.app.obvolor.applications.Measure.Physilog.Physilog3DDisplay;

import javax.microedition.khronos.opengles.GL10;

// SKELETON: to be written (issue 11)
public class TDModel {
    public void draw(GL10 gl) {
    }
}
