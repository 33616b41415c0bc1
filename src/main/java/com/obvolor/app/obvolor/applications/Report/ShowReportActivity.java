package com.obvolor.app.obvolor.applications.Report;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.obvolor.app.obvolor.R;
import com.obvolor.app.obvolor.applications.Utilities.Console;

public class ShowReportActivity extends FragmentActivity {

    private String appName;

    private String[] reportIds;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Where the report_portrait_only resource is true, the screen is locked to portrait.
        if(getResources().getBoolean(R.bool.report_portrait_only))
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Where landscape is allowed, an activity that starts in landscape closes at once instead
        // of showing the report (the list shows it beside itself). Where the screen is locked to
        // portrait, it is turned to portrait and shows the report.
        if (!getResources().getBoolean(R.bool.report_portrait_only)
                && this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            this.finish();
            return;
        }

        // Both extras are required: a missing bundle or id array throws here. The keys must match
        // the sender's strings exactly, spelling included.
        reportIds = getIntent().getExtras().getStringArray("com.obvolor.app.gaituop.intent.reportsIds");
        Console.debug("reportIds", Integer.toString(reportIds.length));
        appName = getIntent().getExtras().getString("com.obvolor.app.gaituop.intent.appName");

        ShowReportFragment showReportFragment = new ShowReportFragment();
        android.support.v4.app.FragmentManager fragmentManager = getSupportFragmentManager();
        // commit() only schedules the transaction, so the report_fragment container set by
        // setContentView exists by the time it runs.
        fragmentManager.beginTransaction().replace(R.id.report_fragment, showReportFragment).commit();
        setContentView(R.layout.report_display);
    }

    public String getAppName() {
        return appName;
    }

    public String[] getReportIds() {
        return reportIds;
    }
}
