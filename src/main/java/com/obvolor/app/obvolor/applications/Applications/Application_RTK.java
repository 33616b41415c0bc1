/*
 * Describes the research toolkit entry, where all four buttons are VISIBLE and every action builds
 * an intent. Action 1 opens FileStreamActivity, action 2 opens SignalVisualizerActivity, action 3
 * opens ConfigurationActivity and action 4 opens RemoteControlActivity. Each intent carries an
 * appName extra and -1 under the NBRPHYSILOGSREQUIRED key. Unlike the other entries, the
 * description is also read from string resources through MainApplication's context, not only the
 * action labels, so that context must exist before getDescription is called.
 */
package com.obvolor.app.obvolor.applications.Applications;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.obvolor.app.obvolor.MainApplication;
import com.obvolor.app.obvolor.R;
import com.obvolor.app.obvolor.applications.Measure.FileStreamActivity;
import com.obvolor.app.obvolor.applications.Measure.RTK.ConfigurationActivity;
import com.obvolor.app.obvolor.applications.Measure.SignalVisualizerActivity;
import com.obvolor.app.obvolor.applications.RemoteControlActivity;

/**
 * RTK specific definition.
 */
public class Application_RTK extends ApplicationObvoLor {

    public Application_RTK(){
        super();

    }


    @Override
    public String getAppName() {return "RTK";}

    @Override
    public String getName() {
        return "Research Toolkit";
    }

    @Override
    public int getImage() {
        return R.drawable.card_rtk_bg;
    }

    /**
     * Read from resources on each call, unlike the literal descriptions of the GUGA and RunUp
     * entries.
     */
    @Override
    public String getDescription() {
        return  MainApplication.getContext().getResources().getString(R.string.rtk_description);
    }

    @Override
    public String getBuyLink() {return "https://store.example/";}

    @Override
    public int getButton0Visibility() {return View.VISIBLE;}

    @Override
    public int getButton1Visibility() {return View.VISIBLE;}

    @Override
    public int getButton2Visibility() {return View.VISIBLE;}

    @Override
    public int getButton3Visibility() {return View.VISIBLE;}

    /**
     * The appName extra here is "LOG", not this entry's "RTK"; action 4 sends the same value.
     */
    @Override
    public Intent getIntentForTargetActivity_1(Activity actualActivity) {
        Intent intent = new Intent(actualActivity, FileStreamActivity.class);
        intent.putExtra("com.obvolor.app.obvolor.appAction_1.activity.appName", "LOG");
        // All four actions of this entry pass -1 here, while GUGA and RunUp pass the positive
        // counts 1 and 2.
        intent.putExtra("com.obvolor.app.obvolor.NBRPHYSILOGSREQUIRED", -1);
        return intent;
    }

    @Override
    public Intent getIntentForTargetActivity_2(Activity actualActivity) {
        Intent intent = new Intent(actualActivity, SignalVisualizerActivity.class);
        intent.putExtra("com.obvolor.app.obvolor.appAction_1.activity.appName", "SIGNAL_VISUALIZER");
        intent.putExtra("com.obvolor.app.obvolor.NBRPHYSILOGSREQUIRED", -1);
        return intent;
    }

    @Override
    public Intent getIntentForTargetActivity_3(Activity actualActivity) {
        // Only this action tags its intent with "RTK", the value returned by getAppName.
        Intent intent = new Intent(actualActivity, ConfigurationActivity.class);
        intent.putExtra("com.obvolor.app.obvolor.appAction_1.activity.appName", "RTK");
        intent.putExtra("com.obvolor.app.obvolor.NBRPHYSILOGSREQUIRED", -1);
        return intent;
    }

    @Override
    public Intent getIntentForTargetActivity_4(Activity actualActivity) {
        Intent intent = new Intent(actualActivity, RemoteControlActivity.class);
        intent.putExtra("com.obvolor.app.obvolor.appAction_1.activity.appName", "LOG");
        intent.putExtra("com.obvolor.app.obvolor.NBRPHYSILOGSREQUIRED", -1);
        return intent;
    }

    /**
     * Each label sits at the same position as an intent method: the first label goes with
     * getIntentForTargetActivity_1, and so on.
     */
    @Override
    public String getFirstActionName() {
        return MainApplication.getContext().getResources().getString(R.string.rtk_measure);
    }

    @Override
    public String getSecondActionName() {
        return MainApplication.getContext().getResources().getString(R.string.rtk_visualize);
    }

    @Override
    public String getThirdActionName() {
        return MainApplication.getContext().getResources().getString(R.string.rtk_configure);
    }

    @Override
    public String getForthActionName() {
        return MainApplication.getContext().getResources().getString(R.string.rtk_remotecontrol);
    }
}
