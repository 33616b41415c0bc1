/*
 * Robolectric tests of the remote control screen with simulated PhysilogSensor devices, opened and
 * connected through FileStreamActivityTest's startRtk() and connect(). The start/stop button
 * drives every listed sensor. An event button writes a frame to each sensor, and the frame is read
 * back through written(). Back during a recording goes through DiscardFileDialogFragment.
 * PhysilogSensor is reset after each test because its calls are static.
 */
package com.obvolor.app.obvolor.applications;

import static com.obvolor.app.obvolor.applications.Measure.FileStreamActivityTest.connect;
import static com.obvolor.app.obvolor.applications.Measure.FileStreamActivityTest.startRtk;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.obvolor.app.obvolor.AppTest;
import com.obvolor.app.obvolor.R;

import org.junit.After;
import org.junit.Test;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.List;

import sensor.PhysilogSensor;

@Config(shadows = PhysilogSensor.Gatt.class)
public class RemoteControlActivityTest extends AppTest {

    @After
    public void tearDown() {
        PhysilogSensor.reset();
    }

    /**
     * Reads a TextView in one ListView row; the row must exist as a laid-out child, or getChildAt
     * returns null and the lookup throws.
     */
    private static String row(ListView list, int position, int id) {
        return ((TextView) list.getChildAt(position).findViewById(id)).getText().toString();
    }

    @Test
    public void startsEventsAndStopsTwoSensors() {
        PhysilogSensor.enableBluetooth();
        PhysilogSensor first = PhysilogSensor.add("PHY5-0001");
        PhysilogSensor second = PhysilogSensor.add("PHY5-0002");
        RemoteControlActivity activity = startRtk(RemoteControlActivity.class, 4);
        connect(activity, first.name, second.name);
        ListView sensors = activity.findViewById(R.id.listSensorsRemote);
        // Both sensors are listed, with the second name given to connect on row 1.
        assertEquals(2, sensors.getChildCount());
        assertEquals("PHY5-0002", row(sensors, 1, R.id.textNameRemote));
        // Closes the sensor panel before the controls are used.
        activity.findViewById(R.id.show_physilogs_done).performClick();

        Button startStop = activity.findViewById(R.id.startBtnRemoteControl);
        assertEquals("START", startStop.getText().toString());
        // Five seconds let both sensors reach state 1; the first row then reads Recording, and the
        // button switches to its stop text.
        startStop.performClick();
        run(5000);
        assertEquals(1, first.state());
        assertEquals(1, second.state());
        assertEquals("Recording", row(sensors, 0, R.id.textStateRemote));
        assertEquals("STOP RECORDING", startStop.getText().toString());

        // action_3 sends event 3 to every connected sensor.
        activity.findViewById(R.id.action_3).performClick();
        run(1000);
        for (PhysilogSensor sensor : Arrays.asList(first, second)) {
            // The last frame written under "7922" on each sensor must be the event: 13 bytes long,
            // with a fixed five-byte start and 3 at index 10, matching the action_3 button.
            List<byte[]> frames = sensor.written("7922");
            byte[] event = frames.get(frames.size() - 1);
            assertEquals(13, event.length);
            assertArrayEquals(new byte[]{0x50, 0x35, 0x05, 0x07, 0x06}, Arrays.copyOf(event, 5));
            assertEquals(3, event[10]);
        }
        // The screen logs exactly one event row, labelled with the event's number.
        ListView events = activity.findViewById(R.id.listEvents);
        assertEquals(1, events.getChildCount());
        assertEquals("Event 3", row(events, 0, R.id.event_label));

        // A second press stops the recording, and both sensors return to state 0.
        startStop.performClick();
        run(5000);
        assertEquals(0, first.state());
        assertEquals(0, second.state());
    }

    /**
     * Back, then a second of run time for the dialog fragment to appear under its tag, then the
     * given button, then another second for the answer to take effect.
     */
    private static void answerDiscard(RemoteControlActivity activity, int button) {
        activity.onBackPressed();
        run(1000);
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("DiscardFileDialogFragment");
        ((AlertDialog) dialog.getDialog()).getButton(button).performClick();
        run(1000);
    }

    @Test
    public void backWhileRecordingAsksToDiscardAndStaysOrLeaves() {
        PhysilogSensor.enableBluetooth();
        PhysilogSensor sensor = PhysilogSensor.add("PHY5-0001");
        RemoteControlActivity activity = startRtk(RemoteControlActivity.class, 4);
        connect(activity, sensor.name);
        activity.findViewById(R.id.startBtnRemoteControl).performClick();
        run(3000);

        // The negative answer keeps recording: the activity stays, the dialog is removed and the
        // sensor still reports state 1.
        answerDiscard(activity, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(activity.isFinishing());
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("DiscardFileDialogFragment"));
        assertEquals(1, sensor.state());

        // The positive answer discards and closes the screen.
        answerDiscard(activity, DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aStateChangeOfASensorNotListedIsIgnored() {
        PhysilogSensor.enableBluetooth();
        PhysilogSensor sensor = PhysilogSensor.add("PHY5-0001");
        RemoteControlActivity activity = startRtk(RemoteControlActivity.class, 4);
        // A state_changed broadcast names a device that the screen has not listed; it must neither
        // add a row nor close the screen.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("state_changed")
                .putExtra("BluetoothDevice", sensor.device).putExtra("new_state", (byte) 0));
        run(10);
        assertEquals(0, ((ListView) activity.findViewById(R.id.listSensorsRemote)).getChildCount());
        assertFalse(activity.isFinishing());
    }
}
