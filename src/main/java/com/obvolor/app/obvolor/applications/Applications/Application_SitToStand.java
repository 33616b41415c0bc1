/*
 * Describes a "Sit to Stand" entry with a literal name and description and labels for three
 * actions taken from string resources. Every target-intent getter and getForthActionName return
 * null, and all four button getters return View.GONE. Apart from the name, the description and the
 * fourth label, its values match Application_Daily's.
 */
package com.obvolor.app.obvolor.applications.Applications;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.obvolor.app.obvolor.MainApplication;
import com.obvolor.app.obvolor.R;

/**
 * No button is shown, as every target intent is null.
 */
public class Application_SitToStand extends ApplicationObvoLor {

    /**
     * Holds no fields, so there is nothing to set up here.
     */
    public Application_SitToStand() {

    }

    @Override
    public String getName() {
        return  "Sit to Stand";
    }

    @Override
    public String getDescription() {
        return "First step: you need to sit. Second step: you need to stand. Actually, everything is in the name, you stupid!";
    }

    @Override
    public Intent getIntentForTargetActivity_1(Activity sourceActivity) {
        return null;
    }

    @Override
    public Intent getIntentForTargetActivity_2(Activity sourceActivity) {
        return null;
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
        // Read through MainApplication's context on each call, so that context must be available
        // whenever the label is requested.
        return MainApplication.getContext().getResources().getString(R.string.new_measure);
    }

    @Override
    public String getSecondActionName() {
        return MainApplication.getContext().getResources().getString(R.string.view_reports);
    }

    @Override
    public String getThirdActionName() {
        // Reuses view_reports from the second action, so both labels show the same text.
        return MainApplication.getContext().getResources().getString(R.string.view_reports);
    }
    @Override
    public String getForthActionName() {
        // Returns null where Application_Daily returns the rtk_remotecontrol string, so callers
        // get no text for a fourth action.
        return null;
    }

    @Override
    public int getImage() {
        return R.drawable.applicationbg;
    }

    @Override
    public String getAppName() {
        // Returns the same NO_APP_Name marker as Application_Daily and Application_Swimming.
        return "NO_APP_Name";
    }

    @Override
    public String getBuyLink() {
        return "https://store.example/";
    }

    @Override
    public int getButton0Visibility() {
        // View.GONE takes no space in the layout, unlike View.INVISIBLE.
        return View.GONE;
    }

    @Override
    public int getButton1Visibility() {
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
