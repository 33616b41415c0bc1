/*
 * Robolectric tests of the gait screen reached through GUGA action 1, run against the server
 * object that AppTest provides. startGuga() logs in through ServerInteraction, builds the static
 * MainApplication.user, opens the screen, dismisses the how-to for good and waits for the subject
 * dialog. createSubject() fills and saves that dialog, and connectSensors() brings up two
 * PhysilogSensor instances; walkerWithSensors() chains these three steps in that order. Tests then
 * press the measure button and inspect the files the server received, the report request and the
 * subject the screen shows. A few tests call model classes directly to check age and name rules.
 */
package com.obvolor.app.obvolor.applications.Measure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.obvolor.app.obvolor.AppTest;
import com.obvolor.app.obvolor.Data.Client;
import com.obvolor.app.obvolor.Data.Database.DatabaseInteraction;
import com.obvolor.app.obvolor.Data.Server.ServerInteraction;
import com.obvolor.app.obvolor.Data.Server.ServerResponse;
import com.obvolor.app.obvolor.Data.User;
import com.obvolor.app.obvolor.MainApplication;
import com.obvolor.app.obvolor.R;
import com.obvolor.app.obvolor.applications.Applications.Application_GUGA;
import com.obvolor.app.obvolor.applications.Report.ReportDisplay;
import com.shawnlin.numberpicker.NumberPicker;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

import sensor.PhysilogSensor;

@Config(shadows = PhysilogSensor.Gatt.class)
public class WalkingActivityTest extends AppTest {

    private static final String EMAIL = "demo@obvolor.test";
    /**
     * Tag of the subject dialog fragment; dialog() returns null while no fragment with this tag is
     * added.
     */
    private static final String DIALOG = "com.obvolor.app.obvolor.CLIENT_ACCOUNT_DIALOG";
    /**
     * Tag of the how-to dialog fragment; the settings-alert test checks that it is absent on a
     * second start.
     */
    private static final String HOW_TO = "Dialog Fragment";

