/*
 * Fragment that lists Bluetooth LE devices whose advertised names start with known prefixes, and
 * lets the user connect or disconnect each one through PhysilogManager. The device list belongs to
 * the manager; the adapter draws it and is redrawn with notifyDataSetChanged after scan results,
 * button taps and local broadcasts. Tapping the refresh area clears the list and runs a timed LE
 * scan. That tap is also made in code at start-up, after Bluetooth is enabled, and when a device
 * disconnects. lockScan and blePhysilogScan keep scans from overlapping, and Bluetooth enabling
 * and the location permission are requested before scanning.
 */
package com.obvolor.lib.physilog;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

public class AvailablePhysilogsFragment extends Fragment {
    private View rootView;
    private BluetoothAdapter bluetoothAdapter;
    private PhysilogsAvailableListAdapter physilogsAvailableListAdapter;
    private ImageView refreshIcon;
    private RelativeLayout refreshPhysilogList;
    /**
     * True from the start of a scan until the delayed stop runs; the refresh listener ignores taps
     * while it is set.
     */
    private boolean blePhysilogScan;
    private PhysilogManager physilogManager;
    private Handler handler;

    private final int BT_REQUEST_ENABLE = 1;
    /**
     * Scan length in milliseconds.
     */
    private final long SCAN_PERIOD = 5000;
    private static  final int PERMISSION_REQUEST_COARSE_LOCATION = 1;
    /**
     * Monitor held by the refresh listener, checkBluetoothConnection and onActivityResult, so
     * their checks of the scan flag and Bluetooth state do not interleave.
     */
    private final Object lockScan = new Object();

    /**
     * Draws the list it was given. Rows change only when notifyDataSetChanged is called on this
     * adapter.
     */
    public class PhysilogsAvailableListAdapter extends RecyclerView.Adapter<AvailablePhysilogsHolder> {
        List<Physilog> physilogsList;

        public PhysilogsAvailableListAdapter(List<Physilog> physilogsList) {
            this.physilogsList = physilogsList;
        }

        @Override
        public AvailablePhysilogsHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.physilog_row, parent, false);

