/*
 * Runs one walking (GUGA) measure from the choice of parameters to the display of its report,
 * driven mostly by local broadcasts from the Physilog layer and the server layer. Pressing start
 * with two connected Physilogs builds a ReportRequestStructure from the check boxes and the number
 * picker, then starts streaming on both sensors. Progress, file-name, state and file-generated
 * broadcasts fill two file slots, each matched by device name, and every finished file is sent to
 * the server for a signed upload. Authorised uploads store object keys in the request; once both
 * uploads answer 200, the request and the comment are posted, and the reply selects the success,
 * warning or error view. The readyToRecord flags, the upload flags and canDiscardOnBackPressed are
 * the state these callbacks share, and they also decide whether leaving the screen asks to discard
 * files.
 */
package com.obvolor.app.obvolor.applications.Measure;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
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
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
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
import com.obvolor.app.obvolor.MainApplication;
import com.obvolor.app.obvolor.R;
import com.obvolor.app.obvolor.applications.Comment.CommentFragment;
import com.obvolor.app.obvolor.applications.Report.ReportDisplay;
import com.obvolor.app.obvolor.applications.Report.ReportRequestStructure;
import com.obvolor.app.obvolor.applications.Utilities.Console;
import com.obvolor.app.obvolor.applications.Utilities.Utils;
import com.obvolor.lib.physilog.Physilog;
import com.obvolor.lib.physilog.PhysilogManager;
import com.shawnlin.numberpicker.NumberPicker;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * This activity drives a GUGA walking measure: it lets the user choose the measure parameters,
 * records with two connected Physilogs, follows the streaming and upload of the recorded files,
 * requests the report from the server and displays its outcome (success, warning or error).
 * It also lets the user add a comment to the measure and manage the measured subject.
 *
 * {@link PhysilogManager} to manage the Physilogs and their file streaming,
 * {@link ServerInteraction} for building and executing server requests.
 */
