/*
 * Runs a screen that drives a group of Physilog sensors connected over Bluetooth: it lists each
 * connected device with its state, starts and stops recording on all of them together, shows a
 * countdown-then-elapsed timer, and sends numbered event labels to every device while recording.
 * Device changes arrive as local broadcasts ("new_physilog_connected", "physilog_disconnected",
 * "state_changed") registered in onCreate and unregistered in onDestroy. Each receiver edits the
 * parallel devices and deviceStatus lists and then recomputes recordingState through checkAllReady
 * and checkAllRecording. The Start/Stop button only issues commands to PhysilogManager; the timer
 * starts later, when state broadcasts show every device recording. Leaving while recording is
 * guarded by canDiscardOnBackPressed and a discard-confirmation dialog whose callbacks this class
 * implements.
 */
package com.obvolor.app.obvolor.applications;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.obvolor.app.obvolor.MainApplication;
import com.obvolor.app.obvolor.R;
import com.obvolor.app.obvolor.applications.Measure.DiscardFileDialogFragment;
import com.obvolor.app.obvolor.applications.Measure.HowToFragment;
import com.obvolor.app.obvolor.applications.Utilities.Console;
import com.obvolor.lib.physilog.BluetoothUnavailableException;
import com.obvolor.lib.physilog.PhysilogManager;

import java.util.ArrayList;
import java.util.List;

public class RemoteControlActivity extends AppCompatActivity implements DiscardFileDialogFragment.DiscardFileDialogListener {

    /**
     * When true, onBackPressed finishes the screen; when false it opens the discard dialog
     * instead. It is set false when recording starts and by the dialog's Cancel, and true when
     * recording stops or the user confirms.
     */
    private boolean canDiscardOnBackPressed = true;

    private ListView deviceList;
    /**
     * Parallel to devices: entry i holds the displayed name and state text of devices.get(i), so
     * every add or remove must touch both lists at the same index.
     */
    private ArrayList<DeviceStatus> deviceStatus;
    private BaseAdapter adapter;
    private Button start_stop_button;
    private PhysilogManager physilogManager;
    /**
     * Connected devices in arrival order; its size also decides whether checkAllReady and
     * checkAllRecording can report anything, since an empty list never counts as ready or
     * recording.
     */
    private List<BluetoothDevice> devices;
    private Handler mHandler;
    /**
     * Guards mRunnable: while true the runnable keeps reposting itself; stopTimer clears it so a
     * run already queued does nothing.
     */
    private boolean mStarted = false;
    /**
     * Panel listing available Physilogs; it is hidden and shown by the two button listeners only
     * in portrait mode.
     */
    private Fragment fragmentPhysilog;
    private Button showPhysilogDoneButton;
    private ImageButton showPhysilogButton;
    private ImageView backHomeIconBtn;


    // Timer
    TextView timerTV;
    /**
     * MillisecondTime is the time since StartTime (uptimeMillis taken in startTimer) and
     * UpdateTime is that plus countDownTime; fields without an initializer start at zero anyway.
     */
    long MillisecondTime, StartTime, UpdateTime = 0L;
    /**
     * A negative offset, so the displayed time climbs from -3000 ms to zero as a three second
     * countdown before the clock starts at 00:00:000.
     */
    long countDownTime = -3000L;
    /**
     * Written by mRunnable on every tick and read by btnListener to timestamp events, so an event
     * carries the time of the last timer update.
     */
    int Minutes, Seconds, MilliSeconds;
    // For event labeling.
    private ListView eventList;
    /**
     * Newest first, cleared each time recording starts; shown through event_adapter.
     */
    private ArrayList<EventLog> eventLog;
    private BaseAdapter event_adapter;
    /*
    * An Enum class for keeping track of the different recording states.
     */
    enum State {
        NotReady,
        Ready,
        Recording
    }
    /**
     * NotReady until a device connects; afterwards set by checkAllReady and by the state-change
     * receiver, and read by the Start/Stop, event and home buttons.
     */
    State recordingState;

