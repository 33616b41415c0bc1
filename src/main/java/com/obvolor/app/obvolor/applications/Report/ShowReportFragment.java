package com.obvolor.app.obvolor.applications.Report;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.print.IPdfPrintCallback;
import android.print.PdfPrint;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.app.ShareCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.obvolor.app.obvolor.Data.Database.DatabaseInteraction;
import com.obvolor.app.obvolor.Data.Report.Report;
import com.obvolor.app.obvolor.Data.Report.ReportGUGA;
import com.obvolor.app.obvolor.Data.Report.ReportRunUp;
import com.obvolor.app.obvolor.MainApplication;
import com.obvolor.app.obvolor.R;
import com.obvolor.app.obvolor.applications.Utilities.Console;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Main fragment for the display and manipulation of the summary report
 */
@SuppressLint("RestrictedApi")
public class ShowReportFragment extends Fragment {
    /**
     * Report URL
     */
    private static String GUGA_REPORT_ROOT = "file:///android_asset/report-module-dist/build/";
    static final String GUGA_REPORT_URL_PAGE_1 = GUGA_REPORT_ROOT + "index.html?page=1";
    private static final String GUGA_REPORT_URL_PAGE_2 = GUGA_REPORT_ROOT + "index.html?page=2";
    private static final String GUGA_REPORT_URL_PAGE_3 = GUGA_REPORT_ROOT + "index.html?page=3";
    private static final String GUGA_REPORT_COMBINED_PAGES = GUGA_REPORT_ROOT + "index.html?page=0";

    private static String OLD_REPORT_ROOT = "file:///android_asset/report/";
    private static String RUNUP_REPORT_ROOT = "file:///android_asset/runup_report_module/";
    private static String RUNUP_REPORT_HTML = RUNUP_REPORT_ROOT + "reportRunUp.html";

    //The following are the root and url for the webpage containing the report
    String reportUrl;
    //INITIALIZE THE PAGE NUMBER which is 0 at the very beginning
    int pageNumber = 0;

    private String guga_reportComparison = OLD_REPORT_ROOT + "reportComparisonGUGA.html";
    private String runup_reportComparison = RUNUP_REPORT_ROOT + "reportComparisonRunUp.html";

    private FloatingActionButton reportPrintFAB;
    private FloatingActionButton reportShareFAB;
    private FloatingActionButton nextPageFAB, previousPageFAB;

    private String[] reportIds;
    private String orientation;

    private String appName;

    // Using the Andoid WebView to show the report

    private WebView webView;
    private View rootview;

