/*
 * Describes the running analysis entry in the same shape as the gait entry. Buttons 0 and 1 are
 * VISIBLE: action 1 opens RunupActivity and action 2 opens ReportDisplay, both tagged "RUNUP".
 * Actions 3 and 4 return null, and buttons 2 and 3 are GONE. It differs from the gait entry by
 * passing 2 under the NBRPHYSILOGSREQUIRED key, and by its image and literal texts.
 */
package com.obvolor.app.obvolor.applications.Applications;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.obvolor.app.obvolor.MainApplication;
import com.obvolor.app.obvolor.R;
import com.obvolor.app.obvolor.applications.Measure.RunupActivity;
import com.obvolor.app.obvolor.applications.Report.ReportDisplay;

/**
 * RunUp specific definition.
 */
public class Application_RunUp extends ApplicationObvoLor {
    public Application_RunUp(){
        super();
    }


    /**
     * Same text as the appName extra put into both intents below.
     */
    @Override
    public String getAppName() {return "RUNUP";}

    @Override
    public String getName() {
        return "Running Analysis";
    }

    @Override
    public int getImage() {
        return R.drawable.card_running_bg;
    }

    @Override
    public String getDescription() {return "Running stride assesment based on spatio-temporal features";}

    @Override
    public String getBuyLink() {return "https://store.example/";}

    @Override
    public int getButton0Visibility() {
        return View.VISIBLE;
    }

    @Override
    public int getButton1Visibility() {
        return View.VISIBLE;
    }

    @Override
    public int getButton2Visibility() {
        return View.GONE;
    }

    @Override
    public int getButton3Visibility() {
        return View.GONE;
    }

    @Override
    public Intent getIntentForTargetActivity_1(Activity actualActivity) {
        Intent intent = new Intent(actualActivity, RunupActivity.class);
        intent.putExtra("com.obvolor.app.obvolor.appAction_1.activity.appName", "RUNUP");
        // 2 here, against 1 for GUGA; in this entry only the measurement intent carries this key.
        intent.putExtra("com.obvolor.app.obvolor.NBRPHYSILOGSREQUIRED", 2);
        return intent;
    }

    @Override
    public Intent getIntentForTargetActivity_2(Activity actualActivity) {
        // ReportDisplay is also GUGA's second target, and the appName extra is the only thing that
        // differs between the two intents.
        Intent intent = new Intent(actualActivity, ReportDisplay.class);
        intent.putExtra("com.obvolor.app.obvolor.appAction_1.activity.appName", "RUNUP");
        return intent;
    }

    /**
     * The null intent pairs with getButton2Visibility returning GONE.
     */
    @Override
    public Intent getIntentForTargetActivity_3(Activity actualActivity) {
        return null;
    }

    @Override
    public Intent getIntentForTargetActivity_4(Activity actualActivity) {
        return null;
    }

    @Override
    public String getFirstActionName() {
        return MainApplication.getContext().getResources().getString(R.string.runup_measure);
    }

    @Override
    public String getSecondActionName() {
        return MainApplication.getContext().getResources().getString(R.string.runup_report);
    }

    @Override
    public String getThirdActionName() {
        return MainApplication.getContext().getResources().getString(R.string.view_reports);
    }

    @Override
    public String getForthActionName() {
        return MainApplication.getContext().getResources().getString(R.string.rtk_remotecontrol);
    }
}
