/*
 * Runs a two-sensor run-up measurement. It waits for two Physilogs, lets the user pick a shoe and
 * a comment, streams a file from each sensor, then takes each file through signed-upload
 * authorization, server upload and a report request. Each step arrives as a local broadcast,
 * registered in onCreate and removed in onDestroy. Receivers match a broadcast to slot 1 or 2 by
 * comparing device or file names with that slot's title. The per-slot readyToRecord and
 * fileUploaded flags are the shared state, and the start button's label selects what its shared
 * click listener does.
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
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.obvolor.app.obvolor.Data.Client;
import com.obvolor.app.obvolor.Data.Report.ReportController;
import com.obvolor.app.obvolor.Data.Server.ServerInteraction;
import com.obvolor.app.obvolor.Data.Shoe;
import com.obvolor.app.obvolor.MainApplication;
import com.obvolor.app.obvolor.R;
import com.obvolor.app.obvolor.applications.Comment.CommentFragment;
import com.obvolor.app.obvolor.applications.Report.ReportDisplay;
import com.obvolor.app.obvolor.applications.Report.ReportRequestStructure;
import com.obvolor.app.obvolor.applications.Shoe.ShoeListFragment;
import com.obvolor.app.obvolor.applications.Utilities.Console;
import com.obvolor.app.obvolor.applications.Utilities.Utils;
import com.obvolor.lib.physilog.Physilog;
import com.obvolor.lib.physilog.PhysilogManager;

import java.util.List;

import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Implements the discard, shoe and comment callbacks so those dialogs and fragments can report
 * back here. It extends FragmentActivity because every dialog is shown through the support
 * fragment manager.
 */
