/*
 * Starts and stops recording on connected Physilog devices through PhysilogManager. onCreate fixes
 * orientation from a boolean resource and wires the two buttons. It also registers a receiver for
 * the "record_started" broadcast and requests whichever storage and location permissions are not
 * yet granted. Start requires exactly one connected device; it hides the start button and shows a
 * non-cancelable progress dialog until the broadcast arrives. Stop calls stopAllFilesStreaming.
 * The back key is ignored, and initActivity runs on the manager on every resume.
 */
package com.obvolor.app.obvolor.applications.Measure;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.Toast;

import com.obvolor.app.obvolor.MainApplication;
import com.obvolor.app.obvolor.R;
import com.obvolor.lib.physilog.PhysilogManager;

import java.util.ArrayList;
import java.util.List;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class SuricatRecordingActivity extends FragmentActivity {
    // PERMISSIONS
    private static final int PERMISSION_REQUEST_COARSE_LOCATION = 1;
    /**
     * Request code matched in onRequestPermissionsResult.
     */
    public static final int REQUEST_ID_MULTIPLE_PERMISSIONS = 0xBC;
    /**
     * Request code compared in onActivityResult for the Bluetooth enable prompt.
     */
    private final int BT_REQUEST_ENABLE = 1;

    /**
     * Application context kept statically by onCreate and returned by getAppContext; it is null
     * until the first onCreate has run.
     */
    private static Context context;
    private Button suricatStartRecordButton;
    private Button suricatStopRecordButton;
    private Chronometer measureChrono;
    private boolean startRecordingEnabled = true;

    // Private objects
    private PhysilogManager physilogManager;
    private MainApplication mainContext;

    /**
     * Created once in onCreate. It is shown on start and dismissed only by
     * broadcastReceiverStartRecording.
     */
    private ProgressDialog pDialogServer; // server pop up warning
    private int ObvoLorRed;
    private int darkBlue;
    private SharedPreferences sharedPref;
    private String appName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.suricat_activity);
        pDialogServer = new ProgressDialog(this);

        // device orientation depends on the portrait-only setting
        if (getResources().getBoolean(R.bool.report_portrait_only)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        context = getApplicationContext();

        // Obtained with the application context rather than the activity.
        physilogManager = PhysilogManager.getInstance(context);
        sharedPref = this.getPreferences(Context.MODE_PRIVATE);
        darkBlue = ContextCompat.getColor(getApplicationContext(), R.color.obvolor_darkblue);
        ObvoLorRed = ContextCompat.getColor(getApplicationContext(), R.color.obvoLorRed);

        mainContext = (MainApplication) MainApplication.getContext();

        suricatStartRecordButton = (Button) findViewById(R.id.suricat_start_recording);
        suricatStartRecordButton.setOnClickListener(suricatStartRecordListener);

        suricatStopRecordButton = (Button) findViewById(R.id.suricat_stop_recording);
        suricatStopRecordButton.setOnClickListener(suricatStopRecordListener);

        // Paired with the unregisterReceiver in onDestroy, so the receiver is active for the whole
        // lifetime of the activity.
        registerReceiver(broadcastReceiverStartRecording, new IntentFilter("record_started"));   // listen when physilogs finishs uploading time reference from the server

        // Requests only what is still missing; the user's answer arrives later in
        // onRequestPermissionsResult.
        checkAndRequestPermissions();

    }

    /**
     * Returns true below Android 6.0, where runtime permissions do not exist, or when all four are
     * already granted. Otherwise it launches the request and returns false before the user has
     * answered.
     */
    private boolean checkAndRequestPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int writeExternalPermission = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
            int readExternalPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
            int locationCoarsePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION);
            int locationFinePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);

            // Collects only ungranted permissions. For example, with storage granted and both
            // location permissions missing, only the two location permissions are requested.
            List<String> listPermissionsNeeded = new ArrayList<>();
            if (writeExternalPermission != PackageManager.PERMISSION_GRANTED) {
                listPermissionsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
            if (readExternalPermission != PackageManager.PERMISSION_GRANTED) {
                listPermissionsNeeded.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            }
            if (locationCoarsePermission != PackageManager.PERMISSION_GRANTED) {
                listPermissionsNeeded.add(Manifest.permission.ACCESS_COARSE_LOCATION);
            }
            if (locationFinePermission != PackageManager.PERMISSION_GRANTED) {
                listPermissionsNeeded.add(Manifest.permission.ACCESS_FINE_LOCATION);
            }
            if (!listPermissionsNeeded.isEmpty()) {
                ActivityCompat.requestPermissions(this, listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), REQUEST_ID_MULTIPLE_PERMISSIONS);
                return false;
            }
        }
        return true;
    }

    // receive result from bt enabling
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == BT_REQUEST_ENABLE && resultCode == RESULT_CANCELED) { //User refused to enable BT
            Toast.makeText(this, R.string.bt_disabledByUser, Toast.LENGTH_SHORT).show();
            // Returning after finish keeps this result from the superclass handling.
            finish();
            return;
        }
        if (requestCode == BT_REQUEST_ENABLE && resultCode == RESULT_OK) { // Bluetooth enabled by user
            // Nothing to do once Bluetooth is on; returning keeps this result from the superclass.
            return;
        }
        // Other request codes go to FragmentActivity, which can dispatch results to fragments.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, including the return from system prompts such as the permission
        // dialog, not only after onCreate.
        physilogManager.initActivity();
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(broadcastReceiverStartRecording);
        super.onDestroy();
    }

    /**
     * The empty body swallows the back key, so it cannot leave this screen.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context so Calligraphy can apply its custom fonts to inflated views.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    public static Context getAppContext() {
        return SuricatRecordingActivity.context;
    }

    // suricat listeners
    private View.OnClickListener suricatStartRecordListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Zero or several connected devices both give the warning toast; only a count of
            // exactly 1 starts streaming.
            if (physilogManager.nbrPhysilogConnected() != 1) {
                Context context = getApplicationContext();
                String text = "For recording new measure, please make sure that only 1 physilog is connected, restart the app for each physilog"; //TODO string resource
                int duration = Toast.LENGTH_LONG;

                Toast toast = Toast.makeText(context, text, duration);
                toast.show();
            } else {
                // Hiding the button blocks a second start tap.
                suricatStartRecordButton.setVisibility(View.INVISIBLE);

                pDialogServer.setMessage("uploading current time to the Physilog");
                // Non-cancelable, so neither back nor an outside touch closes it; only the
                // "record_started" receiver does.
                pDialogServer.setCancelable(false);
                pDialogServer.show();
                physilogManager.startAllFilesStreaming();
            }
        }
    };

    private View.OnClickListener suricatStopRecordListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Unlike start, stop does not check the connected-device count.
            physilogManager.stopAllFilesStreaming();
        }
    };

    BroadcastReceiver broadcastReceiverStartRecording = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Any "record_started" broadcast closes the dialog; the intent's contents are not
            // read.
            pDialogServer.dismiss();
        }
    };

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_ID_MULTIPLE_PERMISSIONS:
                // Only grantResults[0], the first permission in the requested list, is checked.
                // With all four requested that is write storage, and denying only a later one
                // shows no alert.
                if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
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
                break;
        }
    }
}
