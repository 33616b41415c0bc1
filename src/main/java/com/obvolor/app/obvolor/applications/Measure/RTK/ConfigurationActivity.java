/*
 * Builds five spinners from fixed value tables and registers local broadcast receivers that drive
 * the sensor flow. A connection change puts the single connected sensor in configure state; the
 * state change then loads its configuration; config_value selects the read values in the spinners
 * and keeps the body location; the send button writes the selected values back. Status text
 * follows the read, write and upload broadcasts. Every spinner position indexes the table it was
 * built from, both when the spinner is filled and when it is read, so a table and its spinner must
 * stay in step; onDestroy unregisters every receiver.
 */
package com.obvolor.app.obvolor.applications.Measure.RTK;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.content.res.ResourcesCompat;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.obvolor.app.obvolor.R;
import com.obvolor.app.obvolor.applications.Measure.HowToFragment;
import com.obvolor.lib.physilog.Physilog;
import com.obvolor.lib.physilog.PhysilogManager;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Reads the configuration of the one connected Physilog and writes a new one chosen by the user.
 * The sensor stays in configure state while this screen is shown.
 */
public class ConfigurationActivity extends FragmentActivity {

    // The values Physilog's configuration maps hold; -1 switches the sensor off.
    private static final int[] FREQUENCIES = {-1, 8, 16, 32, 64, 128, 256, 512};
    /**
     * Spinner position i stands for entry i: for example position 2 of the acceleration range
     * spinner sends 8.
     */
    private static final int[] ACC_RANGES = {2, 4, 8, 16};
    private static final int[] GYRO_RANGES = {125, 245, 500, 1000, 2000};
    private static final int[] BARO_FREQUENCIES = {-1, 1, 8, 16, 32, 64};