    /**
     * Inflate the layout for this fragment
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Draw the whole document, not only the visible part, so that it can be printed
        WebView.enableSlowWholeDocumentDraw();
        // The whole-document draw switch above has to be set before any WebView exists. This
        // inflation creates the first one.
        rootview = inflater.inflate(R.layout.show_report, container, false);
        webView = (WebView) rootview.findViewById(R.id.webViewReport);

        reportUrl = GUGA_REPORT_URL_PAGE_1;

        // Define Floating Action buttons
        initFABs();

        // hide Floating Action buttons at first;
        hideFABs();

        //INITIALIZE THE reportIds and appName FOR EACH FRAGMENT DEPENDING ON THE CONTAINER ACTIVITY

        Activity activity = getActivity();
        try {
            if (activity instanceof ShowReportActivity) {
                appName = ((ShowReportActivity) getActivity()).getAppName();
                this.reportIds = getReportIdsFromActivity();

                // set the orientation to the graphical differences, because if it is
                // portrait it means that it is a one page containing all different 
                // charts...
                orientation = "PORTRAIT";

            } else if (activity instanceof ReportDisplay) {
                appName = ((ReportDisplay) activity).getAppName();
                //if the analysis meant to compare more than one run, the ids of runs (sessions) will be the ids of
                //the charts displayed
                this.reportIds = ((ReportDisplay) getActivity()).getReportIds();

                // set the orientation to the graphical differences, because if it is
                // landscape it means that it is a collection containing more singular 
                // events packed in one report...
                orientation = "LANDSCAPE";
            } else {
                // The exception is caught just below, so reportIds stays null and no report is
                // loaded.
                throw new Exception("Unexpected activity instance type");
            }
        } catch (Exception ex) {
            ex.printStackTrace(); // add crash report
        }

        // WHEN THE APPQTH ACTIVITY LAUNCHES TO EXECUTE A RUN SEQUENCE
        // THE REPORT CORRESPONDING TO THE RUN THAT HAS BEEN JUST EXECUTED
        // SHOULD BE DISPLAYED.
        if (this.reportIds != null && this.reportIds.length > 0) {
            // THIS IS A GOOD LOCATION WHERE TO CONNECT THE ANDROID APPLICATION
            // CONTAINING OUR REPORT, through WebView to an
            // -------------------- REACT SPA ---------------------
            // RESIDING ON THE ASSET FOLDER
            update(this.reportIds, webView);
        } else {
            Console.warn("", "cannot visualize report since the ids could not be determined");
        }
        return rootview;
    }

    @Override
    public void onResume() {
        super.onResume();

        //If the report has to be shown in portrait it has to override the old way of
        //display the report. Overriding in this case means:
        // - hiding details and showing only the comparison
        // - updating the javascript data for the webView to fetch when rendering
        if (this.reportUrl.equals(OLD_REPORT_ROOT)) {
            this.webView.loadUrl("javascript:hideReportTop();void(0);");
            this.webView.loadUrl("javascript:showMoreInfos();void(0);");
        }

        // in case of GUGA app...
        // if the report url is the combined pages one (set for print or share), it needs
        // to get back to page 1 so that when loaded and displayed the navigation
        // buttons initialization will be correct.

        if (this.reportIds != null &&
                this.orientation.equals("LANDSCAPE") &&
                this.reportUrl.equals(GUGA_REPORT_COMBINED_PAGES)) {

            Console.log("UPDATING", "Reloading the page 1 after coming back from Print or Share");

            // upload page 1 data, with the page number back at the first page
            setWebViewParameters(GUGA_REPORT_URL_PAGE_1, false, 0);
            this.update(this.reportIds, this.webView);
            this.webView.setWebViewClient(new CustomWebViewClient("right", getActivity(), pageNumber));
        }
    }

    /**
     * Reload the fragment, for update purpose
     *
     * @param reportIds
     * @param view
     */
    public void update(String[] reportIds, WebView view) {

        // perfect place where to intercept the upcoming report before starting loading the .html
        // within the WebView, basically what we do is start manipulation of the DOM within the .html

        // Show Print and Share FABs when showing the report
        Console.log("", "update() - called");
        showPrintAndSharingFABs();

        // Hide Navigation FABs when showing the report
        hideAllNavigationFABs();

        // The ids passed in replace the field, so print, share and navigation calls keep the
        // fragment's ids in step with what was last rendered.
        this.reportIds = reportIds;

        //If reportIds is null the webpage cannot work correctly
        if (this.reportIds != null) {
            view.setDrawingCacheEnabled(true);
            view.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.gray_disabled));

            // Enable Javascript
            view.getSettings().setJavaScriptEnabled(true);

            //Important for making differences among resolutions/device widths
            view.getSettings().setLoadWithOverviewMode(true);
            // Wide viewport and overview mode together lay the page out at its own width and then
            // fit it to the screen.
            view.getSettings().setUseWideViewPort(true);
            view.getSettings().setBuiltInZoomControls(false);

            //keep scroll bars visible
            view.setScrollbarFadingEnabled(false);

            //zoom out by default
            view.setInitialScale(1);

            // Obtain the JSONArray of reports to be passed through the WebView, which will be acquired from the
            // the JSONArray is needed because it needs to load individual each single report
            JSONArray json = new JSONArray();
            if (this.appName.equals("GUGA")) {
                for (String id : this.reportIds) {
                    Report report = MainApplication.user.getReport(this.appName, id);
                    try {
                        json.put(toJsonArray(report));
                    } catch (JSONException ex) {
                        ex.printStackTrace(); // add crash report
                    }
                }

                // this is a multiple report
                if (this.reportIds.length > 1) {
                    // hide the navigation
                    hideAllNavigationFABs();

                    // update the report url that should be showing
                    this.reportUrl = this.guga_reportComparison;

                    // For several GUGA reports, the per-report arrays built in the loop above are
                    // discarded. They are replaced by one object per report from
                    // getJSONRepresentationMultiple, which is the shape the comparison page
                    // receives.
                    json = getJSONReportFromReportId(this.reportIds);
                }
            } else {
                Console.log("", "REPORT RUNUP");
                // This has to run before the length check below. It sets reportUrl to the single
                // RUNUP page, and the check then replaces it with the comparison page when more
                // than one id is given.
                json = getJSONReportFromReportId(this.reportIds);
                if (this.reportIds.length > 1) {
                    // hide the navigation
                    hideAllNavigationFABs();

                    // update the report url that should be showing
                    this.reportUrl = this.runup_reportComparison;
                }
            }
            Console.debug("UPDATE json.toString()", json.toString());