    /*
    The initialization function. Sets up the ListView for the newly connected Physilogs
    and binds the buttons to their listeners.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_remote_control2);

        boolean portraitMode = false;
        // The bool resource picks the orientation; portraitMode then decides below whether the
        // Physilog panel starts hidden with its show and done buttons wired up.
        if (getResources().getBoolean(R.bool.report_portrait_only)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            portraitMode = true;
        }
        else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        deviceList = (ListView) findViewById(R.id.listSensorsRemote);
        deviceStatus = new ArrayList<>();
        // The adapter wraps deviceStatus itself, so the receivers only change the list and call
        // notifyDataSetChanged.
        adapter = new RemoteControlActivity.DeviceAdapter(MainApplication.getContext(), deviceStatus);
        deviceList.setAdapter(adapter);

        MillisecondTime = 0L ;
        StartTime = 0L ;
        countDownTime = -3000L;
        UpdateTime = 0L ;
        Seconds = 0 ;
        Minutes = 0 ;
        MilliSeconds = 0 ;

        timerTV = (TextView) findViewById(R.id.timer_tv);
        timerTV.setVisibility(View.GONE);
        // Created on the UI thread in onCreate, so mRunnable's reposts run there and may update
        // timerTV.
        mHandler = new Handler();

        /** Initialize the eventList and eventLog ListView for event labeling. **/
        eventList = (ListView) findViewById(R.id.listEvents);
        eventLog = new ArrayList<>();
        event_adapter = new RemoteControlActivity.EventAdapter(MainApplication.getContext(), eventLog);
        eventList.setAdapter(event_adapter);

        start_stop_button = (Button) findViewById(R.id.startBtnRemoteControl);
        // Starts hidden; checkAllReady makes it visible once at least one device is connected.
        start_stop_button.setOnClickListener(fabRemoteControlClickListener);
        start_stop_button.setVisibility(View.GONE);

        /** Bind the different event labels to buttons. **/
        View actionBtn;
        // All six event buttons share btnListener, which maps the view id to the event number.
        actionBtn = findViewById(R.id.action_0);
        actionBtn.setOnClickListener(btnListener);
        actionBtn = findViewById(R.id.action_1);
        actionBtn.setOnClickListener(btnListener);
        actionBtn = findViewById(R.id.action_2);
        actionBtn.setOnClickListener(btnListener);
        actionBtn = findViewById(R.id.action_3);
        actionBtn.setOnClickListener(btnListener);
        actionBtn = findViewById(R.id.action_4);
        actionBtn.setOnClickListener(btnListener);
        actionBtn = findViewById(R.id.action_5);
        actionBtn.setOnClickListener(btnListener);


        Context applicationContext = MainApplication.getContext();

        // If getInstance throws BluetoothUnavailableException, physilogManager stays null, which
        // onDestroy and onResume check before use.
        try {
            physilogManager = PhysilogManager.getInstance(applicationContext);
            physilogManager.checkAndRequestPermissions(this);
        } catch (BluetoothUnavailableException e) {
            Toast.makeText(applicationContext, getString(R.string.ble_not_supported), Toast.LENGTH_SHORT).show();
        }

        fragmentPhysilog = getSupportFragmentManager().findFragmentById(R.id.available_physilogs_fragment);

        FragmentManager fragmentManager =getSupportFragmentManager();