    /**
     * status shows the step reached in loading and writing; the spinners hold the values to send.
     */
    private PhysilogManager physilogManager;
    private TextView status;
    private Spinner accFreq, accRange, gyroFreq, gyroRange, baroFreq;
    // Sent back unchanged: the screen offers no choice for it.
    private byte bodyLocation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.configuration_activity);
        // Forced portrait when the resource flag asks for it, otherwise always landscape.
        if (getResources().getBoolean(R.bool.report_portrait_only)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        physilogManager = PhysilogManager.getInstance(getApplicationContext());

        ImageView backHome = (ImageView) findViewById(R.id.measure_menu_logoHome);
        backHome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        TextView title = (TextView) findViewById(R.id.measure_menu_appName);
        title.setText(getResources().getString(R.string.rtk_configure));
        Typeface typeface = ResourcesCompat.getFont(this, R.font.the_mix_bold_italic);
        title.setTypeface(typeface);

        status = (TextView) findViewById(R.id.config_status);
        // FREQUENCIES feeds both the accelerometer and gyroscope spinners; its -1 entry is
        // labelled as off, the others as a value in Hz.
        accFreq = valueSpinner(R.id.config_acc_freq, FREQUENCIES, R.string.config_hz);
        accRange = valueSpinner(R.id.config_acc_range, ACC_RANGES, R.string.config_g);
        gyroFreq = valueSpinner(R.id.config_gyro_freq, FREQUENCIES, R.string.config_hz);
        gyroRange = valueSpinner(R.id.config_gyro_range, GYRO_RANGES, R.string.config_dps);
        baroFreq = valueSpinner(R.id.config_baro_freq, BARO_FREQUENCIES, R.string.config_hz);

        Button send = (Button) findViewById(R.id.config_send);
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Physilog answers on config_write_status: with other than one connected sensor
                // it refuses, before the configuration is loaded it reports it.
                for (Physilog physilog : physilogManager.getConnectedPhysilogs()) {
                    // The selection is read at click time: before config_value arrives each
                    // spinner sits at position 0, so FREQUENCIES gives -1 (off), and bodyLocation
                    // is still 0.
                    physilog.sendNewConfig(FREQUENCIES[accFreq.getSelectedItemPosition()],
                            ACC_RANGES[accRange.getSelectedItemPosition()],
                            FREQUENCIES[gyroFreq.getSelectedItemPosition()],
                            GYRO_RANGES[gyroRange.getSelectedItemPosition()],
                            BARO_FREQUENCIES[baroFreq.getSelectedItemPosition()],
                            bodyLocation);
                }
            }
        });

        ImageButton buttonHowTo = (ImageButton) findViewById(R.id.measure_howto);
        buttonHowTo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogFragment newFragment = new HowToFragment();
                newFragment.show(getSupportFragmentManager(), "Dialog Fragment");
            }
        });
        SharedPreferences sharedPref = this.getPreferences(Context.MODE_PRIVATE);
        // The how-to dialog opens by itself while this activity's preferences hold no true value
        // for the HOWTO key.
        if (!sharedPref.getBoolean("com.obvolor.app.obvolor.HOWTO", false)) {
            // performClick runs the listener above, so the dialog is shown as if tapped.
            buttonHowTo.performClick();
        }

        LocalBroadcastManager mgr = LocalBroadcastManager.getInstance(this);
        // Connection and disconnection share one receiver, since both only change how many sensors
        // are connected.
        mgr.registerReceiver(broadcastReceiverConnection, new IntentFilter("new_physilog_connected"));
        mgr.registerReceiver(broadcastReceiverConnection, new IntentFilter("physilog_disconnected"));
        // Loading the configuration waits for this state broadcast, not for the connection one.
        mgr.registerReceiver(broadcastReceiverStateChanged, new IntentFilter("state_changed"));
        mgr.registerReceiver(broadcastReceiverConfigValue, new IntentFilter("config_value"));
        mgr.registerReceiver(broadcastReceiverConfigRead, new IntentFilter("config_read"));
        mgr.registerReceiver(broadcastReceiverConfigWriteStatus, new IntentFilter("config_write_status"));
        mgr.registerReceiver(broadcastReceiverConfigUploadStatus, new IntentFilter("config_upload_status"));
    }

    @Override
    protected void onResume() {
        super.onResume();
        physilogManager.initActivity();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager mgr = LocalBroadcastManager.getInstance(this);
        // unregisterReceiver removes every filter registered for a receiver, so the connection
        // receiver, registered twice, needs only this one call.
        mgr.unregisterReceiver(broadcastReceiverConnection);
        mgr.unregisterReceiver(broadcastReceiverStateChanged);
        mgr.unregisterReceiver(broadcastReceiverConfigValue);
        mgr.unregisterReceiver(broadcastReceiverConfigRead);
        mgr.unregisterReceiver(broadcastReceiverConfigWriteStatus);
        mgr.unregisterReceiver(broadcastReceiverConfigUploadStatus);
        // Leaving the screen puts the sensors back in standby.
        physilogManager.stopAllConfigs();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    /**
     * Fills the spinner with the values, shown with their unit; -1 is shown as off.
     */
    private Spinner valueSpinner(int spinnerId, int[] values, int unitFormat) {
        String[] labels = new String[values.length];
        for (int i = 0; i < values.length; i++) {
            // Example: -1 shows the off string; 16 with the Hz format shows that string formatted
            // with 16.
            labels[i] = values[i] == -1 ? getString(R.string.config_off) : getString(unitFormat, values[i]);
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, labels);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        Spinner spinner = (Spinner) findViewById(spinnerId);
        spinner.setAdapter(adapter);
        return spinner;
    }

    /**
     * Selects the position whose table entry equals the value, for example acceleration range 8
     * selects position 2; a value not in the table leaves the spinner as it was.
     */
    private void select(Spinner spinner, int[] values, int value) {
        for (int i = 0; i < values.length; i++) {
            if (values[i] == value) {
                spinner.setSelection(i);
            }
        }
    }

    /**
     * Only one sensor at a time is configured: it is put in configure state, and with any other
     * number connected every sensor leaves it.
     */
    BroadcastReceiver broadcastReceiverConnection = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // With exactly one sensor it is put in configure state; with zero or several, every
            // sensor is taken out of it and nothing is loaded.
            if (physilogManager.nbrPhysilogConnected() == 1) {
                status.setText(R.string.config_loading);
                physilogManager.getConnectedPhysilogs().get(0).startConfig();
            } else {
                status.setText(R.string.config_not_exactly_one);
                physilogManager.stopAllConfigs();
            }
        }
    };

    BroadcastReceiver broadcastReceiverStateChanged = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The configuration can be read once the sensor is in configure state.
            if (intent.getByteExtra("new_state", (byte) -1) == Physilog.STATE_CONFIGURE_PHYSILOG) {
                // Sensors in configure state answer with config_value and config_read broadcasts,
                // handled below.
                physilogManager.loadPhysilogsConfig();
            }
        }
    };

    BroadcastReceiver broadcastReceiverConfigValue = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Bundle.getInt gives 0 for a missing key, and 0 is in no table, so a missing value
            // leaves its spinner unchanged.
            Bundle bundle = intent.getExtras();
            select(accFreq, FREQUENCIES, bundle.getInt("AccFreq"));
            select(accRange, ACC_RANGES, bundle.getInt("AccG"));
            select(gyroFreq, FREQUENCIES, bundle.getInt("GyroFreq"));
            select(gyroRange, GYRO_RANGES, bundle.getInt("GyroG"));
            select(baroFreq, BARO_FREQUENCIES, bundle.getInt("BaroFreq"));
            // Kept only to be sent back with the next write; a missing extra gives 0.
            bodyLocation = bundle.getByte("BodyLocation");
        }
    };

    BroadcastReceiver broadcastReceiverConfigRead = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The values themselves arrive through config_value; this only updates the status
            // line.
            status.setText(R.string.config_loaded);
        }
    };

    /**
     * The "value" extra indexes the config_write_status string array; without it the default 0
     * shows the first entry.
     */
    BroadcastReceiver broadcastReceiverConfigWriteStatus = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // 0 started, 1 configuration not loaded, 2 not exactly one sensor in configure state
            status.setText(getResources().getStringArray(R.array.config_write_status)[intent.getIntExtra("value", 0)]);
        }
    };

    /**
     * The byte indexes the config_upload_status string array; without the extra the default 1
     * shows the error entry.
     */
    BroadcastReceiver broadcastReceiverConfigUploadStatus = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // 0 done, 1 error
            status.setText(getResources().getStringArray(R.array.config_upload_status)[intent.getByteExtra("StatusValue", (byte) 1)]);
        }
    };
}
