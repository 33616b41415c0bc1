/*
 * Describes the gait analysis entry in the app list by overriding every abstract member of
 * ApplicationObvoLor with fixed values. Only buttons 0 and 1 are VISIBLE, and they match the two
 * actions that build intents: action 1 opens WalkingActivity and action 2 opens ReportDisplay,
 * each tagged with the app name "GUGA". Actions 3 and 4 return null, and their buttons are GONE.
 * Action labels are read from string resources through MainApplication's context, so that context
 * must be ready before a label is read.
 */
package com.obvolor.app.obvolor.applications.Applications;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.obvolor.app.obvolor.MainApplication;
import com.obvolor.app.obvolor.R;
import com.obvolor.app.obvolor.applications.Measure.WalkingActivity;
import com.obvolor.app.obvolor.applications.Report.ReportDisplay;

/**
 * GUGA specific definition.
 */
public class Application_GUGA extends ApplicationObvoLor {
    public Application_GUGA(){
        super();
    }


    /**
     * Same text as the appName extra put into both intents below.
     */
    @Override
    public String getAppName() {return "GUGA";}

    @Override
    public String getName() {
        return "Gait Analysis";
    }

    @Override
    public int getImage() {
        return R.drawable.card_guga_bg;
    }

    @Override
    public String getDescription() {return "Walking stride assessment based on spatio-temporal features";}

    @Override
    public String getBuyLink() {return "https://store.example/";}

    @Override
    public int getButton0Visibility() {return View.VISIBLE;}

    @Override
    public int getButton1Visibility() {return View.VISIBLE;}

    @Override
    public int getButton2Visibility() {return View.GONE;}

    @Override
    public int getButton3Visibility() {return View.GONE;}

    /**
     * Passes 1 under the NBRPHYSILOGSREQUIRED key; RunUp passes 2 and RTK passes -1.
     */
    @Override
    public Intent getIntentForTargetActivity_1(Activity actualActivity) {
        Intent intent = new Intent(actualActivity, WalkingActivity.class);
        intent.putExtra("com.obvolor.app.obvolor.appAction_1.activity.appName", "GUGA");
        intent.putExtra("com.obvolor.app.obvolor.NBRPHYSILOGSREQUIRED", 1);
        return intent;
    }

    @Override
    public Intent getIntentForTargetActivity_2(Activity actualActivity) {
        Intent intent = new Intent(actualActivity, ReportDisplay.class);
        intent.putExtra("com.obvolor.app.obvolor.appAction_1.activity.appName", "GUGA");
        return intent;
    }

    /**
     * No third action here: the null intent pairs with getButton2Visibility returning GONE.
     */
    @Override
    public Intent getIntentForTargetActivity_3(Activity actualActivity) {
        return null;
    }

    @Override
    public Intent getIntentForTargetActivity_4(Activity actualActivity) {
        return null;
    }

    /**
     * Resolved from MainApplication's context on each call, so the label follows whatever
     * resources are active at that moment.
     */
    @Override
    public String getFirstActionName() {
        return MainApplication.getContext().getResources().getString(R.string.guga_measure);
    }

    @Override
    public String getSecondActionName() {
        return MainApplication.getContext().getResources().getString(R.string.guga_report);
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
