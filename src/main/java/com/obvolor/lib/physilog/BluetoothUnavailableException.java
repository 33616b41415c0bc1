package com.obvolor.lib.physilog;

/**
 * Thrown when the device has no Bluetooth LE.
 */
public class BluetoothUnavailableException extends RuntimeException {
    public BluetoothUnavailableException() {
        super();
    }
}
