package com.obvolor.app.obvolor.nordic.scanner;

import android.bluetooth.BluetoothDevice;
import android.support.v4.app.DialogFragment;

import java.util.UUID;

// SKELETON: to be written (issue 13)
public class ScannerFragment extends DialogFragment {

    public interface OnDeviceSelectedListener {
        void onDeviceSelected(BluetoothDevice device, String name);

        void onDialogCanceled();
    }

    public static ScannerFragment getInstance(UUID uuid) {
        return new ScannerFragment();
    }
}