public class RunupActivity extends FragmentActivity
        implements DiscardFileDialogFragment.DiscardFileDialogListener,
        ShoeFragment.OnShoeDialogDismissListener,
        CommentFragment.OnCommentFragmentInteractionListener {

    /**
     * Both request codes are 1. They arrive through different callbacks, onActivityResult and
     * onRequestPermissionsResult, so the shared value never makes them collide.
     */
    private final int BT_REQUEST_ENABLE = 1;
    /**
     * Holds the application context, not the activity, so the static field does not keep a
     * destroyed screen alive. It is null until the first onCreate.
     */
    static private Context context;
    private static final int PERMISSION_REQUEST_COARSE_LOCATION = 1;
    /**
     * Set true only by the upload receiver on a "200" response, and cleared by init_file_layout.
     * The report is posted once both are true.
     */
    boolean fileUploaded1 = false;
    boolean fileUploaded2 = false;
    /**
     * False while a file is being received for that slot: from the file-name broadcast until the
     * file-generated broadcast. When both are true, no transfer is in flight; reportReceived, the
     * home button and the internet-loss receiver branch on this.
     */
    private boolean readyToRecord1;
    private boolean readyToRecord2;
    ShoeListFragment shoeListFragment;
    CommentFragment commentFragment;
    ReportRequestStructure reportRequest;
    private SharedPreferences sharedPref;
    private PhysilogManager physilogManager;
    private ProgressBar progress_sign;
    private TextView instruction;
    private Button startMeasuringBtn, newMeasure, viewReport;
    private LinearLayout filesLayout, resultsLayout, recordingLayout, failureView, successView, parametersLayout;
    private LinearLayout fileView1, fileView2;
    private TextView fileProgress1, fileProgress2;
    TextView timerTV;
    private TextView fileStatus1, fileStatus2;
    private TextView fileTitle1, fileTitle2;
    private ImageView successIcon, backHome;
    private TextView successMsg;
    private TextView errorMsgTextView;
    private int ObvoLorRed, darkBlue;
    private String appName;
    private Fragment fragmentPhysilog;
    private Handler mHandler;
    private CountDownTimer initInstructionTimer;
    private Client client;
    /**
     * Counts authorization refusals for the current recording. startRecording resets it to 0, and
     * setFailedUpload compares it with expectedUploads.
     */
    private int failedCount = 0;
    /**
     * Comment text from the comment fragment, sent with the report request. It stays empty until
     * the fragment calls onCommentFragmentInteraction.
     */
    private String remark = "";
    /**
     * One upload per sensor. The failure toast appears only when the refusals reach exactly this
     * count.
     */
    private int expectedUploads = 2;
    private TextView shoeInstructions;
    private TextView commentInstructions;
    /**
     * The stopwatch runnable re-posts itself only while this is true, so clearing it stops the
     * ticking even if a run is already queued.
     */
    private boolean mStarted = false;
    private Button showPhysilogDoneButton;
    private ImageButton showPhysilogButton;
    /**
     * Stopwatch components, recomputed from UpdateTime on every tick of mRunnable.
     */
    int Seconds, Minutes, MilliSeconds;
    private ImageButton viewAllReport;
    private ImageButton changeClient;
    private ImageButton changeShoe;
    private ImageButton viewFiles;
    private ImageButton clientInformation;
    /**
     * While false, back opens the discard dialog instead of leaving. startRecording sets it false;
     * a report response or the dialog's positive button sets it true again.
     */
    private boolean canDiscardOnBackPressed = true;

    /**
     * Builds the screen, then registers every broadcast receiver. Order matters: physilogManager,
     * instruction and startMeasuringBtn must be assigned before init_file_layout runs, because it
     * calls updateInstructionMessage, which uses all three.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.runup_activity);

        // Keeps the display awake for the length of a recording, so the device does not sleep
        // while files stream.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        boolean smaller_screen = false;

        // A boolean resource picks the layout. Portrait-only devices count as the smaller screen:
        // they add a Subject tab and hide the sensor list behind a show button.
        if (getResources().getBoolean(R.bool.report_portrait_only)) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            smaller_screen = true;
        } else {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        resultsLayout = (LinearLayout) findViewById(R.id.results_layout);
        failureView = (LinearLayout) findViewById(R.id.error_container);
        successView = (LinearLayout) findViewById(R.id.success_container);

        successIcon = (ImageView) findViewById(R.id.success_icon);
        successMsg = (TextView) findViewById(R.id.success_msg);
        // Lets a long list of warnings appended to the success message scroll inside its view.
        successMsg.setMovementMethod(new ScrollingMovementMethod());
        errorMsgTextView = (TextView) findViewById(R.id.error_msg);

        recordingLayout = (LinearLayout) findViewById(R.id.recording_view);
        showRecordingLayout();

        filesLayout = (LinearLayout) findViewById(R.id.file_view);
        hideFilesLayout();

        parametersLayout = (LinearLayout) findViewById(R.id.parameters_layout);

        context = getApplicationContext();
        physilogManager = PhysilogManager.getInstance(context);

        // User Settings
        sharedPref = getPreferences(MODE_PRIVATE);

        // Get intent extras
        Intent intent = getIntent();
        // Passed on unchanged to ReportDisplay when reports are opened; it is null if the
        // launching intent did not carry it.
        this.appName = intent.getStringExtra("com.obvolor.app.obvolor.appAction_1.activity.appName");

        // Theme colors
        darkBlue = ContextCompat.getColor(this.getApplicationContext(), R.color.obvolor_darkblue);
        ObvoLorRed = ContextCompat.getColor(this.getApplicationContext(), R.color.obvoLorRed);

        // Go Home click listener
        backHome = (ImageView) findViewById(R.id.measure_menu_logoHome);
        backHome.setOnClickListener(backHomeListener);

        instruction = (TextView) findViewById(R.id.text_runup_indication);
        shoeInstructions = (TextView) findViewById(R.id.shoe_indicator_tv);
        commentInstructions = (TextView) findViewById(R.id.remark_step_indicator_tv);
        // Shows the shoe and comment indicators until a recording starts.
        toggleChosenOptions(false);

        shoeListFragment = (ShoeListFragment) getSupportFragmentManager().findFragmentById(R.id.shoe_list_fragment);
        commentFragment = (CommentFragment) getSupportFragmentManager().findFragmentById(R.id.comment_fragment);

        progress_sign = (ProgressBar) findViewById(R.id.progress);
        startMeasuringBtn = (Button) findViewById(R.id.start_measure);
        // Starts with measureRecordListener. prepareToStart later swaps in onStartAnalysing, and
        // startRecording swaps measureRecordListener back.
        startMeasuringBtn.setOnClickListener(measureRecordListener);
        newMeasure = (Button) findViewById(R.id.button_new_measure);
        newMeasure.setOnClickListener(newMeasureListener);
        viewReport = (Button) findViewById(R.id.button_view_report);
        viewReport.setOnClickListener(viewReportListener);
        fileView1 = (LinearLayout) findViewById(R.id.file_view_1);
        fileView2 = (LinearLayout) findViewById(R.id.file_view_2);
        fileProgress1 = (TextView) findViewById(R.id.file_progress_1);
        fileProgress2 = (TextView) findViewById(R.id.file_progress_2);
        fileTitle1 = (TextView) findViewById(R.id.file_title_1);
        fileTitle2 = (TextView) findViewById(R.id.file_title_2);
        fileStatus1 = (TextView) findViewById(R.id.file_status_1);
        fileStatus2 = (TextView) findViewById(R.id.file_status_2);

        // Sets both file slots to their idle state and refreshes the instruction, which may
        // already show the start button if two sensors are connected.
        init_file_layout();

        // Show dialog to explain how to record
        ImageButton howToButton = (ImageButton) findViewById(R.id.measure_howto);
        howToButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                HowToFragment fragment = new HowToFragment();
                fragment.show(getSupportFragmentManager(), "Dialog Fragment");
            }
        });
        // If app is started for the first time, then we show the howTo fragment
        if (!sharedPref.getBoolean("com.obvolor.app.obvolor.HOWTO", false)) {
            // Reuses the listener above rather than building a second dialog.
            howToButton.performClick();
        }

        updateInstructionMessage();


        // hide physilog view
        fragmentPhysilog = getSupportFragmentManager().findFragmentById(R.id.available_physilogs_fragment);
        // On smaller screens the sensor list starts hidden, and the show and done buttons toggle
        // it. On larger screens those two buttons stay unassigned, and their listeners are never
        // attached.
        FragmentManager fm = getSupportFragmentManager();
        if (smaller_screen) {
            showPhysilogButton = (ImageButton) findViewById(R.id.show_physilogs);
            showPhysilogDoneButton = (Button) findViewById(R.id.show_physilogs_done);
            showPhysilogDoneButton.setOnClickListener(showPhysilogDoneButtonListener);
            showPhysilogButton.setOnClickListener(showPhysilogButtonListener);
            fm.beginTransaction().setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out).hide(fragmentPhysilog).commit();
        }

        // BROADCAST RECEIVERS

        LocalBroadcastManager LBM = LocalBroadcastManager.getInstance(this);
        // capture state changes
        LBM.registerReceiver(broadcastReceiverStateChanged, new IntentFilter("state_changed"));
        // capture transfer progress
        LBM.registerReceiver(broadcastReceiverFileStreamProgress, new IntentFilter("file_stream_progress"));
        // capture file name
        LBM.registerReceiver(broadcastReceiverFileName, new IntentFilter("file_name"));
        // capture file generation
        LBM.registerReceiver(broadcastReceiverFileGenerated, new IntentFilter("file_generated"));
        // capture server s3 response
        LBM.registerReceiver(broadcastReceiverS3Update, new IntentFilter("s3_update"));
        // capture server upload response
        LBM.registerReceiver(broadcastReceiverFileUploadUpdate, new IntentFilter("file_upload_update"));
        // capture server report response
        LBM.registerReceiver(broadcastReceiverReportRequest, new IntentFilter("report_request"));
        //capture new physilog connected
        LBM.registerReceiver(broadcastReceiverNewPhysilogConnected, new IntentFilter("new_physilog_connected"));
        //capture physilog disconnected
        LBM.registerReceiver(broadcastReceiverPhysilogDisconnected, new IntentFilter("physilog_disconnected"));
        //capture if sensor settings are correct
        LBM.registerReceiver(broadcastReceiverSensorSettingsValue, new IntentFilter("sensors_settings_value"));
        //capture if the tablet is disconnected from internet
        LBM.registerReceiver(broadcastReceiverInternetDisconnected, new IntentFilter("internet_disconnected"));
        //capture when a shoe has been added to the user runup client
        LBM.registerReceiver(broadcastReceiverShoeAddedToClient, new IntentFilter("client_shoe_assigned"));

        // Fragment for showing the user information
        clientInformation = (ImageButton) findViewById(R.id.subjectSettings_info);
        changeClient = (ImageButton) findViewById(R.id.subjectSettings_changeAccount);
        viewAllReport = (ImageButton) findViewById(R.id.subjectSettings_report);
        viewFiles = (ImageButton) findViewById(R.id.subjectSettings_files);
        // Wires the info, change-client and all-reports buttons. changeShoe only gets its listener
        // when it is non-null at this point.
        clientAccountSetContentListener(clientInformation, changeClient, viewAllReport, viewFiles);

        // Opens the account dialog on every creation with no arguments, unlike the info and change
        // buttons, which pass a bundle.
        ClientAccountFragment clientAccountFragment = new ClientAccountFragment();
        clientAccountFragment.show(getSupportFragmentManager(), "Dialog Fragment");

        // Tabs
        final TabHost tabHost = (TabHost) findViewById(R.id.tabHost);
        tabHost.setup();
        TabHost.TabSpec tabSpec;

        // The Subject tab exists only on the smaller layout; the Shoe and Comment tabs always
        // follow it.
        if (smaller_screen) {
            tabSpec = tabHost.newTabSpec("CLIENT_TAB_P");
            tabSpec.setContent(R.id.tab_subject);
            tabSpec.setIndicator("Subject");
            tabHost.addTab(tabSpec);
        }

        tabSpec = tabHost.newTabSpec("SHOES_TAB");
        tabSpec.setContent(R.id.tab_shoe);
        tabSpec.setIndicator("Shoe");
        tabHost.addTab(tabSpec);

        tabSpec = tabHost.newTabSpec("COMMENTS_TAB");
        tabSpec.setContent(R.id.tab_comment);
        tabSpec.setIndicator("Comment");
        tabHost.addTab(tabSpec);

        // TimeBuff is only ever set to 0, so UpdateTime equals the time since the latest
        // startTimer and each recording's stopwatch counts from zero.
        MillisecondTime = 0L;
        StartTime = 0L;
        TimeBuff = 0L;
        UpdateTime = 0L;
        Seconds = 0;
        Minutes = 0;
        MilliSeconds = 0;
        timerTV = (TextView) findViewById(R.id.timer_tv);
        // resetTimer needs timerTV, which is assigned on the line above; before that it would only
        // log.
        resetTimer();

        // A Handler created here binds to the main thread's looper, so mRunnable and its view
        // updates run on the UI thread.
        mHandler = new Handler();
        // INIT hides the spinner, results and new-measure button, and shows the parameters.
        setUIByState(State.INIT);
    }

    /**
     * Requires exactly two connected sensors. With one connected, the text reads "Currently, you
     * are connected to 1 Physilogs" and the start button is hidden. With two, prepareToStart shows
     * the button.
     */
    private void updateInstructionMessage() {
        int nbrphysilogConnected = physilogManager.getNumberConnectedPhysilog();
        if (nbrphysilogConnected != 2) {
            String message = "Please connect to 2 physilogs.\n Currently, you are connected to " + nbrphysilogConnected
                    + " Physilogs";
            instruction.setText(message);
            hideStartMeasureButton();
        } else {
            prepareToStart();
        }
    }

    /**
     * Returns both slots to idle. Setting the views to GONE is what frees them, because the
     * file-name receiver picks the first slot whose view is GONE. The trailing
     * updateInstructionMessage may call prepareToStart, which resets the button's listener and
     * text.
     */
    public void init_file_layout() {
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
        fileUploaded1 = false;
        fileUploaded2 = false;
        updateInstructionMessage();
    }

    /**
     * With expectedUploads at 2, the first refusal brings the count to 1 with no toast. The second
     * brings it to 2: the spinner hides and the toast shows. The test is equality, so a third
     * refusal does not toast again.
     */
    private void setFailedUpload() {
        failedCount++;
        if (failedCount == expectedUploads) {
            hideProgressFeedback();
            alertUser("Failed to upload files");
        }
    }

    /**
     * Uses the application context, so the toast does not hold the activity.
     */
    private void alertUser(String message) {
        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
    }

    /**
     * Handles the server's report JSON. It only acts when both slots have finished receiving their
     * files. A null error list means no errors, and a null or empty warning list means no warnings. Either
     * success outcome stores the response and shows the success view.
     */
    private void reportReceived(String jsonResponse) {
        // verifying that all files have been uploaded.
        if (readyToRecord1 && readyToRecord2) {
            // Extracts the report object from the raw JSON string. convertToValidReportEntry below
            // still receives the raw string, not this object.
            JSONObject report = ReportController.extractRunUpReportFromServerJsonResponse(jsonResponse);
            List<String> errorList = ReportController.findRunUpReportErrors(report);
            if (errorList == null) {
                List<String> warningList = ReportController.findRunUpReportWarning(report);

                // An empty warning list is treated like none: null goes to setSuccessResponse,
                // which then shows the green check instead of the warning icon.
                if (warningList != null && !warningList.isEmpty()) {
                    ReportController.convertToValidReportEntry(jsonResponse);
                    setSuccessResponse(warningList);
                    setUIByState(State.REPORT_SUCESS_WITH_WARNINGS);
                } else {
                    ReportController.convertToValidReportEntry(jsonResponse);
                    setSuccessResponse(null);
                    setUIByState(State.REPORT_SUCESS);
                }
            } else {
                // Any non-null error list, even an empty one, takes the failure path.
                Console.error("JSON_RESPONSE_ERRORS", errorList.toString());
                setErrorResponse(errorList);
                setUIByState(State.REPORT_FAILED);
            }
        } else {
            // The response is dropped: no view changes and no state flag is reset.
            Console.warn("UNEXPECTED_CASE", "reportReceived() called by both or any of readyToRecord1 && readyToRecord2 are false " +
                    "and at the moment there is no logic to handle this case ");
        }
    }

    /**
     * Runs on every dismissal of the shoe dialog, whether or not a shoe was chosen; prepareToStart
     * only logs the shoe.
     */
    @Override
    public void onShoeDialogDismissListener() {
        Console.warn("SHOW_DIALOG_DISMISS", "calling prepareToStart");
        prepareToStart();
    }

    /**
     * Logs the run-up client and shoe, then points the button at onStartAnalysing, so the next
     * press starts recording instead of opening the shoe dialog. The sensor count is not checked
     * here; updateInstructionMessage checks it before it calls this method.
     */
    void prepareToStart() {
        Client client = MainApplication.user.getRunUpClient();
        if (client != null) {
            Console.debug("PREPARE_TO_SEND", client.getName());
            Shoe shoe = client.getAssignedShoe();
            if (shoe != null) {
                Console.debug("USER_SHOE", shoe.getId() + " " + shoe.getBrand() + " " + shoe.getModel());
            } else {
                Console.debug("USER_SHOE", "no shoe has been selected");
            }
        }

        startMeasuringBtn.setOnClickListener(onStartAnalysing);
        instruction.setText("Press start when ready");
        startMeasuringBtn.setText(getString(R.string.start_recording));
        showStartMeasureButton();
        resetTimer();
    }

    /**
     * Switches the screen to recording mode and starts streaming on all sensors. init_file_layout
     * must run before streaming so both slots are free when the file-name broadcasts arrive. Its
     * nested updateInstructionMessage may set "Press start when ready" and onStartAnalysing, so
     * the lines after it overwrite the instruction and listener.
     */
    private void startRecording() {
        Console.warn("DEV_MODE", "startRecording!!....");
        hideParameters();
        toggleChosenOptions(true);
        showRecordingLayout();
        showFilesLayout();
        hideSuccessLayout();
        physilogManager.getPhysilogs();
        init_file_layout();
        // A fresh request per recording, built with the client field set through setClient. The
        // authorization receiver fills its two object keys later.
        reportRequest = new ReportRequestStructure("RUNUP", false, false, 0, client);
        failedCount = 0;
        physilogManager.startAllFilesStreaming();
        resetTimer();
        canDiscardOnBackPressed = false;
        Console.error("CAN_DISCARD_ON_BACK_BUTTON", Boolean.toString(canDiscardOnBackPressed));
        // The progress receiver compares the instruction with this exact text to detect the first
        // progress, so the two strings must stay identical.
        instruction.setText("Synchronizing Physilogs...");
        // INVISIBLE keeps the button's space in the layout. The first progress broadcast shows it
        // again, now labelled as the stop button.
        startMeasuringBtn.setVisibility(View.INVISIBLE);
        startMeasuringBtn.setText(getString(R.string.stop_recording));
        startMeasuringBtn.setOnClickListener(measureRecordListener);
    }

    /**
     * true hides the shoe and comment indicators during a recording; false shows them again.
     */
    private void toggleChosenOptions(boolean isChosen) {
        if (isChosen) {
            commentInstructions.setVisibility(View.GONE);
            shoeInstructions.setVisibility(View.GONE);
        } else {
            commentInstructions.setVisibility(View.VISIBLE);
            shoeInstructions.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Posting with delay 0 runs the runnable on the next looper pass. It then re-posts itself, so
     * the display refreshes continuously until stopTimer.
     */
    private void startTimer() {
        Console.debug("RUN_ACTIVITY", "STARTING TIMER");
        StartTime = SystemClock.uptimeMillis();
        mStarted = true;
        mHandler.postDelayed(mRunnable, 0);
    }

    /**
     * Clears the flag and removes the queued run. A run already executing sees the flag and does
     * not re-post.
     */
    private void stopTimer() {
        Console.debug("RUN_ACTIVITY", "STOPPING TIMER");
        mStarted = false;
        mHandler.removeCallbacks(mRunnable);
    }

    /**
     * Only blanks and hides the display; it does not clear mStarted, so a running stopwatch would
     * overwrite the text on its next tick.
     */
    private void resetTimer() {
        Console.debug("RUN_ACTIVITY", "RESETTING TIMER");
        if (this.timerTV != null) {
            timerTV.setText("00:00:00");
            timerTV.setVisibility(View.GONE);
        } else {
            Console.debug("RUN_ACTIVITY", "timer text filed is still null");
        }
    }

    private void showInitInstruction() {
        instruction.setVisibility(View.VISIBLE);
        // Both sensors' first progress can arrive before the first tick changes the text, so a
        // countdown still running is replaced rather than run twice.
        if (initInstructionTimer != null) {
            initInstructionTimer.cancel();
        }
        // Five seconds with one-second ticks. The first tick reveals the stopwatch and the ticks
        // show 3, 2, 1, then "GO" while startTimer runs; any later tick only decrements. onFinish
        // replaces the text at the end.
        initInstructionTimer = new CountDownTimer(5000, 1000) {
            int counter = 3;

            public void onTick(long millisUntilFinished) {
                if (counter == 3) {
                    timerTV.setVisibility(View.VISIBLE);
                }
                if (counter > 0) {
                    instruction.setText(" " + counter + " ");
                } else if (counter == 0) {
                    instruction.setText("GO");
                    startTimer();
                }
                counter--;
            }

            public void onFinish() {
                instruction.setText("Recording data...");
            }
        }.start();
    }

    /**
     * A cancelled Bluetooth-enable request closes the screen, and an accepted one needs no action.
     * Other request codes go to super so fragments still receive their results.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == BT_REQUEST_ENABLE && resultCode == RESULT_CANCELED) {
            Toast.makeText(this, R.string.bt_disabledByUser, Toast.LENGTH_SHORT).show();
            finish();
        } else if (requestCode == BT_REQUEST_ENABLE && resultCode == RESULT_OK) {

        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Runs after onCreate and after returning from ReportDisplay. The connected-sensor count here
     * is only logged. The button is hidden and relabelled with start_recording_shoes, which
     * measureRecordListener treats as "open the shoe dialog". The listener itself is left as
     * prepareToStart or startRecording last set it.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // check connected physilogs nbr
        int connectedPhysilogs = physilogManager.getNumberConnectedPhysilog();
        Console.log("PHYSIO_COUNT", "connected physiologs " + Integer.toString(connectedPhysilogs));
        if (MainApplication.expectedPhysilogCount > connectedPhysilogs) {
            Console.warn("PHYSIO_COUNT", "Did not reached required physilogs connections");
        }

        physilogManager.initActivity();
        hideStartMeasureButton();
        startMeasuringBtn.setText(getString(R.string.start_recording_shoes));
    }

    /**
     * Unregisters all twelve receivers registered in onCreate, so no broadcast reaches views of a
     * destroyed activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        // unregister broadcast receivers
        LocalBroadcastManager LBM = LocalBroadcastManager.getInstance(this);
        LBM.unregisterReceiver(broadcastReceiverNewPhysilogConnected);
        LBM.unregisterReceiver(broadcastReceiverPhysilogDisconnected);
        LBM.unregisterReceiver(broadcastReceiverStateChanged);
        LBM.unregisterReceiver(broadcastReceiverFileStreamProgress);
        LBM.unregisterReceiver(broadcastReceiverFileGenerated);
        LBM.unregisterReceiver(broadcastReceiverFileName);
        LBM.unregisterReceiver(broadcastReceiverFileUploadUpdate);
        LBM.unregisterReceiver(broadcastReceiverS3Update);
        LBM.unregisterReceiver(broadcastReceiverReportRequest);
        LBM.unregisterReceiver(broadcastReceiverSensorSettingsValue);
        LBM.unregisterReceiver(broadcastReceiverInternetDisconnected);
        LBM.unregisterReceiver(broadcastReceiverShoeAddedToClient);
        // The countdown and the stopwatch re-post themselves, so neither may outlive the screen.
        if (initInstructionTimer != null) {
            initInstructionTimer.cancel();
        }
        mHandler.removeCallbacks(mRunnable);
        // stop file streaming if it did not stop yet
        physilogManager.discardAllFiles();
    }

    /**
     * Wraps the base context so the Calligraphy library can apply its fonts to the views this
     * activity inflates.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    /**
     * Returns the context stored by onCreate; it is null if no RunupActivity has been created yet.
     */
    public static Context getAppContext() {
        return RunupActivity.context;
    }

    /**
     * Reads only the first grant result. A refusal shows an explanatory dialog and nothing is
     * requested again.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == PERMISSION_REQUEST_COARSE_LOCATION) {
            if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(getString(R.string.connection_impossible));
                builder.setMessage(getString(R.string.bluetooth_no_permission));
                builder.setPositiveButton(android.R.string.ok, null);
                builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {

                    }
                });
                builder.show();
            }
        }
    }

    public void showDiscardFileDialog() {
        DialogFragment discardFileDialogFragment = new DiscardFileDialogFragment();
        discardFileDialogFragment.show(getSupportFragmentManager(), "DiscardFileDialogFragment");
    }

    /**
     * The flag must be set before re-entering onBackPressed; otherwise the discard dialog would
     * open again instead of leaving.
     */
    @Override
    public void onDialogPositiveClick(DialogFragment dialog) {
        canDiscardOnBackPressed = true;
        Console.error("CAN_DISCARD_ON_BACK_BUTTON", Boolean.toString(canDiscardOnBackPressed));
        this.onBackPressed();
    }

    /**
     * Keeps the recording going and closes the dialog; the flag stays false, so the next back
     * press asks again.
     */
    @Override
    public void onDialogNegativeClick(DialogFragment dialog) {
        canDiscardOnBackPressed = false;
        Console.error("CAN_DISCARD_ON_BACK_BUTTON", Boolean.toString(canDiscardOnBackPressed));
        dialog.dismiss();
    }

    /**
     * Leaves only when discarding is allowed. During a recording it asks first through
     * DiscardFileDialogFragment.
     */
    @Override
    public void onBackPressed() {
        Console.debug("MUST_DISCARD_FLAG", Boolean.toString(canDiscardOnBackPressed));
        Console.debug("readyToRecord1_FLAG", Boolean.toString(readyToRecord1));
        Console.debug("readyToRecord2_FLAG", Boolean.toString(readyToRecord2));
        if (canDiscardOnBackPressed) {
            super.onBackPressed();
        } else {
            showDiscardFileDialog();
        }
    }

    public Client getClient() {
        return client;
    }

    /**
     * Stores the client on the global user and then reads it back, so the field always mirrors
     * what the user object holds.
     */
    public void setClient(Client client) {
        MainApplication.user.setRunUpClient(client);
        this.client = MainApplication.user.getRunUpClient();
    }

    /**
     * Fills the subject panel from the client field, which must be non-null because getName is
     * called first. A default client hides the info and report buttons and leaves age, weight,
     * height and shoe size blank.
     */
    public void clientSettingsRefresh() {

        String clientName = client.getName();
        TextView clientSettingsName = (TextView) findViewById(R.id.subjectSettings_name);
        clientSettingsName.setText(clientName);

        boolean isDefaultClient = client.isDefaultClient();
        String clientSettingsYears = "";
        String clientSettingsWeight = "";
        String clientSettingsHeight = "";
        String clientSettingsShoeSize = "";

        if (isDefaultClient) {
            clientInformation.setVisibility(View.GONE);
            viewAllReport.setVisibility(View.GONE);
        } else {
            clientInformation.setVisibility(View.VISIBLE);
            viewAllReport.setVisibility(View.VISIBLE);

            Console.debug("DEBUG_CLIENT", client.toString());

            clientSettingsYears = Integer.toString(client.getAge()) + " " + getResources().getString(R.string.years_old);

            clientSettingsWeight = Double.toString(client.getWeight()) + " " + getResources().getString(R.string.kg);

            clientSettingsHeight = Double.toString(client.getHeight()) + " " + getResources().getString(R.string.cm);

            clientSettingsShoeSize = getShoeSizeText(client);
        }

        TextView clientSettingsYearsView = (TextView) findViewById(R.id.subjectSettings_years);
        clientSettingsYearsView.setText(clientSettingsYears);

        TextView clientSettingsWeightView = (TextView) findViewById(R.id.subjectSettings_weight);
        clientSettingsWeightView.setText(clientSettingsWeight);

        TextView clientSettingsHeightView = (TextView) findViewById(R.id.subjectSettings_height);
        clientSettingsHeightView.setText(clientSettingsHeight);

        TextView clientSettingsShoeSizeView = (TextView) findViewById(R.id.subjectSettings_shoe_size);
        clientSettingsShoeSizeView.setText(clientSettingsShoeSize);

        Client runUpClient = MainApplication.user.getRunUpClient();
        if (runUpClient != null) {
            Shoe assigneShoe = runUpClient.getAssignedShoe();
            if (assigneShoe != null) {
                String shoeName = assigneShoe.getBrand() + " " + assigneShoe.getModel();
            }
        }
    }

    /**
     * The shoe size can be null, and then the text is empty. A size of 42.5 gives "42.5 " followed
     * by the cm string resource.
     */
    @NonNull
    private String getShoeSizeText(Client client) {
        return client.getShoeSize() != null ?
                Double.toString(client.getShoeSize()) + " " + getResources().getString(R.string.cm) : "";
    }

    /**
     * REPORT_SUCESS_WITH_WARNINGS shares the success branch of setUIByState; only the logged label
     * and the icon chosen earlier differ.
     */
    private enum State {
        INIT, NEW_MEASURE, REPORT_FAILED, REPORT_SUCESS, REPORT_SUCESS_WITH_WARNINGS
    }

    /**
     * Converts elapsed uptime to mm:ss:mmm. For 75432 ms: Seconds = 75, Minutes = 1, Seconds = 15,
     * MilliSeconds = 432, giving "01:15:432". It re-posts with no delay while mStarted holds.
     */
    private final Runnable mRunnable = new Runnable() {
        public void run() {

            if (mStarted) {

                MillisecondTime = SystemClock.uptimeMillis() - StartTime;

                UpdateTime = TimeBuff + MillisecondTime;

                Seconds = (int) (UpdateTime / 1000);

                Minutes = Seconds / 60;

                Seconds = Seconds % 60;

                MilliSeconds = (int) (UpdateTime % 1000);

                String timeText = String.format("%02d", Minutes) + ":" + String.format("%02d", Seconds) + ":" + String.format("%03d", MilliSeconds);

                timerTV.setText(timeText);

                mHandler.postDelayed(this, 0);
            }

        }
    };

    /**
     * Attached only on smaller screens. It fades the sensor list in and swaps the show button for
     * the done button.
     */
    private View.OnClickListener showPhysilogButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            FragmentManager fm = getSupportFragmentManager();
            fm.beginTransaction().setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out).show(fragmentPhysilog).commit();
            showPhysilogDoneButton.setVisibility(View.VISIBLE);
            showPhysilogButton.setVisibility(View.INVISIBLE);
        }
    };

    private View.OnClickListener showPhysilogDoneButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            FragmentManager fm = getSupportFragmentManager();
            fm.beginTransaction().setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out).hide(fragmentPhysilog).commit();
            showPhysilogDoneButton.setVisibility(View.INVISIBLE);
            showPhysilogButton.setVisibility(View.VISIBLE);
        }
    };
    /**
     * Stopwatch timing in SystemClock.uptimeMillis units. StartTime is set by startTimer, and
     * UpdateTime is the total shown.
     */
    long MillisecondTime;
    long StartTime;
    long TimeBuff;
    long UpdateTime;


    /**
     * Checks each sensor's reported settings against the values the dialog text asks for. Any
     * single mismatch opens the dialog. A missing extra reads as 0 and mismatches too, for example
     * an absent AccFreq. Dismissing the dialog, including through OK, calls onBackPressed, which
     * leaves only if discarding is currently allowed.
     */
    BroadcastReceiver broadcastReceiverSensorSettingsValue = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extra = intent.getExtras();

            // Assumes the broadcast always carries an extras bundle with the device.
            final BluetoothDevice device = (BluetoothDevice) extra.get("BluetoothDevice");
            final int accFrequency = extra.getInt("AccFreq");
            final int gyroFrequency = extra.getInt("GyroFreq");
            final int accGSensitivity = extra.getInt("AccG");
            final int gyroSensitivy = extra.getInt("GyroG");
            final int baroFreq = extra.getInt("BaroFreq");

            if (accFrequency != 256 || gyroFrequency != 256 || accGSensitivity != 16 || gyroSensitivy != 2000 || baroFreq!=-1) {
                AlertDialog.Builder builder = new AlertDialog.Builder(RunupActivity.this, R.style.myDialog);
                builder.setTitle(" The " + "Physilog " + device.getName() + " is not configured correctly for the running test");
                builder.setMessage("Please set your Physilog to: \nAcc. freq = 256Hz - Acc. range = 16g \nGyro. freq = 256Hz  - Gyro. range = 2000 º/s\n Baro = OFF ");
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });
                builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        onBackPressed();
                    }
                });
                builder.show();
            }
        }
    };
    /**
     * Stops the stopwatch and frees both slots. The "disconnected" text is then handed to
     * updateInstructionMessage, which replaces it with the connection-count message whenever fewer
     * than two sensors remain. With one left, the user sees "connected to 1 Physilogs".
     */
    BroadcastReceiver broadcastReceiverPhysilogDisconnected = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int connectedPhysilogs = physilogManager.getNumberConnectedPhysilog();
            Console.info("UPDATE_STATUS", "physiolog disconnected");
            Console.info("READY_STATUS", "readyToRecord1(" + readyToRecord1 + ") && readyToRecord2(" + readyToRecord2 + ")");
            Console.info("CONNECTED_PHYSILOGS", "connected Physilogs (" + connectedPhysilogs + ")");
            // The run-up client is missing until one is chosen, and its shoe until one is assigned.
            if (MainApplication.user.getRunUpClient() != null && MainApplication.user.getRunUpClient().getAssignedShoe() != null) {
                Console.info("SHOE_STATUS", "shoe(" + MainApplication.user.getRunUpClient().getAssignedShoe().getBrand() + ")");
            }

            stopTimer();

            init_file_layout();

            instruction.setText("Physilog disconnected before finishing the transfer.");
            updateInstructionMessage();
        }
    };
    /**
     * Re-evaluates the count; the second connection makes updateInstructionMessage call
     * prepareToStart.
     */
    BroadcastReceiver broadcastReceiverNewPhysilogConnected = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Console.info("UPDATE_STATUS", "physiolog connected");
            updateInstructionMessage();
        }
    };
    /**
     * With both slots idle, it only refreshes the instruction. Mid-transfer it stops streaming and
     * the stopwatch, frees the slots, and writes the abort text after init_file_layout so that
     * text wins. The toast shows in both cases.
     */
    BroadcastReceiver broadcastReceiverInternetDisconnected = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Console.info("UPDATE_STATUS", "internet connected");

            if (readyToRecord1 && readyToRecord2) {
                updateInstructionMessage();
            } else {
                physilogManager.stopAllFilesStreaming();
                stopTimer();
                init_file_layout();
                instruction.setText("Measure aborted: Not connected to the internet.");
                showStartMeasureButton();
            }
            alertUser("Please make sure that you are connected to the internet");
        }
    };


    // BROADCAST RECEIVER TO S3 ---> WRITE IN OBJECT
    BroadcastReceiver broadcastReceiverS3Update = new BroadcastReceiver() {
        // Handles the server's answer to a signed-upload request. The slot is found by checking
        // whether the file name contains the slot's title, which is the device name. Slot 1 is
        // tested first, so a name matching both titles goes to slot 1.
        @Override
        public void onReceive(Context context, Intent intent) {
            Console.info("RECEIVER_S3_UPDATE", "...");
            Bundle extras = intent.getExtras();
            String updatedFileAbsolutePath = extras.getString("filePath");
            String objectKey = extras.getString("objectKey");
            String request_response = extras.getString("response");

            // Takes the text after the last "/": "/a/b/file.txt" becomes "file.txt". A path with
            // no "/" gives index -1 + 1 = 0, so the whole string.
            String updatedFileSimpleName = updatedFileAbsolutePath.substring(updatedFileAbsolutePath.lastIndexOf("/") + 1);
            String title1 = fileTitle1.getText().toString();
            String title2 = fileTitle2.getText().toString();

            if (updatedFileSimpleName.contains(title1)) {
                // Only the string "200" counts as granted, and the object key is kept for the
                // report request. Anything else counts toward setFailedUpload.
                if (request_response.equals("200")) {
                    fileProgress1.setText("Uploading to server...");
                    reportRequest.setObjectKey1(objectKey);
                    fileStatus1.setText("Authorization granted");
                } else {
                    fileProgress1.setText("Upload  aborted");
                    fileStatus1.setText("Authorization refused");
                    instruction.setText("Unable to upload the recorded files to the server");
                    setFailedUpload();
                }
            } else if (updatedFileSimpleName.contains(title2)) {
                if (request_response.equals("200")) {
                    fileProgress2.setText("Uploading to server...");
                    reportRequest.setObjectKey2(objectKey);
                    fileStatus2.setText("Authorization granted");
                } else {
                    fileProgress2.setText("Upload  aborted");
                    fileStatus2.setText("Authorization refused");
                    instruction.setText("Unable to upload the recorded files to the server");
                    setFailedUpload();
                }
            }
        }
    };

    // BROADCAST RECEIVER FOR SHOE ASSIGNED TO CLIENT
    BroadcastReceiver broadcastReceiverShoeAddedToClient = new BroadcastReceiver() {
        // Refreshes the shoe indicator after a shoe is assigned; without a run-up client it only
        // logs.
        @Override
        public void onReceive(Context context, Intent intent) {
            Client client = MainApplication.user.getRunUpClient();
            if (client != null) {
                Shoe shoe = client.getAssignedShoe();
                if (shoe != null) {
                    String shoeString = shoe.getBrand() + " " + shoe.getModel();
                    Console.log("ASSIGNED_SHOE", shoeString);

                    shoeInstructions.setText("Selected shoe :".concat(shoeString));

                } else {
                    Console.warn("ASSIGNED_SHOE", "assigned shoe is null");
                    shoeInstructions.setText("No shoe selected");
                }
            } else {
                Console.warn("ASSIGNED_SHOE", "cannot retrieve shoe from a null client");
            }
        }
    };

