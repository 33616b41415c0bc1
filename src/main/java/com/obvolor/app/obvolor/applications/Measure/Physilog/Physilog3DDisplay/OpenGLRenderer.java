/*
 * Renders the 3D device view for a GLSurfaceView. The constructor stores the OBJ paths and builds
 * the textured cover plane and the direct light buffers. onSurfaceCreated parses the OBJ models
 * and sets lighting and depth state, and onSurfaceChanged sets the perspective projection.
 * onDrawFrame places the camera from the zoom and drag state, which the setters change between
 * frames, then applies the orientation quaternion from VisualizationData when an activity is set,
 * and draws the LED and device models.
 */
package com.obvolor.app.obvolor.applications.Measure.Physilog.Physilog3DDisplay;

import android.graphics.drawable.BitmapDrawable;
import android.opengl.GLSurfaceView;
import android.opengl.GLU;

import com.obvolor.app.obvolor.R;
import com.obvolor.app.obvolor.applications.Measure.Physilog.VisualizationData;
import com.obvolor.app.obvolor.applications.Measure.SignalVisualizerActivity;
import com.obvolor.app.obvolor.applications.Utilities.Console;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

class OpenGLRenderer implements GLSurfaceView.Renderer {

    /**
     * Model selector; this is the only value used, and it gates both parsing and drawing.
     */
    private final int PHYSILOG_MODEL = 1;
    private VisualizationData mVisualizationData;
    private SignalVisualizerActivity mActivity;

    private BentPlane cover;
    private int model;

    //References the OBJ-files that are parsed for the models.
    private String model_physilog = null;
    private String model_led = null;

    private OBJParser parser_physilog;
    private OBJParser parser_led;

    private TDModel physilog;
    private TDModel led;

    //Lighting.
    private float[] lightAmbient = {0.5f,0.5f,0.5f,0.5f};
    private float[] lightDiffuse = {1.0f,1.0f,1.0f,1.0f};
    private float[] lightPosition = {10.0f,0.0f,10.0f,1f};

    private FloatBuffer lightAmbientBuffer;
    private FloatBuffer lightDiffuseBuffer;
    private FloatBuffer lightPositionBuffer;

    //Indication of the scaling and location of the object on screen.
    private float scale = 1.0f;
    private float rightleftRotate = 0.0f;
    private float topbottomRotate = 0.0f;
    private float altitude = 0.0f;

    public OpenGLRenderer(String model_physilog, String model_led) {

        this.model_physilog = model_physilog;
        this.model = PHYSILOG_MODEL;

        this.model_led = model_led;

        // One division gives a single flat band of two triangles, since Z is 0 at both ends.
        cover = new BentPlane(3.0f,5.0197f, 1, 1);
        cover.setColor(1f,1f,1f,1f);
        cover.y = 0.65f;
        cover.rx = -90f;

        cover.loadBitmap(
                ((BitmapDrawable)SignalVisualizerActivity.getAppContext().getDrawable(R.drawable.lexan))
                        .getBitmap()
        );

        //Create and fill buffers.
        ByteBuffer byteBuff;

        // glLightfv reads from direct buffers in native byte order, 4 bytes per float; resetting
        // the position to 0 makes GL read from the first value.
        byteBuff = ByteBuffer.allocateDirect(lightAmbient.length * 4);
        byteBuff.order(ByteOrder.nativeOrder());

        this.lightAmbientBuffer = byteBuff.asFloatBuffer();
        this.lightAmbientBuffer.put(lightAmbient);
        this.lightAmbientBuffer.position(0);

        byteBuff = ByteBuffer.allocateDirect(lightDiffuse.length * 4);
        byteBuff.order(ByteOrder.nativeOrder());

        this.lightDiffuseBuffer = byteBuff.asFloatBuffer();
        this.lightDiffuseBuffer.put(lightDiffuse);
        this.lightDiffuseBuffer.position(0);

        byteBuff = ByteBuffer.allocateDirect(lightPosition.length * 4);
        byteBuff.order(ByteOrder.nativeOrder());

        this.lightPositionBuffer = byteBuff.asFloatBuffer();
        this.lightPositionBuffer.put(lightPosition);
        this.lightPositionBuffer.position(0);

    }

