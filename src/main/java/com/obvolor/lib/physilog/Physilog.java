/*
 * Tracks one Bluetooth LE sensor device and moves it toward a wanted mode. The start and stop
 * methods set targetedState, and each state report passed to setState does one of two things: it
 * writes the command that moves the device toward that target through bluetoothLEService, or it
 * does the work of the state the device is already in. While recording or transferring, sectors
 * arrive through a local broadcast receiver into processNewSector, which stores them in this
 * address's FileRecording owned by physilogManager; verifySectors then re-requests each missing
 * sector before sending the device back to standby. Configuration frames read from the device are
 * parsed by setReadConfig, edited and reassembled by sendNewConfig, and uploaded packet by packet,
 * with results sent out as local broadcasts carrying the device.
 */
package com.obvolor.lib.physilog;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds all per-device state; the shared FileRecording for the same address is looked up through
 * physilogManager on each use rather than cached, so it must exist whenever a method that
 * dereferences it runs.
 */
public class Physilog {

    /**
     * State codes as reported by the device and as written back through writePhysilogState;
     * setState compares them with targetedState.
     */
    public static final byte STATE_STANDBY_OFF = 0;
    public static final byte STATE_PHYSILOG_ON_FILE = 1;
    public static final byte STATE_PHYSILOG_PAUSED = 2;
    public static final byte STATE_USB_MASSE_STORAGE = 3;
    public static final byte STATE_CONFIGURE_PHYSILOG = 4;
    public static final byte STATE_FILE_TRANSFER = 5;
    public static final byte STATE_PHYSILOG_ON_STREAM = 6;

    /**
     * Labels returned by getStateText for the matching state code.
     */
    private static final String TEXT_STATE_STANDBY_OFF = "Standby";
    private static final String TEXT_STATE_PHYSILOG_ON_FILE = "Recording";
    private static final String TEXT_STATE_PHYSILOG_PAUSED = "Paused";
    private static final String TEXT_STATE_USB_MASSE_STORAGE = "USB Mass Storage";
    private static final String TEXT_STATE_CONFIGURE_PHYSILOG = "Configuring";
    private static final String TEXT_STATE_FILE_TRANSFER = "File Transfer";
    private static final String TEXT_STATE_PHYSILOG_ON_STREAM = "Streaming";

    private static final byte BUTTON_GO_TO_STANDBY = 0x00;
    private static final byte BUTTON_START_FILE = 0x01;
    private static final byte BUTTON_RESUME = 0x01;
    private static final byte BUTTON_PAUSE = 0x02;
    private static final byte BUTTON_CONFIGURE = 0x04;
    private static final byte BUTTON_START_FILE_TRANSFER = 0x05;
    private static final byte BUTTON_START_STREAM = 0x06;
    private static final byte BUTTON_DISCARD = 0x07;

    private BluetoothDevice device;

    /**
     * True while sector data is expected; it gates recordTimer re-requests, the storing branches
     * of processNewSector and the retry in readSectorFailed.
     */
    private boolean isRecording;

    private BluetoothLEService bluetoothLEService;
    private PhysilogManager physilogManager;
    private ConnectionState connectionState;

    /**
     * When set, the next standby report that finds the sensor settings loaded cleans the services
     * and disconnects the GATT link.
     */
    private boolean disconnectRequested;
    /**
     * Whether the device clock has been written; until it is, setState writes the time instead of
     * the FILE or FILE_TRANSFER command. In this class it is set by the constructor, cleared by
     * init and otherwise changed only through setTimerConfigured.
     */
    private boolean timerConfigured;

    private byte state; //values controlled by Physilog
    private byte targetedState; // value used to handle the life cycle of Physilog

    /**
     * -1 until a level is known, otherwise 0 to 100 after clamping in setBatteryLevel.
     */
    private int batteryLevel;

    private BluetoothGatt mBluetoothGatt;

    /**
     * Current sensor configuration frames, seeded with defaults in the constructor and replaced by
     * matching frames found in setReadConfig; sendNewConfig copies them into configToSend.
     */
    private byte acc_frame[];
    private byte gyro_frame[];
    private byte baro_frame[];
    /**
     * Bytes of the read configuration that are not accelerometer, gyroscope or baro frames, kept
     * in order so they go back to the device unchanged; only the first baseConfigSize bytes are
     * valid.
     */
    private byte baseConfig[];
    /**
     * Set by setSensorSettingsRead from the length of the settings payload.
     */
    public boolean firmwareCompatible;

    /**
     * Created by initConfigTimer the first time CONFIGURE is reported; when it finishes it
     * rewrites currentConfigPacket, and sendConfigPacket and boradcastConfigUploadStatus cancel
     * it.
     */
    CountDownTimer writeTimerBLEConfig;
    private byte currentConfigPacket = 0;

    /**
     * Raw configuration last passed to setReadConfig.
     */
    private byte[] config;
    /**
     * 256-byte upload buffer built by sendNewConfig and exposed through getConfigToSend.
     */
    private byte[] configToSend;
    private int baseConfigSize = 0;
    /**
     * configLoaded is set once setReadConfig has parsed a configuration and gates sendNewConfig
     * and broadcastStoredConfig; configReceived stops the loadConfig retry timer.
     */
    private boolean configLoaded = false;
    private boolean configReceived = false;
    /**
     * sensorSettingsLoaded becomes true only when setSensorSettingsRead gets a payload long enough
     * to carry a firmware version; while it is false, setState and startStreaming read the
     * settings again.
     */
    private boolean sensorSettingsLoaded = false;
    private boolean sensorSettingsReceived = false;

    /**
     * Raw codes from the last parsed configuration; -1 as a byte equals 0xFF, which each
     * byte-to-int map turns back into -1.
     */
    private byte acc_freq = -1;
    private byte acc_g = -1;
    private byte gyro_freq = -1;
    private byte gyro_g = -1;
    private byte baro_freq = -1;
    /**
     * Last payload byte of the body location frame found by setReadConfig, 0 until one is found.
     */
    private byte body_location = 0;

    /**
     * Set by checkFile when a recording was left unfinished; the next setState call consumes it to
     * resume or abandon that recording.
     */
    private boolean fileWaitingToFinish = false;

    /**
     * Range values decoded by setSensorSettingsRead, -1 until that method decodes an active
     * sensor.
     */
    int sensorsSettingsAccG = -1;
    int sensorsSettingsGyroG = -1;

    //mapping frequencies to byte configurations
    private Map<Integer, Byte> acc_gyro_freq_intToByteConfig;
    /**
     * Each int-to-byte map has a byte-to-int twin so codes convert both ways, and -1 pairs with
     * 0xFF in every table.
     */
    private Map<Byte, Integer> acc_gyro_freq_byteToIntConfig;

    //mapping acc ranges to byte configurations
    private Map<Integer, Byte> acc_g_intToByteConfig;
    private Map<Integer, Byte> gyro_g_intToByteConfig;
    private Map<Byte, Integer> acc_g_byteToIntConfig;
    private Map<Byte, Integer> gyro_g_byteToIntConfig;

    //mapping baro frequencies to byte configurations
    private Map<Integer, Byte> baro_freq_intToByteConfig;
    private Map<Byte, Integer> baro_freq_byteToIntConfig;
    /**
     * One-shot 8 s timer restarted by each stream-sector request, each streamed sector received
     * and sectorReady.
     */
    CountDownTimer recordTimer;
    /**
     * retries reading the configuration until it has been received
     */
    CountDownTimer configTimer;

    CountDownTimer sensorSettingsTimer;


