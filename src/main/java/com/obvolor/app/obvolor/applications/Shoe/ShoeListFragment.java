/*
 * Shows the signed-in user's shoes and lets a tap assign or unassign a shoe for the user's run-up
 * client, announcing each change with a local broadcast. onCreateView registers two local
 * receivers, loads the shoes, builds the adapter and progress dialog and inflates the layout.
 * onActivityCreated then wires the RecyclerView, so it depends on rootView having been set in
 * onCreateView. A "show_added_result" broadcast starts a server reload of the account shoes and
 * shows the dialog, while a "user_shoes_updated" broadcast refreshes the list and dismisses it.
 * onDestroyView unregisters both receivers.
 */
package com.obvolor.app.obvolor.applications.Shoe;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obvolor.app.obvolor.Data.Client;
import com.obvolor.app.obvolor.Data.Server.AsyncResponse;
import com.obvolor.app.obvolor.Data.Server.ServerInteraction;
import com.obvolor.app.obvolor.Data.Shoe;
import com.obvolor.app.obvolor.MainApplication;
import com.obvolor.app.obvolor.R;
import com.obvolor.app.obvolor.applications.Measure.NewShoeDialogFragment;
import com.obvolor.app.obvolor.applications.Utilities.Console;

import java.util.ArrayList;
import java.util.List;

public class ShoeListFragment extends Fragment {
    /**
     * Built from the application context when the fragment is constructed; used to register the
     * receivers and to send the shoe-assigned broadcast.
     */
    final private LocalBroadcastManager bm = LocalBroadcastManager.getInstance(MainApplication.getContext());
    /**
     * Replaced by the user's shoe list in onCreateView and on each update broadcast; its size
     * drives the empty-list hint.
     */
    private List<Shoe> userShoes = new ArrayList<>();

    // UI components
    private View rootView;
    private RecyclerView shoeListRecycler;
    private TextView emptyListInstructions;
    private ShoeAdapter shoeAdapter;
    private FloatingActionButton addShoeFAB;

    /**
     * Created in onCreateView and not cancelable, so once shown it stays up until the
     * user_shoes_updated receiver dismisses it.
     */
    private ProgressDialog pDialogServer;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // rootView comes from onCreateView, which runs before this callback.
        shoeListRecycler = rootView.findViewById(R.id.shoe_list_recyclerView);
        addShoeFAB = rootView.findViewById(R.id.shoe_add_fab);

        addShoeFAB.setOnClickListener(showNewShoeDialogListener);