    /*
     * Open GL functions.
     */

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {

        //Create parsers.
        if(model == PHYSILOG_MODEL) {
        	// A model whose path is null is never parsed and stays null.
        	parser_physilog = new OBJParser(SignalVisualizerActivity.getAppContext());
        	parser_led = new OBJParser(SignalVisualizerActivity.getAppContext());
        	if (model_physilog != null) {
        		physilog = parser_physilog.parseOBJ(model_physilog);
            }
            if (model_led!= null) {
            	led = parser_led.parseOBJ(model_led);

            }
        }

        //Set all the lighting.
        gl.glLightfv(GL10.GL_LIGHT0, GL10.GL_AMBIENT, lightAmbientBuffer);
        gl.glLightfv(GL10.GL_LIGHT0, GL10.GL_DIFFUSE, lightDiffuseBuffer);
        // With w = 1 this is a positional light at (10,0,10), transformed by whatever modelview
        // matrix is current at this call.
        gl.glLightfv(GL10.GL_LIGHT0, GL10.GL_POSITION, lightPositionBuffer);
        gl.glEnable(GL10.GL_LIGHT0);

        //Set other properties.
        gl.glShadeModel(GL10.GL_SMOOTH);
        gl.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
        gl.glClearDepthf(1.0f);
        gl.glEnable(GL10.GL_DEPTH_TEST);
        gl.glDepthFunc(GL10.GL_LEQUAL);
        gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_NICEST);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        //Clear screen and Z-buffer
        gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);

        //New modelview matrix.
        gl.glLoadIdentity();

        //Setup lights.
        gl.glEnable(GL10.GL_LIGHTING);

        //Setup background color
        gl.glClearColor(0f,0f,0f,1); // Background color

        //Setup the model.
        gl.glTranslatef(0, 0, -15.0f/scale);
        // Camera distance is 15/scale: the view clamps scale to 0.66–1.5, giving about 22.7 down
        // to 10 units.
        gl.glTranslatef(0,altitude/1.0f,0.0f);
        // The stored angles are radians and are converted to degrees by 360/2π; a 500 px drag adds
        // 1 rad, about 57.3°.
        gl.glRotatef((float)(topbottomRotate*360.0f/6.283185307179586),-1f,0f,0f);
        gl.glRotatef((float)(rightleftRotate*360.0f/6.283185307179586),0f,-1f,0f);

        //Texturing off, vertex arrays on.
        gl.glDisable(GL10.GL_TEXTURE_2D);
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);

        if(mActivity != null) {

            // When an activity is set, the matrix is rebuilt without the altitude offset.
            // mVisualizationData is then dereferenced without a null check, so setPhysilog must
            // have been called first.
            gl.glLoadIdentity();

            gl.glTranslatef(0, 0, -15.0f/scale);
            gl.glRotatef((float)(topbottomRotate*360.0f/6.283185307179586),-1f,0f,0f);
            gl.glRotatef((float)(rightleftRotate*360.0f/6.283185307179586),0f,-1f,0f);


            // rotation[0] is used as the scalar part: 0.7071 gives 2·acos = 1.5708 rad, i.e. 90°,
            // and 1 gives 0°; glRotatef normalizes the axis, so the vector part need not be unit
            // length.
            float[] rotation = this.mVisualizationData.getQuaternion();
            // Axis-angle rotation from the quaternion, axes remapped to the model's frame
            gl.glRotatef((float) ((float) (2 * Math.acos(rotation[0])) * 360.0f / 6.283185307179586), (-1) * rotation[2], rotation[3], (-1) * rotation[1]);

            // led is null if no LED path was given, so this branch also needs model_led to be set.
            if (this.mVisualizationData.LedOn() && this.model == this.PHYSILOG_MODEL) {
                led.draw(gl);
            }

        }

        /* Draw the objects */
        if(this.model == this.PHYSILOG_MODEL) {
        	// The device model is drawn with the current matrix, so it gets the quaternion
        	// rotation only when an activity is set.
        	physilog.draw(gl);
        }

        //New modelview matrix.
        gl.glLoadIdentity();
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        // Clamping a zero height avoids dividing by zero in the aspect ratio below.
        if(height == 0) {
        	height = 1;
        }

        //Set the viewport
        gl.glViewport(0, 0, width, height);

        //Select the projection matrix.
        gl.glMatrixMode(GL10.GL_PROJECTION);
        gl.glLoadIdentity();

        //Calculate the aspect ratio of the window.
        GLU.gluPerspective(gl, 45.0f, (float)width / (float)height, 0.1f, 500.0f);

        //Select the modelview matrix.
        gl.glMatrixMode(GL10.GL_MODELVIEW);
        gl.glLoadIdentity();
    }

    public void resetTexture() {
        if (cover != null) {
            // Only raises the cover's flag; nothing else in this class changes.
            cover.mShouldLoadTexture = true;
        }
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    public void setActivity(SignalVisualizerActivity activity) {
        this.mActivity = activity;
    }

    public void setPhysilog(VisualizationData vData) {this.mVisualizationData = vData;}

    public VisualizationData getPhysilog() {return this.mVisualizationData;}

    public void setRotate(float dx,float dy) {
        // Drag distances in pixels are divided by 500 to give radians and are summed without
        // wrapping.
        this.rightleftRotate = this.rightleftRotate + dx/500;
        this.topbottomRotate = this.topbottomRotate + dy/500;
        Console.log("ROTATE", Float.toString(this.rightleftRotate));
    }

    /**
     * Altitude is left unchanged.
     */
    public void restoreDefault() {
        this.rightleftRotate = 0f;
        this.topbottomRotate = 0f;
        this.scale = 1f;
    }



}
