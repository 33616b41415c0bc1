/*
 * Robolectric tests of the report list, ReportDisplay, and the report page, ShowReportActivity.
 * Before each test, fourMeasuresReported() restarts the server, creates two subjects and one shoe
 * through ServerInteraction, and posts one GUGA and one RUNUP report per subject, each after
 * uploading two sensor files: four reports in all. display() and displayed() start ReportDisplay
 * with an app name and an optional subject filter, then wait for the expected row count. rows()
 * lays the list out so its rows can be read, and open() clicks rows to start ShowReportActivity.
 * Pages are checked through the URL the WebView loaded and the JSON handed to it through the
 * AndroidData interface.
 */
package com.obvolor.app.obvolor.applications.Report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Environment;
import android.print.PdfPrint;
import android.print.PrintAttributes;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.obvolor.app.obvolor.AppKeysAndIds;
import com.obvolor.app.obvolor.AppTest;
import com.obvolor.app.obvolor.Data.Client;
import com.obvolor.app.obvolor.Data.Server.ServerInteraction;
import com.obvolor.app.obvolor.MainApplication;
import com.obvolor.app.obvolor.R;
import com.obvolor.app.obvolor.applications.Utilities.Utils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import renderer.PrintService;
import renderer.RendererWebView;

/**
 * RendererWebView and PrintService are registered as shadows; the print test reads the submitted
 * jobs from the PrintService shadow.
 */
@Config(shadows = {RendererWebView.class, PrintService.class})
public class ReportDisplayTest extends AppTest {

