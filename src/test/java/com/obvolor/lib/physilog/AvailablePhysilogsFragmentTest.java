/*
 * Exercises AvailablePhysilogsFragment inside a bare FragmentActivity, with PhysilogSensor's Gatt
 * class installed as a Robolectric shadow and sensors registered through PhysilogSensor. Each test
 * advances the main looper's clock with idle so that the scans, connections and disconnections the
 * fragment schedules can finish. It then finds rows of physilogs_list by sensor name through text
 * and click. The tests cover connecting and disconnecting two sensors, refusing one that reports
 * no firmware version, and a toast when Bluetooth LE is unavailable.
 */
package com.obvolor.lib.physilog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import sensor.PhysilogSensor;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PhysilogSensor.Gatt.class)
public class AvailablePhysilogsFragmentTest {

    @After
    public void tearDown() {
        PhysilogSensor.reset();
    }

    /**
     * idleFor moves the main looper's clock forward by this many seconds and runs every task
     * falling due in that span, so delayed callbacks fire without real waiting.
     */
    private static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** The text of view id in the row of the sensor with this name ("" when not shown). */
    private static String text(RecyclerView list, String name, int id) {
        // Rows are matched by the text of their name view, and only the child views the
        // RecyclerView has laid out are searched, so null comes back when no row carries the name.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (((TextView) row.findViewById(R.id.physilog_row_name)).getText().toString().equals(name)) {
                View view = row.findViewById(id);
                return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : "";
            }
        }
        return null;
    }

    /**
     * Clicks the connect/disconnect button of every row whose name matches, and does nothing when
     * none does.
     */
    private static void click(RecyclerView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (((TextView) row.findViewById(R.id.physilog_row_name)).getText().toString().equals(name)) {
                row.findViewById(R.id.connect_disconnect_button).performClick();
            }
        }
    }

    private static FragmentActivity showFragment() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        activity.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, new AvailablePhysilogsFragment()).commitNow();
        return activity;
    }

    @Test
    public void refreshFindsTwoSensorsThatConnectWithTheirBatteryAndDisconnect() {
        PhysilogSensor.enableBluetooth();
        PhysilogSensor.add("PHY5-0001").battery(80);
        PhysilogSensor.add("PHY5-0002").battery(55);
        FragmentActivity activity = showFragment();
        // Six seconds of looper time cover a 5 s scan, so both sensors can be listed before the
        // rows are counted.
        idle(6);
        RecyclerView list = activity.findViewById(R.id.physilogs_list);
        assertEquals(2, list.getChildCount());
        assertEquals("Connect", text(list, "PHY5-0001", R.id.connect_disconnect_button));
        assertEquals("Connect", text(list, "PHY5-0002", R.id.connect_disconnect_button));

        click(list, "PHY5-0001");
        // The clicks are one second apart, so the second connection starts while the first may
        // still be in progress, and three more seconds then let both settle.
        idle(1);
        click(list, "PHY5-0002");
        idle(3);
        assertEquals("Connected - Standby", text(list, "PHY5-0001", R.id.physilog_state));
        assertEquals("80%", text(list, "PHY5-0001", R.id.physilogConnected_row_battery));
        assertEquals("55%", text(list, "PHY5-0002", R.id.physilogConnected_row_battery));
        assertEquals("Disconnect", text(list, "PHY5-0002", R.id.connect_disconnect_button));

        click(list, "PHY5-0001");
        idle(6); // the disconnection starts a new 5 s scan
        click(list, "PHY5-0002");
        idle(2);
        // Both rows remain after the disconnections and the rescan, and a disconnected sensor
        // stays listed with its Connect button back.
        assertEquals(2, list.getChildCount());
        assertEquals("Disconnected", text(list, "PHY5-0001", R.id.physilog_state));
        assertEquals("Disconnected", text(list, "PHY5-0002", R.id.physilog_state));
        assertEquals("Connect", text(list, "PHY5-0001", R.id.connect_disconnect_button));
    }

    @Test
    public void sensorWithoutFirmwareVersionIsRefusedWithAToast() {
        PhysilogSensor.enableBluetooth();
        // The sensor reports no firmware version, so the fragment must refuse it once connected,
        // toast its name and drop the connection.
        PhysilogSensor sensor = PhysilogSensor.add("PHY5-0003").firmware(null);
        FragmentActivity activity = showFragment();
        idle(6);
        RecyclerView list = activity.findViewById(R.id.physilogs_list);

        click(list, "PHY5-0003");
        idle(3);
        assertEquals("Physilog [PHY5-0003] has incompatible firmware. Disconnecting...", ShadowToast.getTextOfLatestToast());
        assertFalse(sensor.isConnected());
        assertEquals("Disconnected", text(list, "PHY5-0003", R.id.physilog_state));
    }

    @Test
    public void phoneWithoutBluetoothLeGetsAToastInsteadOfACrash() {
        // No enableBluetooth call precedes this, so the fragment is shown with Bluetooth LE
        // unavailable and must toast instead of throwing.
        showFragment();
        assertEquals("Bluetooth LE is not supported on this device", ShadowToast.getTextOfLatestToast());
    }
}
