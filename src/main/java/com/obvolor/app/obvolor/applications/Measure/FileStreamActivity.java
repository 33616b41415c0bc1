/*
 * Runs a recording session on one or two Physilog sensors through PhysilogManager and shows each
 * sensor's file transfer in one of two slots. onCreate binds the views and registers local
 * broadcast receivers for sensor state, connection changes, file names, transfer progress and
 * finished files. onDestroy unregisters those receivers, stops the countdown and the stopwatch,
 * and asks the manager to discard all files. The Start/Stop button's own label decides what a
 * press does: Start begins streaming and shows "Synchronizing Physilogs...", and the first
 * progress broadcast that finds that text starts a five-second countdown which ends by starting
 * the stopwatch. The receivers share readyToRecord1 and readyToRecord2: a file name claims a slot,
 * a finished file releases it, and once both are released the success view replaces the recording
 * view.
 */
package com.obvolor.app.obvolor.applications.Measure;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.obvolor.app.obvolor.MainApplication;
import com.obvolor.app.obvolor.R;
import com.obvolor.app.obvolor.applications.Utilities.Console;
import com.obvolor.lib.physilog.PhysilogManager;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Implements the discard dialog's listener, so that dialog's buttons call back
 * onDialogPositiveClick and onDialogNegativeClick here.
 */
public class FileStreamActivity extends FragmentActivity implements DiscardFileDialogFragment.DiscardFileDialogListener{

    private int ObvoLorRed;
    private int darkBlue;
    private Fragment fragmentPhysilog;
    private ImageButton showPhysilogButton;
    private LinearLayout filesLayout, recordingLayout, successLayout;
    private ImageView backHome;
    private TextView fileProgress1, fileProgress2, fileTitle1, fileTitle2, fileStatus1, fileStatus2;
    private LinearLayout fileView1, fileView2;
    private PhysilogManager physilogManager;
    private static final int PERMISSION_REQUEST_COARSE_LOCATION = 1;
    /**
     * True while a slot is idle. broadcastReceiverFileName sets a slot's flag to false and
     * broadcastReceiverFileGenerated sets it back to true. Both true means no transfer is pending,
     * and that condition gates the back-home button, the reset on state 0 and the success view.
     */
    private boolean readyToRecord1, readyToRecord2;
    private SharedPreferences sharedPref;
    private TextView instruction;
    private ProgressBar progress_sign;
    private Button measureRecord;
    private MainApplication mainContext;
    private Button newMeasure;
    private Button showPhysilogDoneButton;
    /**
     * Decides whether onBackPressed leaves at once or opens the discard dialog. A Start press
     * clears it. State 0 with both slots idle sets it, and so does the dialog's positive button.
     */
    private boolean canDiscardOnBackPressed = true;

    /**
     * Holds the application context for getAppContext. It is set only in onCreate, so it reads
     * null before the first instance has been created.
     */
    private static Context context;
    /**
     * Shares the value 1 with PERMISSION_REQUEST_COARSE_LOCATION without a clash, because one is
     * checked in onActivityResult and the other in onRequestPermissionsResult.
     */
    private final int BT_REQUEST_ENABLE = 1;
    private String appName;