            return new AvailablePhysilogsHolder(itemView);
        }

        @Override
        public void onBindViewHolder(final AvailablePhysilogsHolder holder, int position) {

            // The position is read again when the button is tapped, because the bound position can
            // be stale by then. NO_POSITION means the row is no longer in the adapter.
            holder.actionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (holder.getAdapterPosition() == RecyclerView.NO_POSITION) {
                        return;
                    }

                    Physilog physilog = physilogsList.get(holder.getAdapterPosition());
                    TextView state = holder.state;
                    Button actionButton = holder.actionButton;
                    ProgressBar progressBar = holder.progressBar;


                    // The current button label decides the action: a label equal, ignoring case,
                    // to the connect string connects, and any other label disconnects. The label
                    // set while binding therefore carries the row's state.
                    if (actionButton.getText().toString().toLowerCase().equals(getString(R.string.available_physilogs_button_connect).toLowerCase())) {
                        physilogManager.connectToPhysilog(physilog.getDevice());
                        // The spinner replaces the button until a rebind for the Connected or
                        // Disconnected state brings the button back.
                        actionButton.setVisibility(View.INVISIBLE);
                        progressBar.setVisibility(View.VISIBLE);

                    } else {
                        physilogManager.disconnectFromPhysilog(physilog.getDevice());
                        actionButton.setVisibility(View.INVISIBLE);
                        progressBar.setVisibility(View.VISIBLE);
                    }
                    physilogsAvailableListAdapter.notifyDataSetChanged();
                }
            });

            holder.name.setText(physilogsList.get(position).getName());

            int batteryLevel = physilogsList.get(position).getBatteryLevel();
            holder.state.setText(getString(physilogsList.get(position).getConnectionState().textId));

            // A negative battery level means unknown and is shown as "-".
            if (batteryLevel >= 0) {
                holder.batteryValue.setText(String.valueOf(batteryLevel) + "%");
            } else {
                holder.batteryValue.setText("-");
            }

            // Display only one button depending on connection state
            if (physilogsList.get(position).getConnectionState() == ConnectionState.Connected) {
                holder.actionButton.setText(R.string.available_physilogs_button_disconnect);
                holder.actionButton.setVisibility(View.VISIBLE);
                holder.physilogLed.setBackground(ContextCompat.getDrawable(PhysilogManager.getContext(), R.drawable.green_circle));
                holder.progressBar.setVisibility(View.GONE);
                holder.batteryValue.setVisibility(View.VISIBLE);
                // For a connected device the state line shows the connection state followed by the
                // device's own state text.
                holder.state.setText(getText(physilogsList.get(position).getConnectionState().textId) + " - " + physilogsList.get(position).getStateText());

            } else if (physilogsList.get(position).getConnectionState() == ConnectionState.Disconnected) {
                holder.actionButton.setText(R.string.available_physilogs_button_connect);
                holder.actionButton.setVisibility(View.VISIBLE);
                holder.physilogLed.setBackground(ContextCompat.getDrawable(PhysilogManager.getContext(), R.drawable.grey_circle));
                holder.progressBar.setVisibility(View.GONE);
                holder.batteryValue.setVisibility(View.INVISIBLE);
            }
        }

        @Override
        public int getItemCount() {
            return physilogsList.size();
        }
    }

    /**
     * Caches the row's child views so binding does not search the layout again.
     */
    public class AvailablePhysilogsHolder extends RecyclerView.ViewHolder{
        public TextView name;
        public TextView state;
        public Button actionButton;
        public ImageView physilogLed;
        public ProgressBar progressBar;
        public TextView batteryValue;

        public AvailablePhysilogsHolder(View itemView) {
            super(itemView);
            this.name = itemView.findViewById(R.id.physilog_row_name);
            this.state = itemView.findViewById(R.id.physilog_state);
            this.actionButton = itemView.findViewById(R.id.connect_disconnect_button);
            this.physilogLed = itemView.findViewById(R.id.physilog_led);
            this.progressBar = itemView.findViewById(R.id.connecting_progress);
            this.batteryValue = itemView.findViewById(R.id.physilogConnected_row_battery);

        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.scanned_physilogs, container, false);
        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // If Bluetooth is unavailable, a toast is shown and setup stops here. The adapter, refresh
        // listener, handler and receivers are then never set up.
        try {
            physilogManager = PhysilogManager.getInstance(getActivity());
        } catch (BluetoothUnavailableException e) {
            Toast.makeText(
                    AvailablePhysilogsFragment.this.getContext(),
                    AvailablePhysilogsFragment.this.getString(R.string.ble_not_supported),
                    Toast.LENGTH_SHORT
            ).show();
            return;
        }
        physilogsAvailableListAdapter = new PhysilogsAvailableListAdapter(physilogManager.getPhysilogs());

        refreshIcon = rootView.findViewById(R.id.measure_available_physilog_refreshIcon);
        refreshPhysilogList = rootView.findViewById(R.id.measure_available_physilog_refresh);
        refreshPhysilogList.setOnClickListener(refreshClickListener);
        handler = new Handler();
        blePhysilogScan = false;

        bluetoothAdapter = physilogManager.getBluetoothAdapter();

        // Starts the first scan at once. This needs the adapter, handler and Bluetooth adapter set
        // above, so it must stay after them.
        refreshPhysilogList.performClick();
        displayAvailablePhysilogsList();

        // These receivers are registered on the application context's LocalBroadcastManager and
        // removed in onDestroy.
        LocalBroadcastManager broadcastManager =
                LocalBroadcastManager.getInstance(getContext().getApplicationContext());
        broadcastManager.registerReceiver(this.broadcastReceiverPhysilogDisconnected,
                new IntentFilter("physilog_disconnected"));
        broadcastManager.registerReceiver(this.broadcastReceiverPhysilogConnected,
                new IntentFilter("new_physilog_connected"));
        broadcastManager.registerReceiver(this.broadcastReceiverStateChanged,
                new IntentFilter("state_changed"));
        broadcastManager.registerReceiver(this.broadcastReceiverBatteryLevel,
                new IntentFilter("battery_level"));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        LocalBroadcastManager broadcastManager =
                LocalBroadcastManager.getInstance(getContext().getApplicationContext());
        broadcastManager.unregisterReceiver(this.broadcastReceiverPhysilogDisconnected);
        broadcastManager.unregisterReceiver(this.broadcastReceiverPhysilogConnected);
        broadcastManager.unregisterReceiver(this.broadcastReceiverStateChanged);
        broadcastManager.unregisterReceiver(this.broadcastReceiverBatteryLevel);
    }

    /**
     * The battery level and device are read but not used. The redraw picks up new values from the
     * Physilog objects in onBindViewHolder.
     */
    BroadcastReceiver broadcastReceiverBatteryLevel = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();
            BluetoothDevice physilog = (BluetoothDevice) extras.get("BluetoothDevice");
            int batteryLevel = extras.getInt("battery_level");

            physilogsAvailableListAdapter.notifyDataSetChanged();
        }
    };

    /**
     * As with battery updates, only a redraw is triggered; the new state is read from the Physilog
     * objects during binding.
     */
    BroadcastReceiver broadcastReceiverStateChanged = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();
            BluetoothDevice physilog = (BluetoothDevice) extras.get("BluetoothDevice");
            byte state = extras.getByte("new_state");

            physilogsAvailableListAdapter.notifyDataSetChanged();
        }
    };

    /**
     * A disconnect starts a fresh scan, which clears the list, unless a scan is already running.
     */
    BroadcastReceiver broadcastReceiverPhysilogDisconnected = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();
            BluetoothDevice device = (BluetoothDevice) extras.get("BluetoothDevice");

            refreshPhysilogList.performClick();
        }
    };

    BroadcastReceiver broadcastReceiverPhysilogConnected = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();
            BluetoothDevice device = (BluetoothDevice) extras.get("BluetoothDevice");

            physilogsAvailableListAdapter.notifyDataSetChanged();
        }
    };

    private View.OnClickListener refreshClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A tap during a running scan returns right away, so a second scan and a second list
            // clear cannot start.
            synchronized (lockScan) {
                // Do not react if scanning is on-going
                if (blePhysilogScan == true) {
                    return;
                }

                // If Bluetooth is off, this only sends the enable request, and the scan below is
                // skipped. When the user agrees, onActivityResult taps refresh again and the scan
                // runs then.
                AvailablePhysilogsFragment.this.checkBluetoothConnection();
                if (bluetoothAdapter.isEnabled()) {
                    // Do an animation on the refresh button
                    RotateAnimation refreshAnimation = new RotateAnimation(0f, 360f,
                            Animation.RELATIVE_TO_SELF, 0.5f,
                            Animation.RELATIVE_TO_SELF, 0.5f
                    );
                    refreshAnimation.setDuration(500);
                    refreshAnimation.setRepeatCount(Animation.INFINITE);
                    refreshIcon.startAnimation(refreshAnimation);
                    // The list is emptied first, so it holds only devices seen during this scan.
                    physilogManager.clearPhysilogList();
                    physilogsAvailableListAdapter.notifyDataSetChanged();

                    AvailablePhysilogsFragment.this.bluetoothScan();
                }
            }
        }
    };

    private ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, final ScanResult result) {
            super.onScanResult(callbackType, result);

            String name = result.getDevice().getName();

            // Devices with no advertised name are ignored. Named ones are kept only if they match
            // one of the four prefixes and the manager does not already know them.
            if ( name != null && !name.isEmpty())  {

                if (name.startsWith(LibKeysAndIds.BLEPHYSILOGSPREFIX_PHY5) ||
                    name.startsWith(LibKeysAndIds.BLEPHYSILOGSPREFIX_POMUP)  ||
                    name.startsWith(LibKeysAndIds.BLEPHYSILOGSPREFIX_P5MAG_EXT) || name.startsWith(LibKeysAndIds.BLEPHYSILOGSPREFIX_P5MAG_GPS_EXT)   ) {
                        if (physilogManager.isNewPhysilog(result.getDevice())){
                            physilogsAvailableListAdapter.notifyDataSetChanged();
                            physilogManager.addNewPhysilog(result.getDevice());

                    }
                }
            }
        }
    };


    /**
     * Posts the stop runnable before starting the scan. It runs SCAN_PERIOD ms later on the
     * fragment's handler, restores the icon, clears the scan flag and stops the same callback.
     */
    private void bluetoothScan() {
        final BluetoothLeScanner bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();

        // Stop scanning after a while
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                refreshIcon.clearAnimation();
                refreshIcon.setAlpha(1.0f);
                blePhysilogScan = false;
                bluetoothLeScanner.stopScan(scanCallback);
            }
        }, SCAN_PERIOD);

        blePhysilogScan = true;
        // The icon stays dimmed while scanning and goes back to full opacity when the scan stops.
        refreshIcon.setAlpha(0.5f);
        bluetoothLeScanner.startScan(scanCallback);
    }

    private void displayAvailablePhysilogsList() {
        // Setup layout
        LinearLayoutManager verticalLayoutManager;
        // A vertical LinearLayoutManager on the manager's context is used in both branches.
        if (this.getResources().getBoolean(R.bool.report_portrait_only)) {
            verticalLayoutManager = new LinearLayoutManager(PhysilogManager.getContext());
        } else {
            verticalLayoutManager = new LinearLayoutManager(PhysilogManager.getContext());
        }
        RecyclerView physilogsList = this.rootView.findViewById(R.id.physilogs_list);
        physilogsList.setLayoutManager(verticalLayoutManager);
        physilogsList.setItemAnimator(new DefaultItemAnimator());

        // Setup adapter
        physilogsList.setAdapter(physilogsAvailableListAdapter);
    }

    /**
     * Does not wait for the user. If Bluetooth is off, it starts the system enable request, with
     * the result arriving in onActivityResult. On Android 6 and above without coarse location, it
     * shows an explanation dialog, and the permission is requested once that dialog is dismissed
     * in any way.
     */
    private void checkBluetoothConnection() {
        synchronized (lockScan) {
            // Ensure Bluetooth is enabled on the device
            if (!bluetoothAdapter.isEnabled()) {
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBtIntent, BT_REQUEST_ENABLE);
            }

            // Check for the coarse location permission (for Android >= 6)
            if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                    getActivity().checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                // Android M Permission check
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(getString(R.string.bluetoothAccessAndroidM));
                builder.setMessage(getString(R.string.bluetoothAccessAndroidMContent));
                builder.setPositiveButton(android.R.string.ok, null);
                builder.setOnDismissListener(new DialogInterface.OnDismissListener() {

                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // requestPermissions needs API 23, hence the repeated version check inside
                        // the listener.
                        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, PERMISSION_REQUEST_COARSE_LOCATION);
                        }
                    }

                });
                builder.show();

            }
        }
    }

    /**
     * A cancelled Bluetooth enable request only shows a toast, with no scan. An accepted one taps
     * refresh to scan, and any other request goes to the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        synchronized (lockScan) {
            // User chose not to enable Bluetooth
            if (requestCode == BT_REQUEST_ENABLE && resultCode == Activity.RESULT_CANCELED) {
                Toast.makeText(getActivity(), R.string.bt_disabledByUser, Toast.LENGTH_SHORT).show();
                return;
            }
            // User chose to enable Bluetooth
            if (requestCode == BT_REQUEST_ENABLE && resultCode == Activity.RESULT_OK) {
                refreshPhysilogList.performClick();

                return;
            }

            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
