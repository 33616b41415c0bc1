/*
 * Describes a "Daily activity" entry by overriding each getter of ApplicationObvoLor with fixed
 * values. Its name and description are literal strings, while its four action labels are read from
 * string resources through MainApplication's context on each call, so that context must exist
 * before they are called. All four target-intent getters return null and all four button getters
 * return View.GONE, so none of its getters yields an Intent to start.
 */
package com.obvolor.app.obvolor.applications.Applications;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.obvolor.app.obvolor.MainApplication;
import com.obvolor.app.obvolor.R;

public class Application_Daily extends ApplicationObvoLor {

    /**
     * Holds no fields, so each getter builds its value afresh on every call.
     */
    public Application_Daily() {

    }

    @Override
    public String getName() {
        return  "Daily activity";
    }

    @Override
    public String getDescription() {
        return "Day by day, physilog improves your life!";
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
        // Looked up on every call rather than cached, so the text follows the resource for the
        // current configuration, such as the locale.
        return MainApplication.getContext().getResources().getString(R.string.new_measure);
    }

    @Override
    public String getSecondActionName() {
        return MainApplication.getContext().getResources().getString(R.string.view_reports);
    }

    @Override
    public String getThirdActionName() {
        // Uses the same view_reports resource as the second action, so both labels read alike.
        return MainApplication.getContext().getResources().getString(R.string.view_reports);
    }
    @Override
    public String getForthActionName() {
        // The fourth label comes from rtk_remotecontrol, while its intent is null and button 3 is
        // GONE.
        return MainApplication.getContext().getResources().getString(R.string.rtk_remotecontrol);
    }

    @Override
    public int getImage() {
        return R.drawable.applicationbg;
    }

    @Override
    public String getAppName() {
        // Returns the fixed marker NO_APP_Name, the same value Application_SitToStand and
        // Application_Swimming return.
        return "NO_APP_Name";
    }

    @Override
    public String getBuyLink() {
        return "https://store.example/";
    }

    @Override
    public int getButton0Visibility() {
        // View.GONE takes the button out of the layout, whereas View.INVISIBLE would keep its
        // space.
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
