/*
 * Shows a two-button alert about the recording under way and passes the answer to the host
 * activity: discard goes to onDialogPositiveClick, continue to onDialogNegativeClick. The host is
 * captured as the listener in onAttach, which runs before the dialog can be shown or clicked, so
 * mListener is set when a button calls it.
 */
package com.obvolor.app.obvolor.applications.Measure;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.obvolor.app.obvolor.R;

/**
 * Asks whether to discard the recording under way; the answer goes to the host activity.
 */
public class DiscardFileDialogFragment extends DialogFragment {

    /**
     * The host implements this; each method gets the fragment so the host can dismiss it or tell
     * it apart from other dialogs.
     */
    public interface DiscardFileDialogListener {
        void onDialogPositiveClick(DialogFragment dialog);

        void onDialogNegativeClick(DialogFragment dialog);
    }

    private DiscardFileDialogListener mListener;

    /**
     * The framework recreates fragments through a public no-argument constructor, so this one has
     * to stay.
     */
    public DiscardFileDialogFragment() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement DiscardFileDialogListener, otherwise attaching throws.
        if (context instanceof DiscardFileDialogListener) {
            mListener = (DiscardFileDialogListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement DiscardFileDialogListener");
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // requireActivity throws IllegalStateException when the fragment is not attached to an
        // activity.
        return new AlertDialog.Builder(requireActivity())
                .setTitle(R.string.discard_recording_title)
                .setMessage(R.string.discard_recording_message)
                .setPositiveButton(R.string.discard_recording_discard, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        mListener.onDialogPositiveClick(DiscardFileDialogFragment.this);
                    }
                })
                .setNegativeButton(R.string.discard_recording_continue, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        mListener.onDialogNegativeClick(DiscardFileDialogFragment.this);
                    }
                })
                .create();
    }
}
