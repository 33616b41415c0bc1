package com.obvolor.app.obvolor.applications.Report;

import android.support.v4.app.FragmentActivity;

// SKELETON: to be written (issue 10)
public class ReportDisplay extends FragmentActivity {
    public String getAppName() {
        return null;
    }

    public String[] getReportIds() {
        return new String[0];
    }
}
