/*
 * Connects to sensor devices over Bluetooth LE, subscribes to their notifications, and runs the
 * queued characteristic reads and writes of all connected devices one at a time through a single
 * shared queue. The GATT callback drives connection, service discovery and subscription. Discovery
 * sorts each known characteristic into read, write and subscribe lists, and subscriptions go out
 * one descriptor write at a time. The public read and write methods look up the matching list
 * entry and queue an operation. The head of that queue is the operation in flight: it is removed
 * only when its read or write callback arrives, and a 3-second timer re-issues it if no callback
 * comes. Incoming values, from reads and notifications alike, are decoded by characteristic and
 * then handed to the PhysilogManager and Physilog objects or sent as local broadcasts.
 */
package com.obvolor.lib.physilog;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.CountDownTimer;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.util.Pair;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.UUID;

/**
 * One instance serves every device. All per-device state lives in the Pair lists, keyed by their
 * BluetoothGatt, and in the queued elements, so each lookup filters by device before matching a
 * characteristic UUID.
 */
class BluetoothLEService {

    /**
     * These strings are compared with getUuid().toString() in switch statements, and
     * UUID.toString() produces lowercase hex. They must therefore stay lowercase, or the cases in
     * serviceDiscovery and onDataAvailable will never match.
     */
    public static final String STREAM_SERVICE = "00005740-1212-efde-1523-785fef13d123";
    public static final String CHUNK_STREAM_CHAR = "00005742-1212-efde-1523-785fef13d123";
    public static final String WRITE_STREAM_CHAR = "00005741-1212-efde-1523-785fef13d123";
    public static final String QUATERNION_SERVICE = "0000e790-1212-efde-1523-785fef13d123";
    public static final String QUATERNION_CHAR = "0000e791-1212-efde-1523-785fef13d123";

    public static final String PHYSILOG_INFO_SERVICE = "00007916-1212-efde-1523-785fef13d123";
    public static final String BATTERY_LEVEL_CHAR = "00007917-1212-efde-1523-785fef13d123";
    public static final String PHYSILOG_WRITE_CONFIG_CHAR = "00007919-1212-efde-1523-785fef13d123";
    public static final String PHYSILOG_WRITE_TIME_CHAR = "00007920-1212-efde-1523-785fef13d123";
    public static final String PHYSILOG_WRITE_BLE_SYNC_CHAR = "00007922-1212-efde-1523-785fef13d123";
    public static final String PHYSILOG_NOTIF_CHARAC = "00007923-1212-efde-1523-785fef13d123";
    public static final String PHYSILOG_READ_CONFIG_CHAR = "00007918-1212-efde-1523-785fef13d123";
    public static final String PHYSILOG_READ_SENSORS_SETTINGS_CHAR = "00007921-1212-efde-1523-785fef13d123";

    private static final String FILE_DEFAULT_FILE_PATH = "filepathdirectory";
    public static final String FILE_TRANSFER_SERVICE = "00005750-1212-efde-1523-785fef13d123";
    public static final String FILE_TRANSFER_CONTROL_CHARAC = "00005752-1212-efde-1523-785fef13d123";
    public static final String FILE_MESSAGING_WRITE_CHAR = "00005751-1212-efde-1523-785fef13d123";
    public static final String FILE_MESSAGING_READ_CHAR = "00005753-1212-efde-1523-785fef13d123";

    public static final String PHYSILOG_STATE_MACHINE_SERVICE = "0000e770-1212-efde-1523-785fef13d123";
    public static final String STATE_WRITE_CHAR = "0000e771-1212-efde-1523-785fef13d123";
    public static final String STATE_READ_CHAR = "0000e772-1212-efde-1523-785fef13d123";

    public static final String PHYSILOG_DEV_SERVICE = "0000e7a0-1212-efde-1523-785fef13d123";
    public static final String PHYSILOG_DEV_CHAR = "0000e7a1-1212-efde-1523-785fef13d123";
    public static final String DEV_MESSAGING_WRITE_CHAR = "0000e7a2-1212-efde-1523-785fef13d123";
    public static final String DEV_MESSAGING_CONTROL_CHARAC = "0000e7a3-1212-efde-1523-785fef13d123";

    public static final String GYRO_ACCELERO_BARO_SERVICE = "0000ace0-1212-efde-1523-785fef13d123";
    public static final String GYRO_ACCELERO_BARO_CHAR = "0000ace1-1212-efde-1523-785fef13d123";

    /**
     * This is the standard Client Characteristic Configuration descriptor.
     * subscribeToBLENotification writes the enable-notification value into it to turn
     * notifications on for a characteristic.
     */
    public static final String CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";

    int lastTime;
    int requestedFrameIndex;
    int firstTime = 0;
    int frameIndex = 0;
    String TAG = "BLE ObvoLor Services";
    private BluetoothManager bluetoothManager;
    private PhysilogManager physilogManager;
    private byte[][] mConfigToRequest;
    private byte[][][] mConfig;