        emptyListInstructions = rootView.findViewById(R.id.empty_list_instructions);
        // The hint is shown only when the user has no shoes.
        if (userShoes.size() == 0)
            emptyListInstructions.setVisibility(View.VISIBLE);
        else
            emptyListInstructions.setVisibility(View.GONE);

        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity() .getApplicationContext());
        shoeListRecycler.setLayoutManager(layoutManager);
        shoeListRecycler.setItemAnimator(new DefaultItemAnimator());
        shoeListRecycler.setAdapter(shoeAdapter);


        RecyclerView.ItemDecoration itemDecoration = new DividerItemDecoration(getActivity(), LinearLayoutManager.VERTICAL);
        shoeListRecycler.addItemDecoration(itemDecoration);
        // Taps reach listElementListener through this touch listener, not through click handlers
        // on the rows.
        shoeListRecycler.addOnItemTouchListener(new ShoeListFragment.RecyclerTouchListener(getActivity().getApplicationContext(), shoeListRecycler, listElementListener));
    }

    // Listener: when a shoe has been added, reload the account shoes from the server.
    BroadcastReceiver broadcastReceiverShoeAddedResponse = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The request's result is only logged; the list itself is refreshed only when a
            // user_shoes_updated broadcast arrives.
            ServerInteraction.retrieveAccountShoes(MainApplication.user.getToken(), new AsyncResponse() {
                @Override
                public void processFinish(Object output) {
                    Console.warn("ASYNC_retrieveAllData", "done" + output.toString());
                }
            });
            pDialogServer.show();
        }
    };

    BroadcastReceiver broadcastReceiverUserShoesUpdated = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Console.log("USER_SHOES_UPDATED", "... REFRESH LIST! ...");

            // The list is read again from the user, then pushed into the adapter and the empty
            // hint is updated to match.
            userShoes = MainApplication.user.getShoes();
            if (userShoes.size() == 0)
                emptyListInstructions.setVisibility(View.VISIBLE);
            else
                emptyListInstructions.setVisibility(View.GONE);
            shoeAdapter.setShoes(userShoes);
            shoeListRecycler.setAdapter(shoeAdapter);

            pDialogServer.dismiss(); // if shoe added and we got the update from the server we should stop the loading dialog.
        }
    };

    private View.OnClickListener showNewShoeDialogListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            new NewShoeDialogFragment().show(getActivity().getSupportFragmentManager(), "Dialog Fragment");
        }
    };

    /**
     * A tap first toggles which shoe is assigned to the client, then toggles which row is
     * highlighted.
     */
    private ClickListener listElementListener = new ClickListener() {
        @Override
        public void onClick(View view, final int position) {
            boolean isSelected =  onClickToggle(position);
            Console.debug("shoeListRecycler.getChildCount() -> ", Integer.toString(shoeListRecycler.getChildCount()));
            Console.log("USER_SHOES_COUNT", Integer.toString(userShoes.size()));

            // Highlight the selected shoe on the list
            Shoe shoe = shoeAdapter.getShoeAtPosition(position);
            // Reference comparison: tapping the highlighted shoe again clears the highlight, while
            // tapping any other shoe moves it there.
            if(shoeAdapter.selectedShoe == shoe)
                shoeAdapter.selectedShoe = null;
            else
                shoeAdapter.selectedShoe = shoe;

            // Every row is rebound, so both the old and the new highlighted rows repaint.
            shoeAdapter.notifyDataSetChanged();
        }

        @Override
        public void onLongClick(View view, final int position) {

        }

        // Three cases: with no shoe assigned, the tapped shoe is assigned; if the tapped shoe
        // equals the assigned one, the assignment is cleared and false is returned; otherwise the
        // tapped shoe replaces it. A client holding shoe A loses it on a tap of A and gets B on a
        // tap of B.
        private boolean onClickToggle(int position) {
            boolean isSelected = true;
            Console.log("SHOE_SELECTED_POSITION", Integer.toString(position));
            Shoe selectedShoe = shoeAdapter.getShoeAtPosition(position);
            Console.log("SHOE_SELECTED_ID", selectedShoe.getModel());

            // MainApplication.user and its run-up client are dereferenced here, so both must be
            // set before any tap.
            Client selectedClient = MainApplication.user.getRunUpClient();
            Shoe currentShoe = selectedClient.getAssignedShoe();

            if (currentShoe != null) { // There is a shoe assigned.
                Console.log("CURRENT_SHOE", currentShoe.toString());

                if (currentShoe.equals(selectedShoe)) { // The current shoe is equal to the selected one.
                    Console.log("SHOE_COMPARE", "ARE EQUALS");
                    selectedClient.setAssignedShoe(null);
                    isSelected = false;
                } else {
                    Console.log("SHOE_COMPARE", "ARE NOT EQUALS");
                    selectedClient.setAssignedShoe(selectedShoe);
                }

            } else { // In case there was no shoe before assign the selected one.
                selectedClient.setAssignedShoe(selectedShoe);
            }

            // Sent after every tap, including one that clears the assignment.
            Intent shoeAssigned = new Intent("client_shoe_assigned");
            bm.sendBroadcast(shoeAssigned);
            return isSelected;
        }
    };

    public interface ClickListener {
        void onClick(View view, int position);

        void onLongClick(View view, int position);
    }

    /**
     * Turns raw touches on the RecyclerView into per-row click and long-click calls, using a
     * gesture detector to recognise taps.
     */
    public static class RecyclerTouchListener implements RecyclerView.OnItemTouchListener {

        private GestureDetector gestureDetector;
        private ClickListener clickListener;

        public RecyclerTouchListener(Context context, final RecyclerView recyclerView, final ClickListener clickListener) {
            this.clickListener = clickListener;
            gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onSingleTapUp(MotionEvent motionEvent) {
                    Console.debug("GESTURE_SINGLE_TAP", "detected...");
                    // Returning true marks the event that completes a single tap, which is what
                    // lets onInterceptTouchEvent fire onClick.
                    return true;
                }

                @Override
                public void onLongPress(MotionEvent motionEvent) {
                    Console.debug("GESTURE_LONG_PRESS", "detected...");
                    // Finds the row under the press point and forwards it to onLongClick, which
                    // this fragment leaves empty.
                    final View child = recyclerView.findChildViewUnder(motionEvent.getX(), motionEvent.getY());
                    if (child != null && clickListener != null) {
                        clickListener.onLongClick(child, recyclerView.getChildAdapterPosition(child));
                    }
                }
            });
        }

        @Override
        public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
            View child = rv.findChildViewUnder(e.getX(), e.getY());
            // Short-circuit order means the detector only sees events that land on a row, and
            // onClick fires only for the event that completes a tap.
            if (child != null && clickListener != null && gestureDetector.onTouchEvent(e)) {
                clickListener.onClick(child, rv.getChildAdapterPosition(child));
            }
            // Returning false never claims the gesture, so the RecyclerView keeps scrolling and
            // its children still receive the touches.
            return false;
        }

        @Override
        public void onTouchEvent(RecyclerView rv, MotionEvent e) {
            Console.debug("ON_TOUCH_EVENT", "clicked...");
        }

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Console.log("SHOE_LIST_FRAGMENT", "CREATE_VIEW");

        // Registering broadcastReceiver.
        bm.registerReceiver(broadcastReceiverShoeAddedResponse, new IntentFilter("show_added_result"));
        bm.registerReceiver(broadcastReceiverUserShoesUpdated, new IntentFilter("user_shoes_updated"));

        userShoes = MainApplication.user.getShoes();
        Console.log("USER_SHOES", userShoes.toString());

        // The adapter keeps this same list object, so a later setShoes rewrites it in place.
        shoeAdapter = new ShoeAdapter(getContext(), userShoes);
        rootView = inflater.inflate(R.layout.shoe_list_content, container, false);

        // Progress dialog
        pDialogServer = new ProgressDialog(getActivity());
        pDialogServer.setMessage("Adding shoe to collection");
        // Not cancelable, so the user cannot dismiss the dialog while the shoe reload is pending.
        pDialogServer.setCancelable(false);

        return rootView;
    }

    public View getRootView() {
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Unregister listeners
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(broadcastReceiverShoeAddedResponse);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(broadcastReceiverUserShoesUpdated);
    }
}
