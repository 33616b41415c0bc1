/*
 * Shows a dialog where the user picks, creates or edits the client (subject) used either by a
 * RunupActivity or by MainApplication's Guga client. onCreateView inflates the layout, sorts and
 * lists the user's clients, wires the birth date fields and the date picker, then shows either the
 * edit form for the current client or the previous-client and new-client sections, and finally
 * registers four local broadcast receivers. Save validates the form and calls ServerInteraction.
 * The server's answer comes back as a local broadcast that updates MainApplication.user, the host
 * activity and the list, then dismisses the dialog. DatePickerFragment reports its date through
 * another local broadcast, and onDismiss unregisters the receivers and then refreshes the host
 * activity or leaves it.
 */
package com.obvolor.app.obvolor.applications.Measure;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obvolor.app.obvolor.Data.Client;
import com.obvolor.app.obvolor.Data.Database.DatabaseInteraction;
import com.obvolor.app.obvolor.Data.Server.ServerInteraction;
import com.obvolor.app.obvolor.MainApplication;
import com.obvolor.app.obvolor.R;
import com.obvolor.app.obvolor.applications.Utilities.Console;
import com.obvolor.app.obvolor.applications.Utilities.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.TimeZone;

public class ClientAccountFragment extends DialogFragment {
    /**
     * registerBroadcasts and unregisterBroadcasts both use this one manager, so the receivers are
     * added and removed on the same instance.
     */
    private LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
    /**
     * Made visible just before a create or update request and hidden again by both server-response
     * receivers.
     */
    private ProgressBar clientOperationsPBar;
    /**
     * Wraps the list that initializeClientList gets from MainApplication.user.getClients() and
     * sorts; the update receiver rewrites its entries in place.
     */
    private ClientListAdapter clientListAdapter;
    private View rootView;

    /**
     * Section headers and panels that initFragmentView, hideAllSections and displayClient show or
     * hide; onCreateView looks them all up before any listener can fire.
     */
    private RelativeLayout previousClient;
    private RelativeLayout defaultClient;
    private RelativeLayout newClient;
    private RelativeLayout clientAccountInformation;
    private ImageButton birthDatePicker;
    private RecyclerView previousClientList;

    private EditText clientName;
    private EditText clientBirthYear;
    private EditText clientBirthMonth;
    private EditText clientBirthDay;
    private EditText clientWeight;
    private EditText clientHeight;
    private EditText clientShoeSize;
    private RadioButton clientGenderMale;
    private RadioButton clientGenderFemale;
    private Button clientSave;

    /**
     * Set only in displayClient and sent to ServerInteraction.updateClient when save runs in
     * update mode; it stays null while the form is used to create a new client.
     */
    private String clientId;
    /**
     * Read from the fragment arguments in onCreateView; true asks for the edit form of the current
     * client.
     */
    private Boolean clientExistsDisplay;

    /**
     * Opens DatePickerFragment preset with whatever the three birth date fields hold; an empty
     * field is passed as null, so the picker falls back to today's value for that part only.
     */
    private View.OnClickListener onDatePickerClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Console.info("CLIENT_DATEPICKER_ON_CLICK", "picker button to set birthday has been clicked");

            Bundle bundle = new Bundle();

            String year_string = clientBirthYear.getText().toString();
            String month_string = clientBirthMonth.getText().toString();
            String day_string = clientBirthDay.getText().toString();

            // The strings are forwarded as typed; DatePickerFragment parses them and subtracts one
            // from the month.
            if (!year_string.isEmpty()){
                bundle.putString("year", year_string);
            } else {
                bundle.putString("year", null);
            }

            if (!month_string.isEmpty()){
                bundle.putString("month", month_string);
            } else {
                bundle.putString("month", null);
            }

            if (!day_string.isEmpty()){
                bundle.putString("day", day_string);
            } else {
                bundle.putString("day", null);
            }

            Console.warn("CLIENT_DATEPICKER_ON_CLICK", "setting bundle arguments with n.l.");
            Console.debug("CLIENT_DATEPICKER_ON_CLICK", bundle.toString());

            // The chosen date does not come back through a callback on this fragment but as the
            // ON_CLIENT_BIRTHDATE_SET broadcast handled by onClientBirthDateSet.
            DialogFragment newFragment = DatePickerFragment.newInstance(bundle);
            newFragment.setArguments(bundle);


