/*
 * Robolectric checks of RunupActivity, reached the way a user gets there: log in, tap the RunUp
 * card, then its first action. openRunUp grants RUNUP, marks the how-to as seen in preferences,
 * and builds the screen from the intent the panel started. startRunUp also picks the default
 * subject. The tests cover the shoe list, the recording with two sensors, the report upload and
 * its errors, a wrongly configured sensor, timers after the screen is closed, and the shoe dialog.
 * The server is restarted once per class, so its accounts and grants carry over between these
 * tests, while sensors are reset after each one.
 */
package com.obvolor.app.obvolor.applications.Measure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.obvolor.app.obvolor.AppTest;
import com.obvolor.app.obvolor.Data.Server.ServerInteraction;
import com.obvolor.app.obvolor.Data.Shoe;
import com.obvolor.app.obvolor.MainApplication;
import com.obvolor.app.obvolor.R;
import com.obvolor.app.obvolor.applications.ApplicationPanelActivity;
import com.obvolor.app.obvolor.applications.Report.ReportDisplay;
import com.obvolor.app.obvolor.applications.Report.ReportRequestStructure;
import com.weiwangcn.betterspinner.library.material.MaterialBetterSpinner;

import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.List;

import sensor.PhysilogSensor;

@Config(shadows = PhysilogSensor.Gatt.class)
public class RunupActivityTest extends AppTest {

    private static final String EMAIL = "demo@obvolor.test";

    @BeforeClass
    public static void freshServer() throws IOException {
        // a new stand-in: unpaid, with no shoes
        restartServer();
    }

    @After
    public void tearDown() {
        PhysilogSensor.reset();
    }