    /** Logs in through ServerInteraction as WelcomeActivity does, then opens GUGA action 1 if the account holds it. */
    private static WalkingActivity startGuga() throws Exception {
        // The server answers through callbacks, so each reply is stored in an AtomicReference and
        // each step waits for a non-null value before going on.
        AtomicReference<Object> token = new AtomicReference<>(), account = new AtomicReference<>();
        ServerInteraction.login(EMAIL, "demo", token::set);
        waitFor(() -> token.get() != null);
        // The login reply is JSON; only its token field is kept, and it is passed to the account
        // request and then to the user.
        String t = new JSONObject((String) token.get()).getString("token");
        ServerInteraction.retrieveAccountData(null, t, account::set);
        waitFor(() -> account.get() != null);
        // MainApplication.user is static, so the user built here is the one the screen and later
        // assertions read.
        MainApplication.user = new User(new JSONObject((String) account.get()));
        MainApplication.user.setToken(t);
        // The test stops with this message unless the account's allowed apps include GUGA; every
        // caller runs server.grantApp for GUGA first.
        assertTrue("GUGA is locked", MainApplication.user.getAllowedApps().contains("GUGA"));

        // Bluetooth is enabled before the screen opens.
        PhysilogSensor.enableBluetooth();
        WalkingActivity activity = openGuga();
        // a new user gets the how-to first, and asks not to see it again
        Dialog howTo = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(HOW_TO)).getDialog();
        ((CheckBox) howTo.findViewById(R.id.howTo_show)).setChecked(true);
        howTo.findViewById(R.id.howto_gotIt).performClick();
        // The subject dialog follows the how-to, and returning only once it exists lets callers
        // use view() right away.
        waitFor(() -> dialog(activity) != null);
        return activity;
    }

    private static WalkingActivity openGuga() {
        // A bare activity supplies the context that Application_GUGA needs to build its intent.
        Activity panel = Robolectric.buildActivity(Activity.class).get();
        Intent intent = new Application_GUGA().getIntentForTargetActivity_1(panel);
        WalkingActivity activity = Robolectric.buildActivity(WalkingActivity.class, intent).setup().get();
        // Idling the main looper lets posted start-up work, such as showing the how-to, run before
        // callers look for it.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @After
    public void tearDown() {
        // Clears the sensors added through PhysilogSensor's static calls, so the next test starts
        // without them.
        PhysilogSensor.reset();
    }

    /** Two sensors with these settings, found and connected from the screen's sensor panel. */
    private static void connectSensors(WalkingActivity activity, PhysilogSensor... sensors) {
        // Opens the sensor panel, then waits until there is one row per given sensor.
        activity.findViewById(R.id.show_physilogs).performClick();
        RecyclerView list = activity.findViewById(R.id.physilogs_list);
        runUntil(() -> list.getChildCount() == sensors.length);
        for (int i = 0; i < list.getChildCount(); i++) {
            // Each connect click is followed by one second of idle time, so the connections start
            // one after another.
            list.getChildAt(i).findViewById(R.id.connect_disconnect_button).performClick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        // Only the first two sensors are awaited, so callers must pass at least two; fewer fails
        // with an index error.
        runUntil(() -> sensors[0].isConnected() && sensors[1].isConnected());
        // Three more seconds let the connected sensors settle before the caller reads dialogs or
        // the screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    /** GUGA granted and its screen opened with the new subject Walker and these two sensors connected. */
    private static WalkingActivity walkerWithSensors(PhysilogSensor left, PhysilogSensor right) throws Exception {
        // Grants GUGA, logs in, creates the subject, then connects the sensors, in the order these
        // steps need.
        server.grantApp(EMAIL, "GUGA");
        WalkingActivity activity = startGuga();
        createSubject(activity, "Walker", "42");
        connectSensors(activity, left, right);
        return activity;
    }

    /**
     * Returns null when the fragment is not added, which tests use to see that the dialog has
     * closed.
     */
    private static ClientAccountFragment dialog(WalkingActivity activity) {
        return (ClientAccountFragment) activity.getSupportFragmentManager().findFragmentByTag(DIALOG);
    }

    private static View view(WalkingActivity activity, int id) {
        // Looks inside the dialog's own view, because the form lives in the fragment; it throws if
        // the dialog is not shown.
        return dialog(activity).getView().findViewById(id);
    }

    /**
     * String.valueOf lets numbers be typed; for example, 72.5 reaches the field as the text
     * "72.5".
     */
    private static void type(WalkingActivity activity, int id, Object text) {
        ((EditText) view(activity, id)).setText(String.valueOf(text));
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void save(WalkingActivity activity, String toast) {
        // The toast record is cleared first, so the wait ends on the toast this save produces and
        // not on an earlier one.
        ShadowToast.reset();
        view(activity, R.id.subjectAccount_save).performClick();
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
    }

    /** Fills the new-subject form (born today, 30 years ago) and saves it. */
    private static void createSubject(WalkingActivity activity, String name, String shoe) {
        view(activity, R.id.subjectAccount_newSubject).performClick();
        // Calendar.MONTH is zero-based, hence the +1; with today's day and month and the year
        // minus 30, the subject turns 30 today.
        Calendar today = Calendar.getInstance();
        type(activity, R.id.subjectAccount_subjectname, name);
        type(activity, R.id.subjectAccount_birthDay, today.get(Calendar.DAY_OF_MONTH));
        type(activity, R.id.subjectAccount_birthMonth, today.get(Calendar.MONTH) + 1);
        type(activity, R.id.subjectAccount_birthYear, today.get(Calendar.YEAR) - 30);
        type(activity, R.id.subjectAccount_weight, 70);
        type(activity, R.id.subjectAccount_height, 175);
        type(activity, R.id.user_account_shoe_text, shoe);
        save(activity, "Subject successfully created");
    }

    @Test
    public void subjectIsCreatedEditedAndChosen() throws Exception {
        server.grantApp(EMAIL, "GUGA");
        // This client is added straight to the user's list, not through the server, so the
        // previous-subject list shows two entries.
        Client anna = new Client("c-anna", "Anna", 1980, 1, 1, 60, 165, "female", null);
        WalkingActivity activity = startGuga();
        MainApplication.user.getClients().add(anna);

        createSubject(activity, "Jean-Pierre", "42.5");
        // Saving closes the dialog, and the screen shows the new subject with the age 30 and the
        // shoe size 42.5 with its unit.
        assertNull(dialog(activity));
        assertEquals("Jean-Pierre", text(activity, R.id.subjectSettings_name));
        assertEquals("30 years old", text(activity, R.id.subjectSettings_years));
        assertEquals("42.5 cm", text(activity, R.id.subjectSettings_shoe_size));

        // The info button reopens the same dialog, filled with the chosen subject.
        activity.findViewById(R.id.subjectSettings_info).performClick();
        waitFor(() -> dialog(activity) != null);
        assertEquals("Jean-Pierre", ((EditText) view(activity, R.id.subjectAccount_subjectname)).getText().toString());
        type(activity, R.id.subjectAccount_weight, 72.5);
        view(activity, R.id.birthday_picker).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof DatePickerDialog);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The picker opens on the month already in the form, which here is today's month.
        assertEquals(Calendar.getInstance().get(Calendar.MONTH), picker.getDatePicker().getMonth());
        // Calendar.MAY is 4, so once the choice is applied the form's one-based month field should
        // read "5".
        picker.updateDate(1990, Calendar.MAY, 17);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> "5".equals(((EditText) view(activity, R.id.subjectAccount_birthMonth)).getText().toString()));
        save(activity, "Subject successfully updated");
        // Saving writes the weight and the picked date back to the GUGA client, and the screen
        // shows the weight with kg.
        assertEquals(72.5, MainApplication.user.getGugaClient().getWeight(), 0);
        assertEquals(17, MainApplication.user.getGugaClient().getBirthDay());
        assertEquals(1990, MainApplication.user.getGugaClient().getBirthYear());
        assertEquals("72.5 kg", text(activity, R.id.subjectSettings_weight));

        // Change account reopens the dialog; the previous-subject list then holds the created
        // client and the added one, with the added one first.
        activity.findViewById(R.id.subjectSettings_changeAccount).performClick();
        waitFor(() -> dialog(activity) != null);
        view(activity, R.id.subjectAccount_previousSubject).performClick();
        RecyclerView list = (RecyclerView) view(activity, R.id.subjectAccount_recyclerView);
        waitFor(() -> list.getChildCount() == 2);
        View first = list.getChildAt(0);
        assertEquals("Anna", ((TextView) first.findViewById(R.id.subjectAccount_list_subjectname)).getText().toString());
        // Choosing the row closes the dialog and makes that client the GUGA client shown on the
        // screen.
        tap(list, first);
        waitFor(() -> dialog(activity) == null);
        assertEquals(anna, MainApplication.user.getGugaClient());
        assertEquals("Anna", text(activity, R.id.subjectSettings_name));
    }

    private static void tap(RecyclerView list, View row) {
        // The touch lands one pixel inside the row's top-left corner; the up event follows the
        // down by 50 ms, making a short press.
        float x = row.getLeft() + 1, y = row.getTop() + 1;
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void twoSensorsRecordUploadAndTheReportShowsSuccess() throws Exception {
        // Both sensors get settings the gait test accepts; in the alert test the second keeps its
        // defaults and is refused.
        PhysilogSensor left = PhysilogSensor.add("PHY5-0001").settings(128, 8, 128, 1000, 0);
        PhysilogSensor right = PhysilogSensor.add("PHY5-0002").settings(128, 8, 128, 1000, 0);
        WalkingActivity activity = walkerWithSensors(left, right);
        // No alert is showing after connecting, so both sensors' settings were accepted.
        assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertEquals("Select your parameters and start the measure", text(activity, R.id.text_runup_indication));

        ((CheckBox) activity.findViewById(R.id.discard_init_checkbox)).setChecked(true);
        ((NumberPicker) activity.findViewById(R.id.di_number_picker)).setValue(2);
        ((EditText) activity.findViewById(R.id.comment_text_filed)).setText("steady walk");
        // Discard-init is on with the value 2 and a comment is entered; both reach the report
        // request checked below.
        activity.findViewById(R.id.start_measure).performClick();
        runUntil(() -> text(activity, R.id.text_runup_indication).equals("Recording data..."));
        // Both sensors report state 1 once recording has started, and the button now reads Stop.
        assertEquals(1, left.state());
        assertEquals(1, right.state());
        assertEquals("Stop", text(activity, R.id.start_measure));

        // File keys are counted before stopping because earlier uploads may already be there;
        // stopping uploads one file per sensor, hence keys + 2.
        int keys = server.receivedFileKeys().size();
        activity.findViewById(R.id.start_measure).performClick();
        runUntil(() -> activity.findViewById(R.id.success_view).getVisibility() == View.VISIBLE);
        assertEquals(keys + 2, server.receivedFileKeys().size());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.success_container).getVisibility());
        // parameters is a JSON string nested inside the request; discardInit travels as "2", and
        // the shoe size typed as "42" travels as "42.0".
        JSONObject request = new JSONObject(server.lastReportRequest());
        assertEquals("steady walk", request.getString("comment"));
        assertEquals("2", new JSONObject(request.getString("parameters")).getString("discardInit"));
        assertEquals("42.0", new JSONObject(request.getString("parameters")).getString("shoeSize"));

        // View report starts ReportDisplay, filtered by the subject's name.
        activity.findViewById(R.id.button_view_report).performClick();
        Intent reports = shadowOf(activity).getNextStartedActivity();
        assertEquals(ReportDisplay.class.getName(), reports.getComponent().getClassName());
        assertEquals("Walker", reports.getStringExtra("com.obvolor.app.obvolor.REPORTFILTER"));
    }

    @Test
    public void sensorsWithOtherSettingsGetTheAlert() throws Exception {
        server.grantApp(EMAIL, "GUGA");
        PhysilogSensor left = PhysilogSensor.add("PHY5-0001").settings(128, 8, 128, 1000, 0);
        PhysilogSensor right = PhysilogSensor.add("PHY5-0002"); // barometer on at 16 Hz
        WalkingActivity activity = startGuga();
        createSubject(activity, "Walker", "42");
        connectSensors(activity, left, right);
        // The alert names only the sensor whose settings differ; the leading space in the title is
        // part of the expected text.
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(" The Physilog PHY5-0002 is not configured correctly for the gait test",
                ((TextView) alert.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
        // Confirming the alert ends the screen.
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());

        // the how-to, dismissed for good at the first start, stays away
        assertNull(openGuga().getSupportFragmentManager().findFragmentByTag(HOW_TO));
    }

    @Test
    public void emptyDayOrYearIsRefusedWithItsOwnMessage() throws Exception {
        server.grantApp(EMAIL, "GUGA");
        WalkingActivity activity = startGuga();
        // POSTs to /api/clients are counted first, so the final check proves that neither refused
        // save reached the server.
        int posted = server.requestCount("POST", "/api/clients");
        view(activity, R.id.subjectAccount_newSubject).performClick();
        type(activity, R.id.subjectAccount_subjectname, "Eve");
        // Saving with only a name is refused on the birth day first; with the day and month filled
        // in, it is refused on the year.
        save(activity, "Please enter the birth day");
        type(activity, R.id.subjectAccount_birthDay, 3);
        type(activity, R.id.subjectAccount_birthMonth, 4);
        save(activity, "Please enter the birth year");
        assertEquals(posted, server.requestCount("POST", "/api/clients"));
    }

    @Test
    public void editedShoeSizeIsKeptInAFrenchLocale() throws Exception {
        server.grantApp(EMAIL, "GUGA");
        Locale before = Locale.getDefault();
        // In the French locale decimal numbers are formatted with a comma, so this checks that
        // 42.5 survives the form's edit and save unchanged.
        Locale.setDefault(Locale.FRANCE);
        try {
            WalkingActivity activity = startGuga();
            createSubject(activity, "Zoé", "42.5");
            activity.findViewById(R.id.subjectSettings_info).performClick();
            waitFor(() -> dialog(activity) != null);
            save(activity, "Subject successfully updated");
            assertEquals(42.5, MainApplication.user.getGugaClient().getShoeSize(), 0);
        } finally {
            // The default locale is global to the JVM, so it is restored even when an assertion
            // fails.
            Locale.setDefault(before);
        }
    }

    @Test
    public void leavingDuringAMeasureStopsTheStopwatch() throws Exception {
        WalkingActivity activity = walkerWithSensors(PhysilogSensor.add("PHY5-0001").settings(128, 8, 128, 1000, 0),
                PhysilogSensor.add("PHY5-0002").settings(128, 8, 128, 1000, 0));
        activity.findViewById(R.id.start_measure).performClick();
        runUntil(() -> text(activity, R.id.text_runup_indication).equals("Recording data..."));

        // back, discard confirmed: the activity finishes and is destroyed
        activity.onBackPressed();
        run(100);
        DialogFragment discard = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("DiscardFileDialogFragment");
        ((AlertDialog) discard.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run(100);
        assertTrue(activity.isFinishing());
        // The activity is destroyed by hand; the timer text is then compared across another 100 ms
        // to show that the stopwatch no longer updates.
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(activity);
        String shown = text(activity, R.id.timer_tv);
        run(100);
        assertEquals(shown, text(activity, R.id.timer_tv));
    }

    @Test
    public void ageCountsFromTheBirthdayItself() {
        // Born today 30 years ago gives 30; born tomorrow 30 years ago, the birthday has not come
        // yet, so 29. The +1 turns the zero-based Calendar.MONTH into a calendar month.
        Calendar today = Calendar.getInstance(), tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        assertEquals(30, new Client(null, "A", today.get(Calendar.YEAR) - 30, today.get(Calendar.MONTH) + 1,
                today.get(Calendar.DAY_OF_MONTH), 60, 160, "male", null).getAge());
        assertEquals(29, new Client(null, "B", tomorrow.get(Calendar.YEAR) - 30, tomorrow.get(Calendar.MONTH) + 1,
                tomorrow.get(Calendar.DAY_OF_MONTH), 60, 160, "male", null).getAge());
    }

    @Test
    public void subjectNamesTakeHyphensButNotOtherPunctuation() {
        // Letters, spaces, hyphens and apostrophes pass; '!' and '&' do not.
        assertTrue(DatabaseInteraction.stringValid("Jean-Pierre O'Neil"));
        assertFalse(DatabaseInteraction.stringValid("Bob!"));
        assertFalse(DatabaseInteraction.stringValid("A&B"));
    }

    @Test
    public void aBlankReportReplyLeavesTheParametersToMeasureAgain() throws Exception {
        server.grantApp(EMAIL, "GUGA");
        WalkingActivity activity = startGuga();
        // the server answers the report request with a line break only; the request thread hands it on
        ServerResponse.onPostedReport("\n");
        // Idling runs what the reply posted to the main thread; the parameters are visible again,
        // ready for another measure.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.parameters_layout).getVisibility());
    }

    @Test
    public void editFormWithNoSubjectYetOffersTheSubjectChoice() throws Exception {
        server.grantApp(EMAIL, "GUGA");
        WalkingActivity activity = startGuga(); // no subject chosen yet
        // Kept so the wait below can tell when the edit button has replaced this dialog with a new
        // one.
        ClientAccountFragment choice = dialog(activity);
        activity.findViewById(R.id.edit_subject_btn).performClick();
        waitFor(() -> dialog(activity) != choice);
        // With no subject chosen yet, the new dialog offers creating one.
        assertEquals(View.VISIBLE, view(activity, R.id.subjectAccount_newSubject).getVisibility());
    }
}
