/*
 * Shows live sensor signals from Physilog devices over Bluetooth. Local broadcast receivers
 * registered in onCreate track new connections, disconnections, sensor samples, quaternions and
 * sensor settings, keeping one VisualizationData per device in visualizationDatas and feeding a
 * shared GraphDisplay. Four tappable tiles (3D device, accelerometer, gyroscope, barometer) pick
 * which signal the graph shows; the chosen tile's view id is kept in clickedSignal, and the 3D
 * view is allowed only when the most recently reported sensor settings match the required rates
 * and ranges. When a new device arrives with no tile chosen, the accelerometer tile is clicked in
 * code. The receivers are unregistered and all streams stopped in onDestroy.
 */
package com.obvolor.app.obvolor.applications.Measure;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obvolor.app.obvolor.MainApplication;
import com.obvolor.app.obvolor.R;
import com.obvolor.app.obvolor.applications.Measure.GUGA.GugaProtocolsFragment;
import com.obvolor.app.obvolor.applications.Measure.Graph.GraphDisplay;
import com.obvolor.app.obvolor.applications.Measure.Physilog.VisualizationData;
import com.obvolor.lib.physilog.ConnectionState;
import com.obvolor.lib.physilog.PhysilogManager;

import java.util.ArrayList;
import java.util.List;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Implements the shoe dialog listener only to satisfy the callback; its handler, like the other
 * dialog callbacks below, has an empty body.
 */
public class SignalVisualizerActivity extends FragmentActivity  implements ShoeFragment.OnShoeDialogDismissListener {

    /**
     * Set to this in onCreate so the anonymous receivers and listeners can hand an Activity to
     * VisualizationData, findViewById and AlertDialog.Builder.
     */
    private SignalVisualizerActivity activity;
    /**
     * Static and set to the application context in onCreate, so getAppContext returns null until
     * an instance of this activity has been created.
     */
    private static Context context;

    private PhysilogManager physilogManager;
    private MainApplication mainContext;

    // View elements
    private ProgressDialog pDialogServer;

    private LinearLayout measureRecord;
    private Button showPhysilogDoneButton;
    private ImageButton showPhysilogButton;
    private Fragment fragmentPhysilog;

    /**
     * Shared by every device: receivers add and remove per-device graphs, and the tile click
     * listener switches which signal it draws.
     */
    private GraphDisplay graph;

    private int darkBlue;
    private int ObvoLorRed;
    /**
     * View id of the highlighted tile, or -1 when none is chosen; findViewById(-1) yields null, so
     * with -1 every tile counts as "not selected".
     */
    private int clickedSignal;

    // Permission constant
    private static final int PERMISSION_REQUEST_COARSE_LOCATION = 1;

    //SharedPreferences
    private SharedPreferences sharedPref;
    private String appName;
    /**
     * Defaults to -1 when the launching intent carries no such extra.
     */
    private int nbrPhysilogsRequired;

    private String gugaProtocol;
    private String gugaProtocolRemark;



    //Data storage
    private List<VisualizationData> visualizationDatas;