// BROADCAST RECEIVER FOR FILE UPLOAD UPDATE ---> REQUEST REPORT

    BroadcastReceiver broadcastReceiverFileUploadUpdate = new BroadcastReceiver() {
        // Marks a slot uploaded on "200". A failed upload only changes the text; the failure
        // counter is changed only by the authorization receiver.
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();
            String response = extras.getString("response");
            String absoluteFilePath = extras.getString("filePath");
            String fileSimpleName = absoluteFilePath.substring(absoluteFilePath.lastIndexOf("/") + 1);

            String title1 = fileTitle1.getText().toString();
            String title2 = fileTitle2.getText().toString();

            if (fileSimpleName.contains(title1)) {
                if (response.equals("200")) {
                    fileUploaded1 = true;
                    fileProgress1.setText("successfully uploaded");
                } else {
                    fileProgress1.setText("upload to the database failed");
                    instruction.setText("Unable to generate the report");
                }
            } else if (fileSimpleName.contains(title2)) {
                if (response.equals("200")) {
                    fileUploaded2 = true;
                    fileProgress2.setText("successfully uploaded");
                } else {
                    fileProgress2.setText("upload to the database failed");
                    instruction.setText("Unable to generate the report");
                }
            }

            // Checked after every upload broadcast, so the second successful upload is the one
            // that posts the report request.
            if (fileUploaded1 && fileUploaded2) {

                // if both files are uploaded we request the report
                instruction.setText("Generating your report...");
                String id = MainApplication.user.getId();
                // Sends the request with the object keys collected earlier, the user id, the
                // client field and the current remark.
                ServerInteraction.postReport(reportRequest, id, client, remark);
            }
        }
    };

