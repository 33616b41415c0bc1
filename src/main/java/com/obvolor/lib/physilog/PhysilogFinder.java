package com.obvolor.lib.physilog;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.support.v7.app.AlertDialog;

/**
 * Tool used to find physilog and check bluetooth connection
 *
 * This class need to find physilog and to check/init BT/BTLE connection
 */
class PhysilogFinder {

    /*---------------*
     * Class Members *
     *---------------*/
    private PhysilogManager physilogManager;
    // Stops scanning after 5 seconds.
    private Handler handler;
    private boolean blePhysilogScan;
    // Bluetooth adapter for BT/BTLE connection
    private BluetoothAdapter bluetoothAdapter;
    // Request code for enabling Bluetooth
    private final int BT_REQUEST_ENABLE = 1;
    // Request code used to catch ACCESS_LOCATION permission callback
    private static final int PERMISSION_REQUEST_COARSE_LOCATION = 1;
    private final long SCAN_PERIOD = 5000;

    /*--------------*
     * Constructors *
     *--------------*/
    /**
     * Builder
     */
    public PhysilogFinder(PhysilogManager physilogManager) {
        this.physilogManager = physilogManager;
        handler = new Handler();
        blePhysilogScan = false;
        bluetoothAdapter = physilogManager.getBluetoothAdapter();
    }

    /**
     * Scan listener
     */
    private ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, final ScanResult result) {
            super.onScanResult(callbackType, result);

            String device_name = result.getDevice().getName();
            // Physilog name shouldn't be null or empty
            if (device_name != null && !device_name.isEmpty()) {
                // we accept only the physilog that applies to the scan and only physilogs that aren't already known
                if ((device_name.startsWith(LibKeysAndIds.BLEPHYSILOGSPREFIX_PHY5) ||
                        device_name.startsWith(LibKeysAndIds.BLEPHYSILOGSPREFIX_POMUP) ||
                        device_name.startsWith(LibKeysAndIds.BLEPHYSILOGSPREFIX_P5MAG_EXT) ||
                        device_name.startsWith(LibKeysAndIds.BLEPHYSILOGSPREFIX_P5MAG_GPS_EXT))
                        && (physilogManager.isNewPhysilog(result.getDevice()))) {
                    physilogManager.addNewPhysilog(result.getDevice());
                }
            }
        }
    };

    /*----------*
     * Methods  *
     *----------*/
    /**
     * Scans for BLE Physilogs
     *
     * This method is used to find every Physilogs in a range close to the physilog, this is working for
     * every type of Physilog.
     *
     * @param listener
     */
    public void scanForPhysilogs(
            final AvailblePhysilogListener listener) {
        /* We scan the the physilogs around and we test each physilog
         *  We are currently using the BluetoothLeScanner API introduced in API21 specifically to scan only for BLE devices
         *
         *  Scans for a period of 5 seconds then fires the 'availablePhysilogs' event in the listener
         */

        // -----------------------------------------
        // Verifies connectivity
        // -----------------------------------------
        if ((!blePhysilogScan) && bluetoothAdapter.isEnabled()) {

            physilogManager.clearPhysilogList();
            // Create a BluetoothLeScanner object to start a ble scan
            final BluetoothLeScanner bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();
            // Stops scanning after 5 seconds.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    blePhysilogScan = false;
                    bluetoothLeScanner.stopScan(scanCallback);
                    listener.availablePhysilogs(physilogManager.getDisconnectedPhysilogs());
                }
            }, SCAN_PERIOD);

            blePhysilogScan = true;
            bluetoothLeScanner.startScan(scanCallback);
        }
    }

    /**
     * Asks to enable Bluetooth if needed and prompts for the coarse location permission if it isn't granted
     */
     public void checkBluetoothConnection(final Activity activity) {
        if (!bluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            activity.startActivityForResult(enableBtIntent, BT_REQUEST_ENABLE);
        }

        // Make sure we have access coarse location enabled, if not, prompt the user to enable it
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (activity.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(activity.getString(R.string.bluetoothAccessAndroidM));
                builder.setMessage(activity.getString(R.string.bluetoothAccessAndroidMContent));
                builder.setPositiveButton(android.R.string.ok, null);
                builder.setOnDismissListener(new DialogInterface.OnDismissListener() {

                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            activity.requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, PERMISSION_REQUEST_COARSE_LOCATION);
                        }
                    }
                });
                builder.show();
            }
        }
    }
}
