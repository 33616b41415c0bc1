/*
 * Exercises the application panel after a real login against a freshly restarted test API server,
 * so the account starts unpaid. It checks which cards are locked and what tapping them does, the
 * settings drawer (language, logo upload, firmware update, logout), logo changes queued in the
 * local database while offline, and the single card of local mode. The helpers drive the main
 * looper's clock with idle so posted and delayed UI work has run before each assertion, and read
 * card views through the RecyclerView's view holders.
 */
package com.obvolor.app.obvolor.applications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvolor.app.obvolor.AppKeysAndIds;
import com.obvolor.app.obvolor.AppTest;
import com.obvolor.app.obvolor.Data.Database.DatabaseInteraction;
import com.obvolor.app.obvolor.R;
import com.obvolor.app.obvolor.WelcomeActivity;
import com.obvolor.app.obvolor.applications.Measure.FileStreamActivity;
import com.obvolor.app.obvolor.nordic.dfu.DfuActivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

/**
 * findViewHolderForAdapterPosition returns null for cards not laid out, so card() needs a screen
 * tall enough to lay out every card.
 */
@Config(qualifiers = "w800dp-h1280dp") // a tablet: all three cards in view
public class ApplicationPanelActivityTest extends AppTest {

    @BeforeClass
    public static void freshServer() throws IOException {
        // a new stand-in: the account is unpaid whatever other tests granted
        restartServer();
    }

    /** Logs in on the welcome screen and opens the panel it starts. */
    private static ApplicationPanelActivity openIdlePanel() {
        ApplicationPanelActivity panel = openPanel();
        // Runs the main-looper tasks already due, such as those the panel posts while it opens.
        idle(0);
        return panel;
    }

    private static void idle(long ms) {
        // Moves the paused clock ahead ms milliseconds and runs every task that falls due on the
        // way.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static View card(Activity panel, int position, int id) {
        RecyclerView cards = panel.findViewById(R.id.recycler_view);
        View card = cards.findViewHolderForAdapterPosition(position).itemView;
        // An id of 0 returns the whole card instead of a child view.
        return id == 0 ? card : card.findViewById(id);
    }

    private static void tapCard(Activity panel, int position) {
        card(panel, position, 0).performClick();
        // Advances the clock 300 ms so work the tap posts within that time has run.
        idle(300);
    }

    /** Taps the logo and answers the image picker with a 20x30 PNG. */
    private static void pickLogo(ApplicationPanelActivity panel) {
        panel.findViewById(R.id.account_logo).performClick();
        // Encodes a 20x30 bitmap as PNG bytes for the picker to return.
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(20, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri image = Uri.parse("content://media/external/images/media/7");
        // The content resolver will serve those bytes when the app opens this URI.
        shadowOf(panel.getContentResolver()).registerInputStream(image, new ByteArrayInputStream(png.toByteArray()));
        // getNextStartedActivity takes the picker intent the logo tap started, and the result goes
        // back as its answer with the image URI.
        shadowOf(panel).receiveResult(shadowOf(panel).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(image));
    }

    @Test
    public void unpaidAccountSeesRunUpAndGugaLockedAndRtkOpen() {
        ApplicationPanelActivity panel = openIdlePanel();
        assertEquals(3, ((RecyclerView) panel.findViewById(R.id.recycler_view)).getAdapter().getItemCount());
        // Positions 0 and 1 show the lock and position 2 does not.
        assertEquals(View.VISIBLE, card(panel, 0, R.id.applicationCard_lock).getVisibility());
        assertEquals(View.VISIBLE, card(panel, 1, R.id.applicationCard_lock).getVisibility());
        assertEquals(View.GONE, card(panel, 2, R.id.applicationCard_lock).getVisibility());

        // a locked card offers the buy link, and the others are dimmed
        tapCard(panel, 1);
        // Tapping a card dims the others to 0.4 alpha.
        assertEquals(0.4f, card(panel, 2, 0).getAlpha(), 0.01);
        // A locked card shows no action buttons, only its unlock link.
        assertEquals(View.GONE, card(panel, 1, R.id.applicationCard_buttons).getVisibility());
        card(panel, 1, R.id.applicationCard_unlock).performClick();
        Intent buy = shadowOf(panel).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, buy.getAction());
        assertEquals("https", buy.getData().getScheme());

        // the open card's actions start their screens
        tapCard(panel, 2);
        assertEquals(View.VISIBLE, card(panel, 2, R.id.applicationCard_buttons).getVisibility());
        card(panel, 2, R.id.applicationCard_action_1).performClick();
        Intent record = shadowOf(panel).getNextStartedActivity();
        assertEquals(FileStreamActivity.class.getName(), record.getComponent().getClassName());
        // The action starts FileStreamActivity with APP_NAME set to LOG.
        assertEquals("LOG", record.getStringExtra(AppKeysAndIds.APP_NAME));
    }

