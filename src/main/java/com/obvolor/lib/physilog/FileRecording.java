package com.obvolor.lib.physilog;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class FileRecording {
    /**
     * Parameters and variables for the File Recording
     */

    // Bluetooth device object.
    BluetoothDevice device;
    String deviceName;
    String deviceAddress;

    // File Recording parameters
    List<byte[]> myFile;
    List<Integer> sectorIdx;
    public byte[] fileNameFrame;
    public byte[] filePathFrame;
    PhysilogManager physilogManager;

    File tempSendFile;
    FileOutputStream fOut;
    String filePath;
    boolean fileOpened = false;

    boolean syncFirst = false;
    boolean syncLast = false;
    boolean synched = false;

    public boolean fileNameValidated = false;
    public boolean fileNameReceived = false;

    byte state;

    public boolean broadcastRegistered;
    public boolean fileSizeReceived;
    public boolean pullingStarted;
    public boolean areFilePacketRequired;

    int lastVerifiedSector;
    int lastSector;
    int receivedSectorsCounts;

    /**
     * Initializes the Physilog early file state parameters
     *
     * @param device       - The Bluetooth device object
     * @param physilogManager
     */
    public FileRecording(BluetoothDevice device, BluetoothLEService btLeService, PhysilogManager physilogManager) {
        // initializes state byte as "not recording"
        this.state = 0x01;

        // boolean started as false
        broadcastRegistered = false;
        fileSizeReceived = false;
        pullingStarted = false;
        areFilePacketRequired = true;

        // initializes last verified sector to 0
        lastVerifiedSector = 0;
        // initializes last sector to 0
        lastSector = 0;

        // initializes received sectors to 0
        receivedSectorsCounts = 0;

        // initializes devices information
        this.device = device;
        if (device.getName() != null) {
            deviceName = device.getName();
        } else {
            deviceName = device.getAddress();
        }

        deviceAddress = device.getAddress();

        // creates the new myFile and sectorIdx List
        myFile = new ArrayList<byte[]>();
        sectorIdx = new ArrayList<Integer>();

        // saves physilogManager
        this.physilogManager = physilogManager;

        // initializes filePathFrame and fileNameFrame
        fileNameFrame = new byte[20];
        filePathFrame = new byte[20];

        // starts broadcast
        registerBroadcast();
    }

    /**
     * Builds the file name and file path frames to send to the Physilog
     * @param fileNameBytes - bytes of the file name
     * @param filePathBytes - bytes of the file path, or null for none
     */
    void prepareFileNamePathFrame(byte[] fileNameBytes, byte[] filePathBytes) {
        // we build the filePath frame first

        filePathFrame[0] = 80;
        filePathFrame[1] = 53;
        filePathFrame[2] = 0x05;
        filePathFrame[3] = 0x05;
        filePathFrame[4] = 0x0D;
        filePathFrame[18] = -0x01;
        filePathFrame[19] = -0x02;

        if (filePathBytes == null) {
            // no file path: length zero
            filePathFrame[5] = 0x00;
        } else {
            // we set the file path length field and copy the path in filePathFrame
            filePathFrame[5] = (byte) filePathBytes.length;
            for (int i = 0; i < filePathBytes.length; i++) {
                filePathFrame[6 + i] = filePathBytes[i];
            }
        }

        // we build the file name byte array

        fileNameFrame[0] = 80;
        fileNameFrame[1] = 53;
        fileNameFrame[2] = 0x05;
        fileNameFrame[3] = 0x00;
        fileNameFrame[4] = 0x0D;
        fileNameFrame[18] = -0x01;
        fileNameFrame[19] = -0x02;

        // we set the file name length and set it in fileNameFrame
        fileNameFrame[5] = (byte) fileNameBytes.length;
        // we set the file name byte array in fileNameFrame
        for (int i = 0; i < fileNameBytes.length; i++) {
            fileNameFrame[6 + i] = fileNameBytes[i];
        }

        // we just made the files name value received
        fileNameReceived = true;
    }

    public void setFileNameValue(byte[] value) {
        // we just received the files name value received
        fileNameReceived = true;
        // we build the filePath and filename frames manually
        for (int i = 0; i < fileNameFrame.length; i++){
            filePathFrame[i] = value[i + 20];
            fileNameFrame[i] = value[i];
        }
    }

    void unregisterBroadcast(){
        if (broadcastRegistered) {
            broadcastRegistered = false;
            // Unregister the local broadcast receivers for this file
            LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(PhysilogManager.getContext());
            localBroadcastManager.unregisterReceiver(broadcastReceiverGenerateFile);
            localBroadcastManager.unregisterReceiver(broadcastReceiverRegenerateSector);
        }
    }

    void registerBroadcast(){
        if (!broadcastRegistered){
            broadcastRegistered = true;

            LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(PhysilogManager.getContext());

            localBroadcastManager.registerReceiver(broadcastReceiverGenerateFile, new IntentFilter("generate_file_" + device.getAddress()));
            localBroadcastManager.registerReceiver(broadcastReceiverRegenerateSector, new IntentFilter("regenerate_sector_" + device.getAddress()));
        }
    }

    /**
     * Set the file Size
     *
     * @param fileSize - size
     */
    public void setFileSize(int fileSize) {
        fileSizeReceived = true;

        for (int i = myFile.size(); i < fileSize; i++) {
            int j = myFile.size();
            myFile.add(j, new byte[0]);
            sectorIdx.add(j, i);
        }

        lastSector = fileSize;
    }

    /**
     * Sets the latest state seen by the Physilog
     * @param value - state value
     */
    public void setLatestSeenState(byte value) {
        state = value;
    }

    /**
     * Get the latest state seen by the Physilog
     * @return the latest state Seen
     */
    public byte getLatestSeenState() {
        return state;
    }

    BroadcastReceiver broadcastReceiverGenerateFile = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            closeFile();
        }
    };

    BroadcastReceiver broadcastReceiverRegenerateSector = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            Bundle bundle = intent.getExtras();
            byte[] rawData = (byte[]) bundle.get("rawData");
            int sectorId = (Integer) bundle.get("position");

            myFile.set(sectorId, rawData);

        }
    };

    /**
     * Closes file using FileOutputStream
     */
    public void closeFile() {
        // a file that was never opened, or failed to open, has nothing to close or report
        if (!fileOpened) {
            return;
        }
        int recoveryFromSD = 0;

        for (int k = 0; k < myFile.size(); k++) {
            byte[] data = myFile.get(k);
            if (data != null) {
                if (sectorIdx.get(k) == -1) {
                    recoveryFromSD++;
                    if (k == 0) {
                        sendBytesToFile(data);
                    } else {
                        sendBytesToFile(regenerateSector(data));
                    }
                }
            }
        }
        try {
            fOut.close();
            fileOpened = false;
        } catch (IOException e) {
            e.printStackTrace();
        }

        int recoveryPercentage = 0;

        recoveryPercentage = (int) (((float) recoveryFromSD / (float) myFile.size()) * 100);

        Intent intentFileGenerated = new Intent("file_generated");
        intentFileGenerated.putExtra("BluetoothDevice", device);
        intentFileGenerated.putExtra("progress", recoveryPercentage);

        LocalBroadcastManager.getInstance(PhysilogManager.getContext()).sendBroadcast(intentFileGenerated);

    }

    private short decompress_data(int data_idx, int num_bits, byte[] data, int is_signed) {
        int b0 = data_idx / 8;
        int bf = (data_idx + num_bits) / 8;
        int s0 = data_idx - b0 * 8;
        int sf = (data_idx + num_bits) - bf * 8;

        int[] x = {0};
        if (b0 == bf) {
            x[0] = (((0x00FF & (data[b0] << s0)) >> (8 - num_bits)));
        } else if (b0 + 1 == bf) {
            x[0] = ((data[b0] << s0));
            s0 = s0 - sf;
            if (s0 > 0) {
                x[0] = (x[0] & 0x00FF) >> Math.abs(s0);
            } else {
                x[0] = ((byte) x[0]) << Math.abs(s0);
            }

            x[0] = x[0] + ((0x00FF & (sf != 0 ? data[bf] : 0)) >> (8 - sf));
        } else if (b0 + 2 == bf) {
            x[0] = (((byte) (data[b0] << s0)) << ((8 - s0) + sf)) + (((0x00FF & data[b0 + 1]) << sf) + ((0x00FF & (sf != 0 ? data[b0 + 2] : 0)) >> (8 - sf)));
        }

        if (is_signed == 1 && (Math.pow(2, num_bits - 1) <= x[0])) {
            int shamt = 16 - num_bits;
            return (short) (((short) (x[0] << shamt)) >> shamt);
        } else {
            return (short) x[0];
        }
    }


    byte[] regenerateSector(byte[] d) {
        short[] sbits = {6, 5, 16, 8};
        short[] accel_bits = new short[3];
        short[] ac_bits = new short[3];
        short[] dc_bits = new short[3];
        short[] ac0 = new short[3];
        short[] dc0 = new short[3];

        accel_bits[0] = 4;

        // the compressed header follows the first 8 bytes of the sector
        int drbit = 64;

        // Number of ac samples in this sector
        int num_ac = decompress_data(drbit, sbits[0], d, 0);
        drbit += sbits[0];

        // Number of dc samples in this sector
        int num_dc = decompress_data(drbit, sbits[0], d, 0);
        drbit += sbits[0];

        // Number of accelerometer samples in this sector
        int num_accel = decompress_data(drbit, sbits[0], d, 0);
        drbit += sbits[0];

        // Number of bits of each delta, per axis
        if (num_ac > 0) {
            for (int k = 0; k < 3; k++) {
                ac_bits[k] = decompress_data(drbit, sbits[1], d, 0);
                drbit = drbit + sbits[1];
            }
        }
        if (num_dc > 0) {
            for (int k = 0; k < 3; k++) {
                dc_bits[k] = decompress_data(drbit, sbits[1], d, 0);
                drbit = drbit + sbits[1];
            }
        }

        // Array length : 3 (x,y,z) * number of packet in sector.
        short[][] ac = new short[3][num_ac];
        short[][] dc = new short[3][num_dc];

        if (num_ac > 0) {
            for (int k = 0; k < 3; k++) {
                ac0[k] = decompress_data(drbit, sbits[2], d, 0);
                drbit = drbit + sbits[2];
            }
        }

        if (num_dc > 0) {
            for (int k = 0; k < 3; k++) {
                dc0[k] = decompress_data(drbit, sbits[2], d, 0);
                drbit = drbit + sbits[2];
            }
        }

        // reads timer value, the last 2 bytes in the Header Information part of the sector
        short[] timer = new short[2];
        for (int k = 0; k < 2; k++) {
            timer[k] = decompress_data(drbit, sbits[3], d, 0);
            drbit = drbit + sbits[3];
        }


        // here ac and dc are getting values from delta_ac and delta_dc
        if (num_ac > 0) {
            for (int k = 0; k < 3; k++) {
                ac[k][0] = 0;
                for (int n = 1; n < num_ac; n++) {
                    ac[k][n] = decompress_data(drbit, ac_bits[k], d, 1);
                    drbit = drbit + ac_bits[k];
                }
            }
        }

        if (num_dc > 0) {
            for (int k = 0; k < 3; k++) {
                dc[k][0] = 0;
                for (int n = 1; n < num_dc; n++) {
                    dc[k][n] = decompress_data(drbit, dc_bits[k], d, 1);
                    drbit = drbit + dc_bits[k];
                }
            }
        }

        int axisValue = 0;

        byte[] newSector = new byte[512];
        for (int i = 0; i < newSector.length; i++) {
            newSector[i] = 0;
        }

        short timestamp = timer[0];


        short seq = timer[1];

        for (int i = 0; i < 8; i++) {
            newSector[i] = d[i];
        }

        // sector population in the same order we read it on the phy

        if (num_ac > 0) {
            // running values start from the initial samples of each stream
            int[] accel = {ac0[0], ac0[1], ac0[2]};
            int[] accel_offset = {dc0[0], dc0[1], dc0[2]};
            int l = 0;
            int m = 0;
            // index of the next 8-byte packet, packet 0 being the copied header
            int packet = 1;
            short lastCounter = 0;

            // once one stream is written out, the other one goes on whatever its counter
            while (m < num_dc || l < num_ac) {
                if (l < num_ac && (timestamp <= seq || m == num_dc)) {
                    if (ac_bits[0] == 16 && l != 0) {
                        accel[0] = ac[0][l];
                    } else {
                        accel[0] = ac[0][l] + accel[0];
                    }
                    if (ac_bits[1] == 16 && l != 0) {
                        accel[1] = ac[1][l];
                    } else {
                        accel[1] = ac[1][l] + accel[1];
                    }
                    if (ac_bits[2] == 16 && l != 0) {
                        accel[2] = ac[2][l];
                    } else {
                        accel[2] = ac[2][l] + accel[2];
                    }

                    axisValue = accel[0];
                    axisValue = axisValue << 3;

                    newSector[8 * packet + 0] = (byte) 0x13;
                    newSector[8 * packet + 1] = (byte) timestamp;
                    newSector[8 * packet + 2] = (byte) (axisValue >> 8);
                    newSector[8 * packet + 3] = (byte) axisValue;

                    axisValue = accel[1];
                    axisValue = axisValue << 3;

                    newSector[8 * packet + 4] = (byte) (axisValue >> 8);
                    newSector[8 * packet + 5] = (byte) axisValue;

                    axisValue = accel[2];
                    axisValue = axisValue << 3;

                    newSector[8 * packet + 6] = (byte) (axisValue >> 8);
                    newSector[8 * packet + 7] = (byte) axisValue;

                    packet = packet + 1;
                    l = l + 1;
                    timestamp = (short) (timestamp + 1);
                    lastCounter = timestamp;

                }

                if (m < num_dc && (seq <= timestamp || l == num_ac)) {
                    if (dc_bits[0] == 16 && m != 0) {
                        accel_offset[0] = dc[0][m];
                    } else {
                        accel_offset[0] = dc[0][m] + accel_offset[0];
                    }
                    if (dc_bits[1] == 16 && m != 0) {
                        accel_offset[1] = dc[1][m];
                    } else {
                        accel_offset[1] = dc[1][m] + accel_offset[1];
                    }
                    if (dc_bits[2] == 16 && m != 0) {
                        accel_offset[2] = dc[2][m];
                    } else {
                        accel_offset[2] = dc[2][m] + accel_offset[2];
                    }

                    axisValue = accel_offset[0];
                    axisValue = axisValue << 3;

                    newSector[8 * packet + 0] = (byte) 0x14;
                    newSector[8 * packet + 1] = (byte) seq;
                    newSector[8 * packet + 2] = (byte) (axisValue >> 8);
                    newSector[8 * packet + 3] = (byte) axisValue;

                    axisValue = accel_offset[1];
                    axisValue = axisValue << 3;

                    newSector[8 * packet + 4] = (byte) (axisValue >> 8);
                    newSector[8 * packet + 5] = (byte) axisValue;

                    axisValue = accel_offset[2];
                    axisValue = axisValue << 3;

                    newSector[8 * packet + 6] = (byte) (axisValue >> 8);
                    newSector[8 * packet + 7] = (byte) axisValue;
                    packet = packet + 1;
                    m = m + 1;
                    seq = (short) (seq + 1);
                    lastCounter = seq;
                }
            }

            while (8 * packet < 512) {
                newSector[8 * packet + 0] = 0x19;
                newSector[8 * packet + 1] = (byte) lastCounter;
                newSector[8 * packet + 2] = (byte) 0;
                newSector[8 * packet + 3] = (byte) 0;
                newSector[8 * packet + 4] = (byte) 0;
                newSector[8 * packet + 5] = (byte) 0;
                newSector[8 * packet + 6] = (byte) 0;
                newSector[8 * packet + 7] = (byte) 0;
                packet = packet + 1;
            }
        }

        return newSector;
    }

    private void sendBytesToFile(byte[] bytes) {

        try {
            if (fileOpened) {
                fOut.write(bytes);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    public void initFile(PhysilogManager physilogManager) {
        /**
         * Start file: we generate a new temp file to write in
         */

        // we reset the sync trackers


            syncFirst = false;
            syncLast = false;
            synched = false;
            pullingStarted = false;
            fileSizeReceived = false;

            lastVerifiedSector = 0;
            lastSector = 0;

            receivedSectorsCounts = 0;

            myFile.clear();
            sectorIdx.clear();

            File path = new File(physilogManager.getFilesDirectory());

        if (!path.exists()) {
            path.mkdirs();
            path = new File(physilogManager.getFilesDirectory());
        }

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");

        String currentDate = sdf.format(new Date());

        String filename = new File(deviceName + "-" + currentDate + ".BIN").getName();

        Intent localIntent = new Intent("file_name");
        localIntent.putExtra("BluetoothDevice", device);
        localIntent.putExtra("name", filename);
        LocalBroadcastManager.getInstance(PhysilogManager.getContext()).sendBroadcast(localIntent);

        tempSendFile = new File(path, filename);

        filePath = tempSendFile.getPath();

        try {
            fOut = new FileOutputStream(tempSendFile);
            fileOpened = true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }
}