    TextView timerTV ;
    /**
     * Stopwatch state used by mRunnable. TimeBuff is only ever set to 0 in this file, so
     * UpdateTime is simply the time elapsed since the last startTimer.
     */
    long MillisecondTime, StartTime, TimeBuff, UpdateTime = 0L ;
    private Handler mHandler;
    int Seconds, Minutes, MilliSeconds ;
    private boolean mStarted = false;
    private CountDownTimer initInstructionTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.record_file_activity);
        // Keeps the display awake so the countdown and stopwatch stay visible during a long
        // recording.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The same resource flag decides further down whether the Physilog list is hidden behind
        // show/done buttons. In landscape those buttons are never looked up.
        if (getResources().getBoolean(R.bool.report_portrait_only)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else{
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        context = getApplicationContext();
        physilogManager = PhysilogManager.getInstance(context);
        // These are activity-private preferences. The only value read from them is the flag that
        // suppresses the automatic how-to dialog.
        sharedPref = this.getPreferences(Context.MODE_PRIVATE);
        appName = getIntent().getStringExtra("com.obvolor.app.obvolor.appAction_1.activity.appName");

        darkBlue = ContextCompat.getColor(getApplicationContext(), R.color.obvolor_darkblue);
        ObvoLorRed = ContextCompat.getColor(getApplicationContext(), R.color.obvoLorRed);

        backHome = (ImageView) findViewById(R.id.measure_menu_logoHome);
        backHome.setOnClickListener(backHomeListener);

        instruction = (TextView) findViewById(R.id.text_runup_indication);
        successLayout = (LinearLayout) findViewById(R.id.success_view);
        successLayout.setVisibility(View.GONE);

        recordingLayout = (LinearLayout) findViewById(R.id.recording_view);
        recordingLayout.setVisibility(View.VISIBLE);

        filesLayout = (LinearLayout) findViewById(R.id.file_view);
        filesLayout.setVisibility(View.GONE);

        progress_sign = (ProgressBar) findViewById(R.id.progress);
        progress_sign.setVisibility(View.GONE);

        mainContext = (MainApplication) MainApplication.getContext();

        measureRecord = (Button) findViewById(R.id.start_measure);
        measureRecord.setOnClickListener(measureRecordListener);

        newMeasure = (Button) findViewById(R.id.button_new_measure);
        newMeasure.setOnClickListener(newMeasureListener);

        MillisecondTime = 0L ;
        StartTime = 0L ;
        TimeBuff = 0L ;
        UpdateTime = 0L ;
        Seconds = 0 ;
        Minutes = 0 ;
        MilliSeconds = 0 ;
        timerTV = (TextView)findViewById(R.id.timer_tv);
        // resetTimer runs after timerTV is found, so the display starts at "00:00:00" and hidden
        // rather than taking its null branch.
        resetTimer();
        // A Handler made with no looper argument binds to the current thread's looper. Created in
        // onCreate, it runs mRunnable on the UI thread, which is what lets the runnable write to
        // timerTV.
        mHandler = new Handler();

        fileView1 = (LinearLayout) findViewById(R.id.file_view_1);
        fileView2 = (LinearLayout) findViewById(R.id.file_view_2);
        fileProgress1 = (TextView) findViewById(R.id.file_progress_1);
        fileProgress2 = (TextView) findViewById(R.id.file_progress_2);
        fileTitle1 = (TextView) findViewById(R.id.file_title_1);
        fileTitle2 = (TextView) findViewById(R.id.file_title_2);
        fileStatus1 = (TextView) findViewById(R.id.file_status_1);
        fileStatus2 = (TextView) findViewById(R.id.file_status_2);

        // Must run after the findViewById calls above and after physilogManager is set, because it
        // writes to the slot views, shows measureRecord and calls updateInstructionMessage.
        init_file_layout();

        //HowTo initialization
        ImageButton buttonHowTo = (ImageButton) findViewById(R.id.measure_howto);

        buttonHowTo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogFragment newFragment = new HowToFragment();
                newFragment.show(getSupportFragmentManager(), "Dialog Fragment");
            }
        });

        // The default is false, so the how-to dialog opens by itself unless that preference has
        // been stored as true.
        boolean hideHowTo = sharedPref.getBoolean("com.obvolor.app.obvolor.HOWTO", false);
        if (!hideHowTo) {
            // performClick runs the listener set just above, so the automatic display uses the
            // same path as a manual tap.
            buttonHowTo.performClick();
        }

        updateInstructionMessage();

        // In portrait the Physilog list fragment starts hidden and is shown and hidden again by
        // the two button listeners further down.
        fragmentPhysilog = getSupportFragmentManager().findFragmentById(R.id.available_physilogs_fragment);
        FragmentManager fm = getSupportFragmentManager();
        if (getResources().getBoolean(R.bool.report_portrait_only)) {
            showPhysilogButton = (ImageButton) findViewById(R.id.show_physilogs);
            showPhysilogDoneButton = (Button) findViewById(R.id.show_physilogs_done);
            showPhysilogDoneButton.setOnClickListener(showPhysilogDoneButtonListener);
            showPhysilogButton.setOnClickListener(showPhysilogButtonListener);
            fm.beginTransaction().setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out).hide(fragmentPhysilog).commit();
        }


        // Changes the font in the toolbar
        TextView title = (TextView) findViewById(R.id.measure_menu_appName);
        title.setText(getResources().getString(R.string.rtk_measure));
        Typeface typeface = ResourcesCompat.getFont(this, R.font.the_mix_bold_italic);
        title.setTypeface(typeface);

        // The receivers are field initializers, so they already exist here. Registering them in
        // onCreate and unregistering in onDestroy keeps them receiving while the activity is
        // paused or stopped.
        LocalBroadcastManager mgr = LocalBroadcastManager.getInstance(this);
        mgr.registerReceiver( broadcastReceiverStateChanged,new IntentFilter("state_changed"));
        mgr.registerReceiver( broadcastReceiverFileStreamProgress,new IntentFilter("file_stream_progress"));
        mgr.registerReceiver( broadcastReceiverFileName,new IntentFilter("file_name"));
        mgr.registerReceiver( broadcastReceiverFileGenerated,new IntentFilter("file_generated"));
        mgr.registerReceiver( broadcastReceiverNewPhysilogConnected,new IntentFilter("new_physilog_connected"));
        mgr.registerReceiver( broadcastReceiverPhysilogDisconnected,new IntentFilter("physilog_disconnected"));
        mgr.registerReceiver( broadcastReceiverFileResuming,new IntentFilter("file_resuming"));
    }

    //runs without a timer by reposting this handler at the end of the runnable
    private final Runnable mRunnable = new Runnable() {
        @Override
        public void run()
        {
            if (mStarted) {

                MillisecondTime = SystemClock.uptimeMillis() - StartTime;

                UpdateTime = TimeBuff + MillisecondTime;

                // Worked example: an UpdateTime of 125432 ms gives 125 seconds, then 2 minutes
                // with 5 seconds left over and 432 ms, so the display reads "02:05:432".
                Seconds = (int) (UpdateTime / 1000);

                Minutes = Seconds / 60;

                Seconds = Seconds % 60;

                MilliSeconds = (int) (UpdateTime % 1000);

                // %02d is only a minimum width, so from 100 minutes on the minutes field grows to
                // three digits instead of wrapping.
                String minutes = String.format("%02d",Minutes);
                String seconds = String.format("%02d",Seconds);
                String miliseconds = String.format("%03d",MilliSeconds);

                String timerString = minutes+":"+seconds+":"+miliseconds;

                timerTV.setText(timerString);
                // A zero delay reposts the runnable on every pass of the main looper. It keeps
                // ticking until stopTimer clears mStarted and removes the pending callback (it
                // needs both, because a run already queued checks mStarted first), or until
                // onDestroy removes it.
                mHandler.postDelayed(this, 0);
            }
        }
    };



    /**
     * Each start counts from zero again, because StartTime is reset and TimeBuff stays 0.
     */
    private void startTimer(){
        Console.debug("FILESTREAM_ACTIVITY", "STARTING TIMER");
        StartTime = SystemClock.uptimeMillis();
        mStarted = true;
        mHandler.postDelayed(mRunnable, 0);
    }

    /**
     * Leaves the last displayed time visible. Hiding it and resetting the text happen elsewhere,
     * on state 0 or on a new connection.
     */
    private void stopTimer(){
        Console.debug("FILESTREAM_ACTIVITY", "STOPPING TIMER");
        mStarted = false;
        mHandler.removeCallbacks(mRunnable);
    }

    /**
     * Only called from onCreate after timerTV is bound. The null branch just logs.
     */
    private void resetTimer(){
        Console.debug("FILESTREAM_ACTIVITY", "RESETTING TIMER");
        if (timerTV != null) {
            timerTV.setText("00:00:00");
            timerTV.setVisibility(View.GONE);
        }else{
            Console.debug("FILESTREAM_ACTIVITY", "timer text filed is still null");
        }
    }

    /**
     * Asks the manager for the connected count on every call, so the text reflects connections
     * made while the screen was away.
     */
    private void updateInstructionMessage() {
        int numberOfConnectedPhysilogs = physilogManager.getNumberConnectedPhysilog();
        // One or two connected Physilogs give the start prompt. Any other count, including
        // zero, gives the connect prompt.
        if(numberOfConnectedPhysilogs != 1 && numberOfConnectedPhysilogs != 2){
            instruction.setText("Please connect to 1 or 2 physilogs.\n Currently, you are connected to " + String.valueOf(numberOfConnectedPhysilogs) + " Physilogs");
        }else {
            instruction.setText("Press on \"Start\" to start the recording");
        }
    }

    /**
     * Clears both slots to "-", hides them, marks both idle and shows the Start/Stop button. It is
     * called in onCreate, on each Start press and on the new-measure button.
     */
    public void init_file_layout(){

        fileProgress1.setText("-");
        fileProgress2.setText("-");
        fileTitle1.setText("-");
        fileTitle2.setText("-");
        fileStatus1.setText(" ");
        fileStatus2.setText(" ");

        fileView1.setVisibility(View.GONE);
        fileView2.setVisibility(View.GONE);

        readyToRecord1 = true;
        readyToRecord2 = true;
        measureRecord.setVisibility(View.VISIBLE);
        updateInstructionMessage();

    }

    /**
     * Started from broadcastReceiverFileStreamProgress once streaming has begun. Its onFinish is
     * the only place that starts the stopwatch.
     */
    private void showInitInstruction(){
        instruction.setVisibility(View.VISIBLE);
        // Counts 3, 2, 1 on the ticks, then shows "GO" on any later tick because c keeps
        // decreasing. The stopwatch starts only in onFinish, after the 5000 ms have run out.
        // Both sensors' first progress can arrive before the first tick changes the text, so a
        // countdown still running is replaced rather than run twice.
        if (initInstructionTimer != null) {
            initInstructionTimer.cancel();
        }
        // c belongs to each new timer object, so a replacing countdown starts again from 3.
        initInstructionTimer = new CountDownTimer(5000, 1000) {
            int c = 3;
            public void onTick(long millisUntilFinished) {
                if(c > 0) {
                    instruction.setText(" " + c + " ");
                } else{
                     instruction.setText("GO");
                }
                c = c - 1;
            }

            // Replaces the countdown text, reveals the stopwatch and starts it from zero.
            public void onFinish() {
                instruction.setText("Recording data...");
                timerTV.setVisibility(View.VISIBLE);
                startTimer();
            }
        }.start();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Check which request we're responding to
        if (requestCode == BT_REQUEST_ENABLE) {
            // Make sure the request was successful
            if (resultCode == RESULT_CANCELED) {
                //The user did not enable Bluetooth
                Toast.makeText(this, R.string.bt_disabledByUser, Toast.LENGTH_SHORT).show();
                // Returning here keeps super.onActivityResult from also handling this request. A
                // successful result is consumed the same way, and any other code or result falls
                // through to super.
                finish();
                return;
            }else if (resultCode == RESULT_OK){
                //Success !
                return;
            }
        }
        super.onActivityResult(requestCode,resultCode,data);
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Hands the manager this activity on every resume, then refreshes the prompt because
        // connections may have changed while the screen was away.
        physilogManager.initActivity();
        updateInstructionMessage();

    }


    @Override
    protected void onDestroy() {
        // Receivers are removed before the timers and the file discard, so no broadcast can touch
        // views during teardown.
        super.onDestroy();
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
        localBroadcastManager.unregisterReceiver(broadcastReceiverNewPhysilogConnected);
        localBroadcastManager.unregisterReceiver(broadcastReceiverPhysilogDisconnected);
        localBroadcastManager.unregisterReceiver(broadcastReceiverStateChanged);
        localBroadcastManager.unregisterReceiver(broadcastReceiverFileStreamProgress);
        localBroadcastManager.unregisterReceiver(broadcastReceiverFileGenerated);
        localBroadcastManager.unregisterReceiver(broadcastReceiverFileName);
        localBroadcastManager.unregisterReceiver( broadcastReceiverFileResuming);
        // The start countdown and the stopwatch would otherwise keep running on the main looper.
        if (initInstructionTimer != null) {
            initInstructionTimer.cancel();
        }
        mHandler.removeCallbacks(mRunnable);

        // Runs on every destroy, whether or not a recording was stopped first.
        physilogManager.discardAllFiles();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Calligraphy wraps the base context so that its font handling applies to the views this
        // activity inflates.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    /**
     * Returns the application context stored by onCreate, or null if no instance has been created
     * yet.
     */
    public static Context getAppContext() {
        return FileStreamActivity.context;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the coarse-location request is handled. A refusal shows an explanatory alert, and
        // its dismiss listener does nothing, so the screen stays open.
        if (requestCode == PERMISSION_REQUEST_COARSE_LOCATION) {
            if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
                alertDialog.setTitle(getString(R.string.connection_impossible));
                alertDialog.setMessage(getString(R.string.bluetooth_no_permission));
                alertDialog.setPositiveButton(android.R.string.ok, null);
                alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                    }
                });
                alertDialog.show();
            }
        }
    }


    /**
     * A true fileOpened means the sensor dropped mid-transfer. The Start/Stop button is hidden so
     * it can't be pressed while a resume is pending, and a missing extra reads as false and only
     * refreshes the prompt.
     */
    BroadcastReceiver broadcastReceiverPhysilogDisconnected = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle data = intent.getExtras();
            BluetoothDevice device = (BluetoothDevice) data.get("BluetoothDevice");
            Boolean fileOpened = data.getBoolean("fileOpened");
            int numberOfConnectedPhysilogs = physilogManager.getNumberConnectedPhysilog();

            if(fileOpened){
                instruction.setText("Physilog disconnected before finishing the transfer, trying to resume the measure");
                measureRecord.setVisibility(View.INVISIBLE);
            }else {
                updateInstructionMessage();
            }
        }
    };


    /**
     * During an open transfer, the text depends on whether the manager still counts another device
     * as disconnected. Otherwise the prompt is rebuilt with the same rule as
     * updateInstructionMessage.
     */
    BroadcastReceiver broadcastReceiverNewPhysilogConnected  = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle data = intent.getExtras();
            BluetoothDevice device = (BluetoothDevice) data.get("BluetoothDevice");
            Boolean fileOpened = data.getBoolean("fileOpened");
            int numberOfConnectedPhysilogs = physilogManager.getNumberConnectedPhysilog();
            int countDisconnectedDevice = physilogManager.getCountDisconnectedDevice();

            if(fileOpened){
                if(countDisconnectedDevice > 0 ){
                    instruction.setText("Recording data for " + device.getName() + "\n waiting for the second physilog to be in range");
                }else{
                    instruction.setText("Recording data...");
                }

            }else {
                instruction.setVisibility(View.VISIBLE);
                // This repeats updateInstructionMessage's test. It also makes the prompt visible
                // and hides the stopwatch when one or two sensors are connected.
                if (numberOfConnectedPhysilogs != 1 && numberOfConnectedPhysilogs != 2) {
                    instruction.setText("Please connect to 1 or 2 physilogs.\n Currently, you are connected to " + String.valueOf(numberOfConnectedPhysilogs) + " Physilogs");
                } else {
                    instruction.setText("Press on \"Start\" to start the recording");
                    timerTV.setVisibility(View.GONE);
                }
            }
        }
    };

    /**
     * Claims the first hidden slot and titles it with the device name, which the progress and
     * generated receivers later match against. With both slots already visible, the broadcast
     * changes nothing.
     */
    BroadcastReceiver broadcastReceiverFileName = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle data = intent.getExtras();
            BluetoothDevice device = (BluetoothDevice) data.get("BluetoothDevice");
            String name = data.getString( "name");
            if (fileView1.getVisibility() == View.GONE) {
                fileView1.setVisibility(View.VISIBLE);
                fileTitle1.setText(device.getName());
                readyToRecord1 = false;
            } else if (fileView2.getVisibility() == View.GONE) {
                fileView2.setVisibility(View.VISIBLE);
                fileTitle2.setText(device.getName());
                readyToRecord2 = false;
            }
        }
    };

    /**
     * Reads the extras but changes no view or flag.
     */
    BroadcastReceiver broadcastReceiverFileResuming = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle data = intent.getExtras();
            BluetoothDevice device = (BluetoothDevice) data.get("BluetoothDevice");
            String name = data.getString("name");
        }
    };


    /**
     * Acts only on new_state values 0, 1 and 5, and ignores any other value.
     */
    BroadcastReceiver broadcastReceiverStateChanged = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle data = intent.getExtras();
            BluetoothDevice device = (BluetoothDevice) data.get("BluetoothDevice");
            byte newState = data.getByte("new_state");
            switch (newState) {
                case 0:
                    // With two sensors, a 0 from one while the other still holds its slot leaves
                    // the Stop label in place.
                    if(readyToRecord1 && readyToRecord2) {
                        measureRecord.setText(getString(R.string.start_recording));
                        timerTV.setVisibility(View.GONE);
                        canDiscardOnBackPressed = true;
                        updateInstructionMessage();
                    }
                    break;
                case 1:
                    // Cases 1 and 5 act only when the manager counts no disconnected device.
                    if(physilogManager.getCountDisconnectedDevice() == 0 ) {
                        measureRecord.setText(getString(R.string.stop_recording));
                        measureRecord.setVisibility(View.VISIBLE);
                    }
                    break;

                case 5:
                    if(physilogManager.getCountDisconnectedDevice() == 0 ) {
                        instruction.setText(getString(R.string.finalize_recording));
                        measureRecord.setVisibility(View.INVISIBLE);
                    }
                    break;

            }
        }
    };


    /**
     * A sensor's slot is found by whether the slot title contains the device name, trying slot 1
     * first. A device in neither slot updates no percentage.
     */
    BroadcastReceiver broadcastReceiverFileStreamProgress  = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle data = intent.getExtras();
            BluetoothDevice device = (BluetoothDevice) data.get("BluetoothDevice");
            int progress = data.getInt("progress");

            if(fileTitle1.getText().toString().contains(device.getName())){
                fileProgress1.setText(progress + "%" );
            }else if(fileTitle2.getText().toString().contains(device.getName())){
                fileProgress2.setText(progress + "%" );
            }
            // The prompt text serves as the state check. Start sets "Synchronizing Physilogs...",
            // so the first progress after Start reveals the Stop button and starts the countdown.
            // Later broadcasts stop matching once a countdown tick changes the text.
            if( instruction.getText().equals("Synchronizing Physilogs...")){
                measureRecord.setVisibility(View.VISIBLE);

                showInitInstruction();
            }

        }
    };


    /**
     * Releases the matching slot, and the success view appears once both slots are idle.
     */
    BroadcastReceiver broadcastReceiverFileGenerated = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle data = intent.getExtras();
            BluetoothDevice device = (BluetoothDevice) data.get("BluetoothDevice");
            int progress = data.getInt("progress");

            if(fileTitle1.getText().toString().contains(device.getName())){
                fileStatus1.setText("File successfully received\n requesting authorization from the server...");
                fileProgress1.setText(progress + "%" );
                readyToRecord1 = true;
            }else if(fileTitle2.getText().toString().contains(device.getName())){
                fileStatus2.setText("File successfully received\n requesting authorization from the server...");
                fileProgress2.setText(progress + "%" );
                readyToRecord2 = true;
            }

            // Example: with one sensor, slot 2 is never claimed and keeps the true set by
            // init_file_layout, so the first file_generated for slot 1 completes the session.
            if(readyToRecord1 && readyToRecord2) {
                recordingLayout.setVisibility(View.GONE);
                filesLayout.setVisibility(View.GONE);
                successLayout.setVisibility(View.VISIBLE);
                fileView1.setVisibility(View.GONE);
                fileView2.setVisibility(View.GONE);
            }
        }
    };


    /**
     * The button's current label decides which branch a press takes.
     */
    private View.OnClickListener measureRecordListener = new View.OnClickListener(){
        public void onClick(View v) {
            if (measureRecord.getText().equals(getString(R.string.start_recording))) {
                // Accepts any count below 3 other than 0.
                if (physilogManager.nbrPhysilogConnected() < 3 && physilogManager.nbrPhysilogConnected() != 0) {
                    recordingLayout.setVisibility(View.VISIBLE);
                    filesLayout.setVisibility(View.VISIBLE);
                    successLayout.setVisibility(View.GONE);
                    physilogManager.getPhysilogs();

                    // Clears the previous run's slots and marks both idle before streaming starts.
                    // It also shows the button, so the hide two steps below must come after it.
                    init_file_layout();

                    physilogManager.startAllFilesStreaming();
                    canDiscardOnBackPressed = false;
                    instruction.setText("Synchronizing Physilogs...");
                    measureRecord.setVisibility(View.INVISIBLE);

                    // The label changes now, while the button is hidden, so the press after
                    // broadcastReceiverFileStreamProgress reveals it takes the stop branch.
                    measureRecord.setText(getString(R.string.stop_recording));
                } else {
                    Toast.makeText(getApplicationContext(),"Please make sure that you are connected to 2 Physilogs", Toast.LENGTH_LONG).show();
                }
            } else if (measureRecord.getText().equals(getString(R.string.stop_recording))) {
                recordingLayout.setVisibility(View.VISIBLE);
                filesLayout.setVisibility(View.VISIBLE);
                successLayout.setVisibility(View.GONE);

                physilogManager.stopAllFilesStreaming();
                stopTimer();
                progress_sign.setVisibility(View.VISIBLE);
                measureRecord.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Returns from the success view to an empty recording view with both slots reset.
     */
    private View.OnClickListener newMeasureListener = new View.OnClickListener(){
        public void onClick(View v) {

            init_file_layout();
            successLayout.setVisibility(View.GONE);
            recordingLayout.setVisibility(View.VISIBLE);
            filesLayout.setVisibility(View.GONE);
            progress_sign.setVisibility(View.GONE);

        }
    };

    /**
     * Goes back only when both slots are idle, and even then onBackPressed still checks
     * canDiscardOnBackPressed. A claimed slot opens the discard dialog directly.
     */
    private View.OnClickListener backHomeListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if(readyToRecord1 && readyToRecord2){
                onBackPressed();
            }else{
                showDiscardFileDialog();
            }
        }
    };

    private View.OnClickListener showPhysilogButtonListener = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            getSupportFragmentManager().beginTransaction().setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out).show(fragmentPhysilog).commit();
            showPhysilogDoneButton.setVisibility(View.VISIBLE);
            showPhysilogButton.setVisibility(View.INVISIBLE);
        }
    };

    private View.OnClickListener showPhysilogDoneButtonListener = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            getSupportFragmentManager().beginTransaction().setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out).hide(fragmentPhysilog).commit();
            showPhysilogDoneButton.setVisibility(View.INVISIBLE);
            showPhysilogButton.setVisibility(View.VISIBLE);
        }
    };

    /**
     * The dialog's buttons call back onDialogPositiveClick or onDialogNegativeClick through the
     * listener this activity implements.
     */
    public void showDiscardFileDialog() {
        DialogFragment newFragment = new DiscardFileDialogFragment();
        newFragment.show(getSupportFragmentManager(), "DiscardFileDialogFragment");
    }

    @Override
    public void onDialogPositiveClick(DialogFragment dialog) {
        // Set before onBackPressed so that call takes the super path instead of opening the dialog
        // again.
        canDiscardOnBackPressed = true;
        onBackPressed();
    }

    @Override
    public void onDialogNegativeClick(DialogFragment dialog) {
        // Keeps the flag false, so a later back press asks again.
        canDiscardOnBackPressed = false;
        dialog.dismiss();
    }


    @Override
    public void onBackPressed() {
        // When the flag is false, the back key is turned into the discard dialog instead of
        // leaving.
        if (canDiscardOnBackPressed) {
            super.onBackPressed();
        } else {
            showDiscardFileDialog();
        }
    }

}
