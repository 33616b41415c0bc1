/*
 * Robolectric tests of the live sensor screens. Each test adds simulated sensors through
 * PhysilogSensor, opens a screen from RTK action 2 with open(), connects sensors with connect(),
 * then reads visibility, chart viewports and line counts straight from the view tree. open() must
 * run before connect(), because connect() looks for rows in the sensor list that open() brings up.
 * PhysilogSensor is reached through static calls, so tearDown() resets it after every test. One
 * test drives VisualizationData's orientation update directly, and one checks the warning the
 * recording screen gives when location is refused.
 */
package com.obvolor.app.obvolor.applications.Measure;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obvolor.app.obvolor.AppTest;
import com.obvolor.app.obvolor.R;
import com.obvolor.app.obvolor.applications.Applications.Application_RTK;
import com.obvolor.app.obvolor.applications.Measure.Graph.GraphsDisplayView;
import com.obvolor.app.obvolor.applications.Measure.Physilog.Physilog3DDisplay.Physilog3DView;
import com.obvolor.app.obvolor.applications.Measure.Physilog.VisualizationData;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Arrays;

import lecho.lib.hellocharts.view.LineChartView;
import sensor.PhysilogSensor;

/**
 * Registers PhysilogSensor.Gatt as a Robolectric shadow; the sensors added by the tests are
 * reached through it.
 */
@Config(shadows = PhysilogSensor.Gatt.class)
public class SignalVisualizerActivityTest extends AppTest {

    @After
    public void tearDown() {
        // Clears what a test set up through PhysilogSensor's static calls, which would otherwise
        // carry into the next test.
        PhysilogSensor.reset();
    }

    /** RTK action 2 opens the screen; the how-to is closed and the sensor list shown, as a user does. */
    public static <T extends Activity> ActivityController<T> open(Intent intent, Class<T> screen) {
        // setup() runs create, start and resume; the main looper is then idled so posted start-up
        // work has run before the how-to dialog is looked up.
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        T activity = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        // The latest dialog must be the how-to here; its got-it button dismisses it as a user
        // would.
        ShadowDialog.getLatestDialog().findViewById(R.id.howto_gotIt).performClick();
        View show = activity.findViewById(R.id.show_physilogs);
        // Some screens lack the show button, so the click is skipped when the lookup returns null.
        if (show != null) {
            show.performClick();
        }
        return controller;
    }

