/*
 * Drives PhysilogManager against sensors registered through PhysilogSensor, whose Gatt class is
 * installed as a Robolectric shadow. The main looper's clock is advanced so that timed scan,
 * connect, stream and transfer steps complete. The connected helper does the shared setup: a scan,
 * a connect, and a check that the state is Connected. Tests then compare what the manager produces
 * with what the sensor holds. They check file bytes against the sensor's recording, the sensor's
 * state, local broadcasts gathered by listen and tallied by count, and frames the sensor recorded
 * as written.
 */
package com.obvolor.lib.physilog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import sensor.PhysilogSensor;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PhysilogSensor.Gatt.class)
public class PhysilogManagerTest {

    /**
     * Collects intents from every receiver registered by listen, in delivery order, and JUnit
     * builds a new test instance per method, so each test starts with an empty list.
     */
    private final List<Intent> received = new ArrayList<>();

    @After
    public void tearDown() {
        PhysilogSensor.reset();
    }

    private static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private void listen(String... actions) {
        for (String action : actions) {
            // One receiver is registered per action, each appending to the shared received list,
            // so count can tally any of the actions.
            LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    received.add(intent);
                }
            }, new IntentFilter(action));
        }
    }

    private int count(String action) {
        int n = 0;
        for (Intent intent : received) {
            if (intent.getAction().equals(action)) {
                n++;
            }
        }
        return n;
    }

    /** A sensor found by the manager's own scan and connected, its settings and clock set. */
    private static PhysilogManager connected(PhysilogSensor sensor) {
        PhysilogManager manager = PhysilogManager.getInstance(RuntimeEnvironment.getApplication());
        // The scan callback is ignored, and six seconds let the scan end so the manager knows the
        // device before connectToPhysilog; three more seconds let the connection settle before its
        // state is asserted.
        manager.scanForPhysilogs(physilogs -> { });
        idle(6);
        manager.connectToPhysilog(sensor.device);
        idle(3);
        assertEquals(ConnectionState.Connected, manager.getPhysilogConnectionState(sensor.device));
        return manager;
    }

    @Test
    public void recordingStreamedToThePhoneIsWrittenAsTheSensorsSectors() throws Exception {
        PhysilogSensor.enableBluetooth();
        PhysilogSensor sensor = PhysilogSensor.add("PHY5-0001");
        PhysilogManager manager = connected(sensor);
        listen("file_generated");

        manager.startAllFilesStreaming();
        idle(6);
        // While streaming to file runs, the sensor must be in its on-file state and the manager
        // must report it as recording.
        assertEquals(Physilog.STATE_PHYSILOG_ON_FILE, sensor.state());
        assertTrue(manager.isRecording(sensor.device));
        manager.stopAllFilesStreaming();
        // Ten seconds let the stop and the transfer of the recording finish before the broadcast,
        // state and file are checked.
        idle(10);

        assertEquals(1, count("file_generated"));
        assertEquals(Physilog.STATE_STANDBY_OFF, sensor.state());
        byte[] file = Files.readAllBytes(Paths.get(manager.getPhysilog(sensor.device).getFilePath()));
        // More than 4 * 512 = 2048 bytes, so the file spans several 512-byte blocks, and the next
        // line requires it to equal the sensor's recording byte for byte.
        assertTrue(file.length > 4 * 512);
        assertArrayEquals(sensor.recording(), file);
    }

    @Test
    public void recordedSamplesSentCompressedAreWrittenAsTheSensorsPackets() throws Exception {
        PhysilogSensor.enableBluetooth();
        // Same check as the previous test, but with the sensor set up by samples(), so the manager
        // must still write bytes equal to the sensor's recording.
        PhysilogSensor sensor = PhysilogSensor.add("PHY5-0001").samples();
        PhysilogManager manager = connected(sensor);

        manager.startAllFilesStreaming();
        idle(6);
        manager.stopAllFilesStreaming();
        idle(10);

        byte[] file = Files.readAllBytes(Paths.get(manager.getPhysilog(sensor.device).getFilePath()));
        assertArrayEquals(sensor.recording(), file);
    }

    @Test
    public void twoSensorsConnectingAtOnceAreBothConnected() {
        PhysilogSensor.enableBluetooth();
        PhysilogSensor first = PhysilogSensor.add("PHY5-0001");
        PhysilogSensor second = PhysilogSensor.add("PHY5-0002");
        PhysilogManager manager = PhysilogManager.getInstance(RuntimeEnvironment.getApplication());
        manager.scanForPhysilogs(physilogs -> { });
        idle(6);

        // Both connects are issued before any idling, so the manager must accept a second request
        // while the first is still pending.
        manager.connectToPhysilog(first.device);
        manager.connectToPhysilog(second.device);
        idle(3);
        assertEquals(ConnectionState.Connected, manager.getPhysilogConnectionState(first.device));
        assertEquals(ConnectionState.Connected, manager.getPhysilogConnectionState(second.device));
    }

    @Test
    public void streamingBroadcastsSensorValuesAndQuaternions() {
        PhysilogSensor.enableBluetooth();
        PhysilogSensor sensor = PhysilogSensor.add("PHY5-0001").settings(128, 4, 128, 500, 16);
        PhysilogManager manager = connected(sensor);
        listen("new_sensors_data", "new_quaternion_data");

        manager.getPhysilog(sensor.device).startStreaming();
        idle(1);
        assertEquals(Physilog.STATE_PHYSILOG_ON_STREAM, sensor.state());
        // More than five broadcasts of each kind must arrive within one second of streaming.
        assertTrue(count("new_sensors_data") > 5);
        assertTrue(count("new_quaternion_data") > 5);
        float[] values = received.get(0).getFloatArrayExtra("SensorsValues");
        assertEquals(1.0f, values[6], 0.001f); // accelerometer z: 1 g at the 4 g range

        manager.stopAllStreams();
        idle(1);
        assertEquals(Physilog.STATE_STANDBY_OFF, sensor.state());
    }

    @Test
    public void fileTransferSendsThePathLengthInThePathFrame() {
        PhysilogSensor.enableBluetooth();
        PhysilogSensor sensor = PhysilogSensor.add("PHY5-0001");
        PhysilogManager manager = connected(sensor);

        // The second path argument, "DATA", is four bytes long, which is what the frame is checked
        // for below.
        manager.startAllFilesTransfer("REC00001.BIN".getBytes(), "DATA".getBytes());
        idle(8);

        byte[] pathFrame = null;
        // Keeps the last frame that sensor.written returns for "5751" whose byte 3 is 0x05, and if
        // none matches, pathFrame stays null and the asserts below throw.
        for (byte[] frame : sensor.written("5751")) {
            if (frame[3] == 0x05) {
                pathFrame = frame;
            }
        }
        // Byte 5 must hold the length of "DATA" (4) and byte 6 its first character, so the length
        // sits just before the path bytes.
        assertEquals(4, pathFrame[5]);
        assertEquals('D', pathFrame[6]);
    }
}