    /**
     * Binds the object to one device and its FileRecording, creating and registering that record
     * when physilogManager has none for the address. The sector receiver is registered here with
     * LocalBroadcastManager, which keeps it until unregisterBroadcast is called.
     */
    public Physilog(final BluetoothDevice device,
                    final BluetoothLEService bluetoothLEService,
                    final PhysilogManager physilogManager) {

        this.device = device;
        this.connectionState = ConnectionState.Disconnected;
        isRecording = false;
        this.bluetoothLEService = bluetoothLEService;
        this.physilogManager = physilogManager;
        targetedState = STATE_STANDBY_OFF;
        batteryLevel = -1;
        disconnectRequested = false;
        timerConfigured = false;
        firmwareCompatible = false;

        // Lookup by MAC address; null means no record exists yet for this device.
        FileRecording file = physilogManager.getFileForDevice(device.getAddress());

        /**
         * check if file already exists in files list. if not, it creates a new object
         */
        LocalBroadcastManager.getInstance(PhysilogManager.getContext()).registerReceiver(
                broadcastReceiverNewSectorReceived,
                new IntentFilter("new_sector_data_" + device.getAddress()));

        // An open file means the clock was already set for that recording, so timerConfigured is
        // set and no time write is made; otherwise the time is written at once.
        if (file != null) {
            file.registerBroadcast();
            if (file.fileOpened) {
                timerConfigured = true;
            } else {
                this.bluetoothLEService.writeBLETime(device);
                targetedState = STATE_STANDBY_OFF;
            }

        } else {
            // The new record goes into the manager's list so later lookups by address find it.
            file = new FileRecording(device, this.bluetoothLEService, physilogManager);
            physilogManager.getFiles().add(file);
            this.bluetoothLEService.writeBLETime(device);
            targetedState = STATE_STANDBY_OFF;
        }

        // isConfigFrameAt accepts these defaults because byte 4 plus 6 lands on the 0xFE ending;
        // for example 0x1B = 27 gives 4 + 27 + 2 = 33, the last index of the 34-byte frame.
        acc_frame = new byte[34];
        gyro_frame = new byte[34];
        baro_frame = new byte[9];
        // Starts at 512 bytes and is replaced by a larger array in setReadConfig when a
        // configuration is longer.
        baseConfig = new byte[512];

        //init default accelero config frame
        acc_frame[0] = 0x50;    //Preamble
        acc_frame[1] = 0x35;    //Preamble
        acc_frame[2] = 0x02;    //Sensor
        acc_frame[3] = 0x00;    //Configuration
        acc_frame[4] = 0x1B;    //Length
        acc_frame[5] = 0x13;    //CtlReg
        acc_frame[6] = 0x06;    //DataRate
        acc_frame[7] = 0x02;    //PowerMode
        for (int i = 8; i < 20; i = i + 1) {
            acc_frame[i] = 0x00;    //Reserved
        }
        // Fills bytes 20 to 31 as three 4-byte groups with the same pattern.
        for (int i = 20; i < 32; i = i + 4) {
            acc_frame[i] = 0x00;    //Reserved
            acc_frame[i + 1] = 0x00;    //Reserved
            acc_frame[i + 2] = 0x27;    //Scale
            acc_frame[i + 3] = 0x10;    //Scale
        }

        acc_frame[32] = (byte) 0xFF;    //Ending string
        acc_frame[33] = (byte) 0xFE;    //Ending string

        //init default gyro config frame
        gyro_frame[0] = 0x50;   //Preamble
        gyro_frame[1] = 0x35;   //Preamble
        gyro_frame[2] = 0x02;   //Sensor
        gyro_frame[3] = 0x01;   //Configuration
        gyro_frame[4] = 0x1B;   //Length
        gyro_frame[5] = 0x14;   //CtlReg
        gyro_frame[6] = 0x06;   //DataRate
        gyro_frame[7] = 0x02;   //PowerMode
        for (int i = 8; i < 20; i = i + 1) {
            gyro_frame[i] = 0x00;   //Reserved
        }
        for (int i = 20; i < 32; i = i + 4) {
            gyro_frame[i] = 0x00;   //Reserved
            gyro_frame[i + 1] = 0x00;   //Reserved
            gyro_frame[i + 2] = 0x27;   //Scale
            gyro_frame[i + 3] = 0x10;   //Scale
        }

        gyro_frame[32] = (byte) 0xFF;   //Ending string
        gyro_frame[33] = (byte) 0xFE;   //Ending string

        //init default baro config frame
        baro_frame[0] = 0x50;   //Preamble
        baro_frame[1] = 0x35;   //Preamble
        baro_frame[2] = 0x02;    //Sensor
        baro_frame[3] = 0x02;   //Configuration
        baro_frame[4] = 0x02;   //Length
        baro_frame[5] = 0x15;   //pressure control resgister
        baro_frame[6] = 0x05;   //Esp Rate
        baro_frame[7] = (byte) 0xFF;        //Ending string
        baro_frame[8] = (byte) 0xFE;        //Ending string

        // initialize config mappers
        acc_gyro_freq_intToByteConfig = new HashMap<>();
        acc_gyro_freq_byteToIntConfig = new HashMap<>();
        acc_g_intToByteConfig = new HashMap<>();
        gyro_g_intToByteConfig = new HashMap<>();
        acc_g_byteToIntConfig = new HashMap<>();
        gyro_g_byteToIntConfig = new HashMap<>();
        baro_freq_intToByteConfig = new HashMap<>();
        baro_freq_byteToIntConfig = new HashMap<>();

        // initialize frequency mapper
        acc_gyro_freq_intToByteConfig.put(-1, (byte) 0xFF);
        // Accelerometer and gyroscope share this frequency table.
        acc_gyro_freq_intToByteConfig.put(8, (byte) 0x01);
        acc_gyro_freq_intToByteConfig.put(16, (byte) 0x02);
        acc_gyro_freq_intToByteConfig.put(32, (byte) 0x03);
        acc_gyro_freq_intToByteConfig.put(64, (byte) 0x04);
        acc_gyro_freq_intToByteConfig.put(128, (byte) 0x05);
        acc_gyro_freq_intToByteConfig.put(256, (byte) 0x06);
        acc_gyro_freq_intToByteConfig.put(512, (byte) 0x07);

        // initialize frequency mapper
        acc_gyro_freq_byteToIntConfig.put((byte) 0xFF, -1);
        acc_gyro_freq_byteToIntConfig.put((byte) 0x01, 8);
        acc_gyro_freq_byteToIntConfig.put((byte) 0x02, 16);
        acc_gyro_freq_byteToIntConfig.put((byte) 0x03, 32);
        acc_gyro_freq_byteToIntConfig.put((byte) 0x04, 64);
        acc_gyro_freq_byteToIntConfig.put((byte) 0x05, 128);
        acc_gyro_freq_byteToIntConfig.put((byte) 0x06, 256);
        acc_gyro_freq_byteToIntConfig.put((byte) 0x07, 512);

        //initialize acc g mapper
        acc_g_intToByteConfig.put(-1, (byte) 0xFF);
        // Range codes are not ordered by value (16 takes 0x01 while 4 takes 0x02), so conversions
        // have to go through these maps.
        acc_g_intToByteConfig.put(2, (byte) 0x00);
        acc_g_intToByteConfig.put(16, (byte) 0x01);
        acc_g_intToByteConfig.put(4, (byte) 0x02);
        acc_g_intToByteConfig.put(8, (byte) 0x03);

        //initialize gyro g mapper
        gyro_g_intToByteConfig.put(-1, (byte) 0xFF);
        // Here too the order is uneven: 125 takes code 0x04 while 245 takes 0x00.
        gyro_g_intToByteConfig.put(125, (byte) 0x04);
        gyro_g_intToByteConfig.put(245, (byte) 0x00);
        gyro_g_intToByteConfig.put(500, (byte) 0x01);
        gyro_g_intToByteConfig.put(1000, (byte) 0x02);
        gyro_g_intToByteConfig.put(2000, (byte) 0x03);

        //initialize acc g mapper
        acc_g_byteToIntConfig.put((byte) 0xFF, -1);
        acc_g_byteToIntConfig.put((byte) 0x00, 2);
        acc_g_byteToIntConfig.put((byte) 0x01, 16);
        acc_g_byteToIntConfig.put((byte) 0x02, 4);
        acc_g_byteToIntConfig.put((byte) 0x03, 8);

        //initialize gyro g mapper
        gyro_g_byteToIntConfig.put((byte) 0xFF, -1);
        gyro_g_byteToIntConfig.put((byte) 0x04, 125);
        gyro_g_byteToIntConfig.put((byte) 0x00, 245);
        gyro_g_byteToIntConfig.put((byte) 0x01, 500);
        gyro_g_byteToIntConfig.put((byte) 0x02, 1000);
        gyro_g_byteToIntConfig.put((byte) 0x03, 2000);

        // Baro frequencies use a separate table whose lowest value is 1.
        baro_freq_intToByteConfig.put(-1, (byte) 0xFF);
        baro_freq_intToByteConfig.put(1, (byte) 0x01);
        baro_freq_intToByteConfig.put(8, (byte) 0x02);
        baro_freq_intToByteConfig.put(16, (byte) 0x03);
        baro_freq_intToByteConfig.put(32, (byte) 0x04);
        baro_freq_intToByteConfig.put(64, (byte) 0x05);

        baro_freq_byteToIntConfig.put((byte) 0xFF, -1);
        baro_freq_byteToIntConfig.put((byte) 0x01, 1);
        baro_freq_byteToIntConfig.put((byte) 0x02, 8);
        baro_freq_byteToIntConfig.put((byte) 0x03, 16);
        baro_freq_byteToIntConfig.put((byte) 0x04, 32);
        baro_freq_byteToIntConfig.put((byte) 0x05, 64);

        /**
         * re-requests stream sectors when none arrived within 8 s while recording on file
         */
        recordTimer = new CountDownTimer(8000, 8000) {
            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                if (isRecording && getState() == STATE_PHYSILOG_ON_FILE) {// the second check is to make sure that
                    // the receiver didn't switch state since
                    // the timer has finished counting down
                    Log.d("recordTimer ", " " + getName() + " requestBleStreamSectors ");
                    requestBleStreamSectors();
                }
            }
        };
    }

    /**
     * status of first synchronization process
     */
    public boolean isSyncFirst() {
        // Reads the flag from the shared record, so it reflects physilogSyncDone calls made
        // through any path.
        FileRecording file = physilogManager.getFileForDevice(device.getAddress());
        return file.syncFirst;
    }

    /**
     * status of last synchronization process
     */
    public boolean isSyncLast() {
        // Same lookup as isSyncFirst, for the closing sync flag.
        FileRecording file = physilogManager.getFileForDevice(device.getAddress());
        return file.syncLast;
    }

    public boolean areSensorsSettingsLoaded() {
        return sensorSettingsLoaded;
    }

    /**
     * Checks for not finished file
     */
    public void checkFile() {
        // Cleared first so a flag left over from an earlier connection cannot make the next
        // setState resume a recording.
        fileWaitingToFinish = false;
        FileRecording file = physilogManager.getFileForDevice(device.getAddress());
        if (file != null) {
            // Unfinished means either a streamed file whose sector pulling had begun, or a remote
            // file (no packets required) last seen recording on file.
            if ((file.fileOpened && file.pullingStarted)
                    || (!file.areFilePacketRequired && file.getLatestSeenState() == STATE_PHYSILOG_ON_FILE)) {
                fileWaitingToFinish = true; //File started but never finished
            } else {
                targetedState = STATE_STANDBY_OFF;
            }
        } else { //New physilog
            // Unknown device: the record is created as in the constructor, but no time write is
            // made here.
            file = new FileRecording(device, this.bluetoothLEService, physilogManager);
            physilogManager.getFiles().add(file);
            targetedState = STATE_STANDBY_OFF;
        }
    }

    /**
     * The constructor registered this receiver with the shared LocalBroadcastManager, so this call
     * is needed before the object is dropped.
     */
    void unregisterBroadcast() {
        LocalBroadcastManager.getInstance(PhysilogManager.getContext()).unregisterReceiver(broadcastReceiverNewSectorReceived);
    }

    /**
     * sets time values in Physilog
     */
    public void setPhysilogTime(BluetoothDevice dev) {
        // Writes the clock of dev, which is passed in and need not be this object's device.
        this.bluetoothLEService.writeBLETime(dev);
    }

    /**
     * at first physilog synchronization this setting needs to be available
     */
    public void initSettings() {
        // Clearing sensorSettingsLoaded makes the next matching standby report in setState read
        // the sensor settings again.
        sensorSettingsLoaded = false;
        sensorSettingsReceived = false;
    }

    /**
     * initializes Physilog class properties to reset actions
     */
    public void init() {
        // Resets connection-level state for a reconnect but keeps timerConfigured while the file
        // is still open, since that clock setting belongs to the ongoing recording.
        connectionState = ConnectionState.Disconnected;
        isRecording = false;
        batteryLevel = -1;
        disconnectRequested = false;
        FileRecording file = physilogManager.getFileForDevice(device.getAddress());
        if (file != null && !file.fileOpened) {
            timerConfigured = false;
            isRecording = false;
        }
        targetedState = STATE_STANDBY_OFF;
    }

    public BluetoothGatt getmBluetoothGatt() {
        return mBluetoothGatt;
    }

    public void setmBluetoothGatt(BluetoothGatt mBluetoothGatt) {
        this.mBluetoothGatt = mBluetoothGatt;
    }

    /**
     * Also stops recording and targets standby; the link itself is closed by setState once the
     * device reports standby with its sensor settings loaded.
     */
    public void setDisconnectRequested(boolean disconnectRequested) {
        isRecording = false;
        targetedState = STATE_STANDBY_OFF;
        this.disconnectRequested = disconnectRequested;
    }

    public boolean getDisconnectRequested() {
        return disconnectRequested;
    }

    public byte getState() {
        return state;
    }

    public byte getTargetedState() {
        return targetedState;
    }

    /**
     * finite state machine orchestrator. Based on desired state, sensors on Physilog
     * is turned on. This is one of the most important to track in this library
     */
    public void setState(byte state) {
        // Handles one state report in one of three ways: it resumes a recording flagged by
        // checkFile, sends one command toward targetedState when the two differ, or does the
        // follow-up work of a state that matches the target. Each branch may use the file record,
        // so it must exist for this address.
        FileRecording file = physilogManager.getFileForDevice(device.getAddress());

        // Compared before the field is overwritten so that the state_changed broadcast at the end
        // fires only on a real change.
        final boolean stateChanged = this.state != state;
        this.state = state;

        Log.d("setState", "targetedState " + targetedState + " state " + state);

        // The resume path runs once per checkFile because the flag is cleared here; the device
        // must still be in the state last recorded for the file, or it is sent to standby.
        if (fileWaitingToFinish) {
            fileWaitingToFinish = false;
            isRecording = true;
            if (this.state != file.getLatestSeenState()) {
                targetedState = STATE_STANDBY_OFF;
                bluetoothLEService.writePhysilogState(device, STATE_STANDBY_OFF);
            } else if (this.state == STATE_FILE_TRANSFER) {
                // A remote file resumes the transfer directly; a streamed file resumes only when
                // its size is already known, after first re-requesting missing sectors.
                if (!file.areFilePacketRequired) { //Start file transfer and was on file.
                    // State polling stops because sector traffic takes over; verifySectors starts
                    // it again once no sector is missing.
                    physilogManager.readStateTimer.cancel();
                    targetedState = this.state;
                    //FILE RESUMING
                    Intent intent = new Intent("file_resuming");
                    intent.putExtra("BluetoothDevice", device);
                    intent.putExtra("new_state", this.state);
                    LocalBroadcastManager.getInstance(PhysilogManager.getContext()).sendBroadcast(intent);
                } else {//Start file sync and was in tranfer
                    if (file.fileSizeReceived) {
                        physilogManager.readStateTimer.cancel();
                        verifySectors();
                        targetedState = this.state;
                        //FILE RESUMING
                        Intent intent = new Intent("file_resuming");
                        intent.putExtra("BluetoothDevice", device);
                        intent.putExtra("new_state", this.state);
                        LocalBroadcastManager.getInstance(PhysilogManager.getContext()).sendBroadcast(intent);
                    } else {
                        targetedState = STATE_STANDBY_OFF;
                    }
                }
            } else if (this.state == STATE_PHYSILOG_ON_FILE) {
                physilogManager.readStateTimer.cancel();
                targetedState = this.state;
                requestBleStreamSectors();
                Intent intent = new Intent("file_resuming");
                intent.putExtra("BluetoothDevice", device);
                intent.putExtra("new_state", this.state);
                LocalBroadcastManager.getInstance(PhysilogManager.getContext()).sendBroadcast(intent);
            } else {
                targetedState = STATE_STANDBY_OFF;
                bluetoothLEService.writePhysilogState(device, STATE_STANDBY_OFF);
            }

        } else if (targetedState != this.state) { //State was not what it was desired to be.
            isRecording = false;
            switch (targetedState) {
                case STATE_PHYSILOG_ON_STREAM: //Desired state is STREAM
                    if (sensorSettingsLoaded) {//already loaded -> We may ask
                        bluetoothLEService.writePhysilogState(device, STATE_PHYSILOG_ON_STREAM);
                    } else { //Not loaded -> Let's load it than
                        loadSensorSettings();
                    }
                    break;

                case STATE_STANDBY_OFF:
                    isRecording = false;
                    // Leaving FILE needs the closing sync first: writeBLEsync is sent until
                    // syncLast is set, and standby is written only once areAllPhysilogsLastSynced
                    // agrees.
                    if (this.state == STATE_PHYSILOG_ON_FILE) {
                        if (file.syncLast) { //if Last synch was not done, request it (rising lastSync counter)
                            if (physilogManager.areAllPhysilogsLastSynced()) {
                                bluetoothLEService.writePhysilogState(device, STATE_STANDBY_OFF);
                            }
                        } else {
                            bluetoothLEService.writeBLEsync(device);
                        }
                    } else {
                        bluetoothLEService.writePhysilogState(device, STATE_STANDBY_OFF);
                    }
                    break;

                case STATE_PHYSILOG_ON_FILE: //Desired state is FILE
                    // Without a clock, the time is written first; a later report retries the FILE
                    // command once timerConfigured is set.
                    if (timerConfigured) {
                        bluetoothLEService.writePhysilogState(device, STATE_PHYSILOG_ON_FILE);
                    } else {
                        bluetoothLEService.writeBLETime(device);
                    }
                    break;

                case STATE_PHYSILOG_PAUSED://Desired state is PAUSE
                    bluetoothLEService.writePhysilogState(device, STATE_PHYSILOG_PAUSED);
                    break;


                case STATE_FILE_TRANSFER: //Desired state is FILE_TRANSFER
                    if (this.state == STATE_PHYSILOG_ON_FILE) { //if was on file when entered, need sync
                        if (file.syncLast) { //if Last synch was not done, request it (rising lastSync counter)
                            // Same closing-sync rule as the standby case, ending with the
                            // FILE_TRANSFER command.
                            if (physilogManager.areAllPhysilogsLastSynced()) {
                                bluetoothLEService.writePhysilogState(device, STATE_FILE_TRANSFER);
                            }
                        } else {
                            bluetoothLEService.writeBLEsync(device);
                        }
                    } else if (this.state == STATE_STANDBY_OFF) { //if was in standby when entered, dawdle
                        // From standby, ttl counts down once per report. Starting from MAX_TTL 8,
                        // the fourth report (ttl 4) sends FILE_TRANSFER and the eighth (ttl 0)
                        // gives up and targets standby; processNewSector and sectorMarkedLost use
                        // the same counter.
                        if (timerConfigured) {
                            ttl--;
                            if (ttl == 4) {
                                bluetoothLEService.writePhysilogState(device, STATE_FILE_TRANSFER);
                            } else if (ttl == 0) {
                                ttl = MAX_TTL;
                                targetedState = STATE_STANDBY_OFF;
                                bluetoothLEService.writePhysilogState(device, STATE_STANDBY_OFF);
                            }
                        } else {
                            bluetoothLEService.writeBLETime(device);
                        }
                    }
                    break;

                case STATE_CONFIGURE_PHYSILOG:
                    bluetoothLEService.writePhysilogState(device, STATE_CONFIGURE_PHYSILOG);
                    break;

                default:
                    break;
            }

        } else { //State is where desired
            // Matched branch: work due in the state the device is already in.
            switch (this.state) {
                case STATE_STANDBY_OFF://Physilog idle.
                    isRecording = false;
                    // In standby the sensor settings are read first; the clock write and any
                    // requested disconnect wait until they are loaded.
                    if (!sensorSettingsLoaded) {
                        loadSensorSettings();
                    } else {
                        if (!timerConfigured) {
                            bluetoothLEService.writeBLETime(device);
                        }
                        if (disconnectRequested) {
                            bluetoothLEService.cleanServices(device);
                            getmBluetoothGatt().disconnect();
                        }
                    }
                    break;

                case STATE_CONFIGURE_PHYSILOG: //Physilog is on configure
                    // The retry timer is created once; later CONFIGURE reports reuse it.
                    if (writeTimerBLEConfig == null) {
                        initConfigTimer();
                    }
                    isRecording = false;
                    break;

                case STATE_PHYSILOG_ON_FILE: //Physilog is on FILE
                    if (file.syncFirst) { //if first sync is not done, do it (raise first sync)
                        // Nothing is pulled until areAllPhysilogsFirstSynced agrees.
                        if (physilogManager.areAllPhysilogsFirstSynced()) {
                            // Only a streamed file needs packets, so for a remote file isRecording
                            // stays false and the stream request is skipped.
                            isRecording = file.areFilePacketRequired;
                            if (!file.fileNameReceived) { //command sent previously has been sent and processed, pull
                                // file name
                                bluetoothLEService.readBLECharacteristics(device,
                                        "00005753-1212-efde-1523-785fef13d123");
                            } else if (!file.pullingStarted && isRecording) {//command sent previously has been sent and
                                // processed, stream file
                                file.pullingStarted = true;
                                requestBleStreamSectors();
                            }
                        }
                    } else {
                        bluetoothLEService.writeBLEsync(device);
                    }
                    break;

                case STATE_PHYSILOG_PAUSED: //Physilog is on PAUSE
                    isRecording = false;
                    break;

                case STATE_USB_MASSE_STORAGE: //Physilog is on USB mass storage
                    initSettings();
                    isRecording = false;
                    break;

                case STATE_PHYSILOG_ON_STREAM: //Physilog is on STREAM
                    isRecording = false;
                    break;

                case STATE_FILE_TRANSFER: //Physilog is on FILE_TRANSFER
                    // Reaching FILE_TRANSFER resets the standby countdown; the file name frame is
                    // rewritten on each report until fileNameSubmitted marks it validated.
                    ttl = MAX_TTL;
                    isRecording = true;
                    if (!file.fileNameValidated && file.fileNameReceived) {//send file file name
                        bluetoothLEService.writePhysilogMessaging(device, file.fileNameFrame, "00005751-1212-efde-1523-785fef13d123");
                    }
                    break;

                default:
                    break;
            }
        }
        // Recorded on every branch, so checkFile and the next resume compare against the latest
        // report.
        file.setLatestSeenState(state);

        if (stateChanged) {
            Intent intent = new Intent("state_changed");
            intent.putExtra("BluetoothDevice", device);
            intent.putExtra("new_state", this.state);
            LocalBroadcastManager.getInstance(PhysilogManager.getContext()).sendBroadcast(intent);
        }

    }

    /**
     * To be called when recordTimer has finished counting down to
     * request a new sector.
     */
    private void requestBleStreamSectors() {
        // Stops state polling, re-arms recordTimer so that 8 s of silence triggers another
        // request, then writes the 7-byte request whose length byte is 0.
        physilogManager.readStateTimer.cancel();
        byte[] streamSectorsRequest = {0x50, 0x35, 0x05, 0x03, 0x00, (byte) 0xFF, (byte) 0xFE};
        recordTimer.cancel();
        recordTimer.start();
        bluetoothLEService.writePhysilogMessaging(device, streamSectorsRequest, "00005751-1212-efde-1523-785fef13d123");
    }

    public void setIsRecording(boolean isRecording) {
        this.isRecording = isRecording;
    }

    /**
     * Cancels the packet retry timer because the device has answered, then forwards the status
     * byte.
     */
    public void boradcastConfigUploadStatus(byte value) {
        if (writeTimerBLEConfig != null) {
            writeTimerBLEConfig.cancel();
        }
        final Intent intent = new Intent("config_upload_status");
        intent.putExtra("BluetoothDevice", device);
        intent.putExtra("StatusValue", value);
        LocalBroadcastManager.getInstance(PhysilogManager.getContext()).sendBroadcast(intent);
    }

    /**
     * Cancels any pending retry before writing packet counterPak.
     */
    void sendConfigPacket(byte counterPak) {
        if (writeTimerBLEConfig != null) {
            writeTimerBLEConfig.cancel();
        }
        this.bluetoothLEService.writeBLEConfig(device, counterPak);
    }

    /**
     * Restarts the upload from packet 0.
     */
    public void configRestart() {
        currentConfigPacket = 0;
        sendConfigPacket(currentConfigPacket);
    }

    /**
     * Advances from the index passed in rather than from the stored one; for example, 3 writes
     * packet 4.
     */
    public void configNextPacket(byte currentConfigPak) {
        currentConfigPacket = (byte) (currentConfigPak + 1);
        sendConfigPacket(currentConfigPacket);
    }

    public boolean getIsRecording() {
        return isRecording;
    }

    /**
     * Codes outside the seven listed states give an empty string.
     */
    public String getStateText() {
        switch (state) {
            case STATE_PHYSILOG_ON_FILE:
                return TEXT_STATE_PHYSILOG_ON_FILE;

            case STATE_FILE_TRANSFER:
                return TEXT_STATE_FILE_TRANSFER;

            case STATE_PHYSILOG_ON_STREAM:
                return TEXT_STATE_PHYSILOG_ON_STREAM;

            case STATE_PHYSILOG_PAUSED:
                return TEXT_STATE_PHYSILOG_PAUSED;

            case STATE_STANDBY_OFF:
                return TEXT_STATE_STANDBY_OFF;

            case STATE_USB_MASSE_STORAGE:
                return TEXT_STATE_USB_MASSE_STORAGE;

            case STATE_CONFIGURE_PHYSILOG:
                return TEXT_STATE_CONFIGURE_PHYSILOG;
        }

        return "";
    }

    public ConnectionState getConnectionState() {
        return connectionState;
    }

    public void setConnectionState(ConnectionState connectionState) {
        this.connectionState = connectionState;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public String getName() {
        return device.getName();
    }

    public void setTimerConfigured(boolean timerConfigured) {
        this.timerConfigured = timerConfigured;
    }

    public int getBatteryLevel() {
        return batteryLevel;
    }

    /**
     * Clamps high values to 100 and negative ones to -1, so 120 gives 100, -5 gives -1 and 0 stays
     * 0, then broadcasts the stored value.
     */
    public void setBatteryLevel(int batteryLevel) {
        batteryLevel = batteryLevel > 100 ? 100 : batteryLevel;
        this.batteryLevel = batteryLevel < 0 ? -1 : batteryLevel;

        final Intent intent = new Intent("battery_level");
        intent.putExtra("BluetoothDevice", device);
        intent.putExtra("value", this.batteryLevel);
        LocalBroadcastManager.getInstance(PhysilogManager.getContext()).sendBroadcast(intent);
    }

    /**
     * MAX_TTL is the reset value of ttl, which counts unmatched sector arrivals during transfer
     * and standby reports while waiting for FILE_TRANSFER.
     */
    private int MAX_TTL = 8;
    private int ttl = MAX_TTL;

    /**
     * Marks sector idx as no longer missing so verifySectors moves past it even though no data
     * arrived; the slot in myFile keeps whatever it held.
     */
    private void sectorMarkedLost(int idx) {
        FileRecording file = physilogManager.getFileForDevice(device.getAddress());
        file.sectorIdx.set(idx, -1);
        ttl = MAX_TTL;
    }

    public void readSectorFailed() {
        if (isRecording && state == Physilog.STATE_PHYSILOG_ON_FILE) {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {

                }
            }, 15);
        } else if (isRecording && state == Physilog.STATE_FILE_TRANSFER) {
            // During a transfer, a failed read is followed 20 ms later by a new request for the
            // first missing sector.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    verifySectors();
                }
            }, 20);
        }
    }

    /**
     * Handles one received sector. During a transfer only the awaited sector (lastVerifiedSector)
     * is stored and the next missing one requested; while streaming, the list is padded up to the
     * sector number and the sector appended in order. Progress is broadcast in every case.
     */
    public void processNewSector(byte[] data) {
        recordTimer.cancel();
        // Bytes 1 to 3 carry the sector number big-endian; a zero high byte makes it a 24-bit
        // unsigned value, so 0x00 0x01 0x02 gives 258.
        byte[] sectorNb = new byte[4];
        int progress =
                0;
        sectorNb[0] = 0;
        sectorNb[1] = data[1];
        sectorNb[2] = data[2];
        sectorNb[3] = data[3];

        int newSector = ByteBuffer.wrap(sectorNb).order(ByteOrder.BIG_ENDIAN).getInt();
        FileRecording file = physilogManager.getFileForDevice(device.getAddress());
        if (state == STATE_FILE_TRANSFER && isRecording) {

            // Other sectors arriving during a transfer are not stored and only count down ttl.
            if (newSector == file.lastVerifiedSector) {
                file.myFile.set(newSector, data);
                Intent intent = new Intent(
                        "regenerate_sector_" + device.getAddress());
                intent.putExtra("rawData", data);
                intent.putExtra("position", newSector);
                LocalBroadcastManager.getInstance(PhysilogManager.getContext()).sendBroadcast(intent);

                file.sectorIdx.set(newSector, -1);
                file.receivedSectorsCounts++;
                // Progress is measured against the full file size, so 50 received of 200 gives 25.
                progress = (int) ((float) file.receivedSectorsCounts / (float) file.myFile.size() * 100f);
                ttl = MAX_TTL;
            }
            // A match resets ttl to 8 and it is decremented after every arrival, so the eighth
            // unmatched arrival after a match marks the awaited sector lost before the next
            // request.
            if (ttl == 0) {
                sectorMarkedLost(file.lastVerifiedSector);
            }
            ttl--;
            verifySectors();
        } else if (isRecording && newSector != 0) {
            // Gaps are padded with empty arrays whose sectorIdx entry is their own index rather
            // than -1, so verifySectors will request them later. With size 5 and sector 8, slots
            // 5, 6 and 7 are added and the data goes to index 8.
            int i = file.myFile.size();
            while (i < newSector) {
                file.myFile.add(file.myFile.size(), new byte[0]);
                file.sectorIdx.add(file.myFile.size() - 1, i);
                i++;
            }
            // Older or repeated sector numbers are not stored.
            if (file.lastSector > newSector) {
                Log.d("generatefile", "newSector <file.lastSector");
            } else if (file.lastSector != newSector) {
                i = file.myFile.size();
                file.myFile.add(i, data);

                Intent intent = new Intent("regenerate_sector_" + device.getAddress());
                intent.putExtra("rawData", data);
                intent.putExtra("position", i);
                LocalBroadcastManager.getInstance(PhysilogManager.getContext()).sendBroadcast(intent);

                file.sectorIdx.add(file.myFile.size() - 1, -1);
                file.lastSector = newSector;
                file.receivedSectorsCounts++;
            }

            // The 8 s timer is re-armed for every streamed arrival, stored or not.
            recordTimer.start();
        }
        // Any pass that left progress at 0 measures it against the newest sector number instead,
        // so 30 received with lastSector 120 gives 25.
        if (progress == 0) {
            progress = (int) ((float) file.receivedSectorsCounts / (float) file.lastSector * 100f);
        }

        final Intent intent = new Intent("file_stream_progress");
        intent.putExtra("BluetoothDevice", device);
        intent.putExtra("progress", progress);
        LocalBroadcastManager.getInstance(PhysilogManager.getContext()).sendBroadcast(intent);

    }

    /**
     * Marks recording active, reads the same characteristic used for the file name in setState,
     * and re-arms the 8 s timer around the read.
     */
    void sectorReady() {
        isRecording = true;
        recordTimer.cancel();
        bluetoothLEService.readBLECharacteristics(device, "00005753-1212-efde-1523-785fef13d123");
        recordTimer.start();
    }

    /**
     * Requests the first sector at or after lastVerifiedSector whose sectorIdx is not -1. When
     * none remains, the file is complete: recording stops, generate_file_ with the address is
     * broadcast, state polling restarts and the device is sent to standby.
     */
    public void verifySectors() {
        recordTimer.cancel();
        FileRecording file = physilogManager.getFileForDevice(device.getAddress());
        boolean newestFileMissing = false;


        retry:
        {
            // Starting at lastVerifiedSector keeps each call from rescanning confirmed sectors;
            // the labelled break stops at the first missing one, so one request goes out per call.
            for (int i = file.lastVerifiedSector; i < file.myFile.size(); i++) {
                if (file.sectorIdx.get(i) != -1) { //sector still missing, request it
                    newestFileMissing = true;
                    file.lastVerifiedSector = i;

                    new Handler(Looper.getMainLooper());
                    byte[] sectorRequest = new byte[12];
                    sectorRequest[0] = 0x50;
                    sectorRequest[1] = 0x35;
                    sectorRequest[2] = 0x05;
                    sectorRequest[3] = 0x02;
                    sectorRequest[4] = 0x05;
                    // ByteBuffer is big-endian by default, so sector 258 fills bytes 5 to 8 with
                    // 0x00 0x00 0x01 0x02, and the length byte 0x05 covers them plus byte 9.
                    byte[] valueInt = ByteBuffer.allocate(4).putInt(file.lastVerifiedSector).array(); //Big endian
                    sectorRequest[5] = valueInt[0];
                    sectorRequest[6] = valueInt[1];
                    sectorRequest[7] = valueInt[2];
                    sectorRequest[8] = valueInt[3];
                    // Byte 9 is 0x00 for sector 0 and 0x01 for every other sector.
                    if (file.lastVerifiedSector == 0) {
                        sectorRequest[9] = 0x00;
                    } else {
                        sectorRequest[9] = 0x01;
                    }
                    sectorRequest[10] = (byte) 0xFF;
                    sectorRequest[11] = (byte) 0xFE;
                    recordTimer.start();
                    bluetoothLEService.writePhysilogMessaging(device, sectorRequest, "00005751-1212-efde-1523-785fef13d123");
                    break retry;
                }
            }
        }
        // Reached only when the scan found no sector left to request.
        if (!newestFileMissing) {
            isRecording = false;
            final Intent intentFileRequest = new Intent("generate_file_" + device.getAddress());
            LocalBroadcastManager.getInstance(PhysilogManager.getContext()).sendBroadcast(intentFileRequest);
            targetedState = Physilog.STATE_STANDBY_OFF;
            physilogManager.readStateTimer.start();
            bluetoothLEService.writePhysilogState(device, Physilog.STATE_STANDBY_OFF);
        }
    }

    /**
     * Sends six label bytes in a 13-byte frame; labels must hold at least six bytes, and any
     * beyond six are ignored. The length byte 6 places the 0xFF 0xFE ending at bytes 11 and 12.
     */
    public void sendEvent(byte[] labels) {
        byte[] event = new byte[13];
        event[0] = 0x50;
        event[1] = 0x35;
        event[2] = 0x05;
        event[3] = 0x07;
        event[4] = 0x06;

        for (int i = 0; i < 6; i++) {
            event[5 + i] = labels[i];
        }

        event[event.length - 2] = (byte) 0xFF;
        event[event.length - 1] = (byte) 0xFE;
        bluetoothLEService.writePhysilogMessaging(device, event, "00007922-1212-efde-1523-785fef13d123");
    }

    /**
     * Prepares a fresh file whose packets are pulled during recording and targets FILE; the
     * commands go out on later setState reports.
     */
    public void startFileStreaming() {
        isRecording = false;
        FileRecording file = physilogManager.getFileForDevice(device.getAddress());
        file.areFilePacketRequired = true;
        file.initFile(physilogManager);
        file.fileNameReceived = false;
        file.fileNameValidated = false;
        file.fileNameReceived = false;
        targetedState = STATE_PHYSILOG_ON_FILE;
    }

    /**
     * If sectors were being pulled, moves on to FILE_TRANSFER to fetch the missing ones, otherwise
     * to standby; when the device is on file the closing sync is requested at once, and setState
     * continues from there.
     */
    public void stopFileStreaming() {
        physilogManager.readStateTimer.start();
        if (isRecording) {
            targetedState = STATE_FILE_TRANSFER;
        } else {
            targetedState = STATE_STANDBY_OFF;
        }
        isRecording = false;

        if (state == Physilog.STATE_PHYSILOG_ON_FILE) {
            bluetoothLEService.writeBLEsync(device);
        }
    }

    /**
     * Starts a recording kept on the device only; resetting both sync flags makes the next
     * physilogSyncDone set syncFirst again, and no packets are pulled.
     */
    public void startRemoteFile() {
        FileRecording file = physilogManager.getFileForDevice(device.getAddress());

        file.fileNameReceived = false;
        file.fileNameValidated = false;
        file.fileNameReceived = false;

        file.syncFirst = false;
        file.syncLast = false;
        file.areFilePacketRequired = false;

        isRecording = false;
        targetedState = STATE_PHYSILOG_ON_FILE;
    }

    /**
     * Requests the closing sync if the device is on file, then leaves setState to move it to
     * standby.
     */
    public void stopRemoteFile() {
        isRecording = false;
        if (state == Physilog.STATE_PHYSILOG_ON_FILE) {
            bluetoothLEService.writeBLEsync(device);
        }
        targetedState = STATE_STANDBY_OFF;
    }

    /**
     * Accepts the path only when the radix is shorter than 14 bytes and the suffix is null or
     * shorter than 14; returns 0 after queuing the transfer, or 1 without changing anything.
     */
    public int startFileTransfer(byte[] filePathRadix, byte[] filePathSuffix) {
        if (filePathRadix.length < 14) {
            if (filePathSuffix != null && filePathSuffix.length >= 14) {
                return 1;
            }
            FileRecording file = physilogManager.getFileForDevice(device.getAddress());
            //File requested. No permission validation
            file.fileNameReceived = false;
            file.fileNameValidated = false;
            file.fileNameReceived = false;

            file.areFilePacketRequired = true;

            isRecording = false;
            // setState later writes file.fileNameFrame, and fileNameSubmitted writes
            // file.filePathFrame.
            file.prepareFileNamePathFrame(filePathRadix, filePathSuffix);
            targetedState = STATE_FILE_TRANSFER;
            file.initFile(physilogManager);
            return 0;

        } else {
            return 1;
        }
    }

    /**
     * Abandons the transfer: clears the file name flag so that a new transfer sends the name
     * again, restarts state polling and commands standby at once instead of waiting for a report.
     */
    public void stopFileTransfer() {
        FileRecording file = physilogManager.getFileForDevice(device.getAddress());
        physilogManager.readStateTimer.start();

        isRecording = false;
        file.fileNameReceived = false;

        targetedState = STATE_STANDBY_OFF;
        bluetoothLEService.writePhysilogState(device, STATE_STANDBY_OFF);
    }

    /**
     * Drops the current file; if the device is on file the closing sync is requested, and setState
     * completes the move to standby.
     */
    public void discardFile() {

        FileRecording file = physilogManager.getFileForDevice(device.getAddress());
        physilogManager.readStateTimer.start();
        isRecording = false;
        file.fileNameReceived = false;

        if (state == STATE_PHYSILOG_ON_FILE) {
            bluetoothLEService.writeBLEsync(device);
        }

        targetedState = STATE_STANDBY_OFF;
    }

    /**
     * Each completed sync advances one step: the first sets syncFirst, the next sets syncLast, and
     * further calls leave syncLast true.
     */
    public void physilogSyncDone() {
        FileRecording file = physilogManager.getFileForDevice(device.getAddress());

        if (file.syncFirst) {
            file.syncLast = true;
        } else {
            file.syncFirst = true;
        }
    }

    /**
     * Marks pulling as started so checkFile treats the file as unfinished, stores the sector
     * count, stops state polling and requests the first missing sector.
     */
    public void setFileSize(int sectorsCount) {

        /**
         * indicate that the file pulling has started and set the file size
         */
        physilogManager.getFileForDevice(device.getAddress()).pullingStarted = true;
        isRecording = true;
        physilogManager.getFileForDevice(device.getAddress()).setFileSize(sectorsCount);

       physilogManager.readStateTimer.cancel();
        verifySectors(); //request the first missing sector
    }

    /**
     * Marking the name validated stops setState from rewriting it; the path frame is written next.
     */
    public void fileNameSubmitted() {
        FileRecording file = physilogManager.getFileForDevice(device.getAddress());
        file.fileNameValidated = true;
        bluetoothLEService.writePhysilogMessaging(device, file.filePathFrame, "00005751-1212-efde-1523-785fef13d123");
    }

    public void filePathSubmitted() {
        // Follows the path: a 7-byte request with length 0 that differs from the stream-sector
        // request only in byte 3.
        byte[] fileSizeRequest = {0x50, 0x35, 0x05, 0x01, 0x00, (byte) 0xFF, (byte) 0xFE};
        bluetoothLEService.writePhysilogMessaging(device, fileSizeRequest, "00005751-1212-efde-1523-785fef13d123");
    }

    /**
     * Starts Physilog in streaming mode
     */
    public void startStreaming() {
        // Unlike the file methods, writes the command at once when settings are loaded; otherwise
        // it reads them, and setState retries STREAM on a later report.
        isRecording = false;
        targetedState = Physilog.STATE_PHYSILOG_ON_STREAM;
        if (sensorSettingsLoaded) {//already loaded -> We may ask
            bluetoothLEService.writePhysilogState(device, Physilog.STATE_PHYSILOG_ON_STREAM);
        } else { //Not loaded -> Let's load it than
            loadSensorSettings();
        }
    }

    /**
     * Stop physilog data streaming
     */
    public void stopStreaming() {
        // Clears the sensor settings flags so they are read again before the next stream.
        isRecording = false;
        targetedState = STATE_STANDBY_OFF;
        sensorSettingsLoaded = false;
        sensorSettingsReceived = false;

        bluetoothLEService.writePhysilogState(device, STATE_STANDBY_OFF);
    }

    /**
     * Puts Physilog in CONFIGURE State.
     */
    public void startConfig() {

        // Commands CONFIGURE at once; when it is reported, setState creates the packet retry
        // timer.
        isRecording = false;
        targetedState = Physilog.STATE_CONFIGURE_PHYSILOG;
        bluetoothLEService.writePhysilogState(device, STATE_CONFIGURE_PHYSILOG);
    }

    /**
     * Puts Physilog to STAND BY mode
     */
    public void stopConfigure() {
        isRecording = false;

        targetedState = STATE_STANDBY_OFF;
        bluetoothLEService.writePhysilogState(device, STATE_STANDBY_OFF);
    }

    /**
     * Splits a configuration read from the device into the three sensor frames and baseConfig,
     * then broadcasts the decoded values. Frames are found by the 0x50 0x35 preamble and confirmed
     * with isConfigFrameAt; every byte outside an accepted sensor frame is copied to baseConfig in
     * order.
     */
    public void setReadConfig(byte[] config) {
        baseConfigSize = 0;
        configReceived = true;
        this.config = config;
        // baseConfig receives at most one byte per input byte, so growing it to config.length is
        // enough.
        if (baseConfig.length < config.length) {
            baseConfig = new byte[config.length];
        }
        boolean endReached = false;

        // Read configuration, only take into account accelerometer, gyroscope and other non sensor config
        for (int i = 0; i < this.config.length - 1; i++) {
            if (this.config[i] == 0x50 && this.config[i + 1] == 0x35) {
                if (isConfigFrameAt(this.config, i)) {
                    if (this.config[i + 2] == (byte) 0x02) { //Sensor configuration
                        // Accelerometer frame: byte 6 is kept as the frequency code, byte 7 as the
                        // range code, and all 34 bytes replace acc_frame; i += 33 plus the loop
                        // step moves past the frame.
                        if (this.config[i + 3] == (byte) 0x00 && i + 34 <= this.config.length) {
                            acc_freq = this.config[i + 6];
                            acc_g = this.config[i + 7];
                            for (int k = 0; k < 34; k++) {
                                acc_frame[k] = this.config[i + k];
                            }
                            i += 33;
                            // endReached notes that a frame ended on the final byte, so that byte
                            // is not copied again after the loop.
                            if (i == this.config.length - 1) {
                                endReached = true;
                            }
                        } else if (this.config[i + 3] == (byte) 0x01 && i + 34 <= this.config.length) {
                            gyro_freq = this.config[i + 6];
                            gyro_g = this.config[i + 7];
                            for (int k = 0; k < 34; k++) {
                                gyro_frame[k] = this.config[i + k];
                            }
                            i += 33;
                            if (i == this.config.length - 1) {
                                endReached = true;
                            }
                        } else if (this.config[i + 3] == (byte) 0x02 && i + 9 <= this.config.length) { //Baro config
                            baro_freq = this.config[i + 6];
                            for (int k = 0; k < 9; k++) {
                                baro_frame[k] = this.config[i + k];
                            }
                            i += 8;
                            if (i == this.config.length - 1) {
                                endReached = true;
                            }
                        } else { //unknown configuration
                            baseConfig[baseConfigSize++] = this.config[i];
                        }

                    } else if (this.config[i + 2] == (byte) 0x01) { //Body Location configuration
                        // Body location frames stay in baseConfig; the value is read at i + 4 +
                        // length, the last byte before the 0xFF 0xFE ending.
                        if (this.config[i + 3] == (byte) 0x01 && i + 13 <= this.config.length) {
                            body_location = this.config[i + 4 + this.config[i + 4]];
                            for (int k = 0; k < 13; k++) {
                                baseConfig[baseConfigSize++] = this.config[i + k];
                            }
                            i += 12;
                            if (i == this.config.length - 1) {
                                endReached = true;
                            }
                        } else { //unknown configuration
                            baseConfig[baseConfigSize++] = this.config[i];
                        }

                    } else {
                        baseConfig[baseConfigSize++] = this.config[i];
                    }

                } else {
                    baseConfig[baseConfigSize++] = this.config[i];
                }
            } else {
                baseConfig[baseConfigSize++] = this.config[i];
            }
        }
        // Copies the final byte unless a frame already consumed it; empty input copies nothing.
        if (!endReached && this.config.length > 0) {
            baseConfig[baseConfigSize++] = this.config[this.config.length - 1];
        }
        configLoaded = true;
        broadcastStoredConfig();
    }

    /**
     * Reads per-sensor groups: data[0], data[3] and data[6] mark the accelerometer, gyroscope and
     * baro as active when 1, and each flag is followed by its codes (frequency and range, or only
     * frequency for baro). Bytes 8 to 10 form the firmware version, so 1, 4, 2 gives 1.4.2.
     */
    public void setSensorSettingsRead(byte[] data) {
        sensorSettingsReceived = true;
        Intent intent = new Intent("sensors_settings_value");
        intent.putExtra("BluetoothDevice", device);
        // Check which sensors are active
        if (data[0] == 1) {
            // Codes are turned into values through the maps, so 0x05 gives 128; the settings
            // broadcast goes out only on the compatible path below.
            int accFreqTmp = acc_gyro_freq_byteToIntConfig.get(data[1]);
            sensorsSettingsAccG = acc_g_byteToIntConfig.get(data[2]);

            intent.putExtra("AccFreq", accFreqTmp);
            intent.putExtra("AccG", sensorsSettingsAccG);
        } else {
            intent.putExtra("AccFreq", -1);
            intent.putExtra("AccG", -1);
        }

        if (data[3] == 1) {
            int gyroFreqTmp = acc_gyro_freq_byteToIntConfig.get(data[4]);
            sensorsSettingsGyroG = gyro_g_byteToIntConfig.get(data[5]);

            intent.putExtra("GyroFreq", gyroFreqTmp);
            intent.putExtra("GyroG", sensorsSettingsGyroG);
        } else {
            intent.putExtra("GyroFreq", -1);
            intent.putExtra("GyroG", -1);
        }

        if (data[6] == 1) {
            int baroFreqTmp = baro_freq_byteToIntConfig.get(data[7]);
            intent.putExtra("BaroFreq", baroFreqTmp);
        } else {
            intent.putExtra("BaroFreq", -1);
        }

        // A payload of 11 bytes or more counts as compatible firmware; a shorter one marks the
        // device incompatible, requests a disconnect and broadcasts firmware_version_incompatible.
        if (data.length > 10) {
            intent.putExtra("firmware_version", data[8] + "." + data[9] + "." + data[10]);
            LocalBroadcastManager.getInstance(PhysilogManager.getContext()).sendBroadcast(intent);
            firmwareCompatible = true;
            sensorSettingsLoaded = true;
        } else {
            firmwareCompatible = false;
            disconnectRequested = true;
            bluetoothLEService.cleanServices(device);
            getmBluetoothGatt().disconnect();
            Intent intent2 = new Intent("firmware_version_incompatible");
            intent2.putExtra("BluetoothDevice", device);
            LocalBroadcastManager.getInstance(PhysilogManager.getContext()).sendBroadcast(intent2);
        }

    }

    public byte[] getConfigToSend() {
        return configToSend;
    }

    /**
     * Builds and uploads a new configuration from the frames and baseConfig last parsed. It
     * broadcasts config_write_status 2 when the connected count is not exactly one and the device
     * is not in CONFIGURE, 1 when no configuration is loaded, and otherwise 0 before writing
     * packet 0. A sensor whose frequency is -1 is left out, and each value passed must be a key of
     * its mapping table.
     */
    public void sendNewConfig(int accFreq, int accG, int gyroFreq, int gyroG, int baroFreq, byte bodyLocation) {

        if (physilogManager.nbrPhysilogConnected() != 1 && state != STATE_CONFIGURE_PHYSILOG) {
            Intent intent = new Intent("config_write_status");
            intent.putExtra("BluetoothDevice", device);
            intent.putExtra("value", 2);
            LocalBroadcastManager.getInstance(PhysilogManager.getContext()).sendBroadcast(intent);
        } else {
            if (configLoaded) {
                // Sensor settings are marked stale because the upload changes them.
                initSettings();
                Intent intent = new Intent("config_write_status");
                intent.putExtra("BluetoothDevice", device);
                intent.putExtra("value", 0);
                LocalBroadcastManager.getInstance(PhysilogManager.getContext()).sendBroadcast(intent);


                // Unused tail bytes stay zero, and baseConfig is cut off at 256 bytes.
                configToSend = new byte[256];
                int offset = 0;
                if (accFreq != -1) {
                    for (int k = 0; k < acc_frame.length; k++) {
                        configToSend[offset + k] = acc_frame[k];
                    }
                    offset += acc_frame.length;
                }
                if (gyroFreq != -1) {
                    for (int k = 0; k < gyro_frame.length; k++) {
                        configToSend[offset + k] = gyro_frame[k];
                    }
                    offset += gyro_frame.length;
                }
                if (baroFreq != -1) {
                    for (int k = 0; k < baro_frame.length; k++) {
                        configToSend[offset + k] = baro_frame[k];
                    }
                    offset += baro_frame.length;
                }
                for (int k = 0; k < baseConfigSize; k++) {
                    if (offset + k < configToSend.length) {
                        configToSend[offset + k] = baseConfig[k];
                    }
                }

                // Apply the requested values to the matching configuration frames
                for (int i = 0; i < this.configToSend.length - 1; i++) {
                    if (this.configToSend[i] == 0x50 && this.configToSend[i + 1] == 0x35) {
                        if (isConfigFrameAt(this.configToSend, i) && i + 7 < this.configToSend.length) {
                            if (this.configToSend[i + 2] == (byte) 0x02) { //Sensor configuration
                                if (this.configToSend[i + 3] == (byte) 0x00) {
                                    this.configToSend[i + 6] = this.acc_gyro_freq_intToByteConfig.get(accFreq);
                                    this.configToSend[i + 7] = this.acc_g_intToByteConfig.get(accG);
                                } else if (this.configToSend[i + 3] == (byte) 0x01) {
                                    this.configToSend[i + 6] = this.acc_gyro_freq_intToByteConfig.get(gyroFreq);
                                    this.configToSend[i + 7] = this.gyro_g_intToByteConfig.get(gyroG);
                                } else if (this.configToSend[i + 3] == (byte) 0x02) {
                                    this.configToSend[i + 6] = this.baro_freq_intToByteConfig.get(baroFreq);
                                }
                            } else if (this.configToSend[i + 2] == (byte) 0x01) { //Body Location configuration
                                if (this.configToSend[i + 3] == (byte) 0x01) {
                                    this.configToSend[i + 4 + this.configToSend[i + 4]] = bodyLocation;
                                }
                            }
                        }
                    }
                }

                // Clears the cached codes so the old configuration is no longer reported; -1 is
                // 0xFF, which the maps turn back into -1.
                acc_freq = -1;
                acc_g = -1;
                gyro_freq = -1;
                gyro_g = -1;
                baro_freq = -1;
                sendConfigPacket((byte) 0);

            } else {
                Intent intent = new Intent("config_write_status");
                intent.putExtra("BluetoothDevice", device);
                intent.putExtra("value", 1);
                LocalBroadcastManager.getInstance(PhysilogManager.getContext()).sendBroadcast(intent);
            }
        }
    }

    /**
     * After this, sendNewConfig answers with status 1 until setReadConfig runs again.
     */
    public void clearLoadedConfig() {
        configLoaded = false;
        configReceived = false;
    }

    /**
     * Accepts a frame at i when byte i + 4, used as the payload length, leads to 0xFF 0xFE at i +
     * 4 + len + 1 and i + 4 + len + 2; for example, the baro frame's length 2 puts them at bytes 7
     * and 8. The length byte is signed, and the end - 2 >= 0 test keeps negative values from
     * indexing below zero.
     */
    private static boolean isConfigFrameAt(byte[] frame, int i) {
        if (i + 4 >= frame.length) {
            return false;
        }
        int end = i + 4 + frame[i + 4] + 2;
        return end - 2 >= 0 && end < frame.length
                && frame[end - 1] == (byte) 0xFF && frame[end] == (byte) 0xFE;
    }

    /**
     * Acts only in CONFIGURE: reads the configuration characteristic, then reads it again every 2
     * s until setReadConfig sets configReceived.
     */
    public void loadConfig() {
        if (state == STATE_CONFIGURE_PHYSILOG) {
            configLoaded = false;
            configReceived = false;
            if (!configReceived) {
                bluetoothLEService.readBLECharacteristics(device, "00007918-1212-efde-1523-785fef13d123");
            }
            // Interval exceeds duration, so the timer only fires onFinish 2 s after each start,
            // and onFinish restarts the same timer.
            configTimer = new CountDownTimer(2000, 20000) {

                public void onTick(long millisUntilFinished) {
                }

                public void onFinish() {
                    if (!configReceived) {
                        bluetoothLEService.readBLECharacteristics(device, "00007918-1212-efde-1523-785fef13d123");
                        this.start();
                    } else {
                        this.cancel();
                    }
                }
            }.start();
        }
    }

    /**
     * Clears both flags and reads the settings characteristic; setSensorSettingsRead sets them
     * when a payload is handled.
     */
    public void loadSensorSettings() {
        sensorSettingsLoaded = false;
        sensorSettingsReceived = false;
        if (!sensorSettingsReceived) {
            bluetoothLEService.readBLECharacteristics(device, "00007921-1212-efde-1523-785fef13d123");
        }
    }

    /**
     * Sends nothing until a configuration is loaded; codes still at -1 come out as -1.
     */
    public void broadcastStoredConfig() {
        if (configLoaded) {
            Intent intent = new Intent("config_value");
            intent.putExtra("BluetoothDevice", device);


            intent.putExtra("AccFreq", acc_gyro_freq_byteToIntConfig.get(this.acc_freq));
            intent.putExtra("GyroFreq", acc_gyro_freq_byteToIntConfig.get(this.gyro_freq));
            intent.putExtra("BaroFreq", baro_freq_byteToIntConfig.get(this.baro_freq));
            intent.putExtra("AccG", acc_g_byteToIntConfig.get(this.acc_g));
            intent.putExtra("GyroG", gyro_g_byteToIntConfig.get(this.gyro_g));
            intent.putExtra("BodyLocation", this.body_location);

            LocalBroadcastManager.getInstance(PhysilogManager.getContext()).sendBroadcast(intent);
        }
    }

    public String getFilePath() {
        FileRecording file = physilogManager.getFileForDevice(device.getAddress());
        return file.filePath;
    }

    /**
     * Receives the sector bytes under the sectorData extra for this address; LocalBroadcastManager
     * delivers them on the main thread to processNewSector.
     */
    BroadcastReceiver broadcastReceiverNewSectorReceived = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            byte[] data = (byte[]) intent.getExtras().get("sectorData");
            processNewSector(data);
        }
    };

    /**
     * Creates the retry timer on the main looper so its callbacks run there; once started,
     * onFinish rewrites the packet last sent after 400 ms. The field is set asynchronously, so it
     * can still be null right after this returns.
     */
    void initConfigTimer() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Physilog.this.writeTimerBLEConfig = new CountDownTimer(400L, 400L) {
                    public void onTick(long millisUntilFinished) {
                    }

                    public void onFinish() {
                        Physilog.this.bluetoothLEService.writeBLEConfig(Physilog.this.device, Physilog.this.currentConfigPacket);
                    }
                };
            }
        });
    }
}