// BROADCAST RECEIVER TO API --> RESPONSE TO POST REQUEST

    BroadcastReceiver broadcastReceiverReportRequest = new BroadcastReceiver() {
        // Any report response re-enables leaving with back, whatever its outcome.
        @Override
        public void onReceive(Context context, Intent intent) {

            canDiscardOnBackPressed = true;

            Bundle extras = intent.getExtras();
            if (extras != null) {

                String request_response = extras.getString("response");
                String request_string_response = extras.getString("json_response");

                if (request_response != null) {
                    Console.debug("RECEIVER_REPORT_RESPONSE", request_response);
                    // On a non-"200" status the slots are reset and the failure view shows the
                    // resource message, or the fallback text if that resource is missing.
                    // setUIByState runs before setErrorMessage so the message lands in the
                    // now-visible error view.
                    if (request_response.equals("200")) {
                        reportReceived(request_string_response);
                    } else {
                        Console.warn("RECEIVER_REPORT_RESPONSE", request_response);

                        toggleChosenOptions(false);

                        init_file_layout();

                        String problem = "Failed to generate report";
                        Resources res = getResources();
                        if (res != null) {
                            try {
                                problem = res.getString(R.string.report_failed_msg);
                            } catch (Resources.NotFoundException e) {
                                Console.error("EXCEPTION_NOT_FOUND_RESOURCE", "R.string.report_failed_msg was not found");
                            }
                        }

                        setUIByState(State.REPORT_FAILED);
                        setErrorMessage(problem);
                    }
                } else {
                    Console.warn("RECEIVER_REPORT_RESPONSE", "response is null");
                    // Without a status there is nothing to show, so only the spinner is hidden and
                    // the current layouts stay.
                    hideProgressFeedback();
                }
            } else {
                Console.warn("RECEIVER_REPORT_RESPONSE", "bundle from intent is null");
                hideProgressFeedback();
            }
        }
    };