    /** Clicks Connect on the sensor's row of the list, then lets the sensor stream or settle for 3 s. */
    public static void connect(Activity activity, PhysilogSensor sensor) {
        // One second of idle time lets the list fill before its rows are read.
        idle(1);
        RecyclerView list = activity.findViewById(R.id.physilogs_list);
        // Rows are matched by their displayed name, so only rows already laid out as children can
        // be clicked; if none matches, the closing assertion fails.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (((TextView) row.findViewById(R.id.physilog_row_name)).getText().toString().equals(sensor.name)) {
                row.findViewById(R.id.connect_disconnect_button).performClick();
            }
        }
        idle(3);
        // Three seconds after the click, the sensor must report itself connected or the test fails
        // here.
        assertTrue(sensor.isConnected());
    }

    public static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private static Intent action2() {
        // A bare activity only supplies the context that Application_RTK needs to build the
        // intent.
        return new Application_RTK().getIntentForTargetActivity_2(Robolectric.buildActivity(Activity.class).get());
    }

    /** The chart a slot shows: slot, its graph layout, GraphsDisplayView, its chart row, the chart. */
    private static LineChartView chart(Activity activity, int graphId) {
        // Valid only while the slot shows graphs; the 3D test switches back to the accelerometer
        // before calling it again.
        ViewGroup graphs = (ViewGroup) ((ViewGroup) activity.findViewById(graphId)).getChildAt(0);
        return (LineChartView) ((ViewGroup) graphs.getChildAt(0)).getChildAt(0);
    }

    @Test
    public void oneGraphSlotPerSensorAndTheButtonsSwitchEverySlot() {
        PhysilogSensor.enableBluetooth();
        PhysilogSensor first = PhysilogSensor.add("PHY5-0001");
        PhysilogSensor second = PhysilogSensor.add("PHY5-0002");
        SignalVisualizerActivity activity = open(action2(), SignalVisualizerActivity.class).get();

        connect(activity, first);
        assertEquals(6, first.state());
        // With one sensor, only the left-top slot is visible and carries that sensor's name; the
        // right-top slot stays gone until a second sensor connects.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.measure_graphsLeftTop).getVisibility());
        assertEquals("PHY5-0001", ((TextView) activity.findViewById(R.id.measure_graphsLeftTopName)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.measure_graphsRightTop).getVisibility());
        // streamed samples reach the accelerometer chart's three lines (its range is +-6 g)
        LineChartView acc = chart(activity, R.id.measure_graphsLeftTopGraph);
        assertEquals(6f, acc.getMaximumViewport().top, 0f);
        assertEquals(3, acc.getLineChartData().getLines().size());
        // More than ten points on the first line shows samples arrived during connect()'s three
        // seconds of idle time.
        assertTrue(acc.getLineChartData().getLines().get(0).getValues().size() > 10);

        connect(activity, second);
        // The second sensor takes the right-top slot.
        assertEquals("PHY5-0002", ((TextView) activity.findViewById(R.id.measure_graphsRightTopName)).getText().toString());
        // side by side in the top row, each chart takes the whole height of the graph area
        int height = activity.findViewById(R.id.measure_graphs).getHeight();
        assertTrue(height > 0);
        assertEquals(height, chart(activity, R.id.measure_graphsRightTopGraph).getLayoutParams().height);
        // With two sensors, both bottom slots stay gone.
        assertEquals(View.GONE, activity.findViewById(R.id.measure_graphsLeftBottom).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.measure_graphsRightBottom).getVisibility());

        // The sensor buttons switch every visible slot at once: after gyroscope both charts top
        // out at 1400, and after barometer both hold a single line.
        activity.findViewById(R.id.measure_gyroscope).performClick();
        for (int slot : new int[]{R.id.measure_graphsLeftTopGraph, R.id.measure_graphsRightTopGraph}) {
            assertEquals(1400f, chart(activity, slot).getMaximumViewport().top, 0f);
        }
        activity.findViewById(R.id.measure_barometer).performClick();
        for (int slot : new int[]{R.id.measure_graphsLeftTopGraph, R.id.measure_graphsRightTopGraph}) {
            assertEquals(1, chart(activity, slot).getLineChartData().getLines().size());
        }

        // 128 Hz / 8 g / 128 Hz / 1000 dps: no 3D view, a dialog asks for 2000 dps
        activity.findViewById(R.id.measure_3dDevice).performClick();
        // With the default settings the 3D button only raises an alert; the left-top slot still
        // holds its GraphsDisplayView, so the charts are untouched.
        assertTrue(ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        assertTrue(((ViewGroup) activity.findViewById(R.id.measure_graphsLeftTopGraph)).getChildAt(0) instanceof GraphsDisplayView);
    }

    @Test
    public void threeDButtonOpensTheThreeDViewsWithTheirSettings() {
        PhysilogSensor.enableBluetooth();
        // 2000 as the fourth value is the one change from the defaults that, in the test above,
        // made the 3D button refuse.
        PhysilogSensor sensor = PhysilogSensor.add("PHY5-0001").settings(128, 8, 128, 2000, 16);
        SignalVisualizerActivity activity = open(action2(), SignalVisualizerActivity.class).get();
        connect(activity, sensor);

        activity.findViewById(R.id.measure_3dDevice).performClick();
        // The 3D view replaces the GraphsDisplayView as the slot's first child and is bound to the
        // connected sensor's device.
        Physilog3DView view = (Physilog3DView) ((ViewGroup) activity.findViewById(R.id.measure_graphsLeftTopGraph)).getChildAt(0);
        assertNotNull(view);
        assertEquals(sensor.device, view.getPhysilog().getDevice());

        // back to the graphs
        activity.findViewById(R.id.measure_accelerometer).performClick();
        // The accelerometer button brings the charts back, with the plus or minus 6 g range again.
        assertEquals(6f, chart(activity, R.id.measure_graphsLeftTopGraph).getMaximumViewport().top, 0f);
    }

    @Test
    public void orientationStepsOneSamplePeriodAndStaysDefinedLyingFlat() {
        PhysilogSensor.enableBluetooth();
        SignalVisualizerActivity activity = open(action2(), SignalVisualizerActivity.class).get();
        // The activity is opened only to supply a context; the data object is driven directly,
        // without any connection.
        VisualizationData data = new VisualizationData(activity, PhysilogSensor.add("PHY5-0001").device);

        // lying flat and still at 128 Hz: the start orientation already matches gravity
        data.updateRotationFromSensorsStreamService(128, 0, 0, 0, 0, 0, 1);
        assertArrayEquals(new float[]{1, 0, 0, 0}, data.getQuaternion(), 0f);
        // gravity along y: one 1/128 s step turns it by a 128th of the gradient, not the whole of it
        data.updateRotationFromSensorsStreamService(128, 0, 0, 0, 0, 1, 0);
        // 1/128 is 0.0078125, and the 1e-4 tolerance rejects any step that is noticeably larger,
        // such as one that applied the whole gradient.
        assertEquals(1f / 128, data.getQuaternion()[1], 1e-4f);
    }

    @Test
    public void suricatRecordingWarnsWhenLocationIsRefused() {
        PhysilogSensor.enableBluetooth();
        // Both location permissions are denied before the screen starts, and the request it then
        // makes is answered by hand below.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        SuricatRecordingActivity activity = Robolectric.buildActivity(SuricatRecordingActivity.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // One denial per requested permission, so the result array matches the request's length
        // whatever the screen asks for.
        int[] refused = new int[request.requestedPermissions.length];
        Arrays.fill(refused, PackageManager.PERMISSION_DENIED);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, refused);
        // The refusal must leave an AlertDialog showing.
        assertTrue(ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
    }
}
