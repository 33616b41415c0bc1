package com.obvolor.app.obvolor.applications.Measure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.obvolor.app.obvolor.AppTest;
import com.obvolor.app.obvolor.Data.Client;
import com.obvolor.app.obvolor.Data.Database.DatabaseInteraction;
import com.obvolor.app.obvolor.Data.Server.ServerInteraction;
import com.obvolor.app.obvolor.Data.User;
import com.obvolor.app.obvolor.MainApplication;
import com.obvolor.app.obvolor.R;
import com.obvolor.app.obvolor.applications.Applications.Application_GUGA;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

public class WalkingActivityTest extends AppTest {

    private static final String EMAIL = "demo@obvolor.test";
    private static final String DIALOG = "com.obvolor.app.obvolor.CLIENT_ACCOUNT_DIALOG";

    /** Logs in through ServerInteraction as WelcomeActivity does, then opens GUGA action 1 if the account holds it. */
    private static WalkingActivity startGuga() throws Exception {
        AtomicReference<Object> token = new AtomicReference<>(), account = new AtomicReference<>();
        ServerInteraction.login(EMAIL, "demo", token::set);
        waitFor(() -> token.get() != null);
        String t = new JSONObject((String) token.get()).getString("token");
        ServerInteraction.retrieveAccountData(null, t, account::set);
        waitFor(() -> account.get() != null);
        MainApplication.user = new User(new JSONObject((String) account.get()));
        MainApplication.user.setToken(t);
        assertTrue("GUGA is locked", MainApplication.user.getAllowedApps().contains("GUGA"));

        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        RuntimeEnvironment.getApplication().getSharedPreferences("applications.Measure.WalkingActivity", 0).edit()
                .putBoolean("com.obvolor.app.obvolor.HOWTO", true).commit();
        Activity panel = Robolectric.buildActivity(Activity.class).get();
        Intent intent = new Application_GUGA().getIntentForTargetActivity_1(panel);
        WalkingActivity activity = Robolectric.buildActivity(WalkingActivity.class, intent).setup().get();
        waitFor(() -> dialog(activity) != null);
        return activity;
    }

    private static ClientAccountFragment dialog(WalkingActivity activity) {
        return (ClientAccountFragment) activity.getSupportFragmentManager().findFragmentByTag(DIALOG);
    }

    private static View view(WalkingActivity activity, int id) {
        return dialog(activity).getView().findViewById(id);
    }

    private static void type(WalkingActivity activity, int id, Object text) {
        ((EditText) view(activity, id)).setText(String.valueOf(text));
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void save(WalkingActivity activity, String toast) {
        ShadowToast.reset();
        view(activity, R.id.subjectAccount_save).performClick();
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
    }

    /** Fills the new-subject form (born today, 30 years ago) and saves it. */
    private static void createSubject(WalkingActivity activity, String name, String shoe) {
        view(activity, R.id.subjectAccount_newSubject).performClick();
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
        Client anna = new Client("c-anna", "Anna", 1980, 1, 1, 60, 165, "female", null);
        WalkingActivity activity = startGuga();
        MainApplication.user.getClients().add(anna);

        createSubject(activity, "Jean-Pierre", "42.5");
        assertNull(dialog(activity));
        assertEquals("Jean-Pierre", text(activity, R.id.subjectSettings_name));
        assertEquals("30 years old", text(activity, R.id.subjectSettings_years));
        assertEquals("42.5 cm", text(activity, R.id.subjectSettings_shoe_size));

        activity.findViewById(R.id.subjectSettings_info).performClick();
        waitFor(() -> dialog(activity) != null);
        assertEquals("Jean-Pierre", ((EditText) view(activity, R.id.subjectAccount_subjectname)).getText().toString());
        type(activity, R.id.subjectAccount_weight, 72.5);
        save(activity, "Subject successfully updated");
        assertEquals(72.5, MainApplication.user.getGugaClient().getWeight(), 0);
        assertEquals("72.5 kg", text(activity, R.id.subjectSettings_weight));

        activity.findViewById(R.id.subjectSettings_changeAccount).performClick();
        waitFor(() -> dialog(activity) != null);
        view(activity, R.id.subjectAccount_previousSubject).performClick();
        RecyclerView list = (RecyclerView) view(activity, R.id.subjectAccount_recyclerView);
        waitFor(() -> list.getChildCount() == 2);
        View first = list.getChildAt(0);
        assertEquals("Anna", ((TextView) first.findViewById(R.id.subjectAccount_list_subjectname)).getText().toString());
        tap(list, first);
        waitFor(() -> dialog(activity) == null);
        assertEquals(anna, MainApplication.user.getGugaClient());
        assertEquals("Anna", text(activity, R.id.subjectSettings_name));
    }

    private static void tap(RecyclerView list, View row) {
        float x = row.getLeft() + 1, y = row.getTop() + 1;
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void emptyDayOrYearIsRefusedWithItsOwnMessage() throws Exception {
        server.grantApp(EMAIL, "GUGA");
        WalkingActivity activity = startGuga();
        int posted = server.requestCount("POST", "/api/clients");
        view(activity, R.id.subjectAccount_newSubject).performClick();
        type(activity, R.id.subjectAccount_subjectname, "Eve");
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
        Locale.setDefault(Locale.FRANCE);
        try {
            WalkingActivity activity = startGuga();
            createSubject(activity, "Zoé", "42.5");
            activity.findViewById(R.id.subjectSettings_info).performClick();
            waitFor(() -> dialog(activity) != null);
            save(activity, "Subject successfully updated");
            assertEquals(42.5, MainApplication.user.getGugaClient().getShoeSize(), 0);
        } finally {
            Locale.setDefault(before);
        }
    }

    @Test
    public void ageCountsFromTheBirthdayItself() {
        Calendar today = Calendar.getInstance(), tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        assertEquals(30, new Client(null, "A", today.get(Calendar.YEAR) - 30, today.get(Calendar.MONTH) + 1,
                today.get(Calendar.DAY_OF_MONTH), 60, 160, "male", null).getAge());
        assertEquals(29, new Client(null, "B", tomorrow.get(Calendar.YEAR) - 30, tomorrow.get(Calendar.MONTH) + 1,
                tomorrow.get(Calendar.DAY_OF_MONTH), 60, 160, "male", null).getAge());
    }

    @Test
    public void subjectNamesTakeHyphensButNotOtherPunctuation() {
        assertTrue(DatabaseInteraction.stringValid("Jean-Pierre O'Neil"));
        assertFalse(DatabaseInteraction.stringValid("Bob!"));
        assertFalse(DatabaseInteraction.stringValid("A&B"));
    }
}
