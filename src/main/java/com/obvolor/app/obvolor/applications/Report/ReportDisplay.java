/*
 * Reads the application name and an optional subject filter from the intent, then fills the list
 * from the user's valid report ids of that application. Reports the user already holds are added
 * at once; the others are fetched by id and added once the server's answer is parsed on the UI
 * thread. Each add re-applies the filter and rebinds the list. A row opens its report, and the
 * compare button first shows check boxes, then opens the checked reports; openReports records the
 * ids in reportIds, which getReportIds returns.
 */
package com.obvolor.app.obvolor.applications.Report;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.Toast;

import com.obvolor.app.obvolor.AppKeysAndIds;
import com.obvolor.app.obvolor.Data.Report.Report;
import com.obvolor.app.obvolor.Data.Report.ReportController;
import com.obvolor.app.obvolor.Data.Server.AsyncResponse;
import com.obvolor.app.obvolor.Data.Server.ServerInteraction;
import com.obvolor.app.obvolor.MainApplication;
import com.obvolor.app.obvolor.R;
import com.obvolor.app.obvolor.applications.Utilities.Console;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the user's reports of one application (GUGA or RUNUP), filtered by a subject's name when
 * one is given, and opens one report or compares up to COMPARISONREPORTMAX of them: in portrait
 * through ShowReportActivity, in landscape in the ShowReportFragment beside the list.
 */
public class ReportDisplay extends FragmentActivity {

    private String appName;
    private String filter;

    // the ids of the reports shown now
    private String[] reportIds = new String[0];

    private RecyclerView recyclerView;
    private ReportAdapter adapter;
    private Button compareButton;
    /**
     * Only set to true here, by the first compare tap; afterwards the list stays in check box
     * mode.
     */
    private boolean comparing = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.report_list);

        appName = getIntent().getStringExtra(AppKeysAndIds.APP_NAME);
        filter = getIntent().getStringExtra(AppKeysAndIds.REPORTFILTER);

        adapter = new ReportAdapter(new ArrayList<Report>());
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
        // a click on a row opens its report
        recyclerView.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(View view) {
                view.setOnClickListener(rowClickListener);
            }

            @Override
            public void onChildViewDetachedFromWindow(View view) {
            }
        });

        compareButton = (Button) findViewById(R.id.compare_reports);
        compareButton.setOnClickListener(compareListener);

        // in landscape the report is shown beside the list
        if (isLandscape() && savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.report_fragment, new ShowReportFragment()).commit();
        }

        // the reports the user already holds are shown at once, the others are fetched
        List<JSONObject> validIds = appName.equals("GUGA") ? MainApplication.user.validGaitReportIds : MainApplication.user.validRunReportIds;
        for (JSONObject validId : validIds) {
            String id = validId.optString("id");
            Report report = MainApplication.user.getReport(appName, id);
            if (report != null) {
                addReport(report);
            } else {
                // The answer comes back through reportReceived.
                ServerInteraction.getReportWithId(id, reportReceived);
            }
        }
    }

    public String getAppName() {
        return appName;
    }

    public String[] getReportIds() {
        return reportIds;
    }

    private boolean isLandscape() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    private void addReport(Report report) {
        adapter.add(report);
        // Reapplied after every add so reports fetched later are filtered too.
        if (filter != null) {
            adapter.setFilter(filter);
        }
        adapter.notifyDataSetChanged();
    }

    // runs on a background thread: the report is parsed and kept by the user on the UI thread
    private final AsyncResponse reportReceived = new AsyncResponse() {
        @Override
        public void processFinish(final Object output) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A null answer is logged and the list is left unchanged.
                    if (output == null) {
                        Console.error("REPORT_NOT_RETRIEVED", "no answer from the server");
                        return;
                    }
                    // The answer is parsed as a gait report for "GUGA", otherwise as a run report;
                    // a report that fails to parse is not added.
                    Report report = appName.equals("GUGA")
                            ? ReportController.retrievedSingleGaitReport((String) output)
                            : ReportController.retrievedSingleRunReport((String) output);
                    if (report != null) {
                        addReport(report);
                    }
                }
            });
        }
    };

    private void openReports(String[] ids) {
        // Stored before either path so getReportIds returns the ids being shown.
        reportIds = ids;
        if (isLandscape()) {
            ShowReportFragment fragment = (ShowReportFragment) getSupportFragmentManager().findFragmentById(R.id.report_fragment);
            // Relies on the ShowReportFragment added to R.id.report_fragment in onCreate.
            fragment.update(ids, (WebView) findViewById(R.id.webViewReport));
        } else {
            Intent intent = new Intent(this, ShowReportActivity.class);
            intent.putExtra(AppKeysAndIds.INTENTREPORTIDS, ids);
            intent.putExtra(AppKeysAndIds.INTENTAPPNAME, appName);
            startActivity(intent);
        }
    }

    private final View.OnClickListener rowClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The view's adapter position picks the id of that row's report.
            openReports(new String[]{adapter.getId(recyclerView.getChildAdapterPosition(view))});
        }
    };

    // the first click shows the check boxes, the next ones open the checked reports
    private final View.OnClickListener compareListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (!comparing) {
                comparing = true;
                adapter.changeCheckBoxVisibility();
                adapter.notifyDataSetChanged();
                compareButton.setText(R.string.open_checked_reports);
                return;
            }
            String[] ids = adapter.getCheckedReportIds();
            // With none checked, or more than the maximum, a toast names the maximum and nothing
            // opens; a single checked report opens as a row click would.
            if (ids.length == 0 || ids.length > AppKeysAndIds.COMPARISONREPORTMAX) {
                Toast.makeText(ReportDisplay.this, getString(R.string.compare_reports_count, AppKeysAndIds.COMPARISONREPORTMAX), Toast.LENGTH_LONG).show();
            } else {
                openReports(ids);
            }
        }
    };
}