            //expose the report data to the javascript of the page
            view.addJavascriptInterface(new JavaScriptInterfaceCommunication(json.toString()), "AndroidData");

            Console.debug("reportUrl:", this.reportUrl);

            //Estimate the orientation and
            //accordingly load the page having only the comparison report and collapsed details in case of portrait
            //and two way free/guide in case of landscape, or the link that has been updated until now
            if (this.reportIds.length == 1) {
                if (this.orientation.equals("LANDSCAPE")) {
                    //--------- ATTENTION THIS IS STARTING COMPOSING THE REPORT _----------------
                    view.loadUrl(this.reportUrl);

                    //****************** APP SPECIFIC CODE
                    if (this.reportUrl.equals(GUGA_REPORT_URL_PAGE_1)) {
                        // this is the first page
                        showFirstPageNavigationFABs();
                    } else if (this.reportUrl.equals(GUGA_REPORT_URL_PAGE_2)) {
                        // this is the middle page
                        showAllNavigationFABs();
                    } else if (this.reportUrl.equals(GUGA_REPORT_URL_PAGE_3)) {
                        // this is the last of the pages
                        showLastPageNavigationFABs();
                    }
                } else {

                    // A non-GUGA single report keeps the URL set while its JSON was built, which
                    // is the RUNUP report page.
                    if (this.appName.equals("GUGA")) {
                        // set the reportUrl to a combined pages instance
                        Console.warn("OVERRIDES", "overriding GUGA report in PORTRAIT mode");
                        this.reportUrl = GUGA_REPORT_COMBINED_PAGES;
                    }

                    // --- load the url
                    view.loadUrl(this.reportUrl);

                    // hide the navigation FABs
                    hideAllNavigationFABs();
                }
            } else {
                // With several reports the comparison page is loaded. The navigation buttons are
                // hidden once more 300 ms after the load has been started.
                view.loadUrl(this.reportUrl);

                //Wait
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        hideAllNavigationFABs();
                    }
                }, 300);
            }
        } else {
            Console.error("REPORT_ID_NULL", "report id is null");
        }
    }

    /**
     * Builds one entry per id, in the order given. A report whose JSON conversion throws is
     * skipped, so the array can be shorter than the id list.
     */
    private JSONArray getJSONReportFromReportId(String[] reportsId) {
        JSONArray json = new JSONArray();
        for (String id : reportsId) {
            Report report = MainApplication.user.getReport(this.appName, id);
            try {
                json.put(jsonObject(report));
            } catch (JSONException ex) {
                ex.printStackTrace(); // add crash report
            }
        }
        return json;
    }

    /**
     * Only GUGA reports have an array form. Any other report yields null.
     */
    private JSONArray toJsonArray(Report report) throws JSONException {
        if (report instanceof ReportGUGA) {
            return report.getJSONRepresentation();
        } else return null;
    }

    private JSONObject jsonObject(Report report) throws JSONException {
        if (report instanceof ReportRunUp) {
            JSONObject json = report.getJSONRepresentationMultiple();
            //this is overriding any other (report.html, comparisonReport,...)
            this.reportUrl = RUNUP_REPORT_HTML;
            return json;
        } else if (report instanceof ReportGUGA) {
            return report.getJSONRepresentationMultiple();
        } else return null;
    }

    /**
     * This scans the RUNUP or GUGA list linearly. If an id appears twice, the last match wins. It
     * returns null when nothing matches or the app name is neither GUGA nor RUNUP.
     */
    private Report getReport(String appName, String reportId) {
        List<Report> reports;
        switch (appName) {
            case "GUGA":
                reports = MainApplication.user.getGugaReports();
                break;
            case "RUNUP":
                reports = MainApplication.user.getRunUpReports();
                break;
            default:
                Console.error("NULL_REPORTS", "the passed appName is not contemplated :" + appName);
                return null;
        }

        Report wantedReport = null;

        for (Report report : reports) {
            if (report.getId().equals(reportId)) {
                wantedReport = report;
            }
        }
        return wantedReport;
    }

    /**
     * Only the simple class names ReportDisplay and ShowReportActivity are recognised. Any other
     * host, including a subclass with a different name, yields null.
     */
    public String[] getReportIdsFromActivity() {
        Activity activity = getActivity();
        String[] report_ids = null;

        if (activity != null) {
            String activityName = activity.getClass().getSimpleName();

            if (activityName.equals("ReportDisplay")) {
                report_ids = ((ReportDisplay) activity).getReportIds();
            } else if (activityName.equals("ShowReportActivity")) {
                report_ids = ((ShowReportActivity) activity).getReportIds();
            }
        } else {
            Console.warn("", "Activity is null");
        }

        if (report_ids != null) {
            Console.log("", "_reportIds length:" + Integer.toString(report_ids.length));
        } else {
            Console.warn("", "_reportIds is NULL");
        }

        return report_ids;
    }


    /**
     * Private method which sets up the parameters of the WebView
     *
     * @param scrollable - Handles whether the view can be scrolled vertically
     */
    private void setWebViewParameters(String pageUrl, Boolean scrollable, int page) {
        this.reportUrl = pageUrl;

        this.webView.setVerticalScrollBarEnabled(scrollable);

        if (scrollable) {
            this.webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        }

        this.pageNumber = page;

    }

    /**
     * The onClick Handler for printing the current report
     */
    private View.OnClickListener reportPrintListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (reportIds != null) {

                @SuppressLint("SetJavaScriptEnabled") WebView webWiev = new WebView(getActivity());

                webWiev.setBackgroundColor(Color.WHITE);

                webWiev.setWebViewClient(new WebViewClient() {
                    @Override
                    public void onPageFinished(WebView view, String url) {
                        Console.log("ON_PAGE_FINISHED", "ready to proceed");

                        // the loaded comparison page is laid out for paper
                        if (appName.equals("GUGA") && reportIds.length > 1) {
                            view.loadUrl("javascript:displayReportTop();void(0);");
                            view.loadUrl("javascript:hideMoreInfos();void(0);");
                        }

                        // initialise and get the activity
                        Activity activity = getActivity();

                        // if the activity is not null, then get the print service
                        if (activity != null) {
                            PrintManager printMgr = (PrintManager) activity.getSystemService(Context.PRINT_SERVICE);

                            // if the print mgr is not null, the create a print job
                            if (printMgr != null) {
                                String jobName = getString(R.string.app_name) + " Document";
                                PrintDocumentAdapter printAdapter = view.createPrintDocumentAdapter(jobName);
                                // The print job is created only after the offscreen page has
                                // finished loading. That way the adapter prints the rendered
                                // report. The media size is fixed to A4.
                                printMgr.print(jobName, printAdapter,
                                        new PrintAttributes.Builder().setMediaSize(PrintAttributes.MediaSize.ISO_A4).build());
                            } else {
                                Console.warn("CRITICAL_ISSUE", "print manager is null. The report cannot be printed");
                            }
                        } else {
                            Console.warn("CRITICAL_ISSUE", "activity is null. Print manager will not be created");
                        }
                    }
                });

                if (appName.equals("GUGA")) {
                    if (reportIds.length == 1) {
                        //the combined rendering of
                        reportUrl = GUGA_REPORT_COMBINED_PAGES;
                        Console.warn("", "AFTER reportUrl:" + reportUrl);
                    }
                }
                // manipulate the report
                update(reportIds, webWiev);
            } else {
                Console.warn("EXCEPTION_IN_PRINTING_REPORT", "no reports selected");
            }
        }
    };

    /**
     * The onClick Handler for creating an intent to share the json of a report
     */
    private View.OnClickListener reportJsonShareListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Console.debug("JSON_SHARE", "should share the json representation of the current report");

            // Only a single report can be shared as JSON. RUNUP wraps its one object in an array,
            // while GUGA already returns an array. A null array aborts the share with a warning.
            if (reportIds.length == 1) {
                Report report = getReport(ShowReportFragment.this.appName, reportIds[0]);

                try {
                    JSONArray jsonReport;

                    // get the json array rep the the json object
                    jsonReport = new JSONArray();
                    if (appName.equals("RUNUP")) {
                        jsonReport.put(jsonObject(report));
                    } else {
                        jsonReport = toJsonArray(report);
                    }

                    if (jsonReport != null) {
                        Intent shareIntent = ShareCompat.IntentBuilder.from(getActivity())
                                .setType("text/text")
                                .setSubject("Shared JSON report")
                                .setText(jsonReport.toString())
                                .setChooserTitle("Title")
                                .createChooserIntent()
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT)
                                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        getActivity().startActivity(shareIntent);
                    } else {
                        Console.warn("NULL_ARRAY_OF_REPORTS", "cannot set intent from a nul json array");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }


            } else {
                Console.log("JSON_SHARE_ISSUE", "ONLY SINGLE REPORT JSON can be shared");
            }
        }
    };

    /**
     * The onClick Handler for creating an email intent to share a report
     */
    private View.OnClickListener reportShareListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (reportIds != null) {
                @SuppressLint("SetJavaScriptEnabled") WebView webView = new WebView(getActivity());

                webView.setBackgroundColor(Color.WHITE);

                webView.setWebViewClient(new WebViewClient() {

                    @Override
                    public void onPageFinished(WebView view, String url) {
                        Console.log("ON_PAGE_FINISHED", "ready to proceed");
                        // the loaded comparison page is laid out for the PDF
                        if (appName.equals("GUGA") && reportIds.length > 1) {
                            view.loadUrl("javascript:displayReportTop();void(0);");
                            view.loadUrl("javascript:hideMoreInfos();void(0);");
                        }
                        String fileName = "";
                        String reportEmailObject = "";

                        if (appName.equals("GUGA")) {
                            fileName = "GAIT_REPORT_by_ObvoLor";
                            reportEmailObject = "Gait Analysis - ";
                        } else {
                            fileName = "RUN_REPORT_by_ObvoLor";
                            reportEmailObject = "Running Analysis - ";
                        }
                        //Builds the subject with today's date
                        final String finalreportEmailObject = reportEmailObject + new SimpleDateFormat("dd/MM/yyyy", Locale.US).format(Calendar.getInstance().getTime());


                        if (getContext() != null) {

                            String jobName = getString(R.string.app_name) + " Document";
                            // The PDF is A4 at 600 by 600 dpi with no margins.
                            PdfPrint pdfPrintObj = new PdfPrint(new PrintAttributes.Builder()
                                    .setMediaSize(PrintAttributes.MediaSize.ISO_A4)
                                    .setResolution(new PrintAttributes.Resolution("pdf", "pdf", 600, 600))
                                    .setMinMargins(PrintAttributes.Margins.NO_MARGINS).build());
                            // The millisecond timestamp suffix gives each share a distinct file
                            // name in the same directory.
                            final String fileName_with_date = fileName + System.currentTimeMillis() + ".pdf";


                            // The PDF goes to the public Documents directory, in a subfolder named
                            // after the app's name.
                            File documentsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS + "/" + getString(R.string.app_name));

                            Console.debug("fileName", fileName_with_date);
                            if (documentsDir != null) {
                                Console.debug("documentsDir", documentsDir.toString());
                                pdfPrintObj.print(view.createPrintDocumentAdapter(jobName), documentsDir, fileName_with_date, new IPdfPrintCallback() {
                                    @Override
                                    public void onPdfWritten(File path, String fullFileName) {

                                        Console.warn("FILE_CREATION_RESOLVED_AS", path + "/" + fullFileName);


                                        // The callback signals a failed PDF write by passing null
                                        // for both the directory and the name.
                                        if (path == null && fullFileName == null) {
                                            Toast.makeText(getContext(), "Could not generate PDF file in local file system. (ParcelFileDescriptor exception)", Toast.LENGTH_LONG).show();
                                        } else {
                                            File filePath = new File(path, fullFileName);
                                            // The authority string must match the FileProvider
                                            // authority declared in the manifest, otherwise
                                            // getUriForFile throws. The read-grant flag below lets
                                            // the chosen app open the content URI.
                                            Uri uri = FileProvider.getUriForFile(requireActivity(), "com.obvolor.app.obvolor", filePath);
                                            // The later setType call replaces the earlier one, so
                                            // the chooser is offered application/pdf.
                                            Intent shareIntent = ShareCompat.IntentBuilder.from(getActivity())
                                                    .setType("text/plain")
                                                    .setSubject(finalreportEmailObject)
                                                    .setStream(uri)
                                                    .setType("application/pdf")
                                                    .setChooserTitle("Title")
                                                    .createChooserIntent()
                                                    .addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT)
                                                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                            getActivity().startActivity(shareIntent);
                                        }
                                    }
                                });
                            } else {
                                Console.error("FILE_NULL", "File directory is null");
                            }
                        } else {
                            Console.warn("CRITICAL_ISSUE", "context is null. Shearing cannot be performed");
                        }
                    }
                });

                if (appName.equals("GUGA")) {
                    if (reportIds.length == 1) {
                        // the combined rendering of
                        reportUrl = GUGA_REPORT_COMBINED_PAGES;
                        Console.warn("", "AFTER reportUrl:" + reportUrl);
                    }
                }
                // manipulate the report
                update(reportIds, webView);
            } else {
                Console.warn("EXCEPTION_IN_SHARING_REPORT", "no reports selected");
            }
        }
    };

    private View.OnClickListener nextPageListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Console.warn("", "nextPageListener.OnClick");

            // Get the report ids from the parent activity
            String[] reportIds = getReportIdsFromActivity();

            // pass the ids, the json and the webView, since the
            // pageNumber is already updated from the onViewPagerAdapter the parameter hasn't
            // been passed to the update method that the end does it internally

            if (reportIds != null) {
                // pageNumber is zero-based while the URL page is one-based. Index 0 shows page=1,
                // 1 shows page=2 and 2 shows page=3. Next moves 0 to 1 with scrolling off, and 1
                // to 2 with scrolling on. Any other value only logs and reloads the current URL.
                switch (pageNumber) {
                    case 0:
                        //!!!!!!!!!!! since this is only at the very beginning
                        setWebViewParameters(GUGA_REPORT_URL_PAGE_2, false, 0 + 1);
                        break;
                    case 1:
                        setWebViewParameters(GUGA_REPORT_URL_PAGE_3, true, 1 + 1);
                        break;
                    default:
                        Console.warn("SHOW_REPORT_FRAGMENT", "nextPageListener cannot determine the appropriate page number" + pageNumber);
                }

                // manipulate the report
                update(reportIds, webView);

                // Update webview
                webView.setWebViewClient(new CustomWebViewClient("right", getActivity(), pageNumber));
            } else {
                Console.error("", "UNEXPECTED_CONDITION report ids could not be retrieved from the parent action");
            }
        }
    };

    private View.OnClickListener previousPageListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Console.warn("", "previousPageListener.OnClick");

            // Get the report ids from the parent activity
            String[] reportIds = getReportIdsFromActivity();


            // pass the ids, the json and the webView, since the
            // pageNumber is already updated from the onViewPagerAdapter the parameter hasn't
            // been passed to the update method that the end does it internally
            if (reportIds != null) {
                // Previous moves 2 to 1 (page=2, scrollable) and 1 to 0 (page=1, not scrollable).
                // At index 0 nothing changes except a warning and a reload of the current URL.
                switch (pageNumber) {
                    case 2:
                        setWebViewParameters(GUGA_REPORT_URL_PAGE_2, true, 2 - 1);
                        break;
                    case 1:
                        setWebViewParameters(GUGA_REPORT_URL_PAGE_1, false, 1 - 1);
                        break;
                    default:
                        Console.warn("", "SHOW_REPORT_FRAGMENT: nextPageListener cannot determine the appropriate page number" + pageNumber);
                }
                // manipulate the report
                Console.debug("", "calling update() from A5");
                update(reportIds, webView);

                // Update webview
                webView.setWebViewClient(new CustomWebViewClient("right", getActivity(), pageNumber));
            } else {
                Console.error("UNEXPECTED_CONDITION", "report ids could not be retrieved because they could not be retrieved from the parent action");
            }
        }
    };

    private void initFABs() {
        this.reportPrintFAB = (FloatingActionButton) rootview.findViewById(R.id.reportPrintFAB);
        if (this.reportPrintFAB != null)
            this.reportPrintFAB.setOnClickListener(this.reportPrintListener);
        else
            Console.error("", "reportPrintFAB could not be found");

        // The JSON share button is hidden and gets no listener.
        FloatingActionButton reportJsonShareFAB = rootview.findViewById(R.id.reportJsonShareFAB);
        if (reportJsonShareFAB != null)
            reportJsonShareFAB.setVisibility(View.GONE);
        else
            Console.error("", "reportShareFAB could not be found");

        this.reportShareFAB = (FloatingActionButton) rootview.findViewById(R.id.reportShareFAB);
        if (this.reportShareFAB != null)
            this.reportShareFAB.setOnClickListener(this.reportShareListener);
        else
            Console.error("", "reportShareFAB could not be found");

        this.nextPageFAB = (FloatingActionButton) rootview.findViewById(R.id.nextPageFAB);
        if (this.nextPageFAB != null)
            this.nextPageFAB.setOnClickListener(this.nextPageListener);
        else
            Console.error("", "nextPageFAB could not be found");

        this.previousPageFAB = (FloatingActionButton) rootview.findViewById(R.id.previousPageFAB);
        if (this.previousPageFAB != null)
            this.previousPageFAB.setOnClickListener(this.previousPageListener);
        else
            Console.error("", "previousPageFAB could not be found");
    }

    /**
     * sets FABs visibility to GONE.
     */
    private void hideFABs() {
        Console.info("", "FABs have been set to GONE");
        this.reportShareFAB.setVisibility(View.GONE);
        this.reportPrintFAB.setVisibility(View.GONE);
        this.nextPageFAB.setVisibility(View.GONE);
        this.previousPageFAB.setVisibility(View.GONE);
    }

    private void showPrintAndSharingFABs() {
        Console.info("", "showPrintAndSharingFABs() called");
        if (this.reportShareFAB != null) {
            // Either way the button ends up VISIBLE. The check only skips the call when it already
            // is.
            if (this.reportShareFAB.getVisibility() == View.GONE || this.reportShareFAB.getVisibility() == View.INVISIBLE)
                this.reportShareFAB.setVisibility(View.VISIBLE);
        } else
            Console.warn("", "reportShareFAB is NULL");
        if (this.reportPrintFAB != null) {
            if (this.reportPrintFAB.getVisibility() == View.GONE || this.reportPrintFAB.getVisibility() == View.INVISIBLE)
                this.reportPrintFAB.setVisibility(View.VISIBLE);
        } else
            Console.warn("", "reportPrintFAB is NULL");
    }

    private void hideAllNavigationFABs() {
        Console.info("", "hideAllNavigationFABs() called");
        this.nextPageFAB.setVisibility(View.GONE);
        this.previousPageFAB.setVisibility(View.GONE);
    }

    private void showAllNavigationFABs() {
        Console.info("", "showAllNavigationFABs() called");
        this.nextPageFAB.setVisibility(View.VISIBLE);
        this.previousPageFAB.setVisibility(View.VISIBLE);
    }

    private void showFirstPageNavigationFABs() {
        Console.info("", "showFirstPageNavigationFABs() called");
        // INVISIBLE still reserves the button's space in the layout, unlike GONE.
        this.previousPageFAB.setVisibility(View.INVISIBLE);
        this.nextPageFAB.setVisibility(View.VISIBLE);
    }

    private void showLastPageNavigationFABs() {
        Console.info("", "showLastPageNavigationFABs() called");
        this.previousPageFAB.setVisibility(View.VISIBLE);
        this.nextPageFAB.setVisibility(View.INVISIBLE);
    }

    /**
     * Defines the JavaScriptInterfaceCommunication class which serves the
     * communication from javascript to Android
     */
    public class JavaScriptInterfaceCommunication {
        String data;
        String logo;

        JavaScriptInterfaceCommunication(String payload) {
            Console.log("", "JS_DATA " + payload);
            this.data = payload;
        }

        @JavascriptInterface
        public String getFromAndroid() {
            return this.data;
        }

        @JavascriptInterface
        public String getLogoFromAndroid() {
            // read from the account when the page first asks for it
            if (this.logo == null) {
                this.logo = accountLogo();
            }
            return this.logo;
        }
    }

    /**
     * Returns an empty string when the account has no logo bitmap. Otherwise it returns the logo
     * as a JPEG at quality 70, Base64-encoded on a single line with no line breaks.
     */
    private String accountLogo() {
        String logo;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        Bitmap accountLogoBM = DatabaseInteraction.getAccountLogoBitMap(DatabaseInteraction.getAccountId());
        if (accountLogoBM == null) {
            logo = "";
        } else {
            accountLogoBM.compress(Bitmap.CompressFormat.JPEG, 70, baos);
            byte[] imageBytes = baos.toByteArray();
            logo = Base64.encodeToString(imageBytes, Base64.NO_WRAP);
        }
        return logo;
    }
}