        // Back button
        backHomeIconBtn = (ImageView) findViewById(R.id.measure_menu_logoHome);
        if (backHomeIconBtn == null) {
            Console.error("NULL_RESOURCE_DETECTED", "Could not assign a view to the back button icon because it was not found");
        } else {
            Console.log("BACK_HOME_BUTTON", "pressed!");
            backHomeIconBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // While recording the home icon always asks before discarding; otherwise it
                    // takes the normal back path, which may still ask if canDiscardOnBackPressed
                    // is false.
                    if(recordingState == State.Recording){
                        showDiscardFileDialog();
                    }else onBackPressed();
                }
            });
        }

        // If the user hasn't seen the instructions, then show them.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        ImageButton howtoButton = (ImageButton)findViewById(R.id.measure_howto);
        howtoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogFragment dialog = new HowToFragment();
                dialog.show(getSupportFragmentManager(), "Dialog Fragment");
            }
        });

        // The preference defaults to false, so with no stored value the how-to dialog opens on
        // start through the same listener a tap would use.
        if (!preferences.getBoolean("com.obvolor.app.obvolor.HOWTO", false)) {
            howtoButton.performClick();
        }

        /** In portrait mode, the Physilog fragment starts hidden. **/
        if (portraitMode) {
            showPhysilogButton = (ImageButton)findViewById(R.id.show_physilogs);
            showPhysilogDoneButton = (Button)findViewById(R.id.show_physilogs_done);
            showPhysilogDoneButton.setOnClickListener(showPhysilogDoneButtonListener);
            showPhysilogButton.setOnClickListener(showPhysilogButtonListener);
            // showPhysilogButtonListener shows this fragment again and swaps which of the two
            // buttons is visible; showPhysilogDoneButtonListener hides it.
            fragmentManager.beginTransaction().setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out)
                    .hide(fragmentPhysilog)
                    .commit();
        }
        recordingState = State.NotReady;
        devices = new ArrayList<>();
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(MainApplication.getContext());
        // Registered on the application context's LocalBroadcastManager; onDestroy must unregister
        // from that same instance.
        broadcastManager.registerReceiver(broadcastReceiverNewPhysilogConnected, new IntentFilter("new_physilog_connected"));
        broadcastManager.registerReceiver(broadcastReceiverPhysilogDisconnected, new IntentFilter("physilog_disconnected"));
        broadcastManager.registerReceiver(broadcastReceiverStateChanged, new IntentFilter("state_changed"));
    }

    private View.OnClickListener btnListener = new View.OnClickListener() {
        public void onClick(View v) {
            // Ids other than the six event buttons fall back to event 0.
            byte action;
            if (v.getId() == R.id.action_0) action = 0;
            else if (v.getId() == R.id.action_1) action = 1;
            else if (v.getId() == R.id.action_2) action = 2;
            else if (v.getId() == R.id.action_3) action = 3;
            else if (v.getId() == R.id.action_4) action = 4;
            else if (v.getId() == R.id.action_5) action = 5;
            else action = 0;
            // Clicks outside the Recording state are ignored: nothing is sent or logged.
            if (recordingState == State.Recording){
                Console.debug("btnListener", " action clicked " + Integer.toString(action));
                physilogManager.sendEventToAllPhysilogs(action);
                String label = "Event ";
                EventLog newEvent = new EventLog();
                newEvent.event_id = label + Integer.toString(action);
                // Example: Minutes 1, Seconds 2, MilliSeconds 250 from the last timer tick give
                // "01:02:250".
                newEvent.event_time = String.format("%02d", Minutes) + ":" +
                        String.format("%02d", Seconds) + ":" +
                        String.format("%03d", MilliSeconds);
                // Inserting at index 0 keeps the newest event at the top of the list.
                eventLog.add(0, newEvent);
                event_adapter.notifyDataSetChanged();
            }
        }
    };




    @Override
    public void onDestroy() {
        super.onDestroy();
        // Issues the same stopAllRemoteFiles call the Stop button uses when the screen is
        // destroyed; skipped when the manager could not be created.
        if (physilogManager != null)
            physilogManager.stopAllRemoteFiles();
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(MainApplication.getContext());
        // Each receiver registered in onCreate is removed here from the same
        // LocalBroadcastManager.
        broadcastManager.unregisterReceiver(broadcastReceiverNewPhysilogConnected);
        broadcastManager.unregisterReceiver(broadcastReceiverPhysilogDisconnected);
        broadcastManager.unregisterReceiver(broadcastReceiverStateChanged);

    }
    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, not only at creation; skipped when the manager is null.
        if (physilogManager != null)
            physilogManager.initActivity();
    }
    /**
     * Timing events.
     */
    private void startTimer() {
        Console.debug("REMOTE_ACTIVITY", "STARTING TIMER");
        // StartTime is reset on every call, so the countdown and clock restart from -3000 ms
        // whenever startTimer runs.
        StartTime = SystemClock.uptimeMillis();
        mStarted = true;
        // Delay 0 queues the first tick right away on the UI thread.
        mHandler.postDelayed(mRunnable, 0);
    }
    private void stopTimer() {
        Console.debug("REMOTE_ACTIVITY", "STOPPING TIMER");
        mStarted = false;
        // removeCallbacks drops a tick already queued; with mStarted false nothing reposts.
        mHandler.removeCallbacks(mRunnable);
    }

    public void showDiscardFileDialog() {
        DialogFragment discardFileDialog = new DiscardFileDialogFragment();
        discardFileDialog.show(getSupportFragmentManager(), "DiscardFileDialogFragment");
    }

    @Override
    public void onDialogPositiveClick(DialogFragment dialog) {
        canDiscardOnBackPressed = true;
        Console.error("CAN_DISCARD_ON_BACK_BUTTON", Boolean.toString(canDiscardOnBackPressed));

        // Invoke onBackPressed again because now canDiscardOnBackPressed is true.
        onBackPressed();
    }

    @Override
    public void onDialogNegativeClick(DialogFragment dialog) {
        // User clicked Cancel, so do nothing and close the dialog.
        canDiscardOnBackPressed = false;
        Console.error("CAN_DISCARD_ON_BACK_BUTTON", Boolean.toString(canDiscardOnBackPressed));
        dialog.dismiss();
    }

    @Override
    public void onBackPressed() {
        // Example: after Start the flag is false, so Back opens the dialog; after Stop or a
        // confirmed discard it is true and Back leaves.
        if (canDiscardOnBackPressed) {
            super.onBackPressed();
        }
        else {
            showDiscardFileDialog();
        }
    }
    /**
     * An OnClickListener that hides the Physilog Fragment. Only used
     * on portrait devices.
     */
    private View.OnClickListener showPhysilogDoneButtonListener = new View.OnClickListener(){
        @Override
        public void onClick(View view) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            fragmentManager.beginTransaction()
                    .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out)
                    .hide(fragmentPhysilog)
                    .commit();
            // INVISIBLE rather than GONE keeps each button's layout space while the two buttons
            // swap.
            showPhysilogDoneButton.setVisibility(View.INVISIBLE);
            showPhysilogButton.setVisibility(View.VISIBLE);
        }
    };

    /**
     * An OnClickListener that shows the Physilog Fragment. Only used
     * on portrait devices.
     */
    private View.OnClickListener showPhysilogButtonListener = new View.OnClickListener(){
        @Override
        public void onClick(View view){
            FragmentManager fragmentManager = getSupportFragmentManager();
            fragmentManager.beginTransaction()
                    .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out)
                    .show(fragmentPhysilog)
                    .commit();
            showPhysilogDoneButton.setVisibility(View.VISIBLE);
            showPhysilogButton.setVisibility(View.INVISIBLE);
        }
    };


    /**
     * A receiver that detects when a new Physilog is connected and updates the ListView.
     */

    BroadcastReceiver broadcastReceiverNewPhysilogConnected = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            BluetoothDevice device = bundle.get("BluetoothDevice") != null ? (BluetoothDevice) bundle.get("BluetoothDevice") : null;
            // A device already in the list is ignored, so repeated broadcasts do not add duplicate
            // rows.
            if(!devices.contains(device)) {
                devices.add(device);
                // The state text stays empty until the first state_changed broadcast for this
                // device.
                DeviceStatus status = new DeviceStatus();
                status.name = device.getName();
                deviceStatus.add(status);
                adapter.notifyDataSetChanged();
                Console.log("PHYSILOG_CONNECTED", "**");
                // A new device can change whether every device is ready, so readiness and the
                // button are recomputed.
                checkAllReady();
            }
        }
    };
    /**
     * A receiver that detects when a Physilog is disconnected and updates the ListView accordingly.
     */
    BroadcastReceiver broadcastReceiverPhysilogDisconnected = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            BluetoothDevice device = bundle.get("BluetoothDevice") != null ? (BluetoothDevice) bundle.get("BluetoothDevice") : null;
            // -1 when the device is not listed, in which case the broadcast is ignored.
            int index = devices.indexOf(device);
            if (index != -1){
                // Removing the same index from both lists keeps them parallel.
                devices.remove(index);
                deviceStatus.remove(index);
                adapter.notifyDataSetChanged();
                // Hidden first; checkAllReady makes it visible again if any device remains.
                start_stop_button.setVisibility(View.GONE);
                Console.log("PHYSILOG_DISCONNECTED", "**");
                checkAllReady();
            }
        }
    };
    /**
     * A receiver that listens for changes to the Physilog state. Updates the recording state accordingly.
     */
    BroadcastReceiver broadcastReceiverStateChanged = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            BluetoothDevice device = (BluetoothDevice) bundle.get("BluetoothDevice");
            // Bundle.getByte returns 0 when the key is absent.
            byte new_state = bundle.getByte("new_state");
            Console.log("STATE_CHANGE", "state changed detected");
            int index = devices.indexOf(device);
            // A device that is not listed (not yet connected here, or already removed) is ignored.
            if (index == -1)
                return;
            DeviceStatus status = deviceStatus.get(index);
            // The row text comes from the manager's Physilog object, not from new_state.
            status.state = physilogManager.getPhysilog(device).getStateText();
            // checkAllReady runs first so that new_state 1 can then override whatever state it set
            // with Recording.
            checkAllReady();
            // State 1 means the Physilog is recording.
            if(new_state == 1){
                recordingState = State.Recording;
            }
            // Starts the timer only once every listed device reports state 1; one device not yet
            // recording keeps the clock from running.
            checkAllRecording();
            adapter.notifyDataSetChanged();
        }
    };
    /**
     *  Button listener for the Start/Stop button. Toggling the button can either send a remote
     *  command to all connected Physilogs to start recording or to stop recording.
     */
    private View.OnClickListener fabRemoteControlClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Example: with two devices both at state 0, checkAllReady has set Ready, so a click
            // sends the start command and shows a syncing message; the timer itself waits for the
            // state broadcasts.
            if (recordingState == State.Ready) {
                // Start recording on all physilogs.
                physilogManager.startAllRemoteFiles();
                //Timer
                timerTV.setText("Synchronizing Physilogs...");
                timerTV.setVisibility(View.VISIBLE);
                // Events from a previous recording are dropped before the new one begins.
                eventLog.clear();
                // From here on, Back and the home icon ask for confirmation before leaving.
                canDiscardOnBackPressed = false;
                start_stop_button.setText("STOP RECORDING");

            } else if (recordingState == State.Recording) {
                // stop recording on all physilogs.
                physilogManager.stopAllRemoteFiles();
                //stop the timer
                stopTimer();
                timerTV.setVisibility(View.GONE);
                Log.d("Remote stop", "Pushed stop button");
                // Stays hidden until the next connection or state broadcast runs checkAllReady and
                // shows it again.
                start_stop_button.setVisibility(View.INVISIBLE);
                canDiscardOnBackPressed = true;
            } else {
                // In the NotReady state a click only shows a toast.
                Toast.makeText(getApplicationContext(), "Recording state is not ready.", Toast.LENGTH_SHORT).show();
            }
        }
    };
    /**
     * A simple helper function to check if all connected devices are ready. This drives
     * the visibility of the Start/Stop button.
     */
    private void checkAllReady() {
        // An empty list starts as not ready, and the loop then has nothing to change it.
        boolean allReady = devices.size() > 0?true:false;
        for (BluetoothDevice device : devices) {
            int state = physilogManager.getPhysilog(device).getState();
            // State 0 means the Physilog is ready.
            if (state != 0) {
                allReady = false;
                // One device that is not ready is enough to decide the result.
                break;
            }
        }
        // Example: states 0 and 0 give Ready with "START"; states 0 and 1 give Recording with
        // "STOP RECORDING"; no devices leaves the state and button unchanged.
        if (allReady) {
            recordingState = State.Ready;
            start_stop_button.setText("START");
            Console.log("CHECK_ALL_READY", "set toggle visibility to VISIBLE");
            start_stop_button.setVisibility(View.VISIBLE);
        } else {
            if (devices.size() > 0) {
                recordingState = State.Recording;
                start_stop_button.setText("STOP RECORDING");
                start_stop_button.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * A simple helper function to check that all connected devices are recording and calls the
     * startTimer() function.
     */
    private void checkAllRecording() {
        Console.log("CHECK_ALL_RECORDING", "checking in all sensors are recording.");
        // As in checkAllReady, an empty list never counts as all recording.
        boolean allRecording = devices.size() > 0?true:false;
        for (BluetoothDevice device : devices) {
            int state = physilogManager.getPhysilog(device).getState();
            if (state != 1) {
                allRecording = false;
                break;
            }
        }
        // Each passing check calls startTimer, which resets StartTime.
        if (allRecording){
            startTimer();
        }
    }
    /*
    The Runnable object that is responsible for updating the timer TextView in the UI.
     */
    private final Runnable mRunnable = new Runnable() {
        public void run() {
            if (mStarted) {
                // uptimeMillis does not count time spent in deep sleep.
                MillisecondTime = SystemClock.uptimeMillis() - StartTime;
                UpdateTime = countDownTime + MillisecondTime;
                // Integer division truncates toward zero, so a negative UpdateTime gives a
                // non-positive Seconds.
                Seconds = (int) (UpdateTime / 1000);
                Minutes = Seconds / 60;
                Seconds = Seconds % 60;
                MilliSeconds = (int) (UpdateTime % 1000);
                // Countdown example: 500 ms elapsed gives UpdateTime -2500 and Seconds -2, shown
                // as 3; 1500 ms shows 2; 2500 ms gives Seconds 0 and shows 1.
                if (UpdateTime < 0) {
                    String time = "" + (Seconds * -1 + 1);
                    timerTV.setText(time);
                }
                else {

                    // Example: 65250 ms elapsed gives UpdateTime 62250, Minutes 1, Seconds 2,
                    // MilliSeconds 250, shown as "01:02:250".
                    String time = "" + String.format("%02d", Minutes) + ":"
                            + String.format("%02d", Seconds) + ":"
                            + String.format("%03d", MilliSeconds);
                    timerTV.setText(time);
                }
                // Reposting with no delay reruns the update on the next pass of the UI message
                // queue for as long as mStarted stays true.
                mHandler.postDelayed(this, 0);
            }
        }
    };
    /**
     * An ArrayAdapter that links the name and state of a connected Physilog to the device list view.
     */
    public class DeviceAdapter extends ArrayAdapter<DeviceStatus>{
        public DeviceAdapter(Context context, ArrayList<DeviceStatus> deviceStatuses){
            // The superclass gets the row layout, but getView below inflates that same layout
            // itself and fills both text views.
            super(context, R.layout.remote_control_list, deviceStatuses);
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent){
            DeviceStatus status = getItem(position);
            // A recycled row view is reused instead of inflating a new one; its texts are
            // overwritten for this position.
            if (convertView == null){
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.remote_control_list, parent, false);
            }
            TextView name = (TextView)convertView.findViewById(R.id.textNameRemote);
            TextView state = (TextView)convertView.findViewById(R.id.textStateRemote);
            name.setText(status.name);
            state.setText(status.state);
            return convertView;
        }
    }
    /**
     * Row model for a device: its Bluetooth name and latest state text, both empty by default.
     */
    private static class DeviceStatus{
        String name = "";
        String state = "";
    }
    /*
     * An ArrayAdapter that links the elements of @Eventlog to the @eventList ListView.
     */
    public class EventAdapter extends ArrayAdapter<EventLog> {
        public EventAdapter(Context context, ArrayList<EventLog> eventLogs){
            // Same pattern as DeviceAdapter, backed directly by eventLog.
            super(context, R.layout.remote_events_log_list, eventLogs);
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent){
            EventLog event = getItem(position);
            if (convertView == null){
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.remote_events_log_list, parent, false);
            }
            TextView event_id = (TextView) convertView.findViewById(R.id.event_label);
            TextView event_time = (TextView) convertView.findViewById(R.id.event_time);
            event_id.setText(event.event_id);
            event_time.setText(event.event_time);
            return convertView;
        }
    }
    /*
     * A simple struct for holding the event id and time.
     */
    private static class EventLog{
        /**
         * A label such as "Event 3", built in btnListener; event_time holds the mm:ss:mmm text
         * from the same click.
         */
        String event_id ="";
        String event_time="";
        public EventLog(){}
    }

}
