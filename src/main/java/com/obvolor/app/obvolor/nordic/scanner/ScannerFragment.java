/*
 * Shows a list dialog of Bluetooth LE devices found while the fragment is started, and reports the
 * user's pick or cancel to the host activity. getInstance stores an optional service UUID in the
 * arguments, and onStart turns it into a scan filter. The scan callback appends each new device to
 * devices and its label to deviceNames at the same index, so a tapped row number looks up the
 * matching device. onStop stops the scan that onStart began, using the same callback object.
 */
package com.obvolor.app.obvolor.nordic.scanner;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.ParcelUuid;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.widget.ArrayAdapter;

import com.obvolor.app.obvolor.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * Scans for Bluetooth LE devices, lists them and reports the one the user taps, or the cancel, to
 * its host activity.
 */
public class ScannerFragment extends DialogFragment {

    private static final String PARAM_UUID = "param_uuid";

    /**
     * Implemented by the host activity; onAttach casts the context to it, so any other host fails
     * with ClassCastException.
     */
    public interface OnDeviceSelectedListener {
        void onDeviceSelected(BluetoothDevice device, String name);

        void onDialogCanceled();
    }

    private OnDeviceSelectedListener listener;
    /**
     * Kept in step with deviceNames: entry i of one describes entry i of the other.
     */
    private final List<BluetoothDevice> devices = new ArrayList<>();
    private ArrayAdapter<String> deviceNames;

    /**
     * @param uuid only devices advertising this service are listed; null lists all
     */
    public static ScannerFragment getInstance(UUID uuid) {
        // An empty Bundle is still set when uuid is null, so getArguments() in onStart is never
        // null and getParcelable simply returns null.
        ScannerFragment fragment = new ScannerFragment();
        Bundle args = new Bundle();
        if (uuid != null)
            args.putParcelable(PARAM_UUID, new ParcelUuid(uuid));
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        listener = (OnDeviceSelectedListener) context;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Starts empty and fills from scanCallback; the dialog's list shows new rows as they are
        // added.
        deviceNames = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1);
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.scanner_title)
                .setAdapter(deviceNames, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the row index, valid in devices because both lists grow
                        // together.
                        BluetoothDevice device = devices.get(which);
                        listener.onDeviceSelected(device, device.getName());
                    }
                })
                .setNegativeButton(R.string.scanner_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onDialogCanceled();
                    }
                })
                .create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Back press or an outside touch cancels the dialog, and the host hears of it here.
        listener.onDialogCanceled();
    }

    @Override
    public void onStart() {
        super.onStart();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // With no adapter or Bluetooth off, no scan runs and the list stays empty.
        if (adapter != null && adapter.isEnabled()) {
            List<ScanFilter> filters = null;
            ParcelUuid uuid = getArguments().getParcelable(PARAM_UUID);
            // A null filter list lets startScan report every device; with a UUID, only devices
            // advertising that service come through.
            if (uuid != null)
                filters = Collections.singletonList(new ScanFilter.Builder().setServiceUuid(uuid).build());
            adapter.getBluetoothLeScanner().startScan(filters, new ScanSettings.Builder().build(), scanCallback);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // The scanner is only fetched while the adapter is enabled, as in onStart.
        if (adapter != null && adapter.isEnabled())
            adapter.getBluetoothLeScanner().stopScan(scanCallback);
    }

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            BluetoothDevice device = result.getDevice();
            // Scans report the same device many times; BluetoothDevice equality goes by address,
            // so each device gets one row. Rows read as name, newline, address, with the
            // not_available text when the device has no name.
            if (!devices.contains(device)) {
                devices.add(device);
                deviceNames.add((device.getName() != null ? device.getName() : getString(R.string.not_available)) + "\n" + device.getAddress());
            }
        }
    };
}
