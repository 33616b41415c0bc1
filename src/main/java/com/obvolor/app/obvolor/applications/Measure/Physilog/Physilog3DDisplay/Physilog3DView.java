/*
 * Hosts the OpenGLRenderer in a GLSurfaceView and maps touch gestures onto it. A pinch scales the
 * view, clamped to 0.66–1.5; a drag rotates it; a long press restores the default rotation and
 * scale. The public setters pass the activity and visualization data straight to the renderer,
 * which reads them on each frame.
 */
package com.obvolor.app.obvolor.applications.Measure.Physilog.Physilog3DDisplay;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import com.obvolor.app.obvolor.applications.Measure.Physilog.VisualizationData;
import com.obvolor.app.obvolor.applications.Measure.SignalVisualizerActivity;

public class Physilog3DView extends GLSurfaceView {
    
	/**
	 * The renderer holds all drawing state; this view only forwards input and data to it.
	 */
	private OpenGLRenderer oglr;

	//Default resource files for this class.
	private final String physilogObjLocation = "model/physilog5.obj";
    private final String ledObjLocation = "model/led.obj";
    /**
     * Scale is kept here as well, so each pinch multiplies the running value rather than starting
     * from 1.
     */
    private float mScaleFactor = 1.f;

    //Scale detector.
	private ScaleGestureDetector mScaleDetector;
	private GestureDetector mGestureDetector;
	
	public Physilog3DView(Context context) {
        super(context);
        //Initiate an RGBA8888 surface with an 18 bit depth buffer. And initiate the renderer.

        setEGLConfigChooser(8,8,8,8,18,0);
        this.oglr = new OpenGLRenderer(physilogObjLocation, ledObjLocation);
        setRenderer(this.oglr);

        mScaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        mGestureDetector = new GestureDetector(context,new GestureListener());

    }

    public Physilog3DView(Context context, AttributeSet attrs) {
        super(context, attrs);
        //Initiate an RGBA8888 surface with a 16 bit depth buffer. And initiate the renderer.
        setEGLConfigChooser(8,8,8,8,16,0);
        this.oglr = new OpenGLRenderer(physilogObjLocation, ledObjLocation);
        setRenderer(this.oglr);

        mScaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        mGestureDetector = new GestureDetector(context,new GestureListener());
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Both detectors see every event; returning true keeps the view receiving the rest of each
        // gesture.
        mScaleDetector.onTouchEvent(ev);
        mGestureDetector.onTouchEvent(ev);
        return true;
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            mScaleFactor *= detector.getScaleFactor();
            // Don't let the object get too small or too large.
            mScaleFactor = Math.min(1.5f, Math.max(mScaleFactor, 0.66f));
            oglr.setScale(mScaleFactor);
            invalidate();
            return true;
        }
    }

    private final class GestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDown(MotionEvent e) {
            // Returning true from onDown lets the detector go on to report scrolls and long
            // presses.
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // Distances are the previous position minus the current one, in pixels.
            oglr.setRotate(distanceX,distanceY);
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            // Resets rotation and the renderer's scale, and this view's scale factor with it.
            oglr.restoreDefault();
            mScaleFactor = 1.f;
        }

    }

    /**
     * Once an activity is set, the renderer draws with the quaternion from the data, so
     * setPhysilog should come first.
     */
    public void setActivity(SignalVisualizerActivity activity) {this.oglr.setActivity(activity);}

    public void setPhysilog(VisualizationData vData) {this.oglr.setPhysilog(vData);}

    public VisualizationData getPhysilog() {return this.oglr.getPhysilog();}

    public void resetTexture() {
        this.oglr.resetTexture();
    }
}