    /** Two GUGA and two RunUp measures (Anna's and Ben's) reported by a fresh server, then the login. */
    @Before
    public void fourMeasuresReported() throws Exception {
        // A fresh server, so the report counts start from none.
        restartServer();
        logIn();
        ServerInteraction.pushClient(null, "Anna Lind", 1980, 5, 17, 60, 165, "Female", 38.0);
        ServerInteraction.pushClient(null, "Ben Okafor", 1975, 1, 2, 80, 180, "Male", 43.0);
        ServerInteraction.pushShoe("Acme", "Trail");
        ServerInteraction.retrieveClientData(MainApplication.user.getToken(), null);
        ServerInteraction.retrieveAccountShoes(MainApplication.user.getToken(), null);
        // The pushes and retrievals answer asynchronously, so the setup waits until the user holds
        // two clients and one shoe.
        waitFor(() -> MainApplication.user.getClients().size() == 2 && MainApplication.user.getShoes().size() == 1);
        for (Client client : MainApplication.user.getClients()) {
            measure("GUGA", client);
            // The shoe is assigned before the RUNUP measure, so RUNUP rows show the shoe in their
            // sub-info line, while GUGA rows show the posted description.
            client.setAssignedShoe(MainApplication.user.getShoes().get(0));
            MainApplication.user.setRunUpClient(client);
            measure("RUNUP", client);
        }
        // Logs in again after the four posts; the tests then read report ids such as
        // validGaitReportIds from the user this login loads.
        logIn();
        // as on a device, the public directories lie in the external storage (FileProvider's external-path)
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(null).toPath());
    }

    private static void logIn() {
        // AppTest's logIn starts the welcome screen, and the login counts as done once that screen
        // starts its next activity.
        Activity welcome = logIn("demo");
        waitFor(() -> shadowOf(welcome).getNextStartedActivity() != null);
    }

    /** Uploads the two sensors' files and posts the report, as the measure screens do. */
    private static void measure(String app, Client client) throws Exception {
        // A GUGA measure first sets the GUGA client; for RUNUP, the caller sets the run-up client
        // before calling.
        if (app.equals("GUGA")) MainApplication.setGugaClient(client);
        ReportRequestStructure request = new ReportRequestStructure(app, false, false, 0, client);
        // Names join the app, the client id and the side, for example GUGA, then the id, then
        // L.BIN, so each file's key can be found by its suffix.
        request.setObjectKey1(upload(app + client.getId() + "L.BIN"));
        request.setObjectKey2(upload(app + client.getId() + "R.BIN"));
        // POSTs are counted before the post, so the wait ends on this report and not on an earlier
        // one.
        int posted = server.requestCount("POST", "/api/reports");
        ServerInteraction.postReport(request, client.getId(), client, app + " of " + client.getName());
        waitFor(() -> server.requestCount("POST", "/api/reports") == posted + 1);
    }

    private static String upload(String name) throws Exception {
        File file = new File(MainApplication.getContext().getFilesDir(), name);
        // The content is the name repeated 300 times, so each file is non-empty and differs from
        // the others.
        Files.write(file.toPath(), name.repeat(300).getBytes());
        ServerInteraction.getSignedUpload(file.getPath());
        // The server keeps each file under a key ending in "-" plus the file name; the first such
        // key becomes the report's object key.
        waitFor(() -> server.receivedFileKeys().stream().anyMatch(key -> key.endsWith("-" + name)));
        return server.receivedFileKeys().stream().filter(key -> key.endsWith("-" + name)).findFirst().get();
    }

    /** ReportDisplay as the card (filter null) or a measure screen (subject's name) starts it, once its reports are in. */
    private static ReportDisplay display(String app, String filter, int reports) {
        return displayed(app, filter, reports).get();
    }

    private static ActivityController<ReportDisplay> displayed(String app, String filter, int reports) {
        // A null filter, as the card passes it, lists all of the app's reports.
        Intent intent = new Intent().putExtra(AppKeysAndIds.APP_NAME, app).putExtra(AppKeysAndIds.REPORTFILTER, filter);
        ActivityController<ReportDisplay> controller = Robolectric.buildActivity(ReportDisplay.class, intent).setup();
        RecyclerView list = controller.get().findViewById(R.id.recycler_view);
        // The controller is returned only once the adapter holds the expected number of reports.
        waitFor(() -> list.getAdapter().getItemCount() == reports);
        return controller;
    }

    private static List<View> rows(ReportDisplay display) {
        RecyclerView list = display.findViewById(R.id.recycler_view);
        // Measuring and laying the list out in a 1000 by 1000 box makes it create its row views;
        // before that, getChildCount() can be 0.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 1000);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) rows.add(list.getChildAt(i));
        return rows;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static JSONArray pageData(WebView webView) throws Exception {
        // Reads the JSON the page pulls through the AndroidData JavaScript interface, via
        // getFromAndroid().
        return new JSONArray(((ShowReportFragment.JavaScriptInterfaceCommunication) shadowOf(webView).getJavascriptInterface("AndroidData")).getFromAndroid());
    }

    /** Opens the rows (a click, or check boxes and the compare button) and shows the report activity it starts. */
    private static ShowReportActivity open(ReportDisplay display, int... rows) {
        List<View> views = rows(display);
        // A single row opens with a plain click.
        if (rows.length == 1) {
            views.get(rows[0]).performClick();
        } else {
            // The first compare click enters the check-box mode, and the rows are fetched again
            // after that change; the second click starts the comparison.
            display.findViewById(R.id.compare_reports).performClick();
            views = rows(display);
            for (int row : rows) views.get(row).findViewById(R.id.reportItemCheckBox).performClick();
            display.findViewById(R.id.compare_reports).performClick();
        }
        Intent intent = shadowOf(display).getNextStartedActivity();
        // The started intent must carry the list's app name before the report screen is built from
        // it.
        assertEquals(display.getAppName(), intent.getStringExtra(AppKeysAndIds.INTENTAPPNAME));
        ShowReportActivity report = Robolectric.buildActivity(ShowReportActivity.class, intent).setup().get();
        waitFor(() -> true);
        return report;
    }

    @Test
    public void eachAppListsItsReportsAndAFilterBySubjectNarrowsThem() {
        List<String> dates = new ArrayList<>();
        // Dates are converted the way the list shows them, so each row's date can be matched
        // against them.
        for (JSONObject validId : MainApplication.user.validGaitReportIds) dates.add(Utils.convertDate(validId.optString("date")));
        List<View> rows = rows(display("GUGA", null, 2));
        assertEquals(2, rows.size());
        for (View row : rows) {
            String name = text(row, R.id.report_subjectname);
            assertTrue(name, name.equals("Anna Lind") || name.equals("Ben Okafor"));
            assertEquals("GUGA of " + name, text(row, R.id.subInfo));
            assertTrue(dates.contains(text(row, R.id.report_date)));
        }

        rows = rows(display("RUNUP", null, 2));
        assertEquals(2, rows.size());
        for (View row : rows) assertEquals("Acme", text(row, R.id.subInfo));

        // The lower-case filter still matches the full name, so matching ignores case.
        rows = rows(display("GUGA", "anna", 1));
        assertEquals(1, rows.size());
        assertEquals("Anna Lind", text(rows.get(0), R.id.report_subjectname));

        // a report added once the filter is set is shown when it passes it
        ReportAdapter adapter = new ReportAdapter(new ArrayList<>());
        adapter.setFilter("anna");
        for (JSONObject validId : MainApplication.user.validGaitReportIds) adapter.add(MainApplication.user.getReport("GUGA", validId.optString("id")));
        // getItemCount counts only the report that passes the filter, out of all the GUGA reports
        // added.
        assertEquals(1, adapter.getItemCount());
        assertEquals("Anna Lind", adapter.getReportAtPosition(0).getClientName());
    }

    @Test
    public void openingAReportLoadsItsPageWithItsJson() throws Exception {
        ReportDisplay display = display("GUGA", "Ben", 1);
        WebView page = open(display, 0).findViewById(R.id.webViewReport);
        // Portrait loads page 0; the landscape test starts at page 1.
        assertEquals("file:///android_asset/report-module-dist/build/index.html?page=0", shadowOf(page).getLastLoadedUrl());
        JSONObject report = pageData(page).getJSONArray(0).getJSONObject(0);
        assertEquals("Ben Okafor", report.getJSONObject("info").getString("name"));
        // A positive mean speed shows that measured data, not an empty report, reached the page.
        assertTrue(report.getJSONObject("speed").getDouble("mean") > 0);

        display = display("RUNUP", "Anna", 1);
        page = open(display, 0).findViewById(R.id.webViewReport);
        assertEquals("file:///android_asset/runup_report_module/reportRunUp.html", shadowOf(page).getLastLoadedUrl());
        // The RUNUP page gets a flat array holding one report, whereas the GUGA page nests its
        // report one level deeper.
        assertEquals(1, pageData(page).length());
        JSONObject info = pageData(page).getJSONObject(0).getJSONObject("info");
        assertEquals("Anna Lind", info.getString("name"));
        assertEquals("Acme", info.getString("shoe"));
    }

    @Test
    public void comparingCheckedReportsLoadsTheComparisonPageWithThem() throws Exception {
        ReportDisplay display = display("GUGA", null, 2);
        // Two compare clicks with nothing checked: a toast states the allowed maximum, and no
        // activity starts.
        display.findViewById(R.id.compare_reports).performClick();
        display.findViewById(R.id.compare_reports).performClick();
        assertEquals(display.getString(R.string.compare_reports_count, AppKeysAndIds.COMPARISONREPORTMAX), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(display).getNextStartedActivity());

        // Checking rows 0 and 1 loads the GUGA comparison page with both reports.
        WebView page = open(display("GUGA", null, 2), 0, 1).findViewById(R.id.webViewReport);
        assertEquals("file:///android_asset/report/reportComparisonGUGA.html", shadowOf(page).getLastLoadedUrl());
        assertEquals(2, pageData(page).length());
        assertTrue(pageData(page).getJSONObject(1).getJSONObject("speed").getDouble("mean") > 0);

        page = open(display("RUNUP", null, 2), 0, 1).findViewById(R.id.webViewReport);
        assertEquals("file:///android_asset/runup_report_module/reportComparisonRunUp.html", shadowOf(page).getLastLoadedUrl());
        JSONArray reports = pageData(page);
        assertEquals(2, reports.length());
        // The two RUNUP reports belong to different subjects.
        assertTrue(!reports.getJSONObject(0).getJSONObject("info").getString("name")
                .equals(reports.getJSONObject(1).getJSONObject("info").getString("name")));
    }

    @Test
    public void shareWritesAPdfOfferedToTheChooserAndPrintReachesPrintManager() throws Exception {
        ShowReportActivity report = open(display("RUNUP", "Ben", 1), 0);
        report.findViewById(R.id.reportShareFAB).performClick();
        waitFor(() -> true);
        // The share button offers a chooser that wraps a PDF send intent.
        Intent chooser = shadowOf(report).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/pdf", share.getType());
        Uri pdf = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // The URI's authority is the app's package name.
        assertEquals("com.obvolor.app.obvolor", pdf.getAuthority());
        assertTrue(pdf.getPath(), pdf.getPath().contains("/Documents/ObvoLor/RUN_REPORT_by_ObvoLor"));
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS + "/ObvoLor");
        // The file behind the URI lies in the public Documents directory and starts with the PDF
        // header.
        assertTrue(new String(Files.readAllBytes(new File(dir, pdf.getLastPathSegment()).toPath())).startsWith("%PDF-"));

        report.findViewById(R.id.reportPrintFAB).performClick();
        waitFor(() -> true);
        PrintService printService = Shadow.extract(report.getSystemService(Context.PRINT_SERVICE));
        // The print button submits exactly one job, under this name.
        assertEquals(1, printService.jobs.size());
        assertEquals("ObvoLor Document", printService.jobs.get(0).name);

        // a PDF that cannot be written is told by a null file
        File notADirectory = new File(dir, pdf.getLastPathSegment());
        // The preset text shows whether the callback ran; giving an existing PDF file as the
        // directory makes the write fail, and the callback receives null for both file and name.
        String[] written = {"not told"};
        new PdfPrint(new PrintAttributes.Builder().build()).print(((WebView) report.findViewById(R.id.webViewReport)).createPrintDocumentAdapter("x"),
                notADirectory, "x.pdf", (file, name) -> written[0] = file + "/" + name);
        assertEquals("null/null", written[0]);
    }

    @Test
    @Config(qualifiers = "land")
    public void inLandscapeTheReportOpensBesideTheListAndItsPagesTurn() throws Exception {
        ActivityController<ReportDisplay> controller = displayed("GUGA", "Anna", 1);
        ReportDisplay display = controller.get();
        rows(display).get(0).performClick();
        waitFor(() -> true);
        WebView page = display.findViewById(R.id.webViewReport);
        // In landscape the report opens inside the list screen at page 1, with the previous button
        // hidden.
        assertEquals("file:///android_asset/report-module-dist/build/index.html?page=1", shadowOf(page).getLastLoadedUrl());
        assertEquals("Anna Lind", pageData(page).getJSONArray(0).getJSONObject(0).getJSONObject("info").getString("name"));
        assertEquals(View.INVISIBLE, display.findViewById(R.id.previousPageFAB).getVisibility());

        // Next loads page 2.
        display.findViewById(R.id.nextPageFAB).performClick();
        // hidden here so that the page, once loaded, is seen to show both buttons (CustomWebViewClient)
        display.findViewById(R.id.nextPageFAB).setVisibility(View.GONE);
        waitFor(() -> true);
        assertEquals("file:///android_asset/report-module-dist/build/index.html?page=2", shadowOf(page).getLastLoadedUrl());
        assertEquals(View.VISIBLE, display.findViewById(R.id.nextPageFAB).getVisibility());
        assertEquals(View.VISIBLE, display.findViewById(R.id.previousPageFAB).getVisibility());

        // Previous goes back to page 1.
        display.findViewById(R.id.previousPageFAB).performClick();
        waitFor(() -> true);
        assertEquals("file:///android_asset/report-module-dist/build/index.html?page=1", shadowOf(page).getLastLoadedUrl());

        // printed from page 2, the report is back on page 1 when the print dialog is left, and turns from there
        display.findViewById(R.id.nextPageFAB).performClick();
        waitFor(() -> true);
        display.findViewById(R.id.reportPrintFAB).performClick();
        waitFor(() -> true);
        // pause() then resume() is what leaving the print dialog does to the activity; the page
        // returns to 1 and the previous button hides again.
        controller.pause().resume();
        waitFor(() -> true);
        assertEquals("file:///android_asset/report-module-dist/build/index.html?page=1", shadowOf(page).getLastLoadedUrl());
        assertEquals(View.INVISIBLE, display.findViewById(R.id.previousPageFAB).getVisibility());
        display.findViewById(R.id.nextPageFAB).performClick();
        waitFor(() -> true);
        assertEquals("file:///android_asset/report-module-dist/build/index.html?page=2", shadowOf(page).getLastLoadedUrl());

        // on a screen locked to portrait, the report screen started in landscape turns to portrait and shows the report
        Intent intent = new Intent().putExtra(AppKeysAndIds.INTENTREPORTIDS, display.getReportIds()).putExtra(AppKeysAndIds.INTENTAPPNAME, "GUGA");
        // Started with the list's report ids, the report screen asks for portrait and loads page 0
        // instead of finishing.
        ShowReportActivity report = Robolectric.buildActivity(ShowReportActivity.class, intent).setup().get();
        waitFor(() -> true);
        assertFalse(report.isFinishing());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, report.getRequestedOrientation());
        page = report.findViewById(R.id.webViewReport);
        assertEquals("file:///android_asset/report-module-dist/build/index.html?page=0", shadowOf(page).getLastLoadedUrl());
    }
}