// BROADCAST RECEIVER TO GET FILE NAME

    BroadcastReceiver broadcastReceiverFileName = new BroadcastReceiver() {
        // Assigns each new file to the first slot whose view is GONE and marks that slot busy. A
        // third device, arriving when both are visible, is ignored.
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extra = intent.getExtras();
            final BluetoothDevice device = (BluetoothDevice) extra.get("BluetoothDevice");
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

// BROADCAST RECEIVER TO GET PHYISLOG STATE

    BroadcastReceiver broadcastReceiverStateChanged = new BroadcastReceiver() {
        // Logs every state. Only two states change the UI: recording-on-file relabels the button
        // as stop, and file transfer hides it and shows the finalize text.
        @Override
        public void onReceive(Context context, Intent intent) {

            Console.log("STATE_CHANGE", "state changed detected");

            int connectedPhysilogs = physilogManager.getNumberConnectedPhysilog();

            Bundle extra = intent.getExtras();
            final BluetoothDevice device = (BluetoothDevice) extra.get("BluetoothDevice");
            byte state = extra.getByte("new_state");

            Console.info("READY_STATUS", "readyToRecord1(" + readyToRecord1 + ") && readyToRecord2(" + readyToRecord2 + ")");
            Console.info("CONNECTED_PHYSILOGS", "connected Physilogs (" + connectedPhysilogs + ")");
            // The run-up client is missing until one is chosen, and its shoe until one is assigned.
            if (MainApplication.user.getRunUpClient() != null && MainApplication.user.getRunUpClient().getAssignedShoe() != null) {
                Console.info("SHOE_STATUS", "shoe(" + MainApplication.user.getRunUpClient().getAssignedShoe().getBrand() + ")");
            }

            switch (state) {
                case Physilog.STATE_STANDBY_OFF:
                    Console.log("PHYSILOG_STEP", "STATE_STANDBY_OFF");
                    if (readyToRecord1 && readyToRecord2) {
                        Console.debug("USER_SHOE", "readyToRecord1 && readyToRecord2 are true");
                    } else {
                        Console.debug("USER_SHOE", "readyToRecord1 && readyToRecord2 are NOT true");
                    }
                    break;
                case Physilog.STATE_USB_MASSE_STORAGE:
                    Console.error("PHYSILOG_STEP", "STATE_USB_MASSE_STORAGE");
                    break;
                case Physilog.STATE_PHYSILOG_ON_FILE:
                    Console.log("PHYSILOG_STEP", "STATE_PHYSILOG_ON_FILE");
                    startMeasuringBtn.setText(getString(R.string.stop_recording));
                    break;
                case Physilog.STATE_FILE_TRANSFER:
                    Console.log("PHYSILOG_STEP", "STATE_WORKING_LAST_FILE");
                    instruction.setText(getString(R.string.finalize_recording));
                    startMeasuringBtn.setVisibility(View.INVISIBLE);
                    break;
                default:
                    Console.error("PHYSILOG_STEP", "STATE(" + Integer.toString(state) + ") is not contemplated");
                    break;
            }
        }
    };

// BROADCAST RECEIVER TO GET FILE STREAMING PROGRESS

    BroadcastReceiver broadcastReceiverFileStreamProgress = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extra = intent.getExtras();
            final BluetoothDevice device = (BluetoothDevice) extra.get("BluetoothDevice");
            int progress = extra.getInt("progress");
            if (fileTitle1.getText().toString().contains(device.getName())) {
                fileProgress1.setText(progress + "%");
            } else if (fileTitle2.getText().toString().contains(device.getName())) {
                fileProgress2.setText(progress + "%");
            }

            if (instruction.getText().equals("Synchronizing Physilogs...")) {
                showStartMeasureButton();
                showInitInstruction();
                toggleChosenOptions(true);
            }

        }
    };

