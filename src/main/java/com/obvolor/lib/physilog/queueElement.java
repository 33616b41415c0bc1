/*
 * Bundles one pending GATT operation: the connection, the characteristic, an optional byte value
 * and an int type code.
 */
package com.obvolor.lib.physilog;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

/*---------------- *
* GATT Queue Elem *
*-----------------*/
class queueElement {

    BluetoothGatt gatt;
    BluetoothGattCharacteristic characteristic;
    byte[] value;
    int type;

    queueElement(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value, int type) {

        this.type = type;
        this.gatt = gatt;
        this.characteristic = characteristic;
        // A null value leaves the field null; otherwise the bytes are copied, so later changes to
        // the caller's array don't alter the queued value.
        if (value != null) {
            this.value = new byte[value.length];
            for (int i = 0; i < value.length; i++) {
                this.value[i] = value[i];
            }
        }
    }
}
