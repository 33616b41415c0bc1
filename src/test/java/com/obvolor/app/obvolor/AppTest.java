package com.obvolor.app.obvolor;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.widget.EditText;

import com.obvolor.app.obvolor.applications.ApplicationPanelActivity;

import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedSystemClock;

import java.io.IOException;
import java.net.URI;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import server.ApiServer;

/**
 * Base of the app's tests: the API server stand-in runs at the address the app is given
 * (obvolor.api.url, set by the build), started before the application is created.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected static ApiServer server;

    @BeforeClass
    public static void startServer() throws IOException {
        if (server == null) {
            server = ApiServer.start(URI.create(BuildConfig.API_URL).getPort());
        }
    }

    /** A new stand-in: forgets what earlier tests stored or granted. */
    protected static void restartServer() throws IOException {
        server.stop();
        server = null;
        startServer();
    }

    /** Types the stand-in's account and this password on the welcome screen and taps log in. */
    protected static WelcomeActivity logIn(String password) {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        ((EditText) welcome.findViewById(R.id.edAccountName)).setText("demo@obvolor.test");
        ((EditText) welcome.findViewById(R.id.edPassword)).setText(password);
        welcome.findViewById(R.id.btConnectAccount).performClick();
        return welcome;
    }

    /** Logs in and opens the application panel that the login starts. */
    protected static ApplicationPanelActivity openPanel() {
        WelcomeActivity welcome = logIn("demo");
        waitFor(() -> shadowOf(welcome).peekNextStartedActivity() != null);
        return Robolectric.buildActivity(ApplicationPanelActivity.class, shadowOf(welcome).getNextStartedActivity()).setup().get();
    }

    /** Runs the main looper until the condition holds (background requests post their results to it). */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper until the condition holds, as a device would: the measure screens'
     * stopwatch re-posts itself at once, so idle() would never end; the clock moves on in 10 ms
     * steps whatever is still due.
     */
    protected static void runUntil(BooleanSupplier condition) {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowPausedSystemClock.advanceBy(Duration.ofMillis(10));
            for (int i = 0; i < 10 && looper.getNextScheduledTaskTime().toMillis() <= SystemClock.uptimeMillis(); i++) {
                looper.runOneTask();
            }
            try {
                Thread.sleep(1); // lets the HTTP threads answer
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Runs the main looper for this many milliseconds of clock, as runUntil does. */
    protected static void run(long ms) {
        long end = SystemClock.uptimeMillis() + ms;
        runUntil(() -> SystemClock.uptimeMillis() >= end);
    }
}
