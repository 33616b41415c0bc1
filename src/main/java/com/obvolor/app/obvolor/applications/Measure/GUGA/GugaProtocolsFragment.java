/*
 * Lets the user pick one of six gait-test protocols, add a free-text remark and confirm the
 * choice. Each protocol row's listener calls protocolsClickHandler. It moves the remark section
 * under that row, stores the protocol name, and reads from the activity's preferences whether that
 * protocol's info dialog is suppressed. OK passes protocol and remark to SignalVisualizerActivity,
 * opens GugaProtocolsInfo with the name unless suppressed, then dismisses. Dismissing without a
 * protocol backs out of the activity, unless the dialog was opened with the already-chosen flag
 * that GugaProtocolsInfo sets.
 */
package com.obvolor.app.obvolor.applications.Measure.GUGA;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.obvolor.app.obvolor.R;
import com.obvolor.app.obvolor.applications.Measure.SignalVisualizerActivity;

public class GugaProtocolsFragment extends DialogFragment {
    private LinearLayout protocolsLayout;
    private LinearLayout testRemarkLayout;

    private EditText testRemark;
    private Button protocol_choice_OK;

    private RelativeLayout tug;
    private RelativeLayout walk20Meters;
    private RelativeLayout walk6Minutes;
    private RelativeLayout figureOf8;
    private RelativeLayout dualTask;
    private RelativeLayout freeWalk;

    /**
     * Name of the last protocol row clicked; null until a row is clicked. It is also the
     * preference key for the suppression flag and the title given to GugaProtocolsInfo.
     */
    private String protocol;

    /**
     * Refreshed on every protocol click from the preference stored under that protocol's name.
     */
    private boolean hideProtocolInfo;

    private SharedPreferences sharedPref;

    private View rootView;

    /**
     * Read from the arguments; it controls both outside-touch cancelling and whether onDismiss
     * backs out of the activity.
     */
    private boolean protocolAlreadyChoosen;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.guga_protocols, container, false);
        // Window features must be requested before the dialog's content is added, which
        // DialogFragment does after onCreateView returns.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // Activity-scoped preferences. GugaProtocolsInfo opens the same file through its activity,
        // so the flag it writes under a protocol name is what this fragment reads.
        sharedPref = getActivity().getPreferences(Context.MODE_PRIVATE);

        tug = (RelativeLayout) rootView.findViewById(R.id.gait_TUG);
        walk20Meters = (RelativeLayout) rootView.findViewById(R.id.gait_20m);
        walk6Minutes = (RelativeLayout) rootView.findViewById(R.id.gait_6min);
        figureOf8 = (RelativeLayout) rootView.findViewById(R.id.gait_figureOf8);
        dualTask = (RelativeLayout) rootView.findViewById(R.id.gait_dualTask);
        freeWalk = (RelativeLayout) rootView.findViewById(R.id.gait_free_walk);

        protocolsLayout = (LinearLayout) rootView.findViewById(R.id.gait_protocols);
        testRemarkLayout = (LinearLayout) rootView.findViewById(R.id.gait_remark_layout);
        testRemark = (EditText) rootView.findViewById(R.id.gait_test_remark);
        protocol_choice_OK = (Button) rootView.findViewById(R.id.gait_protocol_ok);


        tug.setOnClickListener(tugListener);
        walk20Meters.setOnClickListener(walk20MListener);
        walk6Minutes.setOnClickListener(walk6MinListener);
        figureOf8.setOnClickListener(walkFigure8Listener);
        dualTask.setOnClickListener(dualTaskListener);
        freeWalk.setOnClickListener(walkfreeListener);
        protocol_choice_OK.setOnClickListener(protocolChoiceOKListener);

        // Defaults to false, so a fresh dialog opened without arguments ignores outside touches
        // and backs out of the activity if closed without a choice.
        protocolAlreadyChoosen = false;
        Bundle bundle = this.getArguments();
        if (bundle != null) {
            protocolAlreadyChoosen = bundle.getBoolean("com.obvolor.app.obvolor.GUGAPROTOCOL", false);
        }
        getDialog().setCanceledOnTouchOutside(protocolAlreadyChoosen);

        return rootView;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // getActivity() returns null once the fragment is detached, so the back-out is skipped
        // then.
        if (getActivity() != null) {
            if ((protocol == null || protocol.isEmpty()) && !protocolAlreadyChoosen) // leave the activity when dismissed without a chosen protocol
                getActivity().onBackPressed();
        }
    }


    private View.OnClickListener protocolChoiceOKListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // pass the chosen protocol and remark to the activity

            ((SignalVisualizerActivity) getActivity()).setGUGAProtocol(protocol, testRemark.getText().toString());
            // Checked at click time. For example, after the user ticked the info dialog's checkbox
            // for "Figure of 8", true is stored under "Figure of 8", and choosing it again skips
            // the info dialog.
            if (!hideProtocolInfo) {
                // Create an instance of the dialog fragment and show it
                DialogFragment dialog = new GugaProtocolsInfo();
                Bundle bundle = new Bundle();
                // The info dialog uses this name as its title and as the key for its description,
                // image and checkbox state.
                bundle.putString("com.obvolor.app.obvolor.GUGAPROTOCOL", protocol);
                dialog.setArguments(bundle);
                dialog.show(getFragmentManager(), "Dialog Fragment");
            }
            // When a protocol has been chosen, the onDismiss triggered here finds it non-empty and
            // keeps the activity open.
            getDialog().dismiss();

        }
    };

    private View.OnClickListener tugListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The number is the child index in protocolsLayout where the remark section goes. The
            // string is the protocol name stored in protocol.
            protocolsClickHandler(2, "Timed Up and Go");
        }
    };

    private View.OnClickListener walk20MListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            protocolsClickHandler(3, "20 meters walk test");

        }
    };

    private View.OnClickListener walk6MinListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            protocolsClickHandler(4, "6 minutes walk test");

        }
    };

    private View.OnClickListener walkFigure8Listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            protocolsClickHandler(5, "Figure of 8");

        }
    };

    private View.OnClickListener dualTaskListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            protocolsClickHandler(6, "Dual task test");
        }
    };

    private View.OnClickListener walkfreeListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            protocolsClickHandler(7, "Free walk");

        }
    };

    private void protocolsClickHandler(int position, String protocolText) {
        // move the remark section below the chosen protocol
        protocolsLayout.removeView(testRemarkLayout);

        // The first click reveals the hidden remark section; later clicks only move it.
        testRemarkLayout.setVisibility(View.VISIBLE);
        protocolsLayout.addView(testRemarkLayout, position);
        protocol = protocolText;
        // A missing key reads as false, so a protocol's info is shown until its checkbox is saved
        // as ticked.
        hideProtocolInfo = sharedPref.getBoolean(protocolText, false);
    }

}