public class WalkingActivity extends FragmentActivity implements DiscardFileDialogFragment.DiscardFileDialogListener,
        CommentFragment.OnCommentFragmentInteractionListener {

    //variable declarations
    private static Context context;
    private ImageView backHome;
    /**
     * The four main layouts are switched between visible and gone to move the screen through its
     * phases: parameters, recording with files, and summary. The three message groups are shown
     * one at a time by showErrorGroup, showWarningGroup and showSuccessGroup.
     */
    private LinearLayout successLayout, errorMessageGroup, successMessageGroup, warningMessageGroup;
    private LinearLayout fileView1, fileView2, recordingLayout, filesLayout, parametersLayout;
    /**
     * The views ending in 1 and 2 form two file slots. A slot's title holds the device name of the
     * Physilog it follows, and every file receiver picks its slot by comparing against that title
     * text.
     */
    private TextView fileProgress1, fileProgress2, fileTitle1, fileTitle2, fileStatus1,
            fileStatus2, instruction, errorMessage, commentInstructions, warningMessage;
    private ImageButton viewAllReport, changeClient, clientInformation, viewFiles;
    private ProgressBar progress_sign;
    private Button startMeasureBtn, newMeasureBtn, changeShoeSizeBtn, viewReportBtn, newMeasurePostErrorBtn;
    private CheckBox discardInit, discardTurn, shoeSize;
    private NumberPicker diNumberPicker;
    private ImageView warningIcon;
    private Handler mHandler;
    /**
     * Kept so that a running countdown can be cancelled when a new one replaces it, and when the
     * activity is destroyed.
     */
    private CountDownTimer initInstructionTimer;
    private SharedPreferences sharedPref;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Request code compared in onRequestPermissionsResult to pick out the location permission
     * answer.
     */
    private static final int PERMISSION_REQUEST_COARSE_LOCATION = 1;
    /**
     * True while the matching slot has no file being streamed. Set false when a device takes the
     * slot in broadcastReceiverFileName, and true again when its file is generated or when
     * init_file_layout resets the slots. Both true means no transfer is in progress.
     */
    private boolean readyToRecord1, readyToRecord2;
    /**
     * Comment text received from the comment fragment. It starts empty and is sent along with the
     * report request in broadcastReceiverFileUploadUpdate.
     */
    private String appName, remark = "";
    /**
     * Request code compared in onActivityResult to recognise the answer to the Bluetooth enable
     * request.
     */
    private final int BT_REQUEST_ENABLE = 1;
    /**
     * Set only by a 200 upload reply for the matching slot and cleared by init_file_layout. The
     * report is requested once both are true.
     */
    boolean fileUploaded1 = false, fileUploaded2 = false;
    /**
     * Created anew on each start from the chosen parameters. The two object keys are added to it
     * as upload authorisations arrive, and it is then posted for the report.
     */
    ReportRequestStructure reportRequest;
    /**
     * failedCount counts refused upload authorisations in the current measure and is reset to 0 on
     * each start. expectedUploads is the count at which all uploads are treated as failed.
     */
    private int failedCount = 0, expectedUploads = 2, ObvoLorRed, darkBlue;
    private PhysilogManager physilogManager;
    /**
     * The available-Physilogs panel. In portrait layouts it is hidden at start and toggled by the
     * show and done buttons.
     */
    private Fragment fragmentPhysilog;
    private Button showPhysilogDoneButton;
    private ImageButton showPhysilogButton;
    private TextView shoeSizeParamsText;
    /**
     * Shows the stopwatch. Hidden by resetTimer and made visible by the countdown's first tick.
     */
    TextView timerTV;


    ////stop watch variables start
    long MillisecondTime, StartTime, TimeBuff, UpdateTime = 0L;
    /**
     * Derived from UpdateTime on each stopwatch pass. Minutes is not wrapped, so past 99 minutes
     * it takes more than two digits.
     */
    int Seconds, Minutes, MilliSeconds;

    /**
     * Read by mRunnable on every pass. Clearing it ends the loop even when a pass has already
     * started.
     */
    private boolean mStarted = false;

    /**
     * False from the start of a measure until a report reply arrives or the user confirms
     * discarding. While false, onBackPressed opens the discard dialog instead of leaving.
     */
    private boolean canDiscardOnBackPressed = true;

    /**
     * This method declares and initialises the activity. It:
     * - declares the content view of the activity
     * - gets the graphic elements of the activity
     * - chooses the orientation and whether the subject tab is shown
     * - sets up the panel of available Physilogs
     * - registers all the needed broadcasts for the activity to work properly
     * - initialises the layout of the activity
     * - opens the subject selection dialog
     *
     * @param savedInstanceState : information given from a previous state of the activity, passed on to the parent class.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.walking_activity); //declare layout to use here

        //keeping the screen: keep on
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        ///settings for orientation
        boolean portraitOnly = getResources().getBoolean(R.bool.report_portrait_only);
        // Follows the same resource flag as the orientation: the Subject tab is only added in
        // portrait layouts.
        boolean client_tab_visible ;
        if (portraitOnly) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            client_tab_visible = true;
        }else{
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            client_tab_visible = false;
        }

        // The application context is stored in a static field, so this field does not hold on to
        // the activity itself.
        context = getApplicationContext();
        // A shared manager instance, so the connected Physilogs and their streaming state belong
        // to it rather than to this activity.
        physilogManager = PhysilogManager.getInstance(context);

        // getPreferences is private to this activity. Here it is only read for the how-to flag.
        sharedPref = getPreferences(Context.MODE_PRIVATE);
        //app name passed by the launching activity
        Intent action = getIntent();
        // Passed on unchanged to ReportDisplay in viewAllReportsActivity.
        appName = action.getStringExtra("com.obvolor.app.obvolor.appAction_1.activity.appName");

        darkBlue = ContextCompat.getColor(getApplicationContext(), R.color.obvolor_darkblue);
        ObvoLorRed = ContextCompat.getColor(getApplicationContext(), R.color.obvoLorRed);

        //observe go home
        backHome = (ImageView) findViewById(R.id.measure_menu_logoHome);
        backHome.setOnClickListener(backHomeListener);

        // The screen starts in the parameter phase: the recording and parameter views are visible,
        // and the files and summary views are hidden.
        instruction = (TextView) findViewById(R.id.text_runup_indication);
        successLayout = (LinearLayout) findViewById(R.id.success_view);
        successLayout.setVisibility(View.GONE);
        recordingLayout = (LinearLayout) findViewById(R.id.recording_view);
        recordingLayout.setVisibility(View.VISIBLE);
        filesLayout = (LinearLayout) findViewById(R.id.file_view);
        filesLayout.setVisibility(View.GONE);
        parametersLayout = (LinearLayout) findViewById(R.id.parameters_layout);
        parametersLayout.setVisibility(View.VISIBLE);

        discardTurn = (CheckBox) findViewById(R.id.discard_turn_checkBox);
        discardInit = (CheckBox) findViewById(R.id.discard_init_checkbox);
        shoeSize = (CheckBox)findViewById(R.id.shoe_size_checkbox);
        shoeSizeParamsText = (TextView) findViewById(R.id.subject_shoe_size_params_txt);
        changeShoeSizeBtn = (Button) findViewById(R.id.edit_subject_btn);
        changeShoeSizeBtn.setOnClickListener(onChangeSizeClicked);

        diNumberPicker = (NumberPicker) findViewById(R.id.di_number_picker);

        progress_sign = (ProgressBar) findViewById(R.id.progress);
        progress_sign.setVisibility(View.GONE);

        startMeasureBtn = (Button) findViewById(R.id.start_measure);
        startMeasureBtn.setOnClickListener(onStartClicked);

        newMeasureBtn = (Button) findViewById(R.id.new_measure_btn);
        newMeasureBtn.setOnClickListener(onNewMeasureClick);

        viewReportBtn = (Button) findViewById(R.id.button_view_report);
        viewReportBtn.setOnClickListener(onViewReportClick);

        fileView1 = (LinearLayout) findViewById(R.id.file_view_1);
        fileView2 = (LinearLayout) findViewById(R.id.file_view_2);

        fileProgress1 = (TextView) findViewById(R.id.file_progress_1);
        fileProgress2 = (TextView) findViewById(R.id.file_progress_2);

        fileTitle1 = (TextView) findViewById(R.id.file_title_1);
        fileTitle2 = (TextView) findViewById(R.id.file_title_2);

        fileStatus1 = (TextView) findViewById(R.id.file_status_1);
        fileStatus2 = (TextView) findViewById(R.id.file_status_2);

        // Needs the file views and startMeasureBtn found above. It also sets the record and upload
        // flags to their idle values before any broadcast can arrive.
        init_file_layout();

        // Finds the error views now, so that a report reply handled later can fill them. If the
        // container is missing, showGUGAErrorFromReport tries this again.
        initFailedReportDisplayResources();

        initWarningGroupResources();

        successMessageGroup = (LinearLayout) findViewById(R.id.success_container);

        //let the user know how to measure
        ImageButton howToButton = (ImageButton) findViewById(R.id.measure_howto);
        howToButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                FragmentManager manager = getSupportFragmentManager();
                HowToFragment dialog = new HowToFragment();
                dialog.show(manager, "Dialog Fragment");
            }
        });
        // The how-to dialog opens on its own unless the stored flag is true. With no stored value,
        // the default false opens it.
        if(!sharedPref.getBoolean("com.obvolor.app.obvolor.HOWTO", false)) {
            howToButton.performClick();
        }

        // Needs physilogManager and instruction, which are both set above. It shows how many
        // Physilogs are already connected.
        updateInstructionMessage();

        fragmentPhysilog = getSupportFragmentManager().findFragmentById(R.id.available_physilogs_fragment);

        FragmentManager fragmentManager = getSupportFragmentManager();

        //set up the physilog display manager
        if(getResources().getBoolean(R.bool.report_portrait_only)) {
            // Only portrait layouts have the show and done buttons. The hide transaction below
            // depends on the fragment having been found above.
            showPhysilogButton = (ImageButton)findViewById(R.id.show_physilogs);
            showPhysilogDoneButton = (Button)findViewById(R.id.show_physilogs_done);
            showPhysilogDoneButton.setOnClickListener(showPhysilogDoneButtonListener);
            showPhysilogButton.setOnClickListener(showPhysilogButtonListener);
            // the physilog panel stays hidden until the user asks for it
            fragmentManager.beginTransaction().setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out).hide(fragmentPhysilog).commit();
        }

        //should register the broadcast for action i want to have access to
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // Registered before the subject dialog opens, so the ON_SET_GUGA_CLIENT broadcast sent
        // when a subject is saved already reaches onGugaClientSavedEvent.
        registerBroadcasts();


        //manager client loading and displaying
        clientInformation = ((ImageButton)findViewById(R.id.subjectSettings_info));
        changeClient = ((ImageButton)findViewById(R.id.subjectSettings_changeAccount));
        viewAllReport = ((ImageButton)findViewById(R.id.subjectSettings_report));
        viewFiles = (ImageButton)findViewById(R.id.subjectSettings_files);
        clientAccountSetContentListener(clientInformation,changeClient, viewAllReport, viewFiles);
		
        // The subject selection dialog opens every time the activity is created.
        openClientAccountForChoosing();

        //stopwatch state
        MillisecondTime = 0L ;
        StartTime = 0L ;
        TimeBuff = 0L ;
        UpdateTime = 0L ;
        Seconds = 0 ;
        Minutes = 0 ;
        MilliSeconds = 0 ;

        timerTV = (TextView)findViewById(R.id.timer_tv);
        // timerTV has just been found, so resetTimer can set it to zero and hide it until the
        // countdown shows it again.
        resetTimer();

        // Created on the thread running onCreate, which is the main thread. This way mRunnable
        // updates timerTV on the UI thread.
        mHandler = new Handler();


        commentInstructions = (TextView)findViewById(R.id.comment_tv);

        TabHost tabs = (TabHost) findViewById(R.id.tab_host_walk);
        // TabHost.setup must be called before addTab when the TabHost is found by id rather than
        // supplied by a TabActivity.
        tabs.setup();

        // The tab order is Subject (portrait only), Parameters, then Comment. The Subject tab must
        // be added first to come first.
        if (client_tab_visible) {
            TabHost.TabSpec spec = tabs.newTabSpec("CLIENT_TAB_WALK");
            spec.setContent(R.id.tab_subject_walk);
            spec.setIndicator("Subject");
            tabs.addTab(spec);
        }

        TabHost.TabSpec spec = tabs.newTabSpec("PARAMS_TAB_WALK");
        spec.setContent(R.id.tab_parameters_walk);
        spec.setIndicator("Parameters");
        tabs.addTab(spec);

        TabHost.TabSpec comment = tabs.newTabSpec("COMMENTS_TAB_WALK");
        comment.setContent(R.id.tab_comments_walk);
        comment.setIndicator("Comment");
        tabs.addTab(comment);


    }


    //Below are the code blocks to handle the failure, warning and success report of the GUGA test
    //the main point is to show the user that something went wrong
    //     ~~~~~ UI features for reporting ~~~~~~
    private void reInitWarningGroup() {
        // Called at every press of the start or stop button, so a warning from an earlier report
        // does not stay on screen.
        initWarningGroup();
    }

    private void initWarningGroup() {
        warningMessageGroup.setVisibility(View.GONE);
        warningMessage.setText("");
    }

    /**
     * Finds the warning group and its children. If the group is absent, the children stay null,
     * and showGUGAWarningsFromReport checks warningMessage for that case.
     */
    private void initWarningGroupResources() {
        warningMessageGroup = (LinearLayout) findViewById(R.id.warning_group);
        if (warningMessageGroup != null) {
            warningMessage = (TextView) warningMessageGroup.findViewById(R.id.report_warning_message);
            warningIcon = (ImageView) warningMessageGroup.findViewById(R.id.image_warning);
            initWarningGroup();
        }else{
            Console.error("FAILED_RESOLVING_RESOURCES", "resource warning_group could not be found, and child views have not been initialised");
        }
    }

    /**
     * Turns a report error into text through a string resource named "guga_" followed by the error
     * id. For an id "E7", the lookup is guga_E7; if no such resource exists, guga_E_UNIDENTIFIED
     * is formatted with "guga_E7".
     */
    private void showGUGAErrorFromReport(JSONObject error) {
        try{
            String errorId = "guga_" + error.getString("id");
            String errorInfo = Utils.getStringResourceByName(errorId, WalkingActivity.this);
            String supportMessage = Utils.getStringResourceByName("const_support_msg", WalkingActivity.this);
            // A known error gets its text followed by the support message, each on a new line. An
            // unknown one gets only the generic text.
            String errorText = errorInfo != null ? "\n" + errorInfo + "\n" + supportMessage : getString(R.string.guga_E_UNIDENTIFIED, errorId);
            // display error message and hide success message
            if (errorMessage == null) {
                initFailedReportDisplayResources();
            }
            errorMessage.setText(errorText);
            showErrorGroup();
        } catch (JSONException e) {
            Console.error("JSONARRAY_EXCEPTION", e.getLocalizedMessage());
        }
    }

    /**
     * reinitialises the error message layout to an initialised state
     */
    private void reInitErrorGroup() {
        initErrorGroup();
    }

    /**
     * initialises subviews of the error message layout to an initialised state, hiding it and clearing displayed information
     */
    private void initErrorGroup() {
        // clear data
        errorMessageGroup.setVisibility(View.GONE);
        errorMessage.setText("");
    }

    /**
     * display the error messages and hides other displayed messages
     */
    private void showErrorGroup() {
        // Each show method also hides the recording layout, so that only the report outcome stays
        // visible.
        recordingLayout.setVisibility(View.GONE);
        successMessageGroup.setVisibility(View.GONE);
        warningMessageGroup.setVisibility(View.GONE);
        errorMessageGroup.setVisibility(View.VISIBLE);
    }

    /**
     * display the warning messages and hides other displayed messages
     */
    private void showWarningGroup() {
        recordingLayout.setVisibility(View.GONE);
        successMessageGroup.setVisibility(View.GONE);
        warningMessageGroup.setVisibility(View.VISIBLE);
        errorMessageGroup.setVisibility(View.GONE);
    }

    /**
     * display the success message and hides other displayed messages
     */
    private void showSuccessGroup() {
        recordingLayout.setVisibility(View.GONE);
        successMessageGroup.setVisibility(View.VISIBLE);
        warningMessageGroup.setVisibility(View.GONE);
        errorMessageGroup.setVisibility(View.GONE);
    }

    /**
     * initialises the error display resources,hiding it and clearing its displays
     */
    private void initFailedReportDisplayResources() {
        // Also wires the new-measure button inside the error container. That button restores the
        // recording view and clears the error.
        errorMessageGroup = (LinearLayout) findViewById(R.id.error_container);
        if (errorMessageGroup != null) {
            errorMessage = (TextView) errorMessageGroup.findViewById(R.id.report_error_message);
            newMeasurePostErrorBtn = (Button) errorMessageGroup.findViewById(R.id.button_new_measure_posterror);
            newMeasurePostErrorBtn.setOnClickListener(newMeasurePostErrorListener);
            initErrorGroup();
        }else{
            Console.error("FAILED_RESOLVING_RESOURCES", "resource error_container could not be found, and child report_error_message has not been initialised");
        }
    }


            /*
            =============================  stop watch methods start ==========================================   */


    private void startTimer() {
        Console.debug("WALK_ACTIVITY", "STARTING TIMER");
        // StartTime is the origin that mRunnable measures from. Posting with no delay runs the
        // first update on the next pass of the main loop.
        StartTime = SystemClock.uptimeMillis();
        mStarted = true;
        mHandler.postDelayed(mRunnable, 0);
    }

    private void stopTimer() {
        Console.debug("WALK_ACTIVITY", "STOPPING TIMER");
        // Clearing mStarted stops a pass that is already running from re-posting, and
        // removeCallbacks drops a pass that is still queued.
        mStarted = false;
        mHandler.removeCallbacks(mRunnable);
    }


    private void resetTimer() {
        Console.debug("WALK_ACTIVITY", "RESETTING TIMER");
        // timerTV is found late in onCreate. The check keeps any call made before then from
        // failing.
        if (timerTV != null) {
            timerTV.setText("00:00:00");
            timerTV.setVisibility(View.GONE);
        }else{
            Console.debug("WALK_ACTIVITY", "timer text filed is still null");
        }
    }

    /** handling the stop watch task */
    private final Runnable mRunnable = new Runnable() {

        // Worked example: UpdateTime = 75432 ms gives Seconds = 75, then Minutes = 1 and Seconds =
        // 15, and MilliSeconds = 432. The display reads "01:15:432".
        public void run() {

            if(mStarted) {
                MillisecondTime = SystemClock.uptimeMillis() - StartTime;
                UpdateTime = TimeBuff + MillisecondTime;
                Seconds = (int) (UpdateTime / 1000);
                Minutes = Seconds / 60;
                Seconds = Seconds % 60;
                MilliSeconds = (int) (UpdateTime % 1000);
                String timerDisplay = "" + String.format("%02d", Minutes) + ":" + String.format("%02d", Seconds) + ":" + String.format("%03d", MilliSeconds);
                timerTV.setText(timerDisplay);
                // Re-posted with zero delay, so the display refreshes on every pass of the main
                // loop for as long as mStarted holds.
                mHandler.postDelayed(this, 0);
            }
        }
    };

    /*
              =======================   end of stop watch methods  ======================================= */

    /**
     * updates the instruction according to the number of connected Physilogs
     */
    private void updateInstructionMessage() {
        // Three cases by count. Fewer than two asks for two, more than two asks for two only, and
        // exactly two invites the start. With one connected, the text ends "you are connected to 1
        // Physilogs".
        int NbrPhysilog = physilogManager.getNumberConnectedPhysilog();
        if (NbrPhysilog < 2) {
            instruction.setText("Please connect to 2 physilogs.\n Currently, you are connected to " + NbrPhysilog + " Physilogs");
        } else if (NbrPhysilog > 2) {
            instruction.setText("Please connect to 2 physilogs only.\n Currently, you are connected to " + NbrPhysilog + " Physilogs");
        } else {
            instruction.setText("Select your parameters and start the measure");
        }
    }


    /**
     * resets the file displays and the recording and upload flags
     */
    public void  init_file_layout(){
        // Called on start, on a new measure, on an aborted measure and on a failed report reply.
        // It empties both slots and hides them, so the next device announcements fill slot 1
        // first.
        fileProgress1.setText("-");
        fileProgress2.setText("-");
        fileTitle1.setText("-");
        fileTitle2.setText("-");
        fileStatus1.setText(" ");
        fileStatus2.setText(" ");
        fileView1.setVisibility(View.GONE);
        fileView2.setVisibility(View.GONE);
        // Both slots become free and neither file counts as uploaded, so upload replies from an
        // earlier measure cannot complete this one.
        readyToRecord1 = true;
        readyToRecord2 = true;
        fileUploaded1 = false;
        fileUploaded2 = false;
        // The start button is shown again, even when an abort happened while it was hidden.
        startMeasureBtn.setVisibility(View.VISIBLE);
        updateInstructionMessage();
    }



    private void setFailedUpload() {

        // The spinner is hidden and the toast shown only when the count reaches expectedUploads
        // (2). With a single refusal, only that slot's texts change.
        failedCount++;
        if (failedCount == expectedUploads){
            progress_sign.setVisibility(View.GONE);
            Toast.makeText(getApplicationContext(), "Failed to upload files", Toast.LENGTH_LONG).show();
        }
    }



    //                    =================== broadcast receiver from physilogs=====================
    BroadcastReceiver broadcastReceiverPhysilogDisconnected = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Both flags true means no file is being streamed, so only the connection count is
            // refreshed. Otherwise the running measure is stopped, and the screen returns to its
            // idle slot state with an abort message.
            if (readyToRecord1 && readyToRecord2){

                updateInstructionMessage();


            }else {
                physilogManager.getPhysilogs();
                // Streaming stops on every Physilog, and the stopwatch stops before the slots are
                // cleared.
                physilogManager.stopAllFilesStreaming();
                stopTimer();
                init_file_layout();
                instruction.setText("Measure aborted: Physilog disconnected before finishing the transfer.");
                startMeasureBtn.setVisibility(View.VISIBLE);
            }
        }
    };

    /**
     * this method displays a countdown and then starts the stopwatch
     */
    private void showInitInstruction(){
        instruction.setVisibility(View.VISIBLE);
        // Five seconds with one-second ticks. Ticks show 3, 2 and 1, then "GO" starts the
        // stopwatch, and onFinish sets the recording text.
        // Both sensors' first progress can arrive before the first tick changes the text, so a
        // countdown still running is replaced rather than run twice.
        if (initInstructionTimer != null) {
            initInstructionTimer.cancel();
        }
        initInstructionTimer = new CountDownTimer(5000,1000){
            // counter belongs to each timer instance, so a countdown that replaces another starts
            // again from 3.
            int counter = 3;
            public void onTick (long millisUntilFinished){
                if (counter==3){//make the time display visible
                    timerTV.setVisibility(View.VISIBLE);

                }
                // Trace by tick: counter 3 also makes the timer visible. Counter 0 shows GO and
                // starts the stopwatch. Below 0, a tick changes nothing.
                if (counter > 0) {
                    instruction.setText(" "+counter+" ");
                }else if (counter == 0){
                    instruction.setText("GO");
                    startTimer() ;
                }
                counter--;
            }
            // Runs once the five seconds end, replacing GO with the recording message while the
            // stopwatch keeps running.
            public void onFinish(){
                instruction.setText("Recording data...");
            }
        }.start();
    }


    BroadcastReceiver broadcastReceiverInternetDisconnected = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // The same abort rule as a Physilog disconnection: the measure is stopped only while a
            // slot is busy.
            if (readyToRecord1 && readyToRecord2){
                updateInstructionMessage();

            }else {
                physilogManager.getPhysilogs();
                physilogManager.stopAllFilesStreaming();
                stopTimer();
                init_file_layout();
                instruction.setText("Measure aborted: Not connected to the internet.");
                startMeasureBtn.setVisibility(View.VISIBLE);

            }
            // The toast is shown in both cases, whether or not a measure was aborted.
            Toast.makeText(getApplicationContext(), "Please make sure that you are connected to the internet", Toast.LENGTH_LONG).show();
        }
    };


    BroadcastReceiver broadcastReceiverSensorSettingsValue = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Sent with the settings a Physilog reports. Each value is compared with the one set
            // expected for the gait test.
            Bundle dataBundle = intent.getExtras();
            BluetoothDevice device = (BluetoothDevice) dataBundle.get("BluetoothDevice");
            int accFreq = dataBundle.getInt("AccFreq");
            int gyroFreq = dataBundle.getInt("GyroFreq");
            int accRange = dataBundle.getInt("AccG");
            int gyroRange = dataBundle.getInt("GyroG");
            int baroFreq = dataBundle.getInt("BaroFreq");

            // Any single value differing from the expected set opens the dialog. The dialog text
            // tells the user which settings to apply.
            if (!(accFreq == 128 && gyroFreq == 128 && accRange == 8 && gyroRange == 1000 && baroFreq == -1)) {


                Console.error("BADLY_CONFIGURED_SENSOR", "Physilog is not properly configured");

                AlertDialog.Builder alertdialog = new AlertDialog.Builder(WalkingActivity.this, R.style.myDialog);

                alertdialog.setTitle(" The Physilog " + device.getName() + " is not configured correctly for the gait test");
                alertdialog.setMessage("Please set your Physilog to: \n" +
                        "Acc. freq = 128Hz - Acc. range = 8g \n" +
                        "Gyro. freq = 128Hz  - Gyro. range = 1000 \u00ba/s \n" +
                        "Baro = OFF ");

                // OK only closes the dialog. The work happens in the dismiss listener below.
                alertdialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

                // Any dismissal goes through onBackPressed. During a measure, this opens the
                // discard dialog instead of leaving.
                alertdialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        onBackPressed();
                    }
                });

                alertdialog.show();

            }
        }
    };

    BroadcastReceiver broadcastReceiverNewPhysilogConnected = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateInstructionMessage();
        }
    };

    BroadcastReceiver broadcastReceiverS3Update = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Console.info("RECEIVER_S3_UPDATE", "...");
            // The answer to getSignedUpload for one file. It is matched to a slot when the file
            // name contains that slot's title text, and slot 1 is checked first.
            Bundle dataBundle = intent.getExtras();
            String filePath = dataBundle.getString("filePath");
            String objectKey = dataBundle.getString("objectKey");
            String response = dataBundle.getString("response");

            // Keeps only the part after the last slash. For a path ending in /rec.bin, fileName is
            // rec.bin.
            String fileName = filePath.substring(filePath.lastIndexOf("/") + 1);

            if (fileName.contains(fileTitle1.getText().toString())) {
                // A reply of "200" means the upload was authorised. The returned object key is
                // kept in reportRequest so that the report can find the file.
                if (response.equals("200")) {
                    fileProgress1.setText("Uploading to server...");
                    reportRequest.setObjectKey1(objectKey);
                    fileStatus1.setText("Authorization granted");
                } else {
                    fileProgress1.setText("Upload  aborted");
                    fileStatus1.setText("Authorization refused");
                    instruction.setText("Unable to upload the recorded files to the server");
                    // A refused authorisation counts toward the failure total that hides the
                    // spinner.
                    setFailedUpload();
                }
            } else if (fileName.contains(fileTitle2.getText().toString())) {
                if (response.equals("200")) {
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


    BroadcastReceiver broadcastReceiverFileUploadUpdate = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Console.debug("BROADCAST_RECEIVER_file_upload_update", "checking if both file uploads were successful");
            Bundle dataBundle = intent.getExtras();
            // Comes after an authorised upload finishes. It is matched to a slot in the same way
            // as the authorisation reply.
            String response = dataBundle.getString("response");
            String filePath = dataBundle.getString("filePath");
            String fileName = filePath.substring(filePath.lastIndexOf("/") + 1);

            if (fileName.contains(fileTitle1.getText().toString())) {
                if (response.equals("200")) {
                    // Only a "200" reply marks the slot as uploaded. Any other reply leaves the
                    // flag false, so no report is requested.
                    fileUploaded1 = true;
                    fileProgress1.setText("successfully uploaded");
                } else {
                    fileProgress1.setText("upload to the database failed");
                    instruction.setText("Unable to generate the report");
                }
            } else if (fileName.contains(fileTitle2.getText().toString())) {
                if (response.equals("200")) {
                    fileUploaded2 = true;
                    fileProgress2.setText("successfully uploaded");
                } else {
                    fileProgress2.setText("upload to the database failed");
                    instruction.setText("Unable to generate the report");
                }
            }
            // The report is requested once the second slot succeeds, in either order, since both
            // flags must be true.
            if (fileUploaded1 && fileUploaded2) {
                Console.debug("BROADCAST_RECEIVER_file_upload_update", "request report generation");
                instruction.setText(getString(R.string.generating_report));
                // The current user's id is sent as the bearer id with the report request.
                String bearerId = MainApplication.user.getId();
                context.getSharedPreferences("com.obvolor.app.obvolor.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE);
                Client gugaClient = MainApplication.user.getGugaClient();
                // Posts the request with both object keys, the current subject and the comment
                // remark. The answer arrives as the report_request broadcast.
                ServerInteraction.postReport(reportRequest, bearerId, gugaClient, remark);
            }
        }
    };

    BroadcastReceiver broadcastReceiverReportRequest = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any reply ends the measure's need for its files, so leaving no longer asks to
            // discard them. The spinner is hidden in every case.
            canDiscardOnBackPressed = true;
            progress_sign.setVisibility(View.GONE);
            Bundle dataBundle = intent.getExtras();
            String response = dataBundle.getString("response");
            String json_response = dataBundle.getString("json_response");
            // "200" is handled as a report, which may still carry a warning. Any other response is
            // searched for an error entry.
            if(response.equals("200")){
                reportReceived(json_response);
            } else{
                // The first error found in the GUGA part of the reply sets the error text. Without
                // one, only a log line records the reply.
                JSONObject error = ReportController.findError(ReportController.extractGUGAReportFromServerJsonResponse(json_response));
                if(error != null) {
                    Console.error("ERROR_FOUND", "in report response with id: " + error.optString("id"));
                    showGUGAErrorFromReport(error);
                } else {
                    Console.info("NO_ERROR_FOUND", "no specified error in report response");
                }
                // After a failed reply, the parameters view and idle slots come back, so a new
                // measure can start.
                parametersLayout.setVisibility(View.VISIBLE);
                init_file_layout();
            }
        }
    };

    BroadcastReceiver broadcastReceiverFileName = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle dataBundle = intent.getExtras();
            BluetoothDevice device = (BluetoothDevice) dataBundle.get("BluetoothDevice");
            String fileName = dataBundle.getString("name");

            // The first device announced takes slot 1 and the next takes slot 2. Once both slots
            // are visible, further announcements are ignored.
            if (fileView1.getVisibility()==View.GONE) {
                fileView1.setVisibility(View.VISIBLE);
                fileTitle1.setText(device.getName());
                readyToRecord1 = false; //record is unavailable because a file is being streamed
            }else if (fileView2.getVisibility()==View.GONE) {
                fileView2.setVisibility(View.VISIBLE);
                fileTitle2.setText(device.getName());
                readyToRecord2 = false;
            }
        }
    };

    BroadcastReceiver broadcastReceiverStateChanged = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle dataBundle = intent.getExtras();
            BluetoothDevice device = (BluetoothDevice) dataBundle.get("BluetoothDevice");
            byte newState = dataBundle.getByte("new_state");

            switch (newState){
                case Physilog.STATE_STANDBY_OFF:
                    // The button goes back to start and the timer is reset only while neither slot
                    // is busy, so this state during a transfer leaves the screen alone.
                    if (readyToRecord1 && readyToRecord2){
                        startMeasureBtn.setText(getString(R.string.start_recording));
                        resetTimer();
                    }
                    break;
                case Physilog.STATE_PHYSILOG_ON_FILE:
                    // Keeps the label in step with a Physilog that is recording to file.
                    startMeasureBtn.setText(getString(R.string.stop_recording));
                    break;
                case Physilog.STATE_FILE_TRANSFER:
                    // During the transfer, the button is hidden so the user cannot start or stop
                    // mid-transfer.
                    instruction.setText(getString(R.string.finalize_recording));
                    startMeasureBtn.setVisibility(View.INVISIBLE);
                    break;
            }
        }
    };

    BroadcastReceiver broadcastReceiverFileStreamProgress = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle dataBundle = intent.getExtras();
            BluetoothDevice device = (BluetoothDevice) dataBundle.get("BluetoothDevice");
            int progress = dataBundle.getInt("progress");

            // The slot is found by its title containing the device name, which
            // broadcastReceiverFileName stored there.
            if (fileTitle1.getText().toString().contains(device.getName())) {
                fileProgress1.setText(progress+"%");
            }else if (fileTitle2.getText().toString().contains(device.getName())) {
                fileProgress2.setText(progress+"%");
            }

            // The countdown starts only while the instruction still reads exactly the text set by
            // onStartClicked. The first tick replaces that text, so later progress broadcasts do
            // not match again.
            if(instruction.getText().equals("Synchronizing Physilogs...")){
                // Shows the button again, which onStartClicked relabelled as stop, so the user can
                // end the recording.
                startMeasureBtn.setVisibility(View.VISIBLE);
            showInitInstruction();
            }
        }
    };

    BroadcastReceiver broadcastReceiverFileGenerated = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle dataBundle = intent.getExtras();
            BluetoothDevice device = (BluetoothDevice) dataBundle.get("BluetoothDevice");
            int progress = dataBundle.getInt("progress");

            // A finished file frees its slot and asks the server for a signed upload of the file's
            // path. The answer comes back as the s3_update broadcast.
            if (fileTitle1.getText().toString().contains(device.getName())) {
                fileStatus1.setText("File successfully received\n" + " requesting authorization from the server...");
                fileProgress1.setText(progress + "%");
                readyToRecord1 = true;
                ServerInteraction.getSignedUpload(physilogManager.getPhysilog(device).getFilePath());

            } else if (fileTitle2.getText().toString().contains(device.getName())) {
                fileStatus2.setText("File successfully received\n" + " requesting authorization from the server...");
                fileProgress2.setText(progress + "%");
                readyToRecord2 = true;
                ServerInteraction.getSignedUpload(physilogManager.getPhysilog(device).getFilePath());
            }
        }
    };
    //                               ==================broadcast receivers ends ====================

    private View.OnClickListener newMeasurePostErrorListener = new View.OnClickListener() {
        @Override
        public void onClick (View view){
            // Returns from the error view to the recording view. reInitErrorGroup then hides and
            // empties the error group.
            recordingLayout.setVisibility(View.VISIBLE);
            errorMessageGroup.setVisibility(View.GONE);
            reInitErrorGroup();
        }
    };

    private View.OnClickListener showPhysilogButtonListener = new View.OnClickListener() {
        @Override
        public void onClick (View view){
            // Shows the Physilog panel with a fade and swaps the show button for the done button.
            // Only portrait layouts wire this listener.
            getSupportFragmentManager().beginTransaction()
                    .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out)
                    .show(fragmentPhysilog).commit();
                    showPhysilogDoneButton.setVisibility(View.VISIBLE);
                    showPhysilogButton.setVisibility(View.INVISIBLE);
        }
    };

            private View.OnClickListener showPhysilogDoneButtonListener = new View.OnClickListener() {
        @Override
        public void onClick (View view){
            // Hides the panel again and brings back the show button, which reverses the show
            // listener.
            getSupportFragmentManager().beginTransaction()
                    .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out)
                    .hide(fragmentPhysilog).commit();
                    showPhysilogDoneButton.setVisibility(View.INVISIBLE);
                    showPhysilogButton.setVisibility(View.VISIBLE);
        }
    };

    private View.OnClickListener onStartClicked = new View.OnClickListener() {
        @Override
        public void onClick (View view){

            // Old error and warning messages are cleared whichever branch runs.
            reInitErrorGroup();
            reInitWarningGroup();

            //if button word is START
            if (startMeasureBtn.getText().equals(getString(R.string.start_recording))) {
                // A start needs exactly two connected Physilogs. Any other count shows a toast and
                // changes nothing.
                if (physilogManager.nbrPhysilogConnected() == 2){
                    //layout management
                    recordingLayout.setVisibility(View.VISIBLE);
                    parametersLayout.setVisibility(View.GONE);
                    filesLayout.setVisibility(View.VISIBLE);
                    successLayout.setVisibility(View.GONE);
                    init_file_layout();

                    Client gugaClient = MainApplication.user.getGugaClient();
                    // The report parameters are fixed at start: discard turn, discard initiation,
                    // the picker value and the current subject.
                    reportRequest = new ReportRequestStructure("GUGA", discardTurn.isChecked(), discardInit.isChecked(), diNumberPicker.getValue(), gugaClient);
                    // A new measure starts with no failed uploads counted.
                    failedCount = 0;


                    //start recording
                    physilogManager.startAllFilesStreaming();
                    // The button stays hidden until the first stream progress broadcast starts the
                    // countdown and shows it again.
                    startMeasureBtn.setVisibility(View.INVISIBLE);
                    // The stream progress receiver waits for this exact text before starting the
                    // countdown, so both places must change together.
                    instruction.setText("Synchronizing Physilogs...");
                    // From now on, leaving the screen asks before discarding files.
                    canDiscardOnBackPressed = false;
                    Console.error("CAN_DISCARD_ON_BACK_BUTTON", Boolean.toString(canDiscardOnBackPressed));
                    resetTimer();
                    // Relabelled now, so that the next press takes the stop branch.
                    startMeasureBtn.setText(getString(R.string.stop_recording));

                }else{
                    Toast.makeText(getApplicationContext(), "Please make sure that you are connected to 2 Physilogs", Toast.LENGTH_LONG).show();
                }

                //if button word is STOP
            }else if(startMeasureBtn.getText().equals(getString(R.string.stop_recording))){

                //layout management
                parametersLayout.setVisibility(View.GONE);
                // Stopping keeps the files view on screen so the transfer and upload of each slot
                // can be followed.
                recordingLayout.setVisibility(View.VISIBLE);
                filesLayout.setVisibility(View.VISIBLE);
                successLayout.setVisibility(View.GONE);

                //stop recording
                physilogManager.stopAllFilesStreaming();
                stopTimer();
                // The spinner stays until a report reply arrives, or until both upload
                // authorisations are refused.
                progress_sign.setVisibility(View.VISIBLE);
                startMeasureBtn.setVisibility(View.GONE);
            }
        }
    };

    private View.OnClickListener onNewMeasureClick = new View.OnClickListener() {
        @Override
        public void onClick (View view){
            // Resets the slots and returns to the parameter phase after a success or warning.
            init_file_layout();
            successLayout.setVisibility(View.GONE);
            recordingLayout.setVisibility(View.VISIBLE);
            filesLayout.setVisibility(View.GONE);
            parametersLayout.setVisibility(View.VISIBLE);
        }
    };

    private View.OnClickListener onViewReportClick = new View.OnClickListener() {
        @Override
        public void onClick (View view){
            // Opens the report list for the current subject.
            viewAllReportsActivity();

        }
    };


    private void reportReceived(String json_report){
        // The warning entry decides the outcome. An entry with a non-empty id shows the warning
        // text, and an entry with an empty id shows success. In both cases the reply is first
        // passed to convertToValidReportEntry.
        JSONObject warning  = ReportController.findGugaReportWarning(ReportController.extractGUGAReportFromServerJsonResponse(json_report));
        if (warning != null) {
            String warningId = warning.optString("id");
            if (warningId != null && !warningId.isEmpty()) {
                ReportController.convertToValidReportEntry(json_report);
                showGUGAWarningsFromReport(warning);
            } else {
                ReportController.convertToValidReportEntry(json_report);
                showSuccessGroup();
            }
        } else {
            Console.error("NO_WARNING_KEY_FOUND", "warnings key is missing from report response. This is an anomaly?");
        }

        // The summary view replaces the others only when neither slot is still busy.
        if(readyToRecord1 && readyToRecord2){
            parametersLayout.setVisibility(View.GONE);
            recordingLayout.setVisibility(View.GONE);
            filesLayout.setVisibility(View.GONE);
            successLayout.setVisibility(View.VISIBLE);
        }
    }


    private void showGUGAWarningsFromReport(JSONObject warning) {
        try{
            // The text is looked up from a string resource named "guga_" followed by the warning
            // id. An id with no resource gives empty text, but the warning group is still shown.
            String warningId = "guga_" + warning.getString("id");
            String warningInfo = Utils.getStringResourceByName(warningId, WalkingActivity.this);
            String warningText = warningInfo != null ? "\n" + warningInfo : "";
            if (warningMessage != null) {
                warningMessage.setText(warningText);
            } else {
                Console.log("UNLOADED_RESOURCE", "warningMessage resource is not present");
            }
            showWarningGroup();
        } catch (JSONException exception) {
            Console.error("JSONARRAY_EXCEPTION", exception.getLocalizedMessage());
        }
    }



    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Refusing to turn Bluetooth on closes this activity. Accepting returns without passing
        // the result on.
        if (requestCode == BT_REQUEST_ENABLE && resultCode == Activity.RESULT_CANCELED) {
            Toast.makeText(this, R.string.bt_disabledByUser, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        if (requestCode == BT_REQUEST_ENABLE && resultCode == Activity.RESULT_OK) {
            return;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The shared manager is re-initialised every time this activity comes to the front.
        physilogManager.initActivity();
    }

    private void setShoeSizeParameter(Double shoeSize) {
        String shoeSizeParameter = Utils.floatingPointValueToLocalizedFormattedString(shoeSize);
        // A null shoe size shows the "value not set" text instead of a number.
        if (shoeSize != null) {
            shoeSizeParamsText.setText(shoeSizeParameter);
        } else {
            shoeSizeParamsText.setText(getString(R.string.value_not_set));
        }
    }

    private void registerBroadcasts(){
        // Each action string must match the one the sender uses. Every receiver registered here is
        // unregistered in unregisterBroadcasts, which onDestroy calls.
        localBroadcastManager.registerReceiver(broadcastReceiverStateChanged, new IntentFilter("state_changed"));
        localBroadcastManager.registerReceiver(broadcastReceiverFileStreamProgress, new IntentFilter("file_stream_progress"));
        localBroadcastManager.registerReceiver(broadcastReceiverFileName, new IntentFilter("file_name"));
        localBroadcastManager.registerReceiver(broadcastReceiverFileGenerated, new IntentFilter("file_generated"));
        localBroadcastManager.registerReceiver(broadcastReceiverS3Update, new IntentFilter("s3_update"));
        localBroadcastManager.registerReceiver(broadcastReceiverFileUploadUpdate, new IntentFilter("file_upload_update"));
        localBroadcastManager.registerReceiver(broadcastReceiverNewPhysilogConnected, new IntentFilter("new_physilog_connected"));
        localBroadcastManager.registerReceiver(broadcastReceiverPhysilogDisconnected, new IntentFilter("physilog_disconnected"));
        localBroadcastManager.registerReceiver(broadcastReceiverSensorSettingsValue, new IntentFilter("sensors_settings_value"));
        localBroadcastManager.registerReceiver(broadcastReceiverInternetDisconnected, new IntentFilter("internet_disconnected"));
        localBroadcastManager.registerReceiver(broadcastReceiverReportRequest, new IntentFilter("report_request"));
        localBroadcastManager.registerReceiver(onGugaClientSavedEvent, new IntentFilter("com.obvolor.app.obvolor.ON_SET_GUGA_CLIENT"));
    }

    private void unregisterBroadcasts(){
        // Mirrors registerBroadcasts receiver for receiver, so none of them outlives the activity.
        localBroadcastManager.unregisterReceiver(broadcastReceiverStateChanged);
        localBroadcastManager.unregisterReceiver(broadcastReceiverFileStreamProgress);
        localBroadcastManager.unregisterReceiver(broadcastReceiverFileName);
        localBroadcastManager.unregisterReceiver(broadcastReceiverFileGenerated);
        localBroadcastManager.unregisterReceiver(broadcastReceiverS3Update);
        localBroadcastManager.unregisterReceiver(broadcastReceiverFileUploadUpdate);
        localBroadcastManager.unregisterReceiver(broadcastReceiverNewPhysilogConnected);
        localBroadcastManager.unregisterReceiver(broadcastReceiverPhysilogDisconnected);
        localBroadcastManager.unregisterReceiver(broadcastReceiverSensorSettingsValue);
        localBroadcastManager.unregisterReceiver(broadcastReceiverInternetDisconnected);
        localBroadcastManager.unregisterReceiver(broadcastReceiverReportRequest);
        localBroadcastManager.unregisterReceiver(onGugaClientSavedEvent);
    }

    private BroadcastReceiver onGugaClientSavedEvent = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Reads the subject after it is saved. Only the shoe-size text on the parameters tab
            // is refreshed here.
            Client client = MainApplication.user.getGugaClient();
            if (client != null) {
                Double shoeSize = client.getShoeSize();
                setShoeSizeParameter(shoeSize);
            } else {
                Console.warn("CANNOT_SET_CLIENT", "MainApp.user.client is null");
            }
        }
    };
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Receivers are removed first, so no broadcast reaches views that are being torn down.
        unregisterBroadcasts();
        // The countdown and the stopwatch re-post themselves, so neither may outlive the activity.
        if (initInstructionTimer != null) {
            initInstructionTimer.cancel();
        }
        mHandler.removeCallbacks(mRunnable);
        // Any files the manager still holds are discarded when the activity goes away.
        physilogManager.discardAllFiles();
    }

    // prepare the context with adjustment for font
    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the context so Calligraphy can apply its fonts to the views this activity
        // inflates.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    // warns the user when the location permission needed for bluetooth is refused
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Only a refused location permission with this request code shows the dialog. Pressing OK
        // and dismissing both just close it.
        if (requestCode == PERMISSION_REQUEST_COARSE_LOCATION && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            AlertDialog.Builder alertdialog = new AlertDialog.Builder(this);

            alertdialog.setTitle(getString(R.string.connection_impossible));
            alertdialog.setMessage(getString(R.string.bluetooth_no_permission));

            alertdialog.setPositiveButton(android.R.string.ok, null);

            alertdialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {

                }
            });

            alertdialog.show();
        }
    }

    public void showDiscardFileDialog() {
        // The dialog answers through onDialogPositiveClick or onDialogNegativeClick, which this
        // activity implements as DiscardFileDialogListener.
        DiscardFileDialogFragment discardFileDialogFragment = new DiscardFileDialogFragment();
        discardFileDialogFragment.show(getSupportFragmentManager(), "DiscardFileDialogFragment");
    }

    private View.OnClickListener backHomeListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // With both slots free, this goes through onBackPressed, which can still ask to
            // discard while canDiscardOnBackPressed is false. With a slot busy, it asks directly.
            if (readyToRecord1 && readyToRecord2) {
                onBackPressed();
            } else {
                showDiscardFileDialog();
            }
        }
    };

    @Override
    public void onDialogPositiveClick(DialogFragment dialog) {
        // The flag must be set before onBackPressed so that the call leaves the screen instead of
        // opening the dialog again.
        canDiscardOnBackPressed = true;
        Console.error("CAN_DISCARD_ON_BACK_BUTTON", Boolean.toString(canDiscardOnBackPressed));
        onBackPressed();
    }

    @Override
    public void onDialogNegativeClick(DialogFragment dialog) {
        // Keeps the measure going; the next back press will ask again.
        canDiscardOnBackPressed = false;
        Console.error("CAN_DISCARD_ON_BACK_BUTTON", Boolean.toString(canDiscardOnBackPressed));
        dialog.dismiss();
    }

    @Override
    public void onBackPressed() {
        Console.debug("MUST_DISCARD_FLAG", Boolean.toString(canDiscardOnBackPressed));
        Console.debug("readyToRecord1_FLAG", Boolean.toString(readyToRecord1));
        Console.debug("readyToRecord2_FLAG", Boolean.toString(readyToRecord2));
        // While a measure has not finished, back opens the discard dialog instead of leaving.
        if (canDiscardOnBackPressed) {
            super.onBackPressed();
        } else {
            showDiscardFileDialog();
        }
    }

    //manage the clients to record walking for
    private View.OnClickListener onChangeSizeClicked = new View.OnClickListener() {
        @Override
        public void onClick (View view){
            // Opens the subject editor with focus on the shoe-size field.
            openClientAccountFragmentForEditing(FocusIntent.ON_SHOE_SIZE);
        }
    };


    //update the textfield related to the client
    public void clientSettingsRefresh(){
        // Expects a current subject, since its name is read without a null check.
        Client subject = MainApplication.user.getGugaClient();
        ((TextView)findViewById(R.id.subjectSettings_name)).setText(subject.getName());
        String years = "";
        String weight = "";
        String height = "";
        String shoeSizeText = "";

        // The default subject hides the information and report buttons and leaves the age, weight,
        // height and shoe-size texts empty.
        if (subject.isDefaultClient()){
            clientInformation.setVisibility(View.GONE);
            viewAllReport.setVisibility(View.GONE);
        } else {
            clientInformation.setVisibility(View.VISIBLE);
            viewAllReport.setVisibility(View.VISIBLE);
            // For example, age 34, weight 70.0 and height 175.0 become "34 ", "70.0 " and "175.0
            // ", each followed by its unit string.
            years = Integer.toString(subject.getAge()) + " " + getResources().getString(R.string.years_old);
            weight = Double.toString(subject.getWeight()) + " " + getResources().getString(R.string.kg);
            height = Double.toString(subject.getHeight()) + " " + getResources().getString(R.string.cm);
            shoeSizeText = getShoeSizeText(subject);
        }

        ((TextView)findViewById(R.id.subjectSettings_years)).setText(years);
        ((TextView)findViewById(R.id.subjectSettings_weight)).setText(weight);
        ((TextView)findViewById(R.id.subjectSettings_height)).setText(height);
        ((TextView)findViewById(R.id.subjectSettings_shoe_size)).setText(shoeSizeText);


    }

    @NonNull
    private String getShoeSizeText(Client client) {
        String shoeSizeText;
        // For a shoe size of 26.5 the text is "26.5 " followed by the cm string. With no size, it
        // is an empty string.
        if (client.getShoeSize() != null) {
            shoeSizeText = Double.toString(client.getShoeSize()) + " " + getResources().getString(R.string.cm);
        }else{
            shoeSizeText = "";
        }
        return shoeSizeText;
    }

    /**
     * Wires the information, change and report buttons to the subject actions below.
     */
    private void clientAccountSetContentListener(ImageButton IBInfo, ImageButton IBChange, ImageButton IBReport, ImageButton IBFiles){
        IBInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openClientAccountFragmentForEditing(FocusIntent.NONE);
            }
        });

        IBChange.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openClientAccountForChoosing();
            }
        });

        IBReport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                viewAllReportsActivity();
            }
        });
    }

    private void viewAllReportsActivity(){
        // Opens ReportDisplay filtered by the current subject's name and passes on the app name
        // received at launch.
        Client client = MainApplication.user.getGugaClient();
        Intent viewClientReportsIntent = new Intent(this, ReportDisplay.class);
        viewClientReportsIntent.putExtra("com.obvolor.app.obvolor.REPORTFILTER", client.getName());
        viewClientReportsIntent.putExtra("com.obvolor.app.obvolor.appAction_1.activity.appName", appName);
        this.startActivity(viewClientReportsIntent);
    }

    private void openClientAccountForChoosing(){
        Console.log("com.obvolor.app.obvolor.CLIENT_ACCOUNT_DIALOG", "open a client account in a select or create mode");
        DialogFragment clientAccountFragment;
        // The dialog opens with no arguments, which is the choose-or-create mode.
        clientAccountFragment = new ClientAccountFragment();
        clientAccountFragment.show(getSupportFragmentManager(), "com.obvolor.app.obvolor.CLIENT_ACCOUNT_DIALOG");
    }

    private void openClientAccountFragmentForEditing(FocusIntent intent){
        Console.log("com.obvolor.app.obvolor.CLIENT_ACCOUNT_DIALOG", "open a client account in edit mode");
        DialogFragment clientAccountFragment;
        clientAccountFragment = new ClientAccountFragment();

        // The arguments ask for the edit display, with focus on the target's enum name. For
        // example, FocusIntent.ON_SHOE_SIZE is sent as "ON_SHOE_SIZE".
        Bundle bundle = new Bundle();
        bundle.putBoolean("com.obvolor.app.obvolor.clientExistsDisplay", true);
        bundle.putString("com.obvolor.app.obvolor.FOCUS_TARGET", intent.name());
        clientAccountFragment.setArguments(bundle);

        clientAccountFragment.show(getSupportFragmentManager(), "com.obvolor.app.obvolor.CLIENT_ACCOUNT_DIALOG");
    }

    @Override
    public void onCommentFragmentInteraction(String remark){
        // The remark is stored for the next report request. An empty remark shows the "no
        // comments" text, and any other remark is shown after "Comments : ".
        this.remark = remark;
        if (remark.isEmpty()) {
            commentInstructions.setText("no comments have been set");
        }else{
            commentInstructions.setText("Comments : ".concat(remark));
        }
    }
}
