/*
 * Drives the login screen against the test API server, which is restarted for this class so the
 * account holds only what these tests put there. A full login must open the panel and load the
 * account's clients, shoes and reports; bad passwords, odd server replies and failed shoe requests
 * must leave the app stable. Tests that stop the shared server or replace it with another HTTP
 * server start it again in finally, so later tests find one.
 */
package com.obvolor.app.obvolor;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.obvolor.app.obvolor.Data.Server.ServerInteraction;
import com.obvolor.app.obvolor.applications.ApplicationPanelActivity;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowProgressDialog;
import org.robolectric.shadows.ShadowToast;

public class LogInTest extends AppTest {

    /**
     * The exact counts checked after login (one client, one shoe, no gait report) need an account
     * with no data from other test classes.
     */
    @BeforeClass
    public static void freshServer() throws IOException {
        restartServer();
    }

    /**
     * Talks to the server directly, past the app, to set up data; path is joined to API_URL as is.
     * The body is written only when given, and a token becomes a Bearer header. Reading the input
     * stream throws IOException on an error status, so a failed setup call fails the test.
     */
    private static String call(String method, String path, String token, String body) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(BuildConfig.API_URL + path).openConnection();
        c.setRequestMethod(method);
        if (token != null) c.setRequestProperty("Authorization", "Bearer " + token);
        if (body != null) {
            c.setDoOutput(true);
            c.getOutputStream().write(body.getBytes(UTF_8));
        }
        return new String(c.getInputStream().readAllBytes(), UTF_8);
    }

    @Test
    public void logInLoadsTheAccountsDataAndOpensThePanel() throws Exception {
        // what the account already holds on the server: a subject, a shoe and a running report
        String token = new JSONObject(call("POST", "login?email=demo@obvolor.test&password=demo", null, null)).getString("token");
        call("POST", "api/clients", token, "{\"name\":\"Ann Runner\",\"birthday\":\"1990-5-17\",\"weight\":60,\"height\":170,\"gender\":\"F\"}");
        call("POST", "api/shoes", token, "{\"brand\":\"Acme\",\"model\":\"Sprint\"}");
        // The upload follows the signed-upload pattern: sign-s3 returns an objectKey, the bytes
        // are PUT under upload/ with no token, then the report names that key as both its lf and
        // rf file.
        String key = new JSONObject(call("GET", "api/sign-s3?filename=run.BIN", token, null)).getString("objectKey");
        call("PUT", "upload/" + key, null, "sensor bytes");
        // The reply is a JSON array; the created report's _id is taken from its first element.
        String report = new JSONArray(call("POST", "api/reports", token,
                "{\"app\":\"RUNUP\",\"files\":{\"lf\":\"" + key + "\",\"rf\":\"" + key + "\"}}")).getJSONObject(0).getString("_id");

        WelcomeActivity welcome = logIn("demo");
        waitFor(() -> shadowOf(welcome).peekNextStartedActivity() != null);

        Intent panel = shadowOf(welcome).getNextStartedActivity();
        assertEquals(ApplicationPanelActivity.class.getName(), panel.getComponent().getClassName());
        // The panel must receive the same token the app stored for the user.
        assertEquals(MainApplication.user.getToken(), panel.getStringExtra(AppKeysAndIds.TOKEN));
        assertEquals("Demo Practice", MainApplication.user.getName());
        // Clients and shoes load in the background after login, so the test waits for both before
        // reading them.
        waitFor(() -> MainApplication.user.getClients().size() == 1 && MainApplication.user.getShoes().size() == 1);
        assertEquals("Ann Runner", MainApplication.user.getClients().get(0).getName());
        assertEquals("Acme Sprint", MainApplication.user.getShoes().get(0).toString());
        assertEquals(report, MainApplication.user.validRunReportIds.get(0).getString("id"));
        // The only report was made for RUNUP, so none appears among the gait reports.
        assertEquals(0, MainApplication.user.validGaitReportIds.size());
        assertFalse(ShadowProgressDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aWrongPasswordShowsTheServersMessageAndStays() {
        WelcomeActivity welcome = logIn("wrong");
        waitFor(() -> ShadowToast.getLatestToast() != null);

        // The toast shows the server's own message text, not a local string.
        assertEquals("Invalid email or password", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowProgressDialog.getLatestDialog().isShowing());
        // No activity started means the welcome screen stays in front.
        assertNull(shadowOf(welcome).getNextStartedActivity());
    }

    @Test
    public void theShopButtonOpensTheShopInABrowser() {
        // Built directly rather than through logIn, so no login request runs.
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        welcome.findViewById(R.id.open_shop_btn).performClick();

        Intent shop = shadowOf(welcome).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, shop.getAction());
        assertEquals("https", shop.getData().getScheme());
    }

    /**
     * Logs in while another server than the stand-in answers at its address (a maintenance page, a
     * portal): /login with loginReply, every other request with status and page. Checks that the
     * wait ends with an error and the welcome screen stays.
     */
    private static void logInAnsweredBy(String loginReply, int status, String page) throws IOException {
        server.stop();
        server = null;
        // The test server is stopped first so this server can bind the same loopback port the app
        // calls.
        HttpServer other = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), URI.create(BuildConfig.API_URL).getPort()), 0);
        other.createContext("/", ex -> {
            boolean login = ex.getRequestURI().getPath().equals("/login");
            byte[] body = (login ? loginReply : page).getBytes(UTF_8);
            // /login always answers 200 with loginReply; every other path gets the given status
            // and page.
            ex.sendResponseHeaders(login ? 200 : status, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        other.start();
        try {
            // Clears toasts from earlier tests, so only a toast shown during this login ends the
            // wait.
            ShadowToast.reset();
            WelcomeActivity welcome = logIn("demo");
            // the start's server-info request may meet this server too, and toast of its own
            waitFor(() -> ShadowToast.showedToast(welcome.getString(R.string.error_occurred)));
            assertFalse(ShadowProgressDialog.getLatestDialog().isShowing());
            assertNull(shadowOf(welcome).getNextStartedActivity());
        } finally {
            other.stop(0);
            // server is null here, so startServer binds a fresh test server on the freed port.
            startServer();
        }
    }

    @Test
    public void aLoginReplyThatIsNoJsonOrLacksItsMessageEndsTheWait() throws IOException {
        // A login reply that is HTML, then a JSON reply with neither token nor message.
        logInAnsweredBy("<html>Down for maintenance</html>", 200, "");
        logInAnsweredBy("{\"status\":\"ERR\"}", 200, "");
    }

    @Test
    public void accountDataThatIsNoJsonOrNotAnsweredEndsTheWait() throws IOException {
        // The login gives a token, but the account data requests get an HTML page, first with
        // status 200, then with 503.
        logInAnsweredBy("{\"token\":\"a.b.c\"}", 200, "<html>Down for maintenance</html>");
        logInAnsweredBy("{\"token\":\"a.b.c\"}", 503, "<html>Down for maintenance</html>");
    }

    @Test
    public void anEmailAndPasswordWithReservedCharactersLogIn() {
        // '+', '&', space and '=' all have meaning in a query string; the login only succeeds if
        // the app encodes them, which the account name check below confirms.
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        ((EditText) welcome.findViewById(R.id.edAccountName)).setText("pat+clinic@obvolor.test");
        ((EditText) welcome.findViewById(R.id.edPassword)).setText("r&d 2+2=4");
        welcome.findViewById(R.id.btConnectAccount).performClick();
        // Waits for either outcome, so a failed login ends the wait instead of timing out.
        waitFor(() -> shadowOf(welcome).peekNextStartedActivity() != null || ShadowToast.getLatestToast() != null);

        assertNull(ShadowToast.getLatestToast());
        assertEquals("R&D Clinic", MainApplication.user.getName());
    }

    @Test
    public void aShoeRequestThatFailsKeepsTheShoes() throws IOException {
        openPanel();
        int shoes = MainApplication.user.getShoes().size();
        server.stop();
        // Nulling server lets startServer in finally create a new one.
        server = null;
        try {
            AtomicBoolean answered = new AtomicBoolean();
            // With no server, the request fails; the callback still runs, which ends the wait.
            ServerInteraction.retrieveAccountShoes(MainApplication.user.getToken(), output -> answered.set(true));
            waitFor(answered::get);
            assertEquals(shoes, MainApplication.user.getShoes().size());
        } finally {
            startServer();
        }
    }
}