    /** Logs in, taps the RunUp card and its first action, as a user who bought RunUp would. */
    private static RunupActivity openRunUp() {
        // The grant must come before the panel opens, so that the card's action is visible, as
        // asserted below.
        server.grantApp(EMAIL, "RUNUP");
        ApplicationPanelActivity panel = openPanel();
        run(100);
        RecyclerView cards = panel.findViewById(R.id.recycler_view);
        // The first tap on card 0 makes its action buttons available. The view holder is then
        // fetched again rather than reused.
        cards.findViewHolderForAdapterPosition(0).itemView.performClick();
        run(300);
        View measure = cards.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.applicationCard_action_1);
        assertEquals(View.VISIBLE, measure.getVisibility()); // unlocked by the purchase
        measure.performClick();
        // Committed before the screen is built, so the how-to flag is already stored when the
        // screen starts.
        RuntimeEnvironment.getApplication().getSharedPreferences("applications.Measure.RunupActivity", Context.MODE_PRIVATE).edit()
                .putBoolean("com.obvolor.app.obvolor.HOWTO", true).commit();
        // The intent the panel tried to start is taken from its shadow and used to build
        // RunupActivity.
        RunupActivity runup = Robolectric.buildActivity(RunupActivity.class, shadowOf(panel).getNextStartedActivity()).setup().get();
        run(100);
        return runup;
    }

    private static RunupActivity startRunUp() {
        RunupActivity runup = openRunUp();
        // the subject dialog opens first: take the default subject
        dialog(runup, ClientAccountFragment.class).getView().findViewById(R.id.subjectAccount_defaultSubject).performClick();
        run(100);
        return runup;
    }

    /**
     * Returns the first attached fragment of the given type, or null. Callers treat null as "the
     * dialog has closed".
     */
    private static <T extends DialogFragment> T dialog(RunupActivity runup, Class<T> type) {
        for (android.support.v4.app.Fragment f : runup.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return type.cast(f);
        }
        return null;
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    private static void addShoe(RunupActivity runup, String brand, String model) {
        runup.findViewById(R.id.shoe_add_fab).performClick();
        run(100);
        View dialog = dialog(runup, NewShoeDialogFragment.class).getView();
        ((EditText) dialog.findViewById(R.id.new_shoe_brand)).setText(brand);
        ((EditText) dialog.findViewById(R.id.new_shoe_model)).setText(model);
        dialog.findViewById(R.id.new_shoe_register_button).performClick();
    }

    /** A tap on the row at this position, as the finger gives it. */
    private static void tap(RecyclerView list, int position) {
        // getChildAt counts attached rows, so the position matches the adapter position only while
        // the list is not scrolled.
        View row = list.getChildAt(position);
        // The row's centre in list coordinates: a row at top 100 with height 80 gives y = 140.
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // A down event and an up event 50 ms later at the same point, sent to the list, so the
        // list's own touch handling sees a tap.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        run(100);
    }

    /**
     * Presses the row's toggle button once. Calling it again with the same name presses it again,
     * which disconnects.
     */
    private static void connect(RunupActivity runup, String name) {
        RecyclerView sensors = runup.findViewById(R.id.physilogs_list);
        for (int i = 0; i < sensors.getChildCount(); i++) {
            View row = sensors.getChildAt(i);
            if (text(row.findViewById(R.id.physilog_row_name)).equals(name)) {
                row.findViewById(R.id.connect_disconnect_button).performClick();
            }
        }
        run(1500);
    }

    @Test
    public void shoesAddedOneAssignedTwoSensorsRecordAndTheReportSucceeds() throws Exception {
        PhysilogSensor.enableBluetooth();
        PhysilogSensor.add("PHY5-0001").settings(256, 16, 256, 2000, 0);
        PhysilogSensor.add("PHY5-0002").settings(256, 16, 256, 2000, 0);
        RunupActivity runup = startRunUp();
        assertEquals("Default User", text(runup.findViewById(R.id.subjectSettings_name)));

        // shoes: two are added, a duplicate is refused with the server's answer
        ((TabHost) runup.findViewById(R.id.tabHost)).setCurrentTabByTag("SHOES_TAB");
        addShoe(runup, "Asics", "Nimbus");
        // The add dialog is gone once the shoe has been registered.
        runUntil(() -> dialog(runup, NewShoeDialogFragment.class) == null);
        addShoe(runup, "Brooks", "Ghost");
        runUntil(() -> dialog(runup, NewShoeDialogFragment.class) == null);
        // The same shoe in different case is still refused, with the server's message shown as a
        // toast.
        addShoe(runup, "asics", "nimbus");
        runUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Shoe already exists for this user!", ShadowToast.getTextOfLatestToast());
        // A refused dialog stays open, so it is dismissed by hand.
        dialog(runup, NewShoeDialogFragment.class).dismiss();
        RecyclerView shoes = runup.findViewById(R.id.shoe_list_recyclerView);
        // Two rows: the refused duplicate added nothing.
        runUntil(() -> shoes.getChildCount() == 2);

        // Row 1 is the second shoe added, Brooks Ghost, as the assertions below confirm.
        tap(shoes, 1);
        Shoe assigned = MainApplication.user.getRunUpClient().getAssignedShoe();
        assertEquals("Brooks Ghost", assigned.toString());
        assertEquals("Selected shoe :Brooks Ghost", text(runup.findViewById(R.id.shoe_indicator_tv)));

        ((TabHost) runup.findViewById(R.id.tabHost)).setCurrentTabByTag("COMMENTS_TAB");
        ((EditText) runup.findViewById(R.id.comment_text_filed)).setText("windy");
        assertEquals("Comments : windy", text(runup.findViewById(R.id.remark_step_indicator_tv)));

        // two sensors connect and record
        TextView start = connectTwo(runup);
        assertEquals("Start", start.getText().toString());
        start.performClick();
        // Waits for the button to show again after the countdown, then records for 4000 before
        // stopping.
        runUntil(() -> start.getVisibility() == View.VISIBLE);
        run(4000);
        assertEquals("Stop", start.getText().toString());
        start.performClick();

        // both files are uploaded and the report is asked for with them and the shoe
        View success = runup.findViewById(R.id.success_container);
        runUntil(() -> success.getVisibility() == View.VISIBLE);
        // Each side's file key in the request, lf and rf, must be one of the two keys the server
        // received.
        JSONObject request = new JSONObject(server.lastReportRequest());
        List<String> keys = server.receivedFileKeys();
        assertEquals(2, keys.size());
        assertTrue(keys.contains(request.getJSONObject("files").getString("lf")));
        assertTrue(keys.contains(request.getJSONObject("files").getString("rf")));
        assertEquals(assigned.getId(), request.getString("shoe_id"));
        assertEquals("RUNUP", request.getString("app"));
        assertEquals("windy", request.getString("comment"));
        assertEquals(runup.getString(R.string.measure_successfully_registered), text(runup.findViewById(R.id.success_msg)));

        runup.findViewById(R.id.button_view_report).performClick();
        Intent report = shadowOf(runup).getNextStartedActivity();
        assertEquals(ReportDisplay.class.getName(), report.getComponent().getClassName());
        // The report screen gets the app name and the subject's name as its filter.
        assertEquals("RUNUP", report.getStringExtra("com.obvolor.app.obvolor.appAction_1.activity.appName"));
        assertEquals("Default User", report.getStringExtra("com.obvolor.app.obvolor.REPORTFILTER"));
    }

    @Test
    public void aReportWithErrorsShowsTheirMessagesAndASensorNotSetForRunningIsRefused() {
        PhysilogSensor.enableBluetooth();
        PhysilogSensor.add("PHY5-0003"); // 128 Hz, 8 g, 128 Hz, 1000 dps, barometer on
        RunupActivity runup = startRunUp();

        // the server finds no file under the request's keys: error E0001
        ReportRequestStructure noFiles = new ReportRequestStructure("RUNUP", false, false, 0, runup.getClient());
        ServerInteraction.postReport(noFiles, MainApplication.user.getId(), runup.getClient(), "");
        View failure = runup.findViewById(R.id.error_container);
        runUntil(() -> failure.getVisibility() == View.VISIBLE);
        // The expected message is the failure text, " with errors:", then each error's message on
        // its own line.
        assertEquals(runup.getString(R.string.report_failed_msg) + " with errors:\n" + runup.getString(R.string.run_E0001) + "\n",
                text(runup.findViewById(R.id.error_msg)));
        assertEquals(View.GONE, runup.findViewById(R.id.success_container).getVisibility());

        runup.findViewById(R.id.show_physilogs).performClick();
        runUntil(() -> ((RecyclerView) runup.findViewById(R.id.physilogs_list)).getChildCount() == 1);
        connect(runup, "PHY5-0003");
        // The latest dialog is the warning for the sensor's settings. Its title is trimmed before
        // the comparison.
        Dialog warning = ShadowDialog.getLatestDialog();
        assertEquals("The Physilog PHY5-0003 is not configured correctly for the running test",
                ((TextView) warning.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString().trim());
    }

    @Test
    public void aSensorConnectsAndDisconnectsBeforeAnySubjectIsChosen() {
        PhysilogSensor.enableBluetooth();
        PhysilogSensor.add("PHY5-0001").settings(256, 16, 256, 2000, 0);
        RunupActivity runup = openRunUp();
        runup.findViewById(R.id.show_physilogs).performClick();
        runUntil(() -> ((RecyclerView) runup.findViewById(R.id.physilogs_list)).getChildCount() == 1);
        connect(runup, "PHY5-0001");
        TextView instruction = runup.findViewById(R.id.text_runup_indication);
        // The count follows the connections: 1 after the first press, 0 after the second.
        assertEquals("Please connect to 2 physilogs.\n Currently, you are connected to 1 Physilogs", text(instruction));
        connect(runup, "PHY5-0001");
        assertEquals("Please connect to 2 physilogs.\n Currently, you are connected to 0 Physilogs", text(instruction));
    }

    /** Two sensors connected to the default subject's screen and start tapped: the countdown begins. */
    private static RunupActivity startMeasure() {
        PhysilogSensor.enableBluetooth();
        PhysilogSensor.add("PHY5-0001").settings(256, 16, 256, 2000, 0);
        PhysilogSensor.add("PHY5-0002").settings(256, 16, 256, 2000, 0);
        RunupActivity runup = startRunUp();
        connectTwo(runup).performClick();
        // The countdown label " 3 ", with its spaces, marks the moment the measure has started
        // counting down.
        runUntil(() -> text(runup.findViewById(R.id.text_runup_indication)).equals(" 3 "));
        return runup;
    }

    /** Connects the sensors PHY5-0001 and PHY5-0002 from the screen's list; gives the start button once it shows. */
    private static TextView connectTwo(RunupActivity runup) {
        runup.findViewById(R.id.show_physilogs).performClick();
        runUntil(() -> ((RecyclerView) runup.findViewById(R.id.physilogs_list)).getChildCount() == 2);
        connect(runup, "PHY5-0001");
        connect(runup, "PHY5-0002");
        TextView start = runup.findViewById(R.id.start_measure);
        runUntil(() -> start.getVisibility() == View.VISIBLE);
        return start;
    }

    @Test
    public void closingTheScreenDuringAMeasureStopsTheStopwatch() {
        RunupActivity runup = startMeasure();
        TextView timer = runup.findViewById(R.id.timer_tv);
        runUntil(() -> text(runup.findViewById(R.id.text_runup_indication)).equals("Recording data..."));
        // Calls onDestroy directly, without pause or stop.
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(runup);
        String shown = text(timer);
        run(100);
        assertEquals(shown, text(timer));
    }

    @Test
    public void closingTheScreenDuringTheCountdownStartsNoStopwatch() {
        RunupActivity runup = startMeasure();
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(runup);
        run(5000);
        // Even 5000 units later the timer still reads zero, so closing during the countdown
        // started no stopwatch.
        assertEquals("00:00:00", text(runup.findViewById(R.id.timer_tv)));
    }

    /** Takes this item from the spinner's list, as a tap on its row does. */
    private static void pick(View dialog, int id, String item) {
        MaterialBetterSpinner spinner = dialog.findViewById(id);
        ListAdapter items = spinner.getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            // The listener is called directly with a null parent and view, and the position passed
            // as both position and id.
            if (items.getItem(i).equals(item)) spinner.getOnItemClickListener().onItemClick(null, null, i, i);
        }
    }

    @Test
    public void anotherBrandAsksForItsModelAgain() {
        PhysilogSensor.enableBluetooth();
        RunupActivity runup = startRunUp();
        // The shoes go straight into the user's list, before the dialog is created.
        MainApplication.user.getShoes().add(new Shoe("s-1", "Asics", "Nimbus"));
        MainApplication.user.getShoes().add(new Shoe("s-2", "Brooks", "Ghost"));
        new ShoeFragment().show(runup.getSupportFragmentManager(), "Dialog Fragment");
        run(100);
        View dialog = dialog(runup, ShoeFragment.class).getView();
        pick(dialog, R.id.shoe_brand, "Asics");
        pick(dialog, R.id.shoe_model, "Nimbus");
        // Changing the brand after the model leaves no model chosen, so the save is refused with a
        // toast until a model is picked again.
        pick(dialog, R.id.shoe_brand, "Brooks");
        dialog.findViewById(R.id.shoe_button).performClick();
        assertEquals("Please choose a brand and a model for the shoes", ShadowToast.getTextOfLatestToast());
        pick(dialog, R.id.shoe_model, "Ghost");
        dialog.findViewById(R.id.shoe_button).performClick();
        assertEquals("Brooks Ghost", MainApplication.user.getRunUpClient().getAssignedShoe().toString());
    }
}
