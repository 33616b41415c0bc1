/*
 * Shows an untitled instruction dialog that cannot be cancelled, with an image chosen by the type
 * of the hosting activity and by a portrait-only boolean resource. The stored HOWTO preference
 * from the activity's private preferences fills the checkbox. Pressing the button writes the
 * checkbox state back under the same key and dismisses the dialog. The preference is read and
 * written only through the activity's own preferences, and the dialog only shows and stores the
 * choice.
 */
package com.obvolor.app.obvolor.applications.Measure;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.obvolor.app.obvolor.R;
import com.obvolor.app.obvolor.applications.Measure.RTK.ConfigurationActivity;
import com.obvolor.app.obvolor.applications.Utilities.Console;

/**
 * A {@link DialogFragment} which contains the user instruction becore algorithm and sensor operations.
 */
public class HowToFragment extends DialogFragment {

    private View rootView;                                                                          //To get a reference to the layout
    private CheckBox doNotShowAgain;                                                                //User preference register if he wishes to see the How To before starting sensors
    private Button gotIt;                                                                           //Button to trigger action
    private SharedPreferences sharedPref;                                                           //Used to store user preference
    private SharedPreferences.Editor editor;                                                        //Used to make edits to the shared preferences

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.how_to, container, false);
        // Window features must be requested before the dialog's content is set, so the title bar
        // is removed here rather than later.
        this.getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        // These defaults apply to any host other than the two activity types checked below.
        Integer verticalRsc = R.drawable.help_howto_measure_all_vertical;
        Integer imgResource = R.drawable.howto_explained_02;

        if (getActivity() instanceof SignalVisualizerActivity) {
            verticalRsc = R.drawable.howto_visualize_all_vertical;
            imgResource = R.drawable.help_text_p5_data_visualizer_all;
        } else if (getActivity() instanceof ConfigurationActivity) {
            verticalRsc = R.drawable.help_howto_config_all_vertical;
            imgResource = R.drawable.help_text_p5_rtk_all;
        }

        // Portrait-only builds place the vertical image in an ImageView. Other builds set the wide
        // image as the background of how_to_image. A missing view only logs a warning and does not
        // throw.
        if (getResources().getBoolean(R.bool.report_portrait_only)) {
            ImageView howToImg = (ImageView) rootView.findViewById(R.id.how_to_vertical_img_receiver);
            if (howToImg != null) {
                if (verticalRsc != null) {
                    howToImg.setImageResource(verticalRsc);
                } else {
                    Console.warn("image resources", "IS NULL!");
                }
            } else {
                Console.warn("image view", "IS NULL!");
            }
        } else {
            View howToImg = rootView.findViewById(R.id.how_to_image);

            if (howToImg != null && imgResource != null) {
                //noinspection deprecation
                howToImg.setBackgroundResource(imgResource);
            } else {
                Console.log("view how_to_image", "IS NULL!");
            }
        }
        // Back and outside taps cannot close the dialog, so the gotIt button is the only way out.
        this.setCancelable(false);
        // Activity.getPreferences stores a separate file per activity class, so each host activity
        // keeps its own HOWTO flag.
        sharedPref = getActivity().getPreferences(Context.MODE_PRIVATE);
        editor = sharedPref.edit();
        doNotShowAgain = (CheckBox) rootView.findViewById(R.id.howTo_show);
        // Defaults to false when nothing was saved, so on first use the box starts unchecked.
        boolean hideHowTo = sharedPref.getBoolean("com.obvolor.app.obvolor.HOWTO", false);
        Console.log("HIDE_OR_NOT", Boolean.toString(hideHowTo));
        doNotShowAgain.setChecked(hideHowTo);
        gotIt = (Button) rootView.findViewById(R.id.howto_gotIt);
        gotIt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editor.putBoolean("com.obvolor.app.obvolor.HOWTO", doNotShowAgain.isChecked());
                // apply writes in the background, and the dismiss below does not wait for it.
                editor.apply();
                getDialog().dismiss();
            }
        });

        return rootView;
    }

}