    /**
     * The queue and timer are created here, before any connect call, because the GATT callback and
     * addToBLEBuffer both lock on fifoBLE and cancel or start fifoBleTimer.
     */
    public BluetoothLEService(BluetoothManager bluetoothManager
            , PhysilogManager physilogManager) {
        this.bluetoothManager = bluetoothManager;
        this.physilogManager = physilogManager;
        fifoBLE = new LinkedList<>();
        // The countdown starts at construction. If the queue is empty when it first finishes,
        // executeNextCharachteristic does nothing, so this start has no effect until an operation
        // is queued.
        fifoBleTimer = new CountDownTimer(3000, 3000) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                // When no read or write callback has cancelled the timer within 3 seconds, the
                // head is issued again. executeNextCharachteristic only peeks, so the same
                // operation is retried rather than skipped.
                executeNextCharachteristic();
            }
        }.start();
    }

    /**
     * Opens a GATT connection only when the device is reported disconnected, so repeated calls for
     * a connected device do not create a second BluetoothGatt. autoConnect is false, which makes
     * this a direct one-shot attempt, and the resulting handle is registered with the manager
     * straight away, before the connection completes.
     */
    public void connect(BluetoothDevice device, Context context) {
        if (bluetoothManager.getConnectionState(device, BluetoothGatt.GATT_SERVER) == BluetoothGatt.STATE_DISCONNECTED) {
            BluetoothGatt bluetoothGatt = device.connectGatt(context, false, mGattCallback);
            bluetoothGatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
            physilogManager.setBluetoothGatt(device, bluetoothGatt);
        }
    }

    /**
     * A single callback object handles events for every connected device. Each handler tells
     * devices apart by gatt.getDevice(), and all queue and list access inside it takes the same
     * locks as the public methods.
     */
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
            // The values 0x02 and 0x00 are the Android constants for connected and disconnected.
            // Discovery must finish before any characteristic can be found, so the read, write and
            // subscribe lists for this device are filled only once onServicesDiscovered runs.
            if (newState == 0x02) {
                Log.d(TAG, "******* Fifo Size " + fifoBLE.size());
                // successfully connected to the GATT Server
                gatt.discoverServices();
            } else if (newState == 0x00) {
                // disconnected from the GATT Server

                cleanServices(gatt.getDevice());
                // The device's list entries are removed first, so the manager's disconnect
                // handling cannot queue new operations that match the stale lists.
                physilogManager.physilogDisconnected(gatt.getDevice());

                // Every queued operation for this device is dropped, including the head if it
                // belonged to this device. Matching is by address, so other devices' operations
                // keep their order.
                synchronized (fifoBLE) {
                    Iterator<queueElement> i = fifoBLE.iterator();
                    while (i.hasNext()) {
                        queueElement element = i.next();

                        if (element.gatt.getDevice().getAddress().equals(gatt.getDevice().getAddress())) {
                            i.remove();
                        }
                    }
                    // If the in-flight operation belonged to the disconnected device, no read or
                    // write callback will arrive for it. Without this call the queue would wait
                    // for the timer. For example, with [A-write, B-read] queued and A
                    // disconnecting, A-write is purged and B-read is issued here.
                    if (currentNotifDevice.equals(gatt.getDevice().getAddress())) {
                        executeNextCharachteristic();
                    }
                }

            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // When discovery fails, nothing is added to the lists and no subscriptions start, so
            // reads and writes queued for this device will find no matching characteristic.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                serviceDiscovery(gatt);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         final BluetoothGattCharacteristic characteristic,
                                         int status) {
            // Completion and the start of the next operation happen before the value is decoded.
            // This keeps the queue moving even if decoding throws or takes time, and it holds
            // because the head is always the operation whose callback this is.
            synchronized (fifoBLE) {
                fifoBleTimer.cancel();
                fifoBLE.remove();
                executeNextCharachteristic();
            }

            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.d(TAG, "onCharacteristicRead: success " + gatt.getDevice().getName() + " " + characteristic.getUuid());
                // Read results take the same decoding path as notifications, so handlers in
                // onDataAvailable cannot tell a read from a notification by the value alone.
                onDataAvailable(gatt.getDevice(), characteristic, 1);
            } else {
                Log.d(TAG, "onCharacteristicRead: failure " + gatt.getDevice().getName() + " " + characteristic.getUuid());
                // Of all read failures, only a failed read of the chunk stream characteristic is
                // reported onward, so its Physilog can react to the lost sector. Any other failure
                // is only logged.
                switch (characteristic.getUuid().toString()) {
                    case CHUNK_STREAM_CHAR:
                        Physilog physilog = physilogManager.getPhysilog(gatt.getDevice());
                        if (physilog != null)
                            physilog.readSectorFailed();
                        break;
                }
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
            // Notifications bypass the queue entirely: they do not touch fifoBLE, the timer or the
            // in-flight operation.
            onDataAvailable(gatt.getDevice(), characteristic, 0);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // Subscriptions are written one descriptor at a time; each completed write removes the
            // head and starts the next. The device is reported connected after its own last
            // descriptor write, whatever its status, before another device's subscriptions go on.
            synchronized (characteristicsToSubscribe) {
                characteristicsToSubscribe.remove(0);
                if (characteristicsToSubscribe.size() != 0 && characteristicsToSubscribe.get(0).first == gatt) {
                    subscribeToBLENotification();
                } else {
                    physilogManager.newPhysilogConnected(gatt.getDevice());
                    if (characteristicsToSubscribe.size() != 0) {
                        subscribeToBLENotification();
                    }
                }
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.d(TAG, "onCharacteristicWrite: success " + gatt.getDevice().getName() + " " + characteristic.getUuid());
            } else {
                Log.d(TAG, "onCharacteristicWrite: failure " + gatt.getDevice().getName() + " " + characteristic.getUuid());
            }
            // Writes complete the queue head the same way as reads, whether the status is success
            // or failure. A failed write is not retried; only a missing callback leads to a retry,
            // through the timer.
            synchronized (fifoBLE) {
                fifoBleTimer.cancel();
                fifoBLE.remove();
                executeNextCharachteristic();
            }
        }

        @Override
        public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
            super.onReliableWriteCompleted(gatt, status);
        }
    };

    /**
     * Each list pairs a device's BluetoothGatt with one characteristic, and a characteristic that
     * supports several properties appears in several lists. characteristicsToSubscribe is also a
     * work queue: its head is the descriptor write in flight, removed in onDescriptorWrite.
     */
    private List<Pair<BluetoothGatt, BluetoothGattCharacteristic>> characteristicsToSubscribe = new ArrayList<Pair<BluetoothGatt, BluetoothGattCharacteristic>>();
    private List<Pair<BluetoothGatt, BluetoothGattCharacteristic>> characteristicsToRead = new ArrayList<Pair<BluetoothGatt, BluetoothGattCharacteristic>>();
    private List<Pair<BluetoothGatt, BluetoothGattCharacteristic>> characteristicsToWrite = new ArrayList<Pair<BluetoothGatt, BluetoothGattCharacteristic>>();
    /**
     * Pending operations for all devices, in the order they were queued. The head stays in the
     * queue while it is in flight, and the read and write callbacks remove it.
     */
    Queue<queueElement> fifoBLE;

    /**
     * Holds the address of the device whose operation was issued last, so a disconnect can tell
     * whether the in-flight operation died with it. It starts as a placeholder that matches no
     * real address.
     */
    private String currentNotifDevice = "address";

    /**
     * Watchdog for the in-flight operation. It is cancelled in the read and write callbacks and
     * restarted each time an operation is issued.
     */
    CountDownTimer fifoBleTimer;

    /**
     * Queues one operation: type is 0 for a read and any other value for a write, with bytes as the
     * payload.
     */
    void addToBLEBuffer(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] bytes, int type) {
        synchronized (fifoBLE) {

            if (bytes != null) {
                StringBuilder sb = new StringBuilder(bytes.length);
                for (byte b : bytes)
                    sb.append(String.format("%02X ", b));
                String str = sb.toString();
                Log.d("******* adding ", characteristic.getUuid() + " " + str + " " + type);
            } else {
                Log.d("******* adding ", characteristic.getUuid() + " " + type);
            }

            fifoBLE.add(new queueElement(gatt, characteristic, bytes, type));
            // The queue drives itself from that point on: each completion callback issues the next
            // head. An operation is therefore issued here only when the queue has gone from empty
            // to one element; otherwise a running operation would be overlapped.
            if (fifoBLE.size() == 1) {
                executeNextCharachteristic();
            }

        }
    }

    /**
     * Collects the characteristics this code knows for each discovered service into the three
     * lists, based on the properties each characteristic advertises. After that it starts the
     * notification chain for this device if no other device's chain is still running.
     */
    private void serviceDiscovery(BluetoothGatt gatt) {

        List<BluetoothGattService> gattServices = gatt.getServices();

        for (BluetoothGattService gattService : gattServices) {
            List<String> list = new ArrayList<>();
            // Services not listed here produce an empty list and are ignored. Within a service,
            // the order of the adds sets the order in which subscriptions and list lookups happen.
            switch (gattService.getUuid().toString()) {
                case QUATERNION_SERVICE:
                    list.add(QUATERNION_CHAR);
                    break;

                case GYRO_ACCELERO_BARO_SERVICE:
                    list.add(GYRO_ACCELERO_BARO_CHAR);
                    break;

                case PHYSILOG_DEV_SERVICE:
                    list.add(PHYSILOG_DEV_CHAR);
                    list.add(DEV_MESSAGING_WRITE_CHAR);
                    list.add(DEV_MESSAGING_CONTROL_CHARAC);
                    break;

                case PHYSILOG_INFO_SERVICE:
                    list.add(BATTERY_LEVEL_CHAR);
                    list.add(PHYSILOG_WRITE_CONFIG_CHAR);
                    list.add(PHYSILOG_WRITE_TIME_CHAR);
                    list.add(PHYSILOG_WRITE_BLE_SYNC_CHAR);
                    list.add(PHYSILOG_NOTIF_CHARAC);
                    list.add(PHYSILOG_READ_CONFIG_CHAR);
                    list.add(PHYSILOG_READ_SENSORS_SETTINGS_CHAR);
                    break;

                case FILE_TRANSFER_SERVICE:
                    list.add(FILE_MESSAGING_READ_CHAR);
                    list.add(FILE_MESSAGING_WRITE_CHAR);
                    list.add(FILE_TRANSFER_CONTROL_CHARAC);
                    break;

                case PHYSILOG_STATE_MACHINE_SERVICE:
                    list.add(STATE_READ_CHAR);
                    list.add(STATE_WRITE_CHAR);
                    break;

                case STREAM_SERVICE:
                    Log.i("BLE service", "Connected Physilog has incompatible firmware (v1.2.x is needed)");
                    list.add(CHUNK_STREAM_CHAR);
                    list.add(WRITE_STREAM_CHAR);
                    break;

            }

            // Properties are tested bit by bit and independently. For example, a characteristic
            // with both notify and read set goes into characteristicsToSubscribe and
            // characteristicsToRead.
            for (String uuid : list) {

                BluetoothGattCharacteristic characteristic = gattService.getCharacteristic(UUID.fromString(uuid));
                int charaProp = characteristic.getProperties();
                if ((charaProp & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
                    Pair<BluetoothGatt, BluetoothGattCharacteristic> pair = new Pair<>(gatt, characteristic);
                    synchronized (characteristicsToSubscribe) {
                        characteristicsToSubscribe.add(pair);
                    }
                }

                if ((charaProp & BluetoothGattCharacteristic.PROPERTY_READ) > 0) {
                    Pair<BluetoothGatt, BluetoothGattCharacteristic> pair = new Pair<>(gatt, characteristic);
                    synchronized (characteristicsToRead) {
                        characteristicsToRead.add(pair);
                    }
                }

                if ((charaProp & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0) {
                    Pair<BluetoothGatt, BluetoothGattCharacteristic> pair = new Pair<>(gatt, characteristic);
                    synchronized (characteristicsToWrite) {
                        characteristicsToWrite.add(pair);
                    }
                }

            }
        }

        // Starts the subscription chain unless another device's chain is still going on;
        // onDescriptorWrite continues it.
        synchronized (characteristicsToSubscribe) {
            if (characteristicsToSubscribe.size() != 0 && characteristicsToSubscribe.get(0).first == gatt) {
                subscribeToBLENotification();
            }
        }

    }

    /**
     * Issues the descriptor write for the head of characteristicsToSubscribe without removing it.
     * Removal and the next step happen in onDescriptorWrite, so only one descriptor write is ever
     * in flight.
     */
    private void subscribeToBLENotification() {

        Pair<BluetoothGatt, BluetoothGattCharacteristic> pair;
        synchronized (characteristicsToSubscribe) {
            pair = characteristicsToSubscribe.get(0);
        }
        BluetoothGatt gatt = pair.first;

        BluetoothGattCharacteristic characteristic = pair.second;

        // Android needs both steps: setCharacteristicNotification only makes the local stack
        // deliver notifications, while the descriptor write tells the device to send them.
        gatt.setCharacteristicNotification(characteristic, true);
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString(CLIENT_CHARACTERISTIC_CONFIG));
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        gatt.writeDescriptor(descriptor);

    }

    /**
     * Removes every read, write and subscribe entry for the device, so later lookups no longer
     * match its old BluetoothGatt. Queued operations in fifoBLE are purged separately, in the
     * disconnect handler.
     */
    public void cleanServices(BluetoothDevice dev) {
        //TODO: clear operations of authorized services

        synchronized (characteristicsToWrite) {
            Iterator<Pair<BluetoothGatt, BluetoothGattCharacteristic>> i = characteristicsToWrite.iterator();
            while (i.hasNext()) {
                Pair<BluetoothGatt, BluetoothGattCharacteristic> pair = i.next();

                if (pair.first.getDevice().equals(dev)) i.remove();
            }
        }

        synchronized (characteristicsToRead) {
            Iterator<Pair<BluetoothGatt, BluetoothGattCharacteristic>> i = characteristicsToRead.iterator();
            while (i.hasNext()) {
                Pair<BluetoothGatt, BluetoothGattCharacteristic> pair = i.next();

                if (pair.first.getDevice().equals(dev)) i.remove();
            }
        }

        synchronized (characteristicsToSubscribe) {
            Iterator<Pair<BluetoothGatt, BluetoothGattCharacteristic>> i = characteristicsToSubscribe.iterator();
            while (i.hasNext()) {
                Pair<BluetoothGatt, BluetoothGattCharacteristic> pair = i.next();

                if (pair.first.getDevice().equals(dev)) i.remove();
            }
        }

    }

    /**
     * Sends chunk i of the device's configuration. Each 20-byte message has i at byte 0, 25 at
     * byte 1, and 18 payload bytes taken from index i*18 onward. For example, i = 2 covers indexes
     * 36 to 53, and i = 25 builds a 12-byte message with indexes 450 to 459. Indexes beyond the
     * configuration length are zero-filled.
     */
    public void writeBLEConfig(BluetoothDevice device, byte i) {
        int size = 20;
        byte[] buffer;
        // Chunks 0 to 24 are full 20-byte messages. From i = 25 upward only 12 bytes are built,
        // which leaves 10 payload bytes after the two header bytes.
        if (i < 25) {
            buffer = new byte[20];
        } else {
            buffer = new byte[12];
            size = 12;
        }

        buffer[0] = i;
        buffer[1] = 25;
        for (int j = 2; j < size; j++) {
            int indexConf = (i * 18) + (j - 2);
            // getPhysilog(device) is looked up again for each byte, so the configuration array
            // read is whatever the Physilog returns at that moment.
            if (indexConf < physilogManager.getPhysilog(device).getConfigToSend().length) {
                buffer[j] = physilogManager.getPhysilog(device).getConfigToSend()[indexConf];
            } else {
                buffer[j] = 0; // padding of last messages
            }
        }

        // Only chunk indexes 0 to 25 are queued. A buffer built for a larger i is not sent, and a
        // device with no config write entry gets nothing.
        if (i < 26) {
            synchronized (characteristicsToWrite) {
                for (Pair<BluetoothGatt, BluetoothGattCharacteristic> pair : characteristicsToWrite) {
                    BluetoothGatt gatt = pair.first;
                    BluetoothGattCharacteristic characteristic = pair.second;
                    if (gatt.getDevice().equals(device) && characteristic.getUuid().equals(UUID.fromString(PHYSILOG_WRITE_CONFIG_CHAR))) {
                        characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                        StringBuilder sb = new StringBuilder(buffer.length);
                        for (byte b : buffer)
                            sb.append(String.format("%02X ", b));
                        String str = sb.toString();
                        addToBLEBuffer(gatt, characteristic, buffer, 1);

                    }
                }

            }
        }
    }

    /**
     * Sends the current local time as seven bytes in reverse order: seconds, minutes, hours, day,
     * month, then the year split into its high byte (year >> 8) and low byte. The month comes from
     * the formatted string, so it is 1-based.
     */
    public void writeBLETime(BluetoothDevice enabledDevice) {
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
        String regularDate = df.format(new Date());
        String[] dates = regularDate.split("-");
        // Each field is parsed from the formatted string and narrowed with byteValue(). Every
        // field except the year fits in one byte, which is why only the year needs two.
        byte[] date =
                {Integer.valueOf(dates[5]).byteValue(), Integer.valueOf(dates[4]).byteValue(),
                        Integer.valueOf(dates[3]).byteValue(), Integer.valueOf(dates[2]).byteValue(),
                        Integer.valueOf(dates[1]).byteValue(), Integer.valueOf(Integer.valueOf(dates[0]) >> 8).byteValue(),
                        Integer.valueOf(dates[0]).byteValue()};

        synchronized (characteristicsToWrite) {

            for (Pair<BluetoothGatt, BluetoothGattCharacteristic> pair : characteristicsToWrite) {
                BluetoothGatt gatt = pair.first;
                BluetoothGattCharacteristic characteristic = pair.second;

                if (gatt.getDevice().equals(enabledDevice) && characteristic.getUuid().equals(UUID.fromString(PHYSILOG_WRITE_TIME_CHAR))) {
                    characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                    characteristic.setValue(date);

                    addToBLEBuffer(gatt, characteristic, date, 1);
                }
            }


            // implement ack to the call back with the characteristic uuid
        }
    }

    /**
     * Queues one sync frame for the device. The frame's time fields are rebuilt when it is
     * actually written, so the time built here is replaced before sending.
     */
    public void writeBLEsync(BluetoothDevice enabledDevice) {

        synchronized (characteristicsToWrite) {

            for (Pair<BluetoothGatt, BluetoothGattCharacteristic> pair : characteristicsToWrite) {
                BluetoothGatt gatt = pair.first;
                BluetoothGattCharacteristic characteristic = pair.second;

                if (gatt.getDevice().equals(enabledDevice) && characteristic.getUuid().equals(UUID.fromString(PHYSILOG_WRITE_BLE_SYNC_CHAR))) {
                    characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);


                    SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss-SSS");
                    String regularDate = df.format(new Date());
                    String[] dates = regularDate.split("-");

                    // Fixed header and trailer bytes surround hours, minutes, seconds and a
                    // two-byte millisecond field. For example, 999 ms gives 999 >> 8 = 3 as the
                    // high byte and 0xE7 as the low byte, since byteValue() keeps only the lowest
                    // 8 bits.
                    byte[] syncFrame =
                            new byte[]{
                                    (byte) 0x50,
                                    (byte) 0x35,
                                    (byte) 0x05,
                                    (byte) 0x06,

                                    (byte) 0x05,

                                    Integer.valueOf(dates[3]).byteValue(), // hours
                                    Integer.valueOf(dates[4]).byteValue(), // minutes

                                    Integer.valueOf(dates[5]).byteValue(), // seconds

                                    Integer
                                            .valueOf(Integer.valueOf(dates[6]) >> 8).byteValue(), Integer
                                    .valueOf(dates[6]).byteValue(), // ms


                            (byte) 0xFF,
                            (byte) 0xFE
                    };

                    addToBLEBuffer(gatt, characteristic, syncFrame, 1);
                    // Only the first matching entry is used, so at most one sync frame is queued
                    // per call.
                    break;
                }
            }

            // TODO implement ack to the call back with the characteristic uuid
        }
    }

    /**
     * Decodes a characteristic value by its UUID string and routes it. Read results and
     * notifications both arrive here, and the value is always taken from the characteristic object
     * at the time of the call.
     */
    private void onDataAvailable(BluetoothDevice device, BluetoothGattCharacteristic characteristic, int status) {
        switch (characteristic.getUuid().toString()) {
            // The sensor frame needs at least 19 bytes: a 4-byte counter at 0 to 3, three 2-byte
            // accelerometer axes at 4 to 9, three 2-byte gyroscope axes at 10 to 15, and a 3-byte
            // barometer value at 16 to 18. Shorter frames are dropped here before decoding.
            case GYRO_ACCELERO_BARO_CHAR:
                byte[] value = characteristic.getValue();
                if (value == null || value.length < 19) {
                    break;
                }
                byte[] tmp = new byte[4];
                tmp[3] = value[3];
                tmp[2] = value[2];
                tmp[1] = value[1];
                tmp[0] = value[0];
                onGyroAcceleroBaroAvailable(device, characteristic.getValue());
                break;

            case QUATERNION_CHAR:

                float[] quatValues = new float[5];
                value = characteristic.getValue();

                if (value != null && value.length > 0) {
                    final StringBuilder stringBuilder = new StringBuilder(value.length);
                    for (byte byteChar : value)
                        stringBuilder.append(String.format("%02X ", byteChar));
                    String strValue = stringBuilder.toString();
                }

                if (value == null || value.length < 12) {
                    break;
                }

                // Four components are read as unsigned big-endian 16-bit values from bytes 0 to 7
                // and mapped with (raw - 10000) / 10000. For example, raw 20000 gives 1.0, raw
                // 10000 gives 0.0, and raw 0 gives -1.0.
                byte[] bar = new byte[4];
                int i = 0;
                for (i = 0; i < 4; i++) {
                    bar[3] = value[(i * 2) + 1];
                    bar[2] = value[(i * 2)];
                    bar[1] = 0;
                    bar[0] = 0;
                    quatValues[i] = (ByteBuffer.wrap(bar).order(ByteOrder.BIG_ENDIAN).getInt() - 10000.0f) / 10000.0f;
                }

                // Bytes 8 to 11 form a big-endian int timestamp, stored as a float in slot 4. Its
                // value is exact only up to 2^24, after which the float conversion rounds it.
                byte[] timestampB = new byte[4];
                timestampB[3] = value[11];
                timestampB[2] = value[10];
                timestampB[1] = value[9];
                timestampB[0] = value[8];

                quatValues[4] = (float) (ByteBuffer.wrap(timestampB).order(ByteOrder.BIG_ENDIAN).getInt());

                Intent quatIntent = new Intent("new_quaternion_data");
                quatIntent.putExtra("BluetoothDevice", device);
                quatIntent.putExtra("QuaternionValues", quatValues);
                LocalBroadcastManager.getInstance(PhysilogManager.getContext()).sendBroadcast(quatIntent);
                break;

            // setBatteryLevel checks the length itself, so a short or null value is ignored there.
            case BATTERY_LEVEL_CHAR:
                setBatteryLevel(device, characteristic.getValue());
                break;

            // Raw values from this characteristic are passed on unparsed, under the "rawDevData"
            // extra of a local broadcast.
            case PHYSILOG_DEV_CHAR:

                value = characteristic.getValue();
                Intent devDataIntent = new Intent("new_dev_data");
                devDataIntent.putExtra("BluetoothDevice", device);
                devDataIntent.putExtra("rawDevData", value);
                LocalBroadcastManager.getInstance(PhysilogManager.getContext()).sendBroadcast(devDataIntent);

                break;

            case CHUNK_STREAM_CHAR:
                value = characteristic.getValue();
                StringBuilder stringBuilder = new StringBuilder(value.length);
                for (byte byteChar : value)
                    stringBuilder.append(String.format("%02X ", byteChar));
                Physilog physilog = physilogManager.getPhysilog(device);
                // The action name carries the device address, so a receiver registered for one
                // device gets only that device's sectors. FILE_MESSAGING_READ_CHAR uses the same
                // action once pulling has started.
                Intent intent = new Intent("new_sector_data_" + device.getAddress());
                intent.putExtra("sectorData", value);
                LocalBroadcastManager.getInstance(PhysilogManager.getContext()).sendBroadcast(intent);
                break;
            case FILE_MESSAGING_READ_CHAR:

                value = characteristic.getValue();

                String str;
                stringBuilder = new StringBuilder(value.length);
                for (byte byteChar : value)
                    stringBuilder.append(String.format("%02X ", byteChar));
                str = stringBuilder.toString();
                Log.d("generateFile", " device " + device.getName() + " data  " + value.length + "  " + str);
                // The same characteristic carries two kinds of data. Before pulling starts, its
                // value is treated as the file name; once the file object's pullingStarted flag is
                // set, each value is forwarded as sector data.
                if (physilogManager.getFileForDevice(device.getAddress()).pullingStarted) {
                    intent = new Intent("new_sector_data_" + device.getAddress());
                    intent.putExtra("sectorData", value);
                    LocalBroadcastManager.getInstance(PhysilogManager.getContext()).sendBroadcast(intent);
                } else {
                    physilogManager.getFileForDevice(device.getAddress()).setFileNameValue(value);
                }

                break;
            case WRITE_STREAM_CHAR:
                value = characteristic.getValue();
                break;
            case PHYSILOG_NOTIF_CHARAC:
                value = characteristic.getValue();
                // Only a value starting with 00 05 06 marks sync completion; any other
                // notification on this characteristic is ignored. For example, {0, 5, 6, 9}
                // triggers physilogSyncDone, while {0, 5, 7} does not.
                if (value != null && value.length >= 3 && value[0] == 0 && value[1] == 5 && value[2] == 6) {

                    physilog = physilogManager.getPhysilog(device);
                    if (physilog != null) {
                        physilog.physilogSyncDone();
                    }
                }


                break;

            case PHYSILOG_WRITE_CONFIG_CHAR:

                value = characteristic.getValue();
                stringBuilder = new StringBuilder(value.length);
                for (byte byteChar : value)
                    stringBuilder.append(String.format("%02X ", byteChar));
                str = stringBuilder.toString();

                Log.d("ConfigWrite", " device " + device.getName() + " data  " + value.length + "  " + str);

                // The branches are checked in order, so byte 1 decides first. For example, {0, 1}
                // reports status 1, {1, 0, 3} asks for config packet 3 through configNextPacket,
                // and {0, 0} reports status 0. Packet requests of 25 or more fall through to the
                // next test.
                if (value.length > 1 && value[1] == 1) {  // notif = device requesting next packet
                    physilogManager.getPhysilog(device).boradcastConfigUploadStatus(value[1]);

                } else if (value.length > 2 && value[0] == 1 && value[2] < 25) {
                    physilogManager.getPhysilog(device).configNextPacket((value[2]));
                    // notify next packet

                } else if (value.length > 0 && value[0] == 0) {  // 0 means done uploading and 1 means erroe
                    physilogManager.getPhysilog(device).boradcastConfigUploadStatus(value[0]);
                }


                break;

            case PHYSILOG_WRITE_TIME_CHAR:
                value = characteristic.getValue();

                // A leading zero byte marks the time as configured on the manager. The
                // "time_written" broadcast below goes out for every value, including an empty one.
                if (value != null && value.length > 0 && value[0] == 0) {
                    physilogManager.physilogTimerConfigured(device);

                }

                Intent timeIntent = new Intent("time_written");
                timeIntent.putExtra("BluetoothDevice", device);
                LocalBroadcastManager.getInstance(PhysilogManager.getContext()).sendBroadcast(timeIntent);

                break;

            // The raw value of a read from either configuration characteristic goes to the manager
            // unparsed. Its layout is decided there.
            case PHYSILOG_READ_CONFIG_CHAR:
                value = characteristic.getValue();
                physilogManager.physilogConfigRead(device, value);
                break;

            case PHYSILOG_READ_SENSORS_SETTINGS_CHAR:
                value = characteristic.getValue();
                physilogManager.physilogSensorSettingsRead(device, value);
                break;

            // Only the first byte is passed on as the state. An empty value is ignored.
            case STATE_READ_CHAR:
                // TODO notify state to high level
                value = characteristic.getValue();
                if (value != null && value.length > 0) {
                    physilogManager.physilogStateRead(device, value[0]);
                }
                break;

            case STATE_WRITE_CHAR:
                // check error else do nothing
                break;

            case FILE_MESSAGING_WRITE_CHAR:
                break;

            case DEV_MESSAGING_CONTROL_CHARAC:

                value = characteristic.getValue();
                stringBuilder = new StringBuilder(value.length);
                for (byte byteChar : value)
                    stringBuilder.append(String.format("%02X ", byteChar));
                str = stringBuilder.toString();
                Log.d("FILE_CTR_CH", " device " + device.getAddress() + " Message Read  " + value.length + "  " + str);

                physilog = physilogManager.getPhysilog(device);
                if (physilog != null) {
                    intent = new Intent("frame_response");
                    intent.putExtra("BluetoothDevice", device);
                    intent.putExtra("response", value);
                    LocalBroadcastManager.getInstance(PhysilogManager.getContext()).sendBroadcast(intent);

                }
                // no break: the message is also handled as a file transfer control message

            case FILE_TRANSFER_CONTROL_CHARAC:

                // The DEV_MESSAGING_CONTROL_CHARAC case falls into this one too, so the checks
                // below also run on those values, after the frame_response broadcast.
                value = characteristic.getValue();
                StringBuilder sb = new StringBuilder(value.length);
                for (byte b : value)
                    sb.append(String.format("%02X ", b));
                str = sb.toString();
                Log.d("FILE_CTR_CH", " device " + device.getAddress() + " Message Read  " + value.length + "  " + str);
                physilog = physilogManager.getPhysilog(device);
                if (physilog != null && value.length > 0) {

                    // A status of 0 with command byte 5 selects a sub-code in byte 2: 0 means the
                    // file name was accepted, 1 carries the file size, 2 and 3 both mean a sector
                    // is ready, 4 is ignored, and 5 means the file path was accepted.
                    if (value[0] == 0x00) {

                        if (value.length > 2 && value[1] == 0x05) {
                            if (value[2] == 0x00) { // broadcast
                                physilog.fileNameSubmitted();
                            } else if (value[2] == 0x01 && value.length > 6) {
                                // The file size is a big-endian int in bytes 3 to 6. For example,
                                // 00 00 10 00 gives 4096, and a message shorter than 7 bytes skips
                                // this sub-code.
                                final byte[] bytes = new byte[4];
                                bytes[3] = value[6];
                                bytes[2] = value[5];
                                bytes[1] = value[4];
                                bytes[0] = value[3];

                                int fileSize = ByteBuffer.wrap(bytes).order(ByteOrder.BIG_ENDIAN).getInt();
                                physilog.setFileSize(fileSize);

                                // broadcast get file size
                            } else if (value[2] == 0x02) {
                                physilog.sectorReady();
                            } else if (value[2] == 0x03) {
                                physilog.sectorReady();
                            } else if (value[2] == 0x04) {
                                // nothing to do
                            } else if (value[2] == 0x05) {

                                physilog.filePathSubmitted();

                            } else {
                                Log.d("FILE_CTR_CH", " Not recognizable ");
                            }
                        } else {
                            Log.d("FILE_CTR_CH", " Not recognizable ");
                        }

                    } else if (value[0] == 0x01) {
                        Log.d("FILE_CTR_CH", " ERROR ");
                    } else if (value[0] == 0x03) {
                        Log.d("FILE_CTR_CH", " Broadcast ");
                        // Leading byte 3 also signals a ready sector, with no command or sub-code
                        // bytes checked.
                        physilog.sectorReady();
                    }
                }
                break;

            case DEV_MESSAGING_WRITE_CHAR:
                break;

            default:
                break;
        }
    }

    /**
     * Decodes one 19-byte sensor frame into eight floats and broadcasts them. The output order is
     * counter, gyroscope x, y, z, accelerometer x, y, z, then barometer, so gyroscope values come
     * before accelerometer values even though the frame stores them the other way round.
     */
    private void onGyroAcceleroBaroAvailable(BluetoothDevice device, byte[] value) {

        float[] sensorsData = new float[8];

        //counter
        byte[] counterBytes = new byte[4];
        counterBytes[3] = value[3];
        counterBytes[2] = value[2];
        counterBytes[1] = value[1];
        counterBytes[0] = value[0];
        int counter = ByteBuffer.wrap(counterBytes).order(ByteOrder.BIG_ENDIAN).getInt();
        sensorsData[0] = (float) counter;

        // A setting of -1 means the range has not been read from the device, so full-scale
        // defaults of 4 for the accelerometer and 1000 for the gyroscope are used instead.
        int accCoef = physilogManager.getPhysilog(device).sensorsSettingsAccG;
        if (accCoef == -1) {
            accCoef = 4;
        }
        int gyroCoef = physilogManager.getPhysilog(device).sensorsSettingsGyroG;
        if (gyroCoef == -1) {
            gyroCoef = 1000;
        }

        float x = getValueGyroAccelero(value[4], value[5], accCoef);
        float y = getValueGyroAccelero(value[6], value[7], accCoef);
        float z = getValueGyroAccelero(value[8], value[9], accCoef);

        float xo = getValueGyroAccelero(value[10], value[11], gyroCoef);
        float yo = getValueGyroAccelero(value[12], value[13], gyroCoef);
        float zo = getValueGyroAccelero(value[14], value[15], gyroCoef);

        float barValue = getValueBaro(value[16], value[17], value[18]);

        sensorsData[1] = xo;
        sensorsData[2] = yo;
        sensorsData[3] = zo;
        sensorsData[4] = x;
        sensorsData[5] = y;
        sensorsData[6] = z;
        sensorsData[7] = barValue;
        Intent sensorsIntent = new Intent("new_sensors_data");
        sensorsIntent.putExtra("BluetoothDevice", device);
        sensorsIntent.putExtra("SensorsValues", sensorsData);
        LocalBroadcastManager.getInstance(PhysilogManager.getContext()).sendBroadcast(sensorsIntent);

    }

    /**
     * Joins two bytes into an unsigned 16-bit value, high byte first, converts it to signed, and
     * scales it so that 32768 counts equal coef.
     */
    private float getValueGyroAccelero(byte value, byte value1, int coef) {
        byte[] tmp = new byte[4];
        tmp[3] = value1;
        tmp[2] = value;
        int raw = ByteBuffer.wrap(tmp).order(ByteOrder.BIG_ENDIAN).getInt();
        if (raw >= 32768) { // 16-bit two's complement to signed
            raw = -(65536 - raw);
        }
        // For example, with coef 4, bytes 40 00 give raw 16384 and return 2.0, while bytes C0 00
        // give 49152, then -16384, and return -2.0.
        return (coef * (float) raw / 32768.0f);
    }

    /**
     * The three bytes arrive least significant first, so value is the low byte and value2 the high
     * byte. They form a 24-bit raw reading, which is scaled by 1/4096.
     */
    private float getValueBaro(byte value, byte value1, byte value2) {
        byte[] tmp = new byte[4];
        tmp[3] = value;
        tmp[2] = value1;
        tmp[1] = value2;
        int raw = ByteBuffer.wrap(tmp).order(ByteOrder.BIG_ENDIAN).getInt();
        // Raw readings from 8388607 up are moved into the negative range by subtracting 16777215.
        // Lower values are kept as they are, so raw 40960 returns 10.0.
        if (raw >= 8388607) {
            raw = -(16777215 - raw);
        }
        return (float) (raw) / 4096.0f;
    }

    /**
     * Sets the battery level.
     *
     * @param val char of size 2
     */
    private void setBatteryLevel(BluetoothDevice device, byte[] val) {
        // The level needs two bytes. A shorter or null value leaves the stored battery level
        // unchanged.
        if (val == null || val.length < 2) {
            return;
        }

        byte[] tmp = new byte[4];
        tmp[3] = val[1];
        tmp[2] = val[0];
        float raw = ByteBuffer.wrap(tmp).order(ByteOrder.BIG_ENDIAN).getInt();
        // The raw reading, high byte first, becomes volts as raw * 3 / 1024, and the result is
        // doubled. For example, raw 614 gives about 1.80 V, then 3.60 V.
        float volt = raw * 3.0f / 1024.0f;
        volt = volt * 2.0f;
        // The result maps 3.0 V to 0 and 4.2 V to 100. Continuing the example, 3.60 V gives about
        // 49.8, which the int cast truncates to 49. Voltages outside that range give values below
        // 0 or above 100, which are not clamped.
        double percentage = (volt - 3.0f) / (4.2 - 3.0) * 100.0;

        Physilog physilog = physilogManager.getPhysilog(device);
        physilog.setBatteryLevel((int) percentage);
    }

    /**
     * Queues a one-byte write of val to the state characteristic, once for each matching write
     * entry of the device.
     */
    public void writePhysilogState(BluetoothDevice device, byte val) {
        byte[] stateBytes = new byte[1];
        stateBytes[0] = val;

        synchronized (characteristicsToWrite) {

            for (Pair<BluetoothGatt, BluetoothGattCharacteristic> pair : characteristicsToWrite) {
                BluetoothGatt gatt = pair.first;
                BluetoothGattCharacteristic characteristic = pair.second;

                if (gatt.getDevice().equals(device) && characteristic.getUuid().equals(UUID.fromString(STATE_WRITE_CHAR))) {
                    characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);

                    addToBLEBuffer(gatt, characteristic, stateBytes, 1);

                }
            }

            // TODO implement ack to the call back with the characteristic uuid
        }
    }

    /**
     * Writes arbitrary bytes to the characteristic named by uuid. The uuid string is parsed with
     * UUID.fromString for each entry, so an invalid string fails on the first comparison.
     */
    public void writePhysilogMessaging(BluetoothDevice device, byte[] data, String uuid) {
        Log.d("FILE_CTR_CH", " writePhysilogMessaging ");

        synchronized (characteristicsToWrite) {
            for (Pair<BluetoothGatt, BluetoothGattCharacteristic> pair : characteristicsToWrite) {
                BluetoothGatt gatt = pair.first;
                BluetoothGattCharacteristic characteristic = pair.second;

                if (gatt.getDevice().equals(device) && characteristic.getUuid().equals(UUID.fromString(uuid))) {
                    characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);

                    addToBLEBuffer(gatt, characteristic, data, 1);
                }
            }

            // TODO implement ack to the call back with the characteristic uuid
        }
    }

    /**
     * Queues a read for each matching entry. The result arrives later through onCharacteristicRead
     * and onDataAvailable, not as a return value.
     */
    public void readBLECharacteristics(BluetoothDevice bluetoothDevice, String uuid) {

        synchronized (characteristicsToRead) {

            for (Pair<BluetoothGatt, BluetoothGattCharacteristic> pair : characteristicsToRead) {
                BluetoothGatt gatt = pair.first;
                BluetoothGattCharacteristic characteristic = pair.second;

                if (gatt.getDevice().equals(bluetoothDevice) && characteristic.getUuid().equals(UUID.fromString(uuid))) {
                    addToBLEBuffer(gatt, characteristic, null, 0);

                }
            }

            // TODO implement ack to the call back with the characteristic uuid
        }
    }

    /**
     * val is sent as four big-endian bytes, ByteBuffer's default order. For example, 258 is sent
     * as 00 00 01 02.
     */
    public void writeStateMessage(int val, BluetoothDevice device) {
        byte[] tab_int = ByteBuffer.allocate(4).putInt(val).array();
        synchronized (characteristicsToWrite) {
            for (Pair<BluetoothGatt, BluetoothGattCharacteristic> pair : characteristicsToWrite) {
                BluetoothGatt gatt = pair.first;
                BluetoothGattCharacteristic characteristic = pair.second;

                if (gatt.getDevice().equals(device) && characteristic.getUuid().equals(UUID.fromString(WRITE_STREAM_CHAR))) {
                    characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                    addToBLEBuffer(gatt, characteristic, tab_int, 1);
                }
            }

            // TODO implement ack to the call back with the characteristic uuid
        }

    }

    /**
     * Issues the head of the queue without removing it. This method is called after a completion,
     * after a timeout and when the first operation is queued, so it must stay idempotent for a
     * head that has already been issued.
     */
    public void executeNextCharachteristic() {

        Log.d(TAG, "*******e Fifo Size " + fifoBLE.size());
        synchronized (fifoBLE) {
            if (fifoBLE.size() > 0) {
                queueElement element = fifoBLE.peek();
                // Recording the address here lets the disconnect handler tell whether the
                // operation it is about to lose is the one in flight.
                currentNotifDevice = element.gatt.getDevice().getAddress();
                if (element.type == 0) {
                    readBLElastPoint(element);
                } else {
                    writeBLElastPoint(element);
                }
                // The timer is restarted for each issued operation, so the 3-second window counts
                // from the latest issue.
                fifoBleTimer.start();
            }
        }
    }

    /**
     * Transmits a queued write element. The stored value becomes the characteristic's value at
     * write time, so several queued writes to the same characteristic can carry different
     * payloads.
     */
    public void writeBLElastPoint(queueElement element) {

        // The sync payload is rebuilt at transmit time, so the time sent is the time of the write,
        // not of the queueing. Only a queued sync frame (byte 3 = 06) is replaced; an event frame
        // (byte 3 = 07) goes out as queued.
        if (element.characteristic.getUuid().equals(UUID.fromString(PHYSILOG_WRITE_BLE_SYNC_CHAR))
                && element.value[3] == (byte) 0x06) {

            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss-SSS");
            String regularDate = df.format(new Date());
            String[] dates = regularDate.split("-");

            byte[] syncFrame =
                    new byte[]{
                            (byte) 0x50,
                            (byte) 0x35,
                            (byte) 0x05,
                            (byte) 0x06,

                            (byte) 0x05,

                            Integer.valueOf(dates[3]).byteValue(), // hours
                            Integer.valueOf(dates[4]).byteValue(), // minutes

                            Integer.valueOf(dates[5]).byteValue(), // seconds

                            Integer
                                    .valueOf(Integer.valueOf(dates[6]) >> 8).byteValue(), Integer
                            .valueOf(dates[6]).byteValue(), // ms


                    (byte) 0xFF,
                    (byte) 0xFE
            };

            // The element keeps the fresh frame in a new array, so a retry after a timeout goes
            // through this same check and gets a newer time again.
            element.value = new byte[syncFrame.length];
            for (int j = 0; j < syncFrame.length; j++) {
                element.value[j] = syncFrame[j];
            }
        }

        StringBuilder sb = new StringBuilder(element.value.length);
        for (byte b : element.value)
            sb.append(String.format("%02X ", b));

        String str = sb.toString();
        Log.d(TAG, "write charac " + element.gatt.getDevice().getName() + " " + element.characteristic.getUuid() + " " + str);

        // The write type is set again at transmit time because the characteristic object is
        // shared: another caller may have changed its settings between queueing and sending.
        element.characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        element.characteristic.setValue(element.value);
        element.gatt.writeCharacteristic(element.characteristic);

    }

    /**
     * Starts an asynchronous read. Its completion, success or failure, arrives in
     * onCharacteristicRead, which removes this element from the queue.
     */
    public void readBLElastPoint(queueElement element) {
        Log.d(TAG, "read charac" + element.gatt.getDevice().getName() + " " + element.characteristic.getUuid());
        element.gatt.readCharacteristic(element.characteristic);
    }

    /**
     * Converts degrees to radians. For example, 180 gives π and 90 gives π/2.
     */
    private float toRad(float angle) {
        return ((float) (angle * Math.PI) / 180.0f);
    }

}