    @Test
    public void settingsPanelKeepsLanguageAndLogoAndLogsOut() throws Exception {
        ApplicationPanelActivity panel = openIdlePanel();
        View settings = panel.findViewById(R.id.account_settingsLl);
        ImageView logo = panel.findViewById(R.id.account_logo);
        // Before any logo is chosen, the view shows the add_account_logo drawable.
        assertEquals(R.drawable.add_account_logo, shadowOf(logo.getDrawable()).getCreatedFromResId());

        panel.findViewById(R.id.account_settings_hamburger_menu).performClick();
        idle(500);
        // After 500 ms the drawer sits at translation 0 with the dimming layer shown behind it.
        assertEquals(0f, settings.getTranslationX(), 0);
        assertEquals(View.VISIBLE, panel.findViewById(R.id.layer_hide).getVisibility());

        ((AppCompatSpinner) panel.findViewById(R.id.language_spinner)).setSelection(1);
        idle(0);
        pickLogo(panel);
        // The upload runs off the main thread; 1 counts PUTs since the server restart for this
        // class.
        waitFor(() -> server.requestCount("PUT", "/api/user") == 1);

        panel.findViewById(R.id.firmware_update).performClick();
        assertEquals(DfuActivity.class.getName(), shadowOf(panel).getNextStartedActivity().getComponent().getClassName());

        panel.findViewById(R.id.account_settingsBack).performClick();
        idle(500);
        assertEquals(View.GONE, panel.findViewById(R.id.layer_hide).getVisibility());
        // The back button hides the layer and moves the drawer back to 1000.
        assertEquals(1000f, settings.getTranslationX(), 0);

        // the panel opened again shows the stored logo and the chosen language, in French
        panel = openIdlePanel();
        assertNotEquals(R.drawable.add_account_logo, shadowOf(((ImageView) panel.findViewById(R.id.account_logo)).getDrawable()).getCreatedFromResId());
        assertEquals(1, ((AppCompatSpinner) panel.findViewById(R.id.language_spinner)).getSelectedItemPosition());
        // Position 1 is the French language, so the logout label reads in French.
        assertEquals("Se déconnecter", ((TextView) panel.findViewById(R.id.account_logout)).getText().toString());

        panel.findViewById(R.id.account_logout).performClick();
        assertEquals(WelcomeActivity.class.getName(), shadowOf(panel).getNextStartedActivity().getComponent().getClassName());
        // Logging out resets the stored account id to NOACCOUNTID.
        assertEquals(AppKeysAndIds.NOACCOUNTID, DatabaseInteraction.getAccountId());
        assertTrue(panel.isFinishing()); // back on the welcome screen does not return to it
    }

    @Test
    public void offlineLogoIsQueuedAsAnAccountLogo() throws Exception {
        ApplicationPanelActivity panel = openIdlePanel();
        // A null active network makes the app treat the device as offline.
        shadowOf((ConnectivityManager) panel.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        int puts = server.requestCount("PUT", "/api/user");
        pickLogo(panel);

        // Offline, the logo goes into the local queue of data to send, keyed by the account id.
        long account = DatabaseInteraction.getAccountId();
        JSONObject queued = new JSONObject(DatabaseInteraction.getDataToSend(account));
        assertEquals(account, queued.getJSONArray(AppKeysAndIds.PUSHDATA_ACCOUNTLOGO).getLong(0));
        // Only the logo is queued; the new shoe list is empty.
        assertEquals(0, queued.getJSONArray(AppKeysAndIds.PUSHDATA_NEWSHOE).length());
        // The PUT count is unchanged, so no upload was tried.
        assertEquals(puts, server.requestCount("PUT", "/api/user"));
    }

    @Test
    public void localModeShowsTheResearchToolkitCard() {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        // The local-mode button starts LocalPanelActivity, which is built from the intent it was
        // given.
        welcome.findViewById(R.id.local_panel).performClick();
        LocalPanelActivity local = Robolectric.buildActivity(LocalPanelActivity.class, shadowOf(welcome).getNextStartedActivity()).setup().get();
        idle(0);

        // Local mode lists a single card, the research toolkit, unlocked.
        assertEquals(1, ((RecyclerView) local.findViewById(R.id.recycler_view)).getAdapter().getItemCount());
        assertEquals("Research Toolkit", ((TextView) card(local, 0, R.id.applicationCard_titleBottom)).getText().toString());
        assertEquals(View.GONE, card(local, 0, R.id.applicationCard_lock).getVisibility());
        tapCard(local, 0);
        assertEquals(View.VISIBLE, card(local, 0, R.id.applicationCard_buttons).getVisibility());
        // The settings menu button is not shown in local mode.
        assertFalse(local.findViewById(R.id.account_settings_hamburger_menu).isShown());
    }
}
