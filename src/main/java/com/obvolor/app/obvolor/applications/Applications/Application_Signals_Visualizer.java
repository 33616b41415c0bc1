/*
 * Describes a signal-visualizer entry whose name, description and labels come from string
 * resources. Its first action starts SignalVisualizerActivity tagged SIGNAL_VISUALIZER, with -1
 * under the NBRPHYSILOGSREQUIRED key. Its second action starts ReportDisplay tagged RUNUP. The
 * third and fourth intents are null and only button 0 is visible. getAppName returns RUNUP, not
 * SIGNAL_VISUALIZER, so the app name matches the report intent's tag but not the first intent's.
 */
package com.obvolor.app.obvolor.applications.Applications;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.obvolor.app.obvolor.MainApplication;
import com.obvolor.app.obvolor.R;
import com.obvolor.app.obvolor.applications.Measure.SignalVisualizerActivity;
import com.obvolor.app.obvolor.applications.Report.ReportDisplay;

public class Application_Signals_Visualizer extends ApplicationObvoLor {

    public Application_Signals_Visualizer() {
    }

    @Override
    public String getName() {
        return  MainApplication.getContext().getResources().getString(R.string.signal_visualizer);
    }

    @Override
    public String getDescription() {
        return  MainApplication.getContext().getResources().getString(R.string.signal_visualizer_description);
    }

    @Override
    public Intent getIntentForTargetActivity_1(Activity sourceActivity) {
        // Builds an explicit Intent with the source activity as Context, so it needs a live
        // Activity.
        Intent intent = new Intent(sourceActivity, SignalVisualizerActivity.class);
        intent.putExtra("com.obvolor.app.obvolor.appAction_1.activity.appName",  "SIGNAL_VISUALIZER");
        // Passes -1 where Application_Log and SuricatActivity pass 1 under the same key;
        // SignalVisualizerActivity decides how -1 is read.
        intent.putExtra("com.obvolor.app.obvolor.NBRPHYSILOGSREQUIRED",   -1);
        return intent;
    }

    @Override
    public Intent getIntentForTargetActivity_2(Activity sourceActivity) {
        Intent intent = new Intent(sourceActivity, ReportDisplay.class);
        // Reports open under RUNUP rather than SIGNAL_VISUALIZER, the same tag the log entries use
        // for ReportDisplay.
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
        return  MainApplication.getContext().getResources().getString(R.string.visualize_signals);
    }

    @Override
    public String getSecondActionName() {
        // All three named actions read the visualize_signals resource, so their labels are
        // identical.
        return MainApplication.getContext().getResources().getString(R.string.visualize_signals);
    }

    @Override
    public String getThirdActionName() {
        return MainApplication.getContext().getResources().getString(R.string.visualize_signals);
    }

    @Override
    public String getForthActionName() {
        // Returns null, unlike the three other labels, which are resource strings.
        return null;
    }

    @Override
    public int getImage() {
        // Its own signal_visualizer_bg drawable, distinct from the images of the other entries.
        return R.drawable.signal_visualizer_bg;
    }


    @Override
    public String getAppName() {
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
