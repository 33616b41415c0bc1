/*
 * Checks ConfigurationActivity, opened through the RTK application's third action, using the open,
 * connect and idle helpers of SignalVisualizerActivityTest. With one sensor connected, the
 * spinners show that sensor's settings, the send button writes the chosen ones, and leaving the
 * screen brings the sensor's state back to 0. With two sensors, the screen shows its
 * not-exactly-one status and writes nothing.
 */
package com.obvolor.app.obvolor.applications.Measure.RTK;

import static com.obvolor.app.obvolor.applications.Measure.SignalVisualizerActivityTest.connect;
import static com.obvolor.app.obvolor.applications.Measure.SignalVisualizerActivityTest.idle;
import static com.obvolor.app.obvolor.applications.Measure.SignalVisualizerActivityTest.open;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.Spinner;
import android.widget.TextView;

import com.obvolor.app.obvolor.AppTest;
import com.obvolor.app.obvolor.R;
import com.obvolor.app.obvolor.applications.Applications.Application_RTK;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import sensor.PhysilogSensor;

@Config(shadows = PhysilogSensor.Gatt.class)
public class ConfigurationActivityTest extends AppTest {

    @After
    public void tearDown() {
        PhysilogSensor.reset();
    }

    /**
     * The unset-up activity serves only as the context for the intent.
     */
    private static Intent action3() {
        return new Application_RTK().getIntentForTargetActivity_3(Robolectric.buildActivity(Activity.class).get());
    }

    private static String selected(Activity activity, int spinnerId) {
        return ((Spinner) activity.findViewById(spinnerId)).getSelectedItem().toString();
    }

    /**
     * Selects the last item whose label matches. A label not in the list leaves the selection
     * unchanged.
     */
    private static void choose(Activity activity, int spinnerId, String label) {
        Spinner spinner = activity.findViewById(spinnerId);
        for (int i = 0; i < spinner.getCount(); i++) {
            if (spinner.getItemAtPosition(i).toString().equals(label)) {
                spinner.setSelection(i);
            }
        }
    }

    private static String status(Activity activity) {
        return ((TextView) activity.findViewById(R.id.config_status)).getText().toString();
    }

    @Test
    public void showsTheSensorsConfigurationAndWritesANewOne() {
        PhysilogSensor.enableBluetooth();
        PhysilogSensor sensor = PhysilogSensor.add("PHY5-0001");
        ActivityController<ConfigurationActivity> controller = open(action3(), ConfigurationActivity.class);
        ConfigurationActivity activity = controller.get();
        connect(activity, sensor);
        assertEquals(activity.getString(R.string.config_loaded), status(activity));

        // The state read once the configuration has loaded. It is compared below with 0 after the
        // screen is left.
        assertEquals(4, sensor.state());
        assertEquals("128 Hz", selected(activity, R.id.config_acc_freq));
        assertEquals("8 g", selected(activity, R.id.config_acc_range));
        assertEquals("128 Hz", selected(activity, R.id.config_gyro_freq));
        assertEquals("1000 °/s", selected(activity, R.id.config_gyro_range));
        assertEquals("16 Hz", selected(activity, R.id.config_baro_freq));

        // the 3D view's settings, barometer off
        choose(activity, R.id.config_gyro_range, "2000 °/s");
        choose(activity, R.id.config_baro_freq, "Off");
        activity.findViewById(R.id.config_send).performClick();
        idle(1);
        // A successful send shows the first entry of the upload status array.
        assertEquals(activity.getResources().getStringArray(R.array.config_upload_status)[0], status(activity));
        // The first five values follow the order of the spinners above: 128, 8, 128, the chosen
        // 2000, and 0 for the barometer set to Off.
        assertArrayEquals(new int[]{128, 8, 128, 2000, 0, 0}, sensor.currentSettings());

        // leaving the screen puts the sensor back in standby
        activity.findViewById(R.id.measure_menu_logoHome).performClick();
        // The home logo tap comes first, then the full lifecycle teardown, before the state is
        // read again.
        controller.pause().stop().destroy();
        idle(2);
        assertEquals(0, sensor.state());
    }

    @Test
    public void twoSensorsShowTheNotExactlyOneStatus() {
        PhysilogSensor.enableBluetooth();
        PhysilogSensor first = PhysilogSensor.add("PHY5-0001");
        PhysilogSensor second = PhysilogSensor.add("PHY5-0002");
        ConfigurationActivity activity = open(action3(), ConfigurationActivity.class).get();
        connect(activity, first);
        connect(activity, second);

        String notExactlyOne = activity.getString(R.string.config_not_exactly_one);
        assertEquals(notExactlyOne, status(activity));
        // With two sensors connected, the first one stays in state 0.
        assertEquals(0, first.state());
        activity.findViewById(R.id.config_send).performClick();
        idle(1);
        assertEquals(notExactlyOne, status(activity));
        // After the refused send, no write is recorded under the "7919" key.
        assertTrue(first.written("7919").isEmpty());
    }
}
