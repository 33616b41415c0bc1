/*
 * Builds a log entry whose name and description come from the log and log_description resources,
 * and whose three labels come from record_measure, all through MainApplication's context. The
 * first action starts FileStreamActivity carrying the app name RUNUP and the int 1 under
 * NBRPHYSILOGSREQUIRED. The second starts ReportDisplay with RUNUP only. The other two intents and
 * the fourth label are null. Only button 0 is visible.
 */
package com.obvolor.app.obvolor.applications.Applications;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.obvolor.app.obvolor.MainApplication;
import com.obvolor.app.obvolor.R;
import com.obvolor.app.obvolor.applications.Measure.FileStreamActivity;
import com.obvolor.app.obvolor.applications.Report.ReportDisplay;

/**
 * Extends ApplicationObvoLor, not Activity; it matches Application_Log in name, description,
 * intents and buttons and differs only in its image.
 */
public class SuricatActivity extends ApplicationObvoLor {

    /**
     * Holds no fields, so every getter computes its value on each call.
     */
    public SuricatActivity() {

    }

    @Override
    public String getName() {
        return  MainApplication.getContext().getResources().getString(R.string.log);
    }

    @Override
    public String getDescription() {
        return  MainApplication.getContext().getResources().getString(R.string.log_description);
    }

    @Override
    public Intent getIntentForTargetActivity_1(Activity sourceActivity) {
        // The source activity is the Context of this explicit Intent, so it must be a live
        // Activity.
        Intent intent = new Intent(sourceActivity, FileStreamActivity.class);
        // The key must match, character for character, the key the receiving activity reads. RUNUP
        // equals what getAppName returns.
        intent.putExtra("com.obvolor.app.obvolor.appAction_1.activity.appName",  "RUNUP");
        // Sends the int 1, the same as Application_Log, where Application_Signals_Visualizer sends
        // -1.
        intent.putExtra("com.obvolor.app.obvolor.NBRPHYSILOGSREQUIRED",   1);
        return intent;
    }

    @Override
    public Intent getIntentForTargetActivity_2(Activity sourceActivity) {
        Intent intent = new Intent(sourceActivity, ReportDisplay.class);
        // The report intent carries only the app name, with no count extra.
        intent.putExtra("com.obvolor.app.obvolor.appAction_1.activity.appName",  "RUNUP");
        return intent;
    }

    @Override
    public Intent getIntentForTargetActivity_3(Activity sourceActivity) {
        return null;
    }

    @Override
    public Intent getIntentForTargetActivity_4(Activity sourceActivity) {
        return null;
    }

    @Override
    public String getFirstActionName() {
        return  MainApplication.getContext().getResources().getString(R.string.record_measure);
    }

    @Override
    public String getSecondActionName() {
        return MainApplication.getContext().getResources().getString(R.string.record_measure);
    }

    @Override
    public String getThirdActionName() {
        // All three named actions use record_measure, so their labels are identical.
        return MainApplication.getContext().getResources().getString(R.string.record_measure);
    }

    @Override
    public String getForthActionName() {
        // Returns null rather than a resource string for the fourth label.
        return null;
    }

    @Override
    public int getImage() {
        // Uses log_bg, whereas Application_Log uses ic_file_download_black_48px.
        return R.drawable.log_bg;
    }


    @Override
    public String getAppName() {
        // This is the same RUNUP literal that both intents carry in their app-name extra.
        return "RUNUP";
    }

    @Override
    public String getBuyLink() {
        return "https://store.example/";
    }

    @Override
    public int getButton0Visibility() {
        // Only button 0 is shown; 1, 2 and 3 are removed from the layout.
        return View.VISIBLE;
    }

    @Override
    public int getButton1Visibility() {
        // Buttons 1 to 3 return View.GONE, so they take no layout space.
        return View.GONE;
    }

    @Override
    public int getButton2Visibility() {
        return View.GONE;
    }

    @Override
    public int getButton3Visibility() {
        return View.GONE;
    }

}
