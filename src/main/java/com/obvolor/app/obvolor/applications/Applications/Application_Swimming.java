/*
 * Supplies most values of a "Swimming" entry as a base for subclasses: a literal name and
 * description, null for all four target intents, three labels from resources, the applicationbg
 * image and View.GONE for buttons 0 to 2. Its getters read no fields, so each subclass instance
 * returns these same values unless it overrides them.
 */
package com.obvolor.app.obvolor.applications.Applications;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.obvolor.app.obvolor.MainApplication;
import com.obvolor.app.obvolor.R;

/**
 * Abstract, so it cannot be created directly; getForthActionName and getButton3Visibility are not
 * overridden here and come from ApplicationObvoLor or a subclass.
 */
public abstract class Application_Swimming extends ApplicationObvoLor {

    /**
     * Runs only through super() from a concrete subclass, and it sets nothing.
     */
    public Application_Swimming() {
    
    }

    @Override
    public String getName() {
        return  "Swimming";
    }

    @Override
    public String getDescription() {
        return "To be able to fly like Michel Phelps! VisualizationData is the only device than has been proven scientifically to increase your time. All loser in Olympics RIO 2016 weren't wearing a PHYISLOG !";
    }

    @Override
    public Intent getIntentForTargetActivity_1(Activity sourceActivity) {
        // All four target intents return null, as in Application_Daily and Application_SitToStand.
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
        return MainApplication.getContext().getResources().getString(R.string.new_measure);
    }

    @Override
    public String getSecondActionName() {
        return MainApplication.getContext().getResources().getString(R.string.view_reports);
    }

    @Override
    public String getThirdActionName() {
        // Reuses view_reports from the second action, so both labels read alike.
        return MainApplication.getContext().getResources().getString(R.string.view_reports);
    }
    @Override
    public int getImage() {
        return R.drawable.applicationbg;
    }

    @Override
    public String getAppName() {
        // Returns the same NO_APP_Name marker as Application_Daily and Application_SitToStand.
        return "NO_APP_Name";
    }

    @Override
    public String getBuyLink() {
        return "https://store.example/";
    }

    @Override
    public int getButton0Visibility() {
        // View.GONE removes the button from the layout rather than only hiding it.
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

}
