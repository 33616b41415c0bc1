/*
 * Checks what the app shows at launch, started as the system would, and its request for the server
 * information. launch resolves the manifest's launcher activity, so the test follows whatever the
 * manifest names; Launch reuses it. The second test stops the server and calls the information
 * request again to see the error toast.
 */
package com.obvolor.app.obvolor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.obvolor.app.obvolor.Data.Server.ServerInteraction;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class StartTest extends AppTest {

    /** The launcher the manifest names, started as the system would. */
    static Activity launch() throws ClassNotFoundException {
        // ACTION_MAIN with CATEGORY_LAUNCHER, limited to the app's own package, matches only the
        // activity the manifest marks as launcher.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(main, 0);
        // asSubclass throws ClassCastException if the resolved name is not an Activity.
        Class<? extends Activity> activity = Class.forName(launcher.activityInfo.name).asSubclass(Activity.class);
        // setup runs the create, start and resume steps with the same launcher intent.
        return Robolectric.buildActivity(activity, main).setup().get();
    }

    @Test
    public void startShowsTheLoginScreenAndAsksForTheServicesInfo() throws Exception {
        Activity welcome = launch();

        assertTrue(RuntimeEnvironment.getApplication() instanceof MainApplication);
        assertTrue(welcome instanceof WelcomeActivity);
        assertNotNull((EditText) welcome.findViewById(R.id.edAccountName));
        assertNotNull((EditText) welcome.findViewById(R.id.edPassword));
        assertEquals("Log in", ((Button) welcome.findViewById(R.id.btConnectAccount)).getText().toString());
        assertNotNull((Button) welcome.findViewById(R.id.local_panel));
        assertNotNull((Button) welcome.findViewById(R.id.open_shop_btn));
        assertEquals("1.8.3", ((TextView) welcome.findViewById(R.id.version_txt)).getText().toString());

        // The information request runs in the background, so the test waits until the server has
        // counted it.
        waitFor(() -> server.requestCount("GET", "/api/remoteServerInfo") > 0);
        // No toast means the server's answer was accepted.
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void noServerAnswerShowsTheToast() throws Exception {
        launch();
        // The request called next finds no server at the port and must fail.
        server.stop();
        try {
            ServerInteraction.getRemoteServicesInformation();
            waitFor(() -> ShadowToast.getLatestToast() != null);
            assertEquals(RuntimeEnvironment.getApplication().getString(R.string.noServer_connection),
                    ShadowToast.getTextOfLatestToast());
        } finally {
            // stop has already run; nulling server lets startServer create a new one.
            server = null;
            startServer();
        }
    }
}