// BROADCAST RECEIVER TO GET FILE ABSOLUTE PATH---> GENERATE SIGNED REQUEST

    BroadcastReceiver broadcastReceiverFileGenerated = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extraFileGenerated = intent.getExtras();
            final BluetoothDevice device = (BluetoothDevice) extraFileGenerated.get("BluetoothDevice");
            int progress = extraFileGenerated.getInt("progress");
            if (fileTitle1.getText().toString().contains(device.getName())) {
                fileStatus1.setText("File successfully received\n" +
                        " requesting authorization from the server...");
                fileProgress1.setText(progress + "%");
                readyToRecord1 = true;
                ServerInteraction.getSignedUpload(physilogManager.getPhysilog(device).getFilePath());

            } else if (fileTitle2.getText().toString().contains(device.getName())) {
                fileStatus2.setText("File successfully received\n" +
                        " requesting authorization from the server...");
                fileProgress2.setText(progress + "%");
                readyToRecord2 = true;
                ServerInteraction.getSignedUpload(physilogManager.getPhysilog(device).getFilePath());
            }
        }
    };
    /**
     * Dispatches on the button's label. start_recording_shoes opens the shoe dialog, but only with
     * exactly two sensors, and its dismissal calls prepareToStart. stop_recording stops streaming
     * and the stopwatch and shows the spinner; the files then arrive through the file-generated
     * broadcast. Any other label does nothing.
     */
    private View.OnClickListener measureRecordListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (startMeasuringBtn.getText().equals(getString(R.string.start_recording_shoes))) {
                int connectedPhysilogs = physilogManager.nbrPhysilogConnected();
                if (connectedPhysilogs == 2) {
                    ShoeFragment shoeFragment = new ShoeFragment();
                    shoeFragment.show(getSupportFragmentManager(), "Dialog Fragment");
                } else {
                    alertUser("Please make sure that you are connected to 2 Physilogs");
                }
            } else if (startMeasuringBtn.getText().equals(getString(R.string.stop_recording))) {
                hideParameters();
                toggleChosenOptions(true);
                showRecordingLayout();
                showFilesLayout();
                hideSuccessLayout();
                physilogManager.stopAllFilesStreaming();
                stopTimer();
                progress_sign.setVisibility(View.VISIBLE);
                hideStartMeasureButton();
            }
        }
    };

    private View.OnClickListener showShoeDialogListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ShoeFragment shoeFragment = new ShoeFragment();
            shoeFragment.show(getSupportFragmentManager(), "Dialog Fragment");
        }
    };

    private View.OnClickListener onStartAnalysing = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            startRecording();
        }
    };

    /**
     * Returns to the parameter view with freed slots, ready for another measurement.
     */
    private View.OnClickListener newMeasureListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            setUIByState(State.NEW_MEASURE);
        }
    };

    /**
     * Filters the report list by the client's name, so the client field must already be set
     * through setClient.
     */
    private View.OnClickListener viewReportListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(RunupActivity.this, ReportDisplay.class);
            // Filter by client name
            intent.putExtra("com.obvolor.app.obvolor.REPORTFILTER", RunupActivity.this.getClient().getName());
            intent.putExtra("com.obvolor.app.obvolor.appAction_1.activity.appName", appName);
            startActivity(intent);
        }
    };

    /**
     * Checks the slots rather than canDiscardOnBackPressed. After startRecording but before any
     * file name arrives, both slots are idle, yet onBackPressed still opens the discard dialog
     * because the flag is false.
     */
    private View.OnClickListener backHomeListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (readyToRecord1 && readyToRecord2) {
                RunupActivity.this.onBackPressed();
            } else {
                showDiscardFileDialog();
            }
        }
    };

    /**
     * Builds the default failure text followed by one line per error code. Each code is looked up
     * as a string resource named "run_" plus the code; code "x" reads run_x, and a missing
     * resource becomes "Unidentified error".
     */
    private void setErrorResponse(List<String> errorList) {

        String errorMsg = getResources().getString(R.string.report_failed_msg);
        if (errorMsg != null) {
            Console.debug("SETTING_ERRORS_DEFAULT_MESSAGE", errorMsg);
            errorMsgTextView.setText(errorMsg);
        } else {
            Console.warn("SETTING_ERRORS_DEFAULT_MESSAGE", "NULL");
        }
        if (errorList != null) {
            errorMsgTextView.append(" with errors:\n");

            StringBuilder stringBuilder = new StringBuilder();
            for (String error : errorList) {
                String errorText = Utils.getStringResourceByName("run_" + error, this);
                if (errorText == null) {
                    errorText = "Unidentified error";
                }
                stringBuilder.append(errorText).append("\n");
            }
            errorMsgTextView.append(stringBuilder.toString());
        }
    }

    /**
     * Any non-null list switches to the orange warning icon and appends one looked-up "run_"
     * resource per warning. Null gives the green check. The colour is resolved through the static
     * application context.
     */
    private void setSuccessResponse(List<String> warningList) {

        String successMsg = getResources().getString(R.string.measure_successfully_registered);
        if (successMsg != null) {
            Console.debug("SETTING_SUCCESS_DEFAULT_MESSAGE", successMsg);
            this.successMsg.setText(successMsg);
        } else {
            Console.warn("SETTING_SUCCESS_DEFAULT_MESSAGE", "NULL");
        }
        if (warningList != null) {
            this.successMsg.append(" with warnings:\n");

            successIcon.setImageResource(R.drawable.baseline_report_problem_black_48);
            successIcon.setColorFilter(ContextCompat.getColor(context, android.R.color.holo_orange_light), PorterDuff.Mode.SRC_IN);

            StringBuilder stringBuilder = new StringBuilder();
            for (String warning : warningList) {
                String warningText = Utils.getStringResourceByName("run_" + warning, this);
                stringBuilder.append(warningText).append("\n");
            }
            this.successMsg.append(stringBuilder.toString());

        } else {
            successIcon.setImageResource(R.drawable.ic_check_circle_black_48dp);
            successIcon.setColorFilter(ContextCompat.getColor(context, android.R.color.holo_green_light), PorterDuff.Mode.SRC_IN);
        }
    }

    private void showStartMeasureButton() {
        Console.debug("UI_CHANGES", "show start measure button");
        startMeasuringBtn.setVisibility(View.VISIBLE);
    }

    /**
     * GONE removes the button from the layout; startRecording uses INVISIBLE instead to keep its
     * space.
     */
    private void hideStartMeasureButton() {
        Console.debug("UI_CHANGES", "hide start measure button");
        startMeasuringBtn.setVisibility(View.GONE);
    }

    private void showNewMeasureButton() {
        Console.debug("UI_CHANGES", "show new measure button");
        newMeasure.setVisibility(View.VISIBLE);
    }

    private void hideNewMeasureButton() {
        Console.debug("UI_CHANGES", "new measure button");
        newMeasure.setVisibility(View.GONE);
    }

    private void hideProgressFeedback() {
        Console.debug("UI_CHANGES", "hide progress feedback");
        progress_sign.setVisibility(View.GONE);
    }

    private void hideSuccessLayout() {
        Console.debug("UI_CHANGES", "hide success layout");
        successView.setVisibility(View.GONE);
    }

    private void showSuccessLayout() {
        Console.debug("UI_CHANGES", "show success layout");
        successView.setVisibility(View.VISIBLE);
    }

    private void showParameters() {
        Console.debug("UI_CHANGES", "showing parameters");
        parametersLayout.setVisibility(View.VISIBLE);
    }

    private void showRecordingLayout() {
        Console.debug("UI_CHANGES", "showing recording layout");
        recordingLayout.setVisibility(View.VISIBLE);
    }

    private void hideRecordingLayout() {
        Console.debug("UI_CHANGES", "hiding recording layout");
        recordingLayout.setVisibility(View.GONE);
    }

    private void hideParameters() {
        Console.debug("UI_CHANGES", "hiding parameters");
        parametersLayout.setVisibility(View.GONE);
    }

    private void hideFilesLayout() {
        Console.debug("UI_CHANGES", "hiding files layout");
        filesLayout.setVisibility(View.GONE);
    }

    private void showFilesLayout() {
        Console.debug("UI_CHANGES", "showing files layout");
        filesLayout.setVisibility(View.VISIBLE);
    }

    private void showError() {
        Console.debug("UI_CHANGES", "showing error layout");
        failureView.setVisibility(View.VISIBLE);
    }

    private void hideError() {
        Console.debug("UI_CHANGES", "hiding error layout");
        failureView.setVisibility(View.GONE);
    }

    private void hideResultLayout() {
        Console.debug("UI_CHANGES", "hiding results layout");
        resultsLayout.setVisibility(View.GONE);
    }

    private void showResultLayout() {
        Console.debug("UI_CHANGES", "showing results layout");
        resultsLayout.setVisibility(View.VISIBLE);
    }

    /**
     * A null message falls back to the report-failed string resource.
     */
    private void setErrorMessage(String message) {
        String errorMessage = getResources().getString(R.string.report_failed_msg);
        if (message != null) {
            errorMessage = message;
        }
        errorMsgTextView.setText(errorMessage);
    }

    /**
     * Only REPORT_FAILED changes anything: it hides the recording and success views. Every other
     * state passes through untouched.
     */
    private void toggleResultState(State state) {
        switch (state) {
            case REPORT_FAILED:
                hideRecordingLayout();
                hideSuccessLayout();
                showError();
                break;
            case REPORT_SUCESS:
                break;
        }
    }

    /**
     * Sets which layouts are visible for each state. REPORT_FAILED keeps the file slots visible so
     * per-file statuses stay readable. Success hides them and shows the result with the
     * new-measure button. NEW_MEASURE resets the slots and shows the parameters, and INIT hides
     * the result layout.
     */
    private void setUIByState(State state) {
        switch (state) {
            case REPORT_FAILED:
                Console.log("RUNUP_STATE", "REPORT_FAILED");
                hideProgressFeedback();
                hideParameters();
                showError();
                showNewMeasureButton();
                showResultLayout();
                toggleResultState(State.REPORT_FAILED);
                break;
            case REPORT_SUCESS:
            case REPORT_SUCESS_WITH_WARNINGS:
                if (state.equals(State.REPORT_SUCESS)) {
                    Console.log("RUNUP_STATE", "REPORT_SUCCESS");
                } else if (state.equals(State.REPORT_SUCESS_WITH_WARNINGS)) {
                    Console.log("RUNUP_STATE", "REPORT_SUCESS_WITH_WARNINGS");
                }
                hideProgressFeedback();
                hideParameters();
                hideRecordingLayout();
                hideFilesLayout();
                hideError();
                showResultLayout();
                showSuccessLayout();
                showNewMeasureButton();
                toggleChosenOptions(true);
                break;
            case NEW_MEASURE:
                Console.log("RUNUP_STATE", "NEW_MEASURE");
                hideSuccessLayout();
                hideError();
                hideFilesLayout();
                hideNewMeasureButton();
                init_file_layout();
                showParameters();
                toggleChosenOptions(false);
                showRecordingLayout();
                break;
            case INIT:
                Console.log("RUNUP_STATE", "INIT");
                hideProgressFeedback();
                showParameters();
                hideResultLayout();
                hideNewMeasureButton();
                break;
        }
    }

    /**
     * The info button opens the account dialog in display mode with the user's id. The change
     * button opens it with the display flag false and no id. viewFiles gets no listener here.
     */
    private void clientAccountSetContentListener(ImageButton clientInformation, ImageButton changeClient, ImageButton viewAllReport, ImageButton viewFiles) {

        clientInformation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogFragment fragment = new ClientAccountFragment();
                Bundle bundle = new Bundle();
                bundle.putBoolean("com.obvolor.app.obvolor.clientExistsDisplay", true);
                bundle.putString("com.obvolor.app.obvolor.clientId", MainApplication.user.getId());
                fragment.setArguments(bundle);
                fragment.show(getSupportFragmentManager(), "Dialog Fragment");
            }
        });

        changeClient.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogFragment fragment = new ClientAccountFragment();
                Bundle bundle = new Bundle();
                bundle.putBoolean("com.obvolor.app.obvolor.clientExistsDisplay", false);
                fragment.setArguments(bundle);
                fragment.show(getSupportFragmentManager(), "Dialog Fragment");
            }
        });

        viewAllReport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(RunupActivity.this, ReportDisplay.class);
                // Filter by client name
                intent.putExtra("com.obvolor.app.obvolor.REPORTFILTER", RunupActivity.this.getClient().getName());
                intent.putExtra("com.obvolor.app.obvolor.appAction_1.activity.appName", appName);
                startActivity(intent);
            }
        });

        if (changeShoe != null) {
            changeShoe.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
        }
    }

    /**
     * The comment must be non-null because isEmpty is called on it. An empty comment shows the
     * placeholder; otherwise the text is prefixed for the indicator.
     */
    @Override
    public void onCommentFragmentInteraction(String comment) {
        Console.debug("RUNUP_ACTIVITY_ON_COMMENT_CHANGED", comment);
        this.remark = comment;
        if (this.remark.isEmpty()) {
            commentInstructions.setText("no comments have been set");
        } else {
            commentInstructions.setText("Comments : ".concat(this.remark));
        }
    }


    /**
     * Returns false in every case, whatever the state of the sensors or slots.
     */
    boolean canStart() {
        return false;
    }
}