            // Showing the picker needs the host's support fragment manager; when the fragment has
            // no activity the click only logs a warning.
            if( getActivity() != null) {
                if (getActivity().getSupportFragmentManager() != null) {
                    newFragment.show(getActivity().getSupportFragmentManager(), "datePicker");
                } else {
                    Console.warn("CLIENT_DATEPICKER_ON_CLICK", "could not find support fragment manager");
                }
            } else {
                Console.warn("CLIENT_DATEPICKER_ON_CLICK", "could not find support fragment activity");
            }
        }
    };


    /**
     * Handles the reply to ServerInteraction.pushClient, delivered on ON_CLIENT_SERVER_RESPONSE.
     * The extras carry an int "response" code and, on success, the client fields read by
     * clientExtractionFomBundle, or a "message" string on failure.
     */
    BroadcastReceiver broadcastReceiverClientServerResponse = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Hidden for every reply, success or not, because the request is over either way.
            clientOperationsPBar.setVisibility(View.INVISIBLE);

            Bundle data = intent.getExtras();

            // Bundle.getInt yields 0 when "response" is missing, which falls into the error branch
            // below.
            int responseCode = data.getInt("response");

            Console.log("NEW_CLIENT_RESPONSE", data.toString());


            // Only status 200 counts as success; any other code shows the server's message and
            // leaves the dialog open so the form can be corrected and saved again.
            if(responseCode == 200) {

                // extract client from response bundle //
                Client client = clientExtractionFomBundle(data);
                // Null means the reply lacked an _id or lacked both client_id and name; nothing is
                // added and the dialog stays open.
                if (client == null) {
                    Console.error("CLIENT_FROM_BUNDLE_EXTRACTION_FAILED", "cannot extract subject from server response");
                    Context mainContext = getActivity();
                    if (mainContext != null)
                        Toast.makeText(mainContext.getApplicationContext(), "Subject creation failed.", Toast.LENGTH_SHORT).show();
                    return;
                }

                // add subject to list //
                MainApplication.user.getClients().add(client);


                // set the subject to the current active activity //
                FragmentActivity currentActivity = getActivity();
                // The new client is appended to MainApplication.user's clients before this check,
                // so it is kept even without an activity. With RunupActivity, both the activity
                // and the user's run-up client get it; with WalkingActivity only the Guga client
                // is set; any other host type is just logged.
                if (currentActivity != null) {

                    // if current activity is a RunupMonitor activity //
                    if (currentActivity instanceof RunupActivity) {
                        ((RunupActivity) currentActivity).setClient(client);
                        Console.info("RUNUP_CLIENT_REPLACING", "Main User->RUNUP_client will be set with " + client.toString());
                        MainApplication.user.setRunUpClient(client);

                    } else {
                        // if current activity is walking activity //
                        if (currentActivity instanceof WalkingActivity) {
                            Console.info("GUGA_CLIENT_REPLACING", "Main User->GUGA_client will be set with " + client.toString());
                            MainApplication.setGugaClient(client);
                        } else {
                            Console.error("UNIDENTIFIED_ACTIVITY_TYPE", "walking activity is null, cannot set client");
                        }
                    }

                    // Dismissing triggers onDismiss, which unregisters the receivers and asks the
                    // host to refresh its client settings.
                    getDialog().dismiss();


                    Toast.makeText(getActivity().getApplicationContext(), "Subject successfully created", Toast.LENGTH_SHORT).show();
                } else {
                    // if selected activity is null //
                    Console.error("NULL_ACTIVITY", "selected activity is null, cannot set client");

                    // Without an activity the client is in the list but not made active; the
                    // dialog is closed if it still exists.
                    Dialog thisDialog = getDialog();

                    if (thisDialog != null) {
                        getDialog().dismiss();
                    } else{
                        Console.error("NULL_DIALOG_EXCEPTION", "thisDialog is null");
                    }
                }

            } else {
                // The toast text is the reply's "message" extra.
                String message = data.getString("message");
                if( getActivity() != null)
                Toast.makeText(getActivity().getApplicationContext(), message, Toast.LENGTH_SHORT).show();
            }

        }
    };

    /**
     * Handles the reply to ServerInteraction.updateClient on ON_CLIENT_UPDATE_SERVER_RESPONSE. It
     * returns early only when the intent has no extras; otherwise it dismisses the dialog after
     * both success and failure, unlike the create receiver.
     */
    BroadcastReceiver broadcastReceiverClientUpdateServerResponse = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Console.info("CLIENT_UPDATED_FROM_SERVER", intent.toString());


            // As with the create reply, the progress bar is hidden before the result is inspected.
            clientOperationsPBar.setVisibility(View.INVISIBLE);

            Bundle bundleClientResponse = intent.getExtras();

            if (bundleClientResponse == null) {
                return;
            }


            if(bundleClientResponse.getInt("response") == 200) {

                // On 200 the rebuilt client becomes the active one: RunupActivity receives it
                // through setClient, and any other host gets it as MainApplication's Guga client.
                Client updatedClient = clientExtractionFomBundle(bundleClientResponse);
                if (updatedClient !=null) {
                    // set local client //
                    if (getActivity() instanceof RunupActivity) {
                        RunupActivity activity = (RunupActivity) getActivity();
                        activity.setClient(updatedClient);
                    } else {
                        // Every host that is not a RunupActivity is handled this way, including
                        // WalkingActivity.
                        MainApplication.setGugaClient(updatedClient);

                    }

                    // update local clients //
                    List<Client> tmp = new ArrayList<>();
                    // Runs over the adapter's list, which is the object initializeClientList got
                    // from getClients(), matching entries by getId().
                    for (Client updatable : clientListAdapter.clients) {
                        if (updatable.getId().equals(updatedClient.getId())) {
                            // Assigning to the loop variable does not change the list, so the
                            // replacement goes through tmp. Entries keep their order, and only
                            // those with the same id as updatedClient are swapped.
                            updatable = updatedClient;
                        }
                        tmp.add(updatable);
                    }
                    // Clearing and refilling keeps the same list object the adapter holds, instead
                    // of swapping the reference, and notifyDataSetChanged then redraws every row.
                    clientListAdapter.clients.clear();
                    clientListAdapter.clients.addAll(tmp);

                    clientListAdapter.notifyDataSetChanged();


                    // Shown only after the host and the list have both been updated.
                    Toast.makeText(getActivity().getApplicationContext(), "Subject successfully updated", Toast.LENGTH_SHORT).show();

                } else {
                    Console.error("CLIENT_FROM_BUNDLE_EXTRACTION_FAILED", "cannot extract client from server response");
                    Toast.makeText(getActivity().getApplicationContext(), "Failed to retrieve updated client from server.", Toast.LENGTH_SHORT).show();
                }

            } else {
                // Any code other than 200 ends here, with the server's "message" as the toast
                // text.
                String message = bundleClientResponse.getString("message");
                Toast.makeText(getActivity().getApplicationContext(), message, Toast.LENGTH_SHORT).show();
            }

            // Reached on success, on a failed extraction and on a non-200 code alike.
            Dialog dialog = getDialog();
            if (dialog != null) {
                dialog.dismiss();
            } else {
                Console.warn("NULL_DIALOG", "unexpected DialogFragment.getDialog() returned null");
            }
        }
    };

    /**
     * Receives DatePickerFragment's broadcast and writes the picked numbers into the three birth
     * date fields; the month is already 1-based, so a picked March arrives as 3.
     */
    private BroadcastReceiver onClientBirthDateSet = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            Bundle dateBundle = intent.getExtras();

            if (dateBundle != null) {

                // Bundle.getInt gives 0 for a missing key, so an absent part would be written as
                // 0.
                int year = dateBundle.getInt("year");
                int month = dateBundle.getInt("month");
                int day = dateBundle.getInt("day");

                if (clientBirthYear != null) {
                    clientBirthYear.setText(Integer.toString(year));
                }

                if (clientBirthMonth != null) {
                    clientBirthMonth.setText(Integer.toString(month));
                }

                if (clientBirthDay != null) {
                    clientBirthDay.setText(Integer.toString(day));
                }
            } else {
                Console.warn("ON_CLIENT_BirthDateSet", "Intent bundle is null");
            }
        }
    };

    /**
     * Only shows a long toast; it changes no field, section or request state.
     */
    BroadcastReceiver broadcastReceiverInternetDisconnected = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Toast.makeText(getContext(), "Please make sure that you are connected to the internet", Toast.LENGTH_LONG).show();
        }
    };


    /**
     * Toggles the previous-client list: a visible list is hidden, otherwise initFragmentView first
     * resets the sections to the two headers and the list is then shown beneath them.
     */
    private View.OnClickListener onPreviousClientsGroupSelection = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (previousClientList.getVisibility() == View.VISIBLE){
                previousClientList.setVisibility(View.GONE);
            } else {
                initFragmentView();
                previousClientList.setVisibility(View.VISIBLE);
            }
        }
    };

    /**
     * Opens an empty form when the form is hidden, or collapses back to the two headers when it is
     * open. This listener does not change the save button's label, and that label alone decides
     * create versus update in onClientSaveClicked.
     */
    private View.OnClickListener onNewClientsDividerSelected = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (clientAccountInformation.getVisibility() == View.GONE) {
                initFragmentView();

                clientAccountInformation.setVisibility(View.VISIBLE);

                // Clears values displayClient may have filled in; the gender radio buttons keep
                // whatever state they had.
                clientName.setText("");
                clientBirthYear.setText("");
                clientBirthMonth.setText("");
                clientBirthDay.setText("");
                clientWeight.setText("");
                clientHeight.setText("");
                clientShoeSize.setText("");
            } else {
                initFragmentView();
            }
        }
    };

    /**
     * Makes Client.defaultClient() active with no server call, for RunupActivity through setClient
     * and for any other host as the Guga client, then closes the dialog.
     */
    private View.OnClickListener onDefaultClientSelected = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            Client defaultClient = Client.defaultClient();

            if (getActivity() instanceof RunupActivity) {
                RunupActivity activity = (RunupActivity) getActivity();
                activity.setClient(defaultClient);
            } else {
                MainApplication.setGugaClient(defaultClient);
            }

            getDialog().dismiss();

        }
    };

    /**
     * Validates the form in a fixed order and stops at the first failure with a toast. Only when
     * every check passes is the progress bar shown and either a create or an update request sent;
     * the result arrives later as a broadcast.
     */
    private View.OnClickListener onClientSaveClicked = new View.OnClickListener() {
        @Override
        public void onClick(View view) {


            Console.log("ON_CLIENT_SAVE_CLICKED", "...");
            Calendar.getInstance(TimeZone.getDefault());

            String nameString = clientName.getText().toString();
            String yearString = clientBirthYear.getText().toString();
            String monthString = clientBirthMonth.getText().toString();
            String dayString = clientBirthDay.getText().toString();
            String weightString = clientWeight.getText().toString();
            String heightString = clientHeight.getText().toString();
            String shoeSizeString = clientShoeSize.getText().toString();

            Console.debug("SHOE_SIZE", shoeSizeString);

            // Shoe size is the only value parsed before validation; a parse failure is logged and
            // leaves it null.
            Double shoe = null;

            try {
                shoe = Double.parseDouble(shoeSizeString);
            } catch (Exception e) {
                Console.error("CONVERTION_NUMBER_TO:STRING", e.getLocalizedMessage());
            }

            String genderString;
            // Gender is the localized R.string.male or R.string.female text, lower-cased when
            // sent; female is chosen whenever male is not checked, including when neither button
            // is.
            if (clientGenderMale.isChecked()) {
                genderString = getString(R.string.male);
            } else {
                genderString = getString(R.string.female);
            }

            Console.log("ON_CLIENT_SAVE_CHECK_YEAR", Integer.toString(Calendar.getInstance().get(Calendar.YEAR)));
            // Latest accepted birth year: with current year Y, the year check below accepts 1890
            // through Y - 3.
            int year_limit = Calendar.getInstance().get(Calendar.YEAR) - 3;

            // Validate date entries //
            if (nameString.isEmpty()) {
                Toast.makeText(getActivity().getApplicationContext(), R.string.nameInvalid, Toast.LENGTH_SHORT).show();
                return;
            }

            // Order of checks: name, day, month, year, weight, height, shoe size. Day must be 1 to
            // 31 and month 1 to 12, each checked on its own.
            if (dayString.isEmpty()) {
                Toast.makeText(getActivity().getApplicationContext(), R.string.birthYearInvalid, Toast.LENGTH_SHORT).show();
                return;
            }

            if (Integer.valueOf(dayString) > 31 || Integer.valueOf(dayString) < 1) {
                Toast.makeText(getActivity().getApplicationContext(), R.string.birthDayRange, Toast.LENGTH_SHORT).show();
                return;
            }

            if (monthString.isEmpty()) {
                Toast.makeText(getActivity().getApplicationContext(), R.string.birthMonthInvalid, Toast.LENGTH_SHORT).show();
                return;
            }

            if (Integer.valueOf(monthString) > 12 || Integer.valueOf(monthString) < 1) {
                Toast.makeText(getActivity().getApplicationContext(), R.string.birthMonthRange, Toast.LENGTH_SHORT).show();
                return;
            }

            if (yearString.isEmpty()) {
                Toast.makeText(getActivity().getApplicationContext(), R.string.birthYearRange, Toast.LENGTH_SHORT).show();
                return;
            }

            // Example with current year Y: Y - 3 passes, Y - 2 is rejected, and 1889 is rejected.
            if (Integer.valueOf(yearString) < 1890 || Integer.valueOf(yearString) > year_limit) {
                Toast.makeText(getActivity().getApplicationContext(), R.string.birthYearReasonableRange, Toast.LENGTH_SHORT).show();
                return;
            }

            if (weightString.isEmpty()) {
                Toast.makeText(getActivity().getApplicationContext(), R.string.weightInvalid, Toast.LENGTH_SHORT).show();
                return;
            }

            if (heightString.isEmpty()) {
                Toast.makeText(getActivity().getApplicationContext(), R.string.heightInvalid, Toast.LENGTH_SHORT).show();
                return;
            }

            if (shoeSizeString.isEmpty()) {
                Toast.makeText(getActivity().getApplicationContext(), R.string.shoeSizeInvalid, Toast.LENGTH_SHORT).show();
                return;
            }


            // The name may not equal the default client's name, and the same message is shown when
            // DatabaseInteraction.stringValid rejects it.
            if (nameString.equals(Client.defaultClient().getName())) {
                Toast.makeText(getActivity().getApplicationContext(), R.string.nameInvalidDefaultUser, Toast.LENGTH_SHORT).show();
                return;
            }

            if (!DatabaseInteraction.stringValid(nameString)) {
                Toast.makeText(getActivity().getApplicationContext(), R.string.nameInvalidDefaultUser, Toast.LENGTH_SHORT).show();
                return;
            }

            clientOperationsPBar.setVisibility(View.VISIBLE);

            // The mode comes from the button text: exactly R.string.create_new_user means create,
            // with a null id; any other label, such as the R.string.save set by displayClient,
            // updates the client whose id is in clientId.
            if (clientSave.getText().equals( getResources().getString(R.string.create_new_user))) {
                Console.log("CLIENT_CREATION", "new client");
                // Birth parts are parsed with Integer.valueOf and weight and height with
                // Double.valueOf; the reply is handled by broadcastReceiverClientServerResponse.
                ServerInteraction.pushClient(null, nameString, Integer.valueOf(yearString), Integer.valueOf(monthString), Integer.valueOf(dayString), Double.valueOf(weightString), Double.valueOf(heightString), genderString.toLowerCase(), shoe);
            } else {
                Console.log("CLIENT_UPDATE", "client updated");
                // Update user //
                clientOperationsPBar.setVisibility(View.VISIBLE);
                // The reply is handled by broadcastReceiverClientUpdateServerResponse.
                ServerInteraction.updateClient(clientId, nameString, Integer.valueOf(yearString), Integer.valueOf(monthString), Integer.valueOf(dayString), Double.valueOf(weightString), Double.valueOf(heightString), genderString.toLowerCase(), shoe);
            }

        }
    };


    /**
     * Order matters: initializeClientList needs rootView, every view field must be looked up
     * before displayClient, initFragmentView or the listeners touch it, and the receivers are
     * registered last, once the views they write to exist.
     */
    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Console.info("ON_CREATE_VIEW", "onCreateView...");

        rootView = inflater.inflate(R.layout.client_account, container, false);

        // requestFeature must be called before the window's content is set, and DialogFragment
        // sets it only after onCreateView returns.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        // Initialize adapter and recycler view //
        initializeClientList();

        // Setup client operations progress bar //
        clientOperationsPBar = rootView.findViewById(R.id.subject_operations_progbar);
        // Stays hidden until a save request is in flight.
        clientOperationsPBar.setVisibility(View.INVISIBLE);

        // Setup user template informations //
        previousClient = rootView.findViewById(R.id.subjectAccount_previousSubject);
        previousClientList = rootView.findViewById(R.id.subjectAccount_recyclerView);

        newClient = rootView.findViewById(R.id.subjectAccount_newSubject);
        defaultClient = rootView.findViewById(R.id.subjectAccount_defaultSubject);
        clientAccountInformation = rootView.findViewById(R.id.subjectAccount_informations);

        clientName = rootView.findViewById(R.id.subjectAccount_subjectname);
        clientBirthYear = rootView.findViewById(R.id.subjectAccount_birthYear);
        clientBirthMonth = rootView.findViewById(R.id.subjectAccount_birthMonth);
        clientBirthDay = rootView.findViewById(R.id.subjectAccount_birthDay);
        clientWeight = rootView.findViewById(R.id.subjectAccount_weight);
        clientHeight = rootView.findViewById(R.id.subjectAccount_height);
        clientShoeSize = rootView.findViewById(R.id.user_account_shoe_text);

        clientGenderMale = rootView.findViewById(R.id.subjectAccount_gender_male);
        clientGenderFemale = rootView.findViewById(R.id.subjectAccount_gender_female);
        clientSave = rootView.findViewById(R.id.subjectAccount_save);


        // Set calendar controls set //
        clientBirthDay.setFilters(new InputFilter[]{CalendarFilter.newInstance(31, 2)});
        // Day takes at most two characters with a value up to 31; once it reaches two characters,
        // focus jumps to month.
        clientBirthDay.addTextChangedListener(CalendarInputTextObserver.newInstance(clientBirthDay, clientBirthMonth, 2));

        // Month takes at most two characters with a value up to 12.
        clientBirthMonth.setFilters(new InputFilter[]{CalendarFilter.newInstance(12, 2)});
        // Month hands focus to year at two characters, and year hands it to weight at four.
        clientBirthMonth.addTextChangedListener(CalendarInputTextObserver.newInstance(clientBirthMonth, clientBirthYear, 2));

        int year = Calendar.getInstance().get(Calendar.YEAR);
        // The year filter limit is the current year, so no keystroke can build a larger year; the
        // narrower 1890 to current-year-minus-3 range is enforced only on save.
        clientBirthYear.setFilters(new InputFilter[]{CalendarFilter.newInstance(year, 4)});
        clientBirthYear.addTextChangedListener(CalendarInputTextObserver.newInstance(clientBirthYear, clientWeight, 4));

        birthDatePicker = rootView.findViewById(R.id.birthday_picker);
        birthDatePicker.setOnClickListener(onDatePickerClick);


        // Retrieve current client from Runup or Guga activity //
        Client client = null;

        // The current client is RunupActivity.getClient() for that host, and
        // MainApplication.user's Guga client for any other.
        if (getActivity() instanceof RunupActivity) {
            RunupActivity activity = (RunupActivity) getActivity();
            if (activity != null) {
                client = activity.getClient();
            } else {
                Console.info("NULL_RUNUP_ACTIVITY", "runup activity is null, cannot set client");
            }
        } else {
            if (getActivity() != null) {
                if ((client = MainApplication.user.getGugaClient()) == null)
                    Console.warn("NULL_WALKING_CLIENT", "guga client is null");
            } else {
                Console.info("NULL_WALKING_ACTIVITY", "walking activity is null, cannot set client");
            }
        }


        String focusTarget = null;

        // With no current client, touching outside cannot cancel the dialog, so the user has to
        // pick or create one; otherwise an outside touch closes it.
        if (client == null) {
            Console.warn("ON_CREATE_VIEW", "client is NULL! ");
            getDialog().setCanceledOnTouchOutside(false);
        } else {
            Console.info("ON_CREATE_VIEW", "client name " + client.getName());
            getDialog().setCanceledOnTouchOutside(true);
        }

        // "clientExistsDisplay" opens the edit form for the current client; with no current client
        // the sections are shown instead. Without arguments focusTarget stays null, but
        // clientExistsDisplay is then false and displayClient is not called.
        if (getArguments() != null) {
            clientExistsDisplay = getArguments().getBoolean("com.obvolor.app.obvolor.clientExistsDisplay", false);
            focusTarget = getArguments().getString("com.obvolor.app.obvolor.FOCUS_TARGET", FocusIntent.NONE.toString());
        } else {
            clientExistsDisplay = false;
        }

        // Update client informations fields //
        if (clientExistsDisplay && client != null) {
            displayClient(client, focusTarget);
        } else {
            initFragmentView();
        }

        activityListenersInitialization();

        registerBroadcasts();

        return rootView;
    }

    /**
     * Builds a Client from a server reply bundle. It returns null when _id is missing or when
     * client_id and name are both missing. Birth parts, weight and height are read with getInt and
     * getDouble, and shoe_size through Utils.getDoubleOrNullFromBundle, so the shoe size may be
     * null.
     */
    private Client clientExtractionFomBundle(Bundle bundle) {

        Console.warn("CLIENT_UPDATED_IN_BUNDLE", bundle.toString());

        // get client _id //
        String _id = bundle.getString("_id");

        // error if no client _id provided //
        if (_id == null) {
            Console.error("CLIENT_RESPONSE_INVALID", " the client _id is null");
            return null;
        }

        // get client name //
        String client_id = bundle.getString("client_id");
        String name = bundle.getString("name");

        // error if no client name provided //
        if ((client_id == null) && (name == null)) {
            Console.warn("CLIENT_RESPONSE_INVALID", " the client_id nad name are null, name cannot be extracted");
            return null;
        }

        // name is preferred, client_id is used only when name is missing //
        if (((client_id != null) && (name != null)) || (client_id == null)) {
            // The name extra wins whenever present. Example: client_id "c7" with name "Ann" gives
            // "Ann"; client_id "c7" without a name keeps "c7"; no client_id with name "Ann" gives
            // "Ann".
            client_id = name;
        }

        // getInt and getDouble return 0 for missing keys, so absent values become 0 rather than
        // null.
        Integer birthYear = bundle.getInt("birthYear");
        Integer birthMonth = bundle.getInt("birthMonth");
        Integer birthDay = bundle.getInt("birthDay");
        Double weight = bundle.getDouble("weight");
        Double height = bundle.getDouble("height");
        String gender = bundle.getString("gender");
        Double shoe = Utils.getDoubleOrNullFromBundle(bundle, "shoe_size");

        if (shoe == null) {
            Console.debug("NULL_SHOE", "shoe is null");
        }

        Console.debug("UPDATE_CLIENT", bundle.toString());

        // The second argument is the resolved display name, not necessarily the raw client_id
        // extra.
        return new Client(_id, client_id, birthYear, birthMonth, birthDay, weight, height, gender, shoe);

    }


    /**
     * Listens for the create reply, the update reply, loss of internet and a picked birth date;
     * unregisterBroadcasts removes exactly these four.
     */
    private void registerBroadcasts() {

        localBroadcastManager.registerReceiver(broadcastReceiverClientServerResponse, new IntentFilter("com.obvolor.app.obvolor.ON_CLIENT_SERVER_RESPONSE"));
        localBroadcastManager.registerReceiver(broadcastReceiverClientUpdateServerResponse, new IntentFilter("com.obvolor.app.obvolor.ON_CLIENT_UPDATE_SERVER_RESPONSE"));
        localBroadcastManager.registerReceiver(broadcastReceiverInternetDisconnected, new IntentFilter("internet_disconnected"));
        localBroadcastManager.registerReceiver(onClientBirthDateSet, new IntentFilter("com.obvolor.app.obvolor.ON_CLIENT_BIRTHDATE_SET"));
    }

    /**
     * Must mirror registerBroadcasts; the receivers are inner objects that hold this fragment and
     * touch its views, so they have to stop once the dialog closes.
     */
    private void unregisterBroadcasts() {
        localBroadcastManager.unregisterReceiver(broadcastReceiverClientServerResponse);
        localBroadcastManager.unregisterReceiver(broadcastReceiverClientUpdateServerResponse);
        localBroadcastManager.unregisterReceiver(broadcastReceiverInternetDisconnected);
        localBroadcastManager.unregisterReceiver(onClientBirthDateSet);
    }

    /**
     * Runs for every dismissal, from a listener or an outside touch. With an activity attached it
     * unregisters the receivers, then refreshes the host's client settings if a client is now set,
     * or calls onBackPressed when none is. Any host that is not a RunupActivity is cast to
     * WalkingActivity here.
     */
    @Override
    public void onDismiss (DialogInterface dialog) {
        super.onDismiss(dialog);

        if( getActivity() != null) {

            unregisterBroadcasts();

            // re-initialize gui client settings //
            if (getActivity() instanceof RunupActivity) {
                RunupActivity activity = (RunupActivity) getActivity();
                if (activity.getClient() != null) {
                    activity.clientSettingsRefresh();
                } else {
                    getActivity().onBackPressed();
                }
            } else {
                if (MainApplication.user.getGugaClient() != null) {
                    WalkingActivity activity = (WalkingActivity) getActivity();
                    activity.clientSettingsRefresh();
                } else {
                    getActivity().onBackPressed();
                }
            }
        }
    }

    /**
     * Builds an InputFilter that rejects an insertion when the field already holds maxLength
     * characters or when appending a typed digit to the current value would exceed limit.
     */
    static private class CalendarFilter {

        static InputFilter newInstance(final int limit, final int maxLength) {

            return new InputFilter() {
                @Override
                public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

                    String dataString = dest.toString();
                    // The current text is read as the number d; empty or non-digit text counts as
                    // 0.
                    int d = 0;

                    if ((!dataString.isEmpty()) && TextUtils.isDigitsOnly(dataString))
                        d = Integer.parseInt(dataString);

                    for (int i = start; i < end; ++i) {
                        String input = Character.toString(source.charAt(i));
                        int key = 0;

                        // A non-digit character counts as key 0, so it is judged as if a 0 were
                        // appended.
                        if (TextUtils.isDigitsOnly(input))
                            key = Integer.parseInt(input);

                        // Example with limit 31 and maxLength 2: current "3" plus "2" gives 32 and
                        // is rejected, "3" plus "1" gives 31 and is accepted, and with "12" in the
                        // field any key is rejected because the length is already 2.
                        if (((d * 10) + key) > limit || dest.length() == maxLength) {
                            // Per the InputFilter contract, an empty string drops the whole
                            // insertion while the null below keeps it as typed.
                            return "";
                        }
                    }
                    return null;
                }
            };
        }
    }

    /**
     * Builds a TextWatcher that moves focus from currentFocused to targetFocusView as soon as the
     * field's text is exactly lengthCondition characters long; shorter text, or deleting back
     * below that length, leaves focus where it is.
     */
    static private class CalendarInputTextObserver {

        static TextWatcher newInstance(final TextView currentFocused, final TextView targetFocusView, final int lengthCondition) {


            return new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {


                    // Reads currentFocused instead of s; both hold the same text because the
                    // watcher is attached to currentFocused.
                    if (currentFocused.getText().toString().length() == lengthCondition) {
                        targetFocusView.requestFocus();
                    }
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }
                @Override
                public void afterTextChanged(Editable s) {
                }
            };
        }
    }

    /**
     * Public and static so the framework can recreate it on its own. It takes its preset date from
     * the arguments and reports the chosen date only through a local broadcast.
     */
    public static class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

        static DatePickerFragment newInstance(Bundle arguments){

            DatePickerFragment f = new DatePickerFragment();

            f.setArguments(arguments);

            return f;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the current date as the default date in the picker

            final Calendar c = Calendar.getInstance();
            int year, month, day;

            // Today's date fills every part the arguments leave null; Calendar.MONTH is 0-based,
            // which is what DatePickerDialog expects.
            year = c.get(Calendar.YEAR);
            month = c.get(Calendar.MONTH);
            day = c.get(Calendar.DAY_OF_MONTH);

            Bundle bundle = getArguments();

            if (bundle != null) {

                String y_string = bundle.getString("year");

                if (y_string != null) {
                    year = Integer.parseInt(y_string);
                }


                String m_string = bundle.getString("month");
                if (m_string != null) {
                    // The fields hold 1-based months; subtracting one gives DatePickerDialog's
                    // 0-based month, e.g. "3" becomes 2 for March.
                    month = Integer.parseInt(m_string) - 1;
                }


                String d_string = bundle.getString("day");
                if (d_string != null) {
                    day = Integer.parseInt(d_string);
                }
            }

            // Create a new instance of DatePickerDialog and return it
            return new DatePickerDialog(getActivity(), R.style.DialogTheme, this, year, month, day);
        }

        /**
         * DatePickerDialog reports a 0-based month; adding one makes it match the month field,
         * e.g. 11 becomes 12 for December.
         */
        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {
            // Broadcast the chosen birth date

            LocalBroadcastManager localBroadcast = LocalBroadcastManager.getInstance(getActivity());

            month +=1;
            String dateString = year + "-" + month + "-" + day;

            // The action must match the filter registered for onClientBirthDateSet in
            // registerBroadcasts, or nothing receives the date.
            Intent birthDateIntent = new Intent("com.obvolor.app.obvolor.ON_CLIENT_BIRTHDATE_SET");
            birthDateIntent.putExtra("year", year);
            birthDateIntent.putExtra("month", month);
            birthDateIntent.putExtra("day", day);

            localBroadcast.sendBroadcast(birthDateIntent);
        }
    }

    /**
     * Resets to the chooser state: only the previous-client and new-client headers show, while the
     * list, the form and the default-client entry stay hidden.
     */
    public void initFragmentView() {
        hideAllSections();
        previousClient.setVisibility(View.VISIBLE);
        newClient.setVisibility(View.VISIBLE);
        defaultClient.setVisibility(View.GONE);
    }

    /**
     * Hides every section; callers then show the ones they need.
     */
    private void hideAllSections() {
        this.previousClient.setVisibility(View.GONE);
        this.newClient.setVisibility(View.GONE);
        this.defaultClient.setVisibility(View.GONE);
        this.previousClientList.setVisibility(View.GONE);
        this.clientAccountInformation.setVisibility(View.GONE);

    }

    /**
     * Display client informations and edition  options
     *
     * @param client    current user to be displayed and edited
     */
    private void displayClient(Client client, String focusTarget) {

        // Besides filling the fields, this relabels save as R.string.save, which
        // onClientSaveClicked reads as update mode; clientId is taken from the client before any
        // field is written.
        hideAllSections();

        if (client != null) {
            this.clientId = client.getId();
        } else {
            Console.error("NULL_CLIENT", "client is NULL");
        }

        this.clientName.setText(client.getName());
        this.clientBirthYear.setText(String.valueOf(client.getBirthYear()));
        this.clientBirthMonth.setText(String.valueOf(client.getBirthMonth()));
        this.clientBirthDay.setText(String.valueOf(client.getBirthDay()));
        this.clientWeight.setText(String.valueOf(client.getWeight()));
        this.clientHeight.setText(String.valueOf(client.getHeight()));
        // An absent shoe size empties the field; a present one is written as weight and height
        // are, so that onClientSaveClicked reads it back.
        if (client.getShoeSize() != null) {
            this.clientShoeSize.setText(String.valueOf(client.getShoeSize()));
        } else {
            this.clientShoeSize.setText("");
        }

        // focusTarget is non-null here: onCreateView calls this only when arguments exist, and
        // getString then falls back to FocusIntent.NONE.
        if (focusTarget.equals(FocusIntent.ON_SHOE_SIZE.toString()) ) {
            clientShoeSize.requestFocus();
        } else {
            clientName.requestFocus();
        }

        // Gender is matched case-insensitively against the male button's label; any other value,
        // the female label included, checks female.
        if (client.getGender().toLowerCase().equals(clientGenderMale.getText().toString().toLowerCase())) {
            this.clientGenderMale.setChecked(true);
            this.clientGenderFemale.setChecked(false);
        } else {
            this.clientGenderMale.setChecked(false);
            this.clientGenderFemale.setChecked(true);
        }

        clientSave.setText(getResources().getString(R.string.save));
        this.clientAccountInformation.setVisibility(View.VISIBLE);
    }

    /**
     * Set listeners to items and elements grouped in the dialog user account template
     */
    private void activityListenersInitialization() {

        // Must run after the views are looked up; onCreateView calls it after displayClient or
        // initFragmentView.
        this.previousClient.setOnClickListener(onPreviousClientsGroupSelection);
        this.newClient.setOnClickListener(onNewClientsDividerSelected);
        this.defaultClient.setOnClickListener(onDefaultClientSelected);
        this.clientSave.setOnClickListener(onClientSaveClicked);
    }


    /**
     * Sorts the client list in place by name ignoring case, e.g. "bob" before "Carl", then binds
     * it to the RecyclerView with a tap handler that makes the tapped client active and closes the
     * dialog.
     */
    private void initializeClientList() {
        List<Client> clientList = MainApplication.user.getClients();

        Console.debug("CLIENTS", clientList.toString());
        // Sort list by name alphabetically //
        Collections.sort(clientList, new Comparator<Client>() {

            public int compare(Client v1, Client v2) {

                String v1_name = v1.getName();
                String v2_name = v2.getName();
                return v1_name.compareToIgnoreCase(v2_name);
            }
        });

        clientListAdapter = new ClientListAdapter(clientList);

        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getActivity().getApplicationContext());
        RecyclerView subjectList = rootView.findViewById(R.id.subjectAccount_recyclerView);
        subjectList.setLayoutManager(mLayoutManager);
        subjectList.setItemAnimator(new DefaultItemAnimator());

        subjectList.setAdapter(clientListAdapter);

        // Taps arrive through RecyclerTouchListener; long presses reach onLongClick below, which
        // does nothing.
        subjectList.addOnItemTouchListener(new RecyclerTouchListener(getActivity().getApplicationContext(), subjectList, new ClickListener() {
            @Override
            public void onClick(View view, final int position) {
                // position is the adapter position of the row under the tap, as given by
                // getChildAdapterPosition.
                Client selected = clientListAdapter.getClient(position);

                if (getActivity() instanceof RunupActivity) {
                    RunupActivity activity = (RunupActivity) getActivity();
                    activity.setClient(selected);
                } else {
                    MainApplication.setGugaClient(selected);
                    Console.warn("SETTED_CLIENT", MainApplication.user.getGugaClient().toString());
                }

                getDialog().dismiss();

            }

            @Override
            public void onLongClick(View view, int position) {

            }
        }));

        clientListAdapter.notifyDataSetChanged(); // data set changed


    }

    /**
     * Holds the list by reference, so changes made to that list elsewhere appear once
     * notifyDataSetChanged is called.
     */
    public class ClientListAdapter extends RecyclerView.Adapter<MyViewHolder> {

        List<Client> clients;

        public ClientListAdapter(List<Client> clients){
            this.clients = clients;
        }

        public Client getClient(int position) {
            return this.clients.get(position);
        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.client_account_row, parent, false);
            return new MyViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(MyViewHolder holder, int position) {
            holder.clientname.setText(clients.get(position).getName());
            // Age comes from Client.getAge and is shown as its string value.
            holder.age.setText(String.valueOf(this.clients.get(position).getAge()));
        }

        @Override
        public int getItemCount() {
            return clients.size();
        }
    }

    /**
     * Holds the name and age views of one client_account_row.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {
        private TextView clientname;
        public TextView age;

        private MyViewHolder(View view){
            super(view);
            clientname = view.findViewById(R.id.subjectAccount_list_subjectname);
            age = view.findViewById(R.id.subjectAccount_list_age);
        }
    }

    /**
     * Callback for RecyclerTouchListener; position is the adapter position of the touched row.
     */
    public interface ClickListener {
        void onClick(View view, int position);

        void onLongClick(View view, int position);
    }

    /**
     * Detects a single tap with a GestureDetector inside onInterceptTouchEvent and reports the
     * child view under the touch. It never consumes touches, so the RecyclerView still scrolls
     * normally.
     */
    public static class RecyclerTouchListener implements RecyclerView.OnItemTouchListener {

        private GestureDetector gestureDetector;
        private ClientAccountFragment.ClickListener clickListener;

        private RecyclerTouchListener(Context context, final RecyclerView recyclerView, final ClientAccountFragment.ClickListener clickListener) {
            this.clickListener = clickListener;
            // onSingleTapUp returning true is how gestureDetector.onTouchEvent signals a finished
            // tap to onInterceptTouchEvent; a long press is reported straight to the listener
            // instead.
            gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    return true;
                }

                @Override
                public void onLongPress(MotionEvent e) {
                    View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
                    if (child != null && clickListener != null) {
                        clickListener.onLongClick(child, recyclerView.getChildAdapterPosition(child));
                    }
                }
            });
        }

        @Override
        public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {

            View child = rv.findChildViewUnder(e.getX(), e.getY());
            // The detector is only fed events when a child is under the finger and a listener
            // exists, and it returns true on the up event that completes a single tap.
            if (child != null && clickListener != null && gestureDetector.onTouchEvent(e)) {
                clickListener.onClick(child, rv.getChildAdapterPosition(child));
            }
            // Returning false leaves every event to the RecyclerView, which is why onTouchEvent
            // below can stay empty.
            return false;
        }

        @Override
        public void onTouchEvent(RecyclerView rv, MotionEvent e) {
        }

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        }
    }
}