    //data from server
    int acc_freq = -1;
    /**
     * Sensor settings from the last sensors_settings_value broadcast, -1 until one arrives; they
     * are activity-wide, so with several devices the latest report from any of them wins.
     */
    int acc_g = -1;
    int gyro_freq = -1;
    int gyro_g = -1;
    int baro_freq = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.signal_visualizer_activity);

        // Keeps the display awake while signals stream, since the screen would otherwise time out
        // during a measurement.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        pDialogServer = new ProgressDialog(this);

        // Set the orientation according to device used
        if (getResources().getBoolean(R.bool.report_portrait_only)) {
            // The same report_portrait_only flag decides below whether the physilog list fragment
            // starts hidden behind show/done buttons.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        activity = this;
        context = getApplicationContext();
        physilogManager = PhysilogManager.getInstance(context);

        // Get the type of measure to perform
        sharedPref = this.getPreferences(Context.MODE_PRIVATE);
        Intent intent = this.getIntent();
        // The caller must supply this extra: appName is dereferenced by equals further down, so a
        // missing value throws.
        appName = intent.getStringExtra("com.obvolor.app.obvolor.appAction_1.activity.appName");
        nbrPhysilogsRequired = intent.getIntExtra("com.obvolor.app.obvolor.NBRPHYSILOGSREQUIRED", -1);


        // Starting at -1 lets the first new-device broadcast detect that no tile is chosen and
        // auto-select the accelerometer.
        clickedSignal= -1;
        // Preparation of icons colors
        this.darkBlue= ContextCompat.getColor(getApplicationContext(), R.color.obvolor_darkblue);
        this.ObvoLorRed= ContextCompat.getColor(getApplicationContext(), R.color.obvoLorRed);

        // Preparation of physilog list fragment
        fragmentPhysilog=getSupportFragmentManager().findFragmentById(R.id.available_physilogs_fragment);
        // Reused below to hide the physilog list in portrait layouts.
        FragmentManager fm=getSupportFragmentManager();

        //just for changing the font on the app title
        TextView appTitle = (TextView) findViewById(R.id.measure_menu_appName);
        appTitle.setText(getResources().getString(R.string.rtk_visualize));
        Typeface theMix = ResourcesCompat.getFont(this, R.font.the_mix_bold_italic);
        appTitle.setTypeface(theMix);


        backHome = (ImageView) this.findViewById(R.id.measure_menu_logoHome);
        backHome.setOnClickListener(backHomeListener);

        // In portrait the physilog list starts hidden, and the show and done buttons swap
        // visibility as they toggle it; in landscape the list stays visible and those buttons are
        // never looked up.
        if (getResources().getBoolean(R.bool.report_portrait_only)) {
            showPhysilogButton = ((ImageButton) this.findViewById(R.id.show_physilogs));
            showPhysilogDoneButton = ((Button) this.findViewById(R.id.show_physilogs_done));
            showPhysilogDoneButton.setOnClickListener(showPhysilogDoneButtonListener);
            showPhysilogButton.setOnClickListener(showPhysilogButtonListener);
            fm.beginTransaction()
                    .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out)
                    .hide(fragmentPhysilog)
                    .commit();
        }

        visualizationDatas = new ArrayList<>();
        mainContext = (MainApplication)MainApplication.getContext();
        //Activate listener on the different buttons
        List<Integer> IDlayoutList = new ArrayList<Integer>();
        IDlayoutList.add(R.id.measure_3dDevice);
        IDlayoutList.add(R.id.measure_accelerometer);
        IDlayoutList.add(R.id.measure_gyroscope);
        IDlayoutList.add(R.id.measure_barometer);

        // Each tile gets both listeners: the touch listener consumes every event and fires the
        // click itself on ACTION_UP, so the click listener runs through callOnClick.
        for(Integer IDlayout:IDlayoutList){
            LinearLayout layout = (LinearLayout) this.findViewById(IDlayout);
            layout.setOnTouchListener(buttonEffectTouchListener);
            layout.setOnClickListener(measureSignalsClickListener);
        }
        // Built before the receivers are registered below, because the connection receiver calls
        // graph as soon as a device is reported.
        graph = new GraphDisplay(this);

        // For GUGA the protocol picker dialog is shown; its setGUGAProtocol callback on this
        // activity has an empty body.
        if(appName.equals("GUGA")) {
            DialogFragment gugaProtocolFragment = new GugaProtocolsFragment();
            gugaProtocolFragment.show(this.getSupportFragmentManager(), "Dialog Fragment");
        }

        ImageButton howto = (ImageButton) this.findViewById(R.id.measure_howto);
        howto.setOnClickListener( new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                DialogFragment howToFragment = new HowToFragment();
                howToFragment.show(SignalVisualizerActivity.this.getSupportFragmentManager(),"Dialog Fragment");

            }
        });

        // Opens the how-to dialog automatically unless the HOWTO flag in this activity's own
        // preferences file is true; an absent key counts as false.
        if(!sharedPref.getBoolean("com.obvolor.app.obvolor.HOWTO",false))
            howto.performClick();

        // Registered in onCreate and unregistered in onDestroy, so the receivers keep updating
        // data and views while the activity is paused or stopped.
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        broadcastManager.registerReceiver(broadcastReceiverNewPhysilogConnected, new IntentFilter("new_physilog_connected"));
        broadcastManager.registerReceiver(broadcastReceiverPhysilogDisconnected, new IntentFilter("physilog_disconnected"));
        broadcastManager.registerReceiver(broadcastReceiverNewSensorsData, new IntentFilter("new_sensors_data"));
        broadcastManager.registerReceiver(broadcastReceiverNewQuaternionData, new IntentFilter("new_quaternion_data"));
        broadcastManager.registerReceiver(broadcastReceiverSensorSettingsValue, new IntentFilter("sensors_settings_value"));
    }

    /**
     * BT_REQUEST_ENABLE is 1, the same value as PERMISSION_REQUEST_COARSE_LOCATION, but the two
     * arrive through different callbacks. A refused Bluetooth enable closes the activity, an
     * accepted one needs no further work, and any other request code goes to super so fragments
     * still receive their results.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // if the bluetooth was disabled, exit the activity
        if(requestCode==BT_REQUEST_ENABLE && resultCode==RESULT_CANCELED){
            Toast.makeText(this, R.string.bt_disabledByUser, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        // if the bluetooth was enabled, nothing more to do
        else if(requestCode==BT_REQUEST_ENABLE && resultCode==RESULT_OK) {
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private String getDefaultDirectory() {
        // Builds the Physilog folder path under the external storage root by appending a fixed
        // subfolder name.
        return Environment.getExternalStorageDirectory().toString() + "/Physilog";
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Called on every resume, not only the first, so the manager is re-initialised each time
        // the activity returns to the foreground.
        physilogManager.initActivity();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        broadcastManager.unregisterReceiver(broadcastReceiverNewPhysilogConnected);
        broadcastManager.unregisterReceiver(broadcastReceiverPhysilogDisconnected);
        broadcastManager.unregisterReceiver(broadcastReceiverNewSensorsData);
        broadcastManager.unregisterReceiver(broadcastReceiverNewQuaternionData);
        broadcastManager.unregisterReceiver(broadcastReceiverSensorSettingsValue);
        // Streams are stopped after the receivers are gone, so samples still in flight no longer
        // reach this activity's views.
        physilogManager.stopAllStreams();
    }

    //============================================CALIGRAPHY===============================================
    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets the Calligraphy library apply custom fonts to the views
        // this activity inflates.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    //All the listener for buttons.
    //============================================LISTENERS===============================================


    public static Context getAppContext() {
        // Returns the application context saved by onCreate.
        return SignalVisualizerActivity.context;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the coarse-location request is handled; a denial shows an explanatory dialog and
        // nothing requests the permission again.
        switch (requestCode) {
            case PERMISSION_REQUEST_COARSE_LOCATION:
                if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(getString(R.string.connection_impossible));
                    builder.setMessage(getString(R.string.bluetooth_no_permission));
                    builder.setPositiveButton(android.R.string.ok, null);
                    builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        public void onDismiss(DialogInterface dialog) {
                            //do nothing
                        }
                    });
                    builder.show();
                }
                break;
        }
    }

    /**
     * Counts devices that are both Connected according to the manager and flagged for display; for
     * example three entries, two connected, one of those hidden, gives 1.
     */
    public int nbrPhysilogConnectedAnDisplayed(){
        int nbrPhysilogConnectedAndDisplayed =0;
        for(VisualizationData visualizationData : visualizationDatas){
            if(physilogManager.getPhysilogConnectionState(visualizationData.getDevice()).equals(ConnectionState.Connected) && visualizationData.isDisplay()){
                nbrPhysilogConnectedAndDisplayed++;
            }
        }
        return nbrPhysilogConnectedAndDisplayed;
    }
    /**
     * Returns a new list on each call, holding the entries whose device the manager reports as
     * Connected; the caller may change it without touching visualizationDatas.
     */
    public ArrayList<VisualizationData> connectedPhysilogs(){
        ArrayList<VisualizationData> connectedPhysilogs =new ArrayList<>();
        for(VisualizationData visualizationData : visualizationDatas){
            if(physilogManager.getPhysilogConnectionState(visualizationData.getDevice()).equals(ConnectionState.Connected)){
                connectedPhysilogs.add(visualizationData);
            }
        }
        return connectedPhysilogs;
    }

    /**
     * Linear search using BluetoothDevice.equals; returns the first matching entry, or null when
     * the device has no entry.
     */
    protected VisualizationData getPhysilogFromBLEDevice(BluetoothDevice newBluetoothdevice){
        VisualizationData pToLook=null;
        for(VisualizationData p: visualizationDatas){
            if(p.getDevice().equals(newBluetoothdevice)){
                pToLook=p;
                break;
            }

        }if(pToLook!=null){
            return pToLook;
        }else{
            return null;
        }
    }

    public void onConfigurationDialogSendListener(VisualizationData visualizationData, byte[][][] configSettings) {
        // not used here
    }

    public void onConfigurationDialogDismissListener() {
        // not used here
    }

    public void setGUGAProtocol(String gugaProtocol, String gugaProtocolRemark) {
      //not used here
    }

    @Override
    public void onShoeDialogDismissListener() {
        // not used here
    }
    /**
     * Returns all four tiles to white icons and text and restores their default drawables; the
     * click listener calls it before highlighting the newly chosen tile.
     */
    private void clearAllSignals() {
        TextView deviceText = (TextView) findViewById(R.id.device3d_text);
        ImageView deviceIcon = (ImageView) findViewById(R.id.device3d_icon);
        LinearLayout deviceLayout = (LinearLayout) findViewById(R.id.measure_3dDevice);
        deviceIcon.setImageResource(R.drawable.device3d_icon);
        deviceText.setTextColor(Color.WHITE);
        deviceIcon.setColorFilter(Color.WHITE);

        TextView accText = (TextView) findViewById(R.id.accelerometer_text);
        ImageView accIcon = (ImageView) findViewById(R.id.accelerometer_icon);
        LinearLayout  accLayout = (LinearLayout) findViewById(R.id.measure_accelerometer);
        accIcon.setImageResource(R.drawable.accelerometer_icon);
        accText.setTextColor(Color.WHITE);
        accIcon.setColorFilter(Color.WHITE);

        TextView gyroText = (TextView) findViewById(R.id.gyroscope_text);
        ImageView gyroIcon = (ImageView) findViewById(R.id.gyroscope_icon);
        LinearLayout gyroLayout = (LinearLayout) findViewById(R.id.measure_gyroscope);
        gyroIcon.setImageResource(R.drawable.gyroscope_icon);
        gyroText.setTextColor(Color.WHITE);
        gyroIcon.setColorFilter(Color.WHITE);

        TextView baroText = (TextView) findViewById(R.id.barometer_text);
        ImageView baroIcon = (ImageView) findViewById(R.id.barometer_icon);
        LinearLayout baroLayout = (LinearLayout) findViewById(R.id.measure_barometer);
        baroIcon.setImageResource(R.drawable.barometer_icon);
        baroText.setTextColor(Color.WHITE);
        baroIcon.setColorFilter(Color.WHITE);
    }


    //Broadcast Receivers for physilog events

    BroadcastReceiver broadcastReceiverNewPhysilogConnected=new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            // The device must be in the extras under "BluetoothDevice"; a missing bundle throws on
            // bundle.get.
            BluetoothDevice device =(BluetoothDevice) bundle.get("BluetoothDevice");
            boolean alreadyvisualized=false;
            for(VisualizationData visualizationData: visualizationDatas){
                if(visualizationData.getDevice().equals(device)){
                    alreadyvisualized=true;
                }

            }
            // The loop above checks the whole list without breaking, so any matching entry is
            // enough to skip this block.
            if(!alreadyvisualized) {
                if(clickedSignal==-1){

                    LinearLayout withoutSignalLayout = (LinearLayout) activity.findViewById(R.id.measure_accelerometer);
                    withoutSignalLayout.performClick();
                }
                VisualizationData visualizationData = new VisualizationData(activity,device);
                visualizationDatas.add(visualizationData);
                graph.graphOnScreen(visualizationData);
                pDialogServer.setMessage("Checking the settings of physilog");
                pDialogServer.setCancelable(true);
                pDialogServer.show();
                // Streaming starts last, after the entry is in visualizationDatas, so the first
                // samples delivered to the sensors receiver find a match.
                physilogManager.getPhysilog(device).startStreaming();
            }




        }
    };
    BroadcastReceiver broadcastReceiverPhysilogDisconnected=new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Dismissed first so a device dropping during the settings check does not leave the
            // progress dialog on screen.
            pDialogServer.dismiss();
            Bundle bundle = intent.getExtras();
            BluetoothDevice device = (BluetoothDevice) bundle.get("BluetoothDevice");
            // Removal waits until after the loop, because removing from visualizationDatas while
            // iterating it would throw ConcurrentModificationException.
            VisualizationData physilogToRemove = null;
            for (VisualizationData visualizationData : visualizationDatas) {
                if (visualizationData.getDevice().equals(device)) {
                    Toast.makeText(getApplicationContext(), device.getName() + " " + getResources().getString(R.string.disconnected), Toast.LENGTH_SHORT).show();
                    // Only entries that already have a graph are removed from the display; the
                    // data entry is dropped either way.
                    if(visualizationData.getGraph()!=null){
                            graph.removeGraph(visualizationData);

                    }
                    physilogToRemove = visualizationData;
                }
            }
            if (physilogToRemove != null) {
                visualizationDatas.remove(physilogToRemove);
            }
        }
    };
    BroadcastReceiver broadcastReceiverNewSensorsData=new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The first sample also dismisses the settings-check dialog, in case the settings
            // broadcast never comes.
            pDialogServer.dismiss();
            Bundle bundle = intent.getExtras();
            BluetoothDevice device = (BluetoothDevice) bundle.get("BluetoothDevice");
            // Layout of the array as read here: indices 1 to 3 gyroscope, 4 to 6 accelerometer, 7
            // barometer; index 0 is not used, and fewer than 8 values throws.
            float[] values = bundle.getFloatArray("SensorsValues");
            for (VisualizationData visualizationData : visualizationDatas) {
                if (visualizationData.getDevice().equals(device)) {
                    visualizationData.setGyroValue(values[1],values[2],values[3]);
                    visualizationData.setAcceleroValue(values[4],values[5],values[6]);
                    visualizationData.setBaroValue(values[7]);
                    // Redraws after all three setters so the graph shows one consistent sample
                    // rather than a partial update.
                    visualizationData.updateGraph();
                }
            }
        }
    };
    BroadcastReceiver broadcastReceiverNewQuaternionData=new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            BluetoothDevice device = (BluetoothDevice) bundle.get("BluetoothDevice");

            // Passed unchanged to every entry for this device, which updates its 3D orientation.
            float[] rotationQuaternion= bundle.getFloatArray("QuaternionValues");
            for (VisualizationData visualizationData : visualizationDatas) {
                if (visualizationData.getDevice().equals(device)) {

                    visualizationData.updateRotationfromQuaternionService(rotationQuaternion);
                }
            }


        }
    };

    private ImageView backHome;
    private View.OnClickListener backHomeListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            onBackPressed();
        }
    };
    /**
     * Same value as PERMISSION_REQUEST_COARSE_LOCATION; onActivityResult compares against this
     * field.
     */
    private final int BT_REQUEST_ENABLE = 1;



    //the 3D view is only dislayed when the physilog is properly configured: 128Hz, 8g and 2000dps.


    BroadcastReceiver broadcastReceiverSensorSettingsValue=new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            BluetoothDevice device = (BluetoothDevice) bundle.get("BluetoothDevice");
            acc_freq = bundle.getInt("AccFreq");
            gyro_freq = bundle.getInt("GyroFreq");
            baro_freq = bundle.getInt("BaroFreq");
            acc_g = bundle.getInt("AccG");
            gyro_g = bundle.getInt("GyroG");
            pDialogServer.dismiss();
        }
    };

    /**
     * Hides the physilog list with a fade and swaps the done button for the show button; portrait
     * layouts only.
     */
    private View.OnClickListener showPhysilogDoneButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            FragmentManager fm=getSupportFragmentManager();
            fm.beginTransaction()
                    .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out)
                    .hide(fragmentPhysilog)
                    .commit();
            showPhysilogDoneButton.setVisibility(View.INVISIBLE);
            showPhysilogButton.setVisibility(View.VISIBLE);
        }
    };

    /**
     * Mirror of the done listener: fades the list in and swaps which button is visible.
     */
    private View.OnClickListener showPhysilogButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            FragmentManager fm = getSupportFragmentManager();
            fm.beginTransaction()
                    .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out)
                    .show(fragmentPhysilog)
                    .commit();
            showPhysilogDoneButton.setVisibility(View.VISIBLE);
            showPhysilogButton.setVisibility(View.INVISIBLE);
        }
    };

    private View.OnClickListener physilogScanListListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        }
    };

    /**
     * OnTouchListener that implement the effect when button touched
     *
     */
    private View.OnTouchListener buttonEffectTouchListener = new View.OnTouchListener() {
        // Dims a tile on touch unless it is already the selected one. On ACTION_UP it fires the
        // click and restores opacity, and on ACTION_CANCEL it only restores opacity. Returning
        // true consumes the event, so the view's own click handling never runs and ACTION_UP fires
        // the click even if the finger moved off the tile.
        @Override
        public boolean onTouch(View v, MotionEvent event) {

            if (v != findViewById(clickedSignal)) {
                v.setAlpha(0.5f);
            }
            if (event.getAction() == MotionEvent.ACTION_UP) {

                v.callOnClick();
                v.setAlpha(1.0f);
            }
            if (event.getAction() == MotionEvent.ACTION_CANCEL) {

                v.setAlpha(1.0f);
            }
            return true;
        }
    };

    /**
     * Onclick listener that enable/disable a signal view to be displayed
     *
     */
    private View.OnClickListener measureSignalsClickListener = new View.OnClickListener() {
        @Override

        public void onClick(View v) {
            // Uses the manager's connected count, not visualizationDatas, to ignore taps while no
            // device is connected.
            if(physilogManager.nbrPhysilogConnected()==0){
                return;
            }
            TextView text;
            ImageView icon;
            // Tapping the tile that is already selected does nothing, so a signal cannot be
            // switched off by tapping it again.
            if (v != findViewById(clickedSignal)) {
                clearAllSignals();

                if (v == findViewById(R.id.measure_3dDevice)) {
                    // Settings are valid only if acc_freq and gyro_freq are 128, acc_g is 8 and
                    // gyro_g is 2000; with the initial -1 values the check fails and the dialog is
                    // shown.
                    if (acc_freq == 128 && gyro_freq==128 && acc_g == 8 && gyro_g==2000) {
                        icon = (ImageView) findViewById(R.id.device3d_icon);
                        text = (TextView) findViewById(R.id.device3d_text);
                        icon.setColorFilter(ObvoLorRed);
                        text.setTextColor(ObvoLorRed);
                        clickedSignal = R.id.measure_3dDevice;
                        graph.setPhysilog3DView(true);
                        graph.init3DPhysilogs();
                    } else {
                        // Recorded as selected even though the 3D view is refused; pressing OK
                        // clicks the accelerometer tile, which then differs from clickedSignal and
                        // takes over. Closing the dialog any other way leaves all tiles white with
                        // the 3D tile recorded.
                        clickedSignal = R.id.measure_3dDevice;
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.myDialog);
                        builder.setTitle(" Physilog not configured correctly for the 3D view");
                        builder.setMessage("Please set your Physilog to: " +
                                "\nAcc. freq = 128Hz - Acc. range = 8g " +
                                "\nGyro. freq = 128Hz  - Gyro. range = 2000 \u00ba/s");
                        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                findViewById(R.id.measure_accelerometer).performClick();
                            }
                        });
                        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                //nothing
                            }
                        });
                        builder.show();
                    }
                }
                if (v == findViewById(R.id.measure_accelerometer)) {
                    icon = (ImageView) findViewById(R.id.accelerometer_icon);
                    text = (TextView) findViewById(R.id.accelerometer_text);
                    icon.setColorFilter(ObvoLorRed);
                    text.setTextColor(ObvoLorRed);
                    clickedSignal = R.id.measure_accelerometer;
                    // The index picks the signal for changeGraphSignalDisplayed: 0 accelerometer,
                    // and gyroscope and barometer below pass 1 and 2.
                    graph.changeGraphSignalDisplayed(0);
                }
                if (v == findViewById(R.id.measure_gyroscope)) {
                    icon = (ImageView) findViewById(R.id.gyroscope_icon);
                    text = (TextView) findViewById(R.id.gyroscope_text);
                    icon.setColorFilter(ObvoLorRed);
                    text.setTextColor(ObvoLorRed);
                    clickedSignal = R.id.measure_gyroscope;
                    graph.changeGraphSignalDisplayed(1);
                }
                if (v == findViewById(R.id.measure_barometer)) {
                    icon = (ImageView) findViewById(R.id.barometer_icon);
                    text = (TextView) findViewById(R.id.barometer_text);
                    icon.setColorFilter(ObvoLorRed);
                    text.setTextColor(ObvoLorRed);
                    clickedSignal = R.id.measure_barometer;
                    graph.changeGraphSignalDisplayed(2);
                }
            }
        }

    };


}
