/*
 * Dialog that collects a brand and model and asks the server to add that shoe. It then waits for
 * the result, which arrives as a local broadcast with action "show_added_result". The receiver is
 * registered in onCreateView and unregistered in onDestroyView, so replies are handled only while
 * the view exists. An OK status closes the dialog, the duplicate-item error shows a toast, and any
 * other status shows the server's message. A static helper also reports whether an app name needs
 * a shoe.
 */
package com.obvolor.app.obvolor.applications.Measure;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.obvolor.app.obvolor.Data.Server.ServerInteraction;
import com.obvolor.app.obvolor.R;
import com.obvolor.app.obvolor.applications.Utilities.Console;

import org.json.JSONException;
import org.json.JSONObject;

public class NewShoeDialogFragment extends DialogFragment {

    /* Members */
    private EditText newBrand;
    private EditText newModel;
    private Button registerBtn;
    View rootView = null;
    private ShoeFragment.OnShoeDialogDismissListener mCallback;
    private ProgressDialog pDialogServer;                                                        //Loading indicator for http requests.

    /*
     * Add listener for when the SHOE_RESPONSE request has come through
     */
    BroadcastReceiver broadcastReceiverShoeAddedResponse = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The reply is a JSON string in the "response" extra, for example
            // {"status":"ERR","message":"Item already exists"}.
            String response = intent.getExtras().getString("response");
            Console.log("SHOE_ADDED_RESULT", response);
            try {
                JSONObject responseJson = new JSONObject(response);
                // optString returns an empty string for a missing key, so a reply without status
                // reaches the default case with an empty status.
                String status = responseJson.optString("status");
                String message = responseJson.optString("message");
                if (status != null) {
                    switch (status) {
                        case "OK":
                            Console.debug("RESPONSE_IN_SHOE_ADDED", response);
                            leaveDialog();
                            break;
                        case "ERR":
                            // Only this exact message gives feedback. Any other ERR reply leaves
                            // the dialog open without a toast.
                            if (message != null && message.equals("Item already exists")) {
                                Console.error("INVALID_SHOE_ENTRY", "Item already exists");
                                Toast.makeText(getActivity(), "Shoe already exists for this user!", Toast.LENGTH_SHORT).show();
                            }
                            break;
                        default:
                            Console.warn("SHOE_ENTRY_STATUS", "UN-handled status(" + status + ") with message:" + (message != null ? message : "Unexpected message"));
                            // If the server sent no message, optString gave an empty string, so
                            // the toast is blank.
                            Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
                            break;
                    }
                } else {
                    Toast.makeText(getActivity(), "Unexpected server response. Expecting a status but nothing was found", Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                // A reply that is not valid JSON ends here, and the dialog stays open.
                Toast.makeText(getActivity(), "Unexpected server response", Toast.LENGTH_SHORT).show();
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.new_shoe_dialog, container, false);
        this.getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // A color of 0 is fully transparent, so only the layout's own background shows around the
        // content.
        this.getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(0));
        registerBtn = (Button) rootView.findViewById(R.id.new_shoe_register_button);
        newBrand = (EditText) rootView.findViewById(R.id.new_shoe_brand);
        newModel = (EditText) rootView.findViewById(R.id.new_shoe_model);
        // registerListener is set by a field initializer, which runs at construction, so it is
        // already non-null here.
        registerBtn.setOnClickListener(registerListener);
        pDialogServer = new ProgressDialog(getActivity());
        pDialogServer.setMessage("Adding shoe to collection");
        pDialogServer.setCancelable(false);
        // The action string must match the sender's action, and this registration pairs with the
        // unregister in onDestroyView.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(broadcastReceiverShoeAddedResponse, new IntentFilter("show_added_result"));
        return rootView;
    }

    /*
        Tells whether the given application requires a shoe to be selected
     */
    public static boolean appRequiresShoe(String appName) {
        // Matching is case-sensitive: "RUNUP" gives true, and "runup" gives false. A null name
        // throws NullPointerException, because a switch on a String dereferences it.
        switch (appName) {
            case "RUNUP":
                return true;
            default:
                return false;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Console.log("SHOE_NEW_DIALOG", "getting destroyed");
        // After this, any server reply that arrives is no longer delivered to this dialog.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(broadcastReceiverShoeAddedResponse);

    }

    /*
     * Checks the entered brand and model and asks the server to add the shoe for the current user
     */
    private View.OnClickListener registerListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Console.info("NEW_SHOE_CREATE", "button clicked");
            // Trimming makes whitespace-only input count as empty.
            String brand = newBrand.getText().toString().trim();
            String model = newModel.getText().toString().trim();
            // For example, brand "  " with model "X" trims to "" and "X", so a toast is shown and
            // no request is sent.
            if (brand.isEmpty() || model.isEmpty()) {
                Toast.makeText(getActivity(), R.string.brandAndModel, Toast.LENGTH_SHORT).show();
                return;
            } else {
                Console.log("PROCEED_TO_ADD_SHOE", "push shoe for current user");
                // The dialog stays open after the request. It closes only when the receiver gets
                // an OK status.
                ServerInteraction.pushShoe(brand, model);
            }
        }
    };

    /**
     * Called only from the OK branch of the receiver. It dismisses without notifying any listener.
     */
    private void leaveDialog() {
        dismiss();
    }

    /**
     * Instances of this call back must be implemented by any class which wishes to be notified when the dialog is dismissed.
     */
    public interface OnShoeDialogDismissListener {
        /**
         * This is a separate type from the mCallback field's type, which is ShoeFragment's
         * interface of the same name.
         */
        void onShoeDialogDismissListener();
    }
}
