/*
 * Robolectric checks of FileStreamActivity, reached through the RTK application's action intents,
 * with simulated Physilog sensors. startRtk builds the screen from the intent and closes its
 * how-to dialog. connect opens the sensors list and presses the connect button on each matching
 * row. recordAndPull starts and stops a recording, then compares the .BIN files in the Physilog
 * folder with each sensor's recording. The added sensors and the Bluetooth switch live in static
 * PhysilogSensor state, so it is reset after every test, and also inside the loop of the last
 * test.
 */
package com.obvolor.app.obvolor.applications.Measure;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.obvolor.app.obvolor.AppTest;
import com.obvolor.app.obvolor.R;
import com.obvolor.app.obvolor.applications.Applications.Application_RTK;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import sensor.PhysilogSensor;

@Config(shadows = PhysilogSensor.Gatt.class)
public class FileStreamActivityTest extends AppTest {

    @After
    public void tearDown() {
        // Clears the added sensors so that the next test starts with none.
        PhysilogSensor.reset();
    }

    /** Starts RTK action 1 (4 for remote control) as the application card does, and closes the how-to. */
    public static <T extends FragmentActivity> T startRtk(Class<T> type, int action) {
        // The panel is only a context for building the intent, so it is never set up.
        Activity panel = Robolectric.buildActivity(Activity.class).get();
        Application_RTK rtk = new Application_RTK();
        // An action of 1 takes the first target intent, and any other value takes the fourth.
        // setup() drives the screen through its creation lifecycle before the how-to is looked up.
        T activity = Robolectric.buildActivity(type, action == 1 ? rtk.getIntentForTargetActivity_1(panel)
                : rtk.getIntentForTargetActivity_4(panel)).setup().get();
        run(10);
        // If no fragment carries this tag, howTo is null and the click below throws.
        DialogFragment howTo = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("Dialog Fragment");
        howTo.getDialog().findViewById(R.id.howto_gotIt).performClick();
        run(10);
        return activity;
    }

    /** Shows the sensors list and connects each named sensor from its row. */
    public static void connect(FragmentActivity activity, String... names) {
        activity.findViewById(R.id.show_physilogs).performClick();
        // Gives the list time to fill before its rows are read.
        run(6000);
        RecyclerView list = activity.findViewById(R.id.physilogs_list);
        // Every name is matched against every shown row. A name with no row presses nothing and
        // does not fail here, and each row with that name is pressed.
        for (String name : names) {
            for (int i = 0; i < list.getChildCount(); i++) {
                View row = list.getChildAt(i);
                if (((TextView) row.findViewById(R.id.physilog_row_name)).getText().toString().equals(name)) {
                    row.findViewById(R.id.connect_disconnect_button).performClick();
                }
            }
            // Waiting after each name lets one connection settle before the next is started.
            run(2000);
        }
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Records with the connected sensors, stops, and checks one .BIN per sensor holding its sectors. */
    private static void recordAndPull(FileStreamActivity activity, PhysilogSensor... sensors) throws Exception {
        Button record = activity.findViewById(R.id.start_measure);
        record.performClick();
        // runUntil waits for the label. The assert after it reports the actual text if the label
        // never came.
        runUntil(() -> text(activity, R.id.text_runup_indication).equals("Recording data..."));
        assertEquals("Recording data...", text(activity, R.id.text_runup_indication));
        assertEquals(activity.getString(R.string.stop_recording), record.getText().toString());
        // The same button, now showing the stop label, ends the recording.
        record.performClick();
        runUntil(() -> activity.findViewById(R.id.success_view).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.success_view).getVisibility());
        File[] files = new File(Environment.getExternalStorageDirectory(), "Physilog").listFiles();
        // One file per sensor passed. The files are deleted below, so a later call counts only its
        // own recording.
        assertEquals(sensors.length, files.length);
        // Sorting by name lines the files up with the sensors passed, because each file name
        // begins with its sensor's name: PHY5-0001-… sorts before PHY5-0002-….
        Arrays.sort(files);
        for (int i = 0; i < sensors.length; i++) {
            // The name must be the sensor's name, then a dash, then only digits and dashes, then
            // .BIN.
            assertTrue(files[i].getName(), files[i].getName().matches(sensors[i].name + "-[-0-9]+\\.BIN"));
            assertArrayEquals(sensors[i].recording(), Files.readAllBytes(files[i].toPath()));
            files[i].delete();
        }
    }

    @Test
    public void recordsOneThenTwoSensorsIntoOneBinFileEach() throws Exception {
        PhysilogSensor.enableBluetooth();
        PhysilogSensor first = PhysilogSensor.add("PHY5-0001");
        PhysilogSensor second = PhysilogSensor.add("PHY5-0002");
        FileStreamActivity activity = startRtk(FileStreamActivity.class, 1);
        connect(activity, first.name);
        // one sensor is a valid count: the screen asks to start, not to connect
        assertEquals("Press on \"Start\" to start the recording", text(activity, R.id.text_runup_indication));
        recordAndPull(activity, first);

        // Resets the screen for a second measure while the first sensor stays connected.
        activity.findViewById(R.id.button_new_measure).performClick();
        // the spinner shown at stop goes with the measure it waited for
        assertEquals(View.GONE, activity.findViewById(R.id.progress).getVisibility());
        connect(activity, second.name);
        assertEquals("Press on \"Start\" to start the recording", text(activity, R.id.text_runup_indication));
        // Both sensors are connected now, so both recordings are expected, sorted by name.
        recordAndPull(activity, first, second);
    }

    @Test
    public void withoutSensorStartAsksToConnect() {
        PhysilogSensor.enableBluetooth();
        FileStreamActivity activity = startRtk(FileStreamActivity.class, 1);
        assertTrue(text(activity, R.id.text_runup_indication).startsWith("Please connect to 1 or 2 physilogs."));
        activity.findViewById(R.id.start_measure).performClick();
        assertEquals("Please make sure that you are connected to 2 Physilogs", ShadowToast.getTextOfLatestToast());
        assertEquals(activity.getString(R.string.start_recording), text(activity, R.id.start_measure));
    }

    @Test
    public void aScreenClosedDuringTheCountdownOrTheStopwatchLeavesItsTimerAlone() {
        // One pass closes the screen during the countdown label " 3 ", the other once recording
        // has begun. Each pass adds its own sensors and resets them at its end, because the @After
        // method runs only once, after the loop.
        for (String closedAt : new String[]{" 3 ", "Recording data..."}) {
            PhysilogSensor.enableBluetooth();
            PhysilogSensor first = PhysilogSensor.add("PHY5-0001");
            PhysilogSensor second = PhysilogSensor.add("PHY5-0002");
            // The controller is kept, unlike in startRtk, so that the screen can be paused,
            // stopped and destroyed later.
            ActivityController<FileStreamActivity> screen = Robolectric.buildActivity(FileStreamActivity.class,
                    new Application_RTK().getIntentForTargetActivity_1(Robolectric.buildActivity(Activity.class).get())).setup();
            FileStreamActivity activity = screen.get();
            connect(activity, first.name, second.name);
            activity.findViewById(R.id.start_measure).performClick();
            runUntil(() -> text(activity, R.id.text_runup_indication).equals(closedAt));
            // Takes the screen through the rest of its lifecycle while its timer may still be
            // scheduled.
            screen.pause().stop().destroy();
            String shown = text(activity, R.id.timer_tv);
            run(6000);
            // Six thousand units after the destroy, the timer text must still be what it was at
            // the destroy.
            assertEquals(shown, text(activity, R.id.timer_tv));
            PhysilogSensor.reset();
        }
    }
}
