/*
 * Shows the title, description and image for one protocol, plus a checkbox that suppresses this
 * dialog for that protocol. onCreateView reads the protocol name from the arguments, and
 * protocolInfo maps it to a description string and a drawable. The checkbox starts from the
 * activity preference stored under the same name. "Got it" writes the checkbox state back under
 * that key and dismisses. "Select another" reopens GugaProtocolsFragment with the already-chosen
 * flag and dismisses without saving.
 */
package com.obvolor.app.obvolor.applications.Measure.GUGA;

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
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvolor.app.obvolor.R;

/**
 * Info dialog for one protocol. It requires the "com.obvolor.app.obvolor.GUGAPROTOCOL" argument
 * holding the protocol name.
 */
public class GugaProtocolsInfo extends DialogFragment {

    private TextView title;
    private TextView text;
    private ImageView image;
    private CheckBox notShowAgain;
    private Button gotIt;
    private LinearLayout selectAnother;

    /**
     * Protocol name from the arguments. It is the displayed title, the lookup key in protocolInfo
     * and the preference key.
     */
    private String protocolTitle;
    /**
     * Set by protocolInfo. It stays null, with protocolImageId 0, when the name matches none of
     * the six known names.
     */
    private String protocolText;
    private int protocolImageId;

    private SharedPreferences sharedPreferences;

    private View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView =  inflater.inflate(R.layout.guga_protocol_info, container, false);
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        sharedPreferences = getActivity().getPreferences(Context.MODE_PRIVATE);
        title = (TextView) rootView.findViewById(R.id.protocolInfo_title);
        text = (TextView) rootView.findViewById(R.id.protocolInfo_content);
        image = (ImageView) rootView.findViewById(R.id.protocolInfo_image);
        notShowAgain = (CheckBox) rootView.findViewById(R.id.protocolInfo_NotShowAgain);
        gotIt = (Button) rootView.findViewById(R.id.protocolInfo_gotIt);
        selectAnother = (LinearLayout) rootView.findViewById(R.id.protocolInfo_selectAnother);

        Bundle bundle = this.getArguments();
        // getString returns null if the key is absent, and protocolInfo then matches nothing.
        protocolTitle = bundle.getString("com.obvolor.app.obvolor.GUGAPROTOCOL");
        // Must run before the setters below, which read the fields it fills.
        protocolInfo(protocolTitle);
        title.setText(protocolTitle);
        text.setText(protocolText);
        image.setImageResource(protocolImageId);
        // Starts from the saved flag, so the box reflects what was last stored for this protocol.
        notShowAgain.setChecked(sharedPreferences.getBoolean(protocolTitle, false));

        gotIt.setOnClickListener(gotItListener);
        selectAnother.setOnClickListener(selectAnotherListener);

        return rootView;
    }

    private View.OnClickListener gotItListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Only this path saves the checkbox; leaving through "select another" or a cancel
            // discards a change.
            saveNotShowAgainState();

            // Close dialog
            getDialog().dismiss();
        }
    };

    private View.OnClickListener selectAnotherListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Create an instance of the protocol selection fragment
            DialogFragment dialog = new GugaProtocolsFragment();
            Bundle bundle = new Bundle();
            // With true, the new selection dialog can be cancelled by an outside tap, and its
            // onDismiss does not back out of the activity when no new protocol is picked.
            bundle.putBoolean("com.obvolor.app.obvolor.GUGAPROTOCOL", true); // state that a protocol has already been chosen
            dialog.setArguments(bundle);
            dialog.show(getFragmentManager(), "Dialog Fragment");
            getDialog().dismiss();
        }
    };

    private void saveNotShowAgainState() {
        SharedPreferences.Editor editor = sharedPreferences.edit();

        // Keyed by protocol name. For example, ticking the box for "Free walk" stores true under
        // "Free walk", which GugaProtocolsFragment reads as hideProtocolInfo when that row is
        // clicked.
        editor.putBoolean(protocolTitle, notShowAgain.isChecked());
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // an immediate read elsewhere already sees the new value.
        editor.apply();
    }

    /**
     * Names must equal exactly the strings passed by GugaProtocolsFragment's listeners; a null or
     * unknown name leaves both fields unchanged.
     */
    private void protocolInfo(String protocolTitle) {
        if ("Timed Up and Go".equals(protocolTitle)) {
            protocolText = getString(R.string.gait_TUGDescription);
            protocolImageId = R.drawable.tug;
        } else if ("20 meters walk test".equals(protocolTitle)) {
            protocolText = getString(R.string.gait_20MDescription);
            protocolImageId = R.drawable.m20;
        } else if ("6 minutes walk test".equals(protocolTitle)) {
            protocolText = getString(R.string.gait_6minWalkDescription);
            protocolImageId = R.drawable.min6;
        } else if ("Figure of 8".equals(protocolTitle)) {
            protocolText = getString(R.string.gait_figureOf8Description);
            protocolImageId = R.drawable.fig8;
        } else if ("Dual task test".equals(protocolTitle)) {
            protocolText = getString(R.string.gait_dualTaskDescription);
            protocolImageId = R.drawable.dual_task;
        } else if ("Free walk".equals(protocolTitle)) {
            protocolText = getString(R.string.gait_freeWalkDescription);
            protocolImageId = R.drawable.free_walk;
        }
    }

}
