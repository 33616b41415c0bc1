/*
 * Shows one text field and pushes its whole content to the host activity on every edit, plus a
 * button that clears the field. onAttach requires the host to implement
 * OnCommentFragmentInteractionListener, and onCreateView inflates the layout and keeps the root
 * view. onActivityCreated then finds the field and the button inside that root and wires their
 * listeners, so it relies on onCreateView having run first. A touch on the root view hides the
 * soft keyboard, and onDetach drops the host reference.
 */
package com.obvolor.app.obvolor.applications.Comment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.obvolor.app.obvolor.R;
import com.obvolor.app.obvolor.applications.Utilities.Console;

/**
 * A simple {@link Fragment} subclass holding a comment text field.
 */
public class CommentFragment extends Fragment  {

    /**
     * Host activity, set in onAttach and cleared in onDetach.
     */
    private OnCommentFragmentInteractionListener mListener;
    private View rootView;
    private EditText commentTextField;
    private Button commentResetBtn;

    /**
     * requireActivity throws IllegalStateException when the fragment is not attached; flags 0
     * means no hide restrictions are applied.
     */
    public void hideKeyboard(View view) {
        Console.log("HIDE_KEYBOARD","The user tapped outside the keyboard, hiding the keyboard");
        InputMethodManager inputMethodManager = (InputMethodManager)  requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Constructor for CommentFragment
     */
    public CommentFragment() {
        // Required empty public constructor
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        rootView =  inflater.inflate(R.layout.fragment_comment, container, false);
        return rootView;
    }

    // Container Activity must implement this interface
    public interface OnCommentFragmentInteractionListener {
        void onCommentFragmentInteraction(String comment);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails fast when the host lacks the callback, so mListener is non-null from here until
        // onDetach.
        if (context instanceof OnCommentFragmentInteractionListener) {
            mListener = (OnCommentFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        commentTextField = (EditText) rootView.findViewById(R.id.comment_text_filed);
        if (commentTextField != null){
            commentTextField.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                          // The whole current text is sent each time, not just the change: typing
                          // "ab" sends "a", then "ab".
                          String comment = s.toString();
                           Console.log("COMMENT_FRAGMENT_ON_CHANGE", comment);
                           mListener.onCommentFragmentInteraction(comment);
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count,
                                              int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });

        }else{
            Console.warn("COMMENT_FRAGMENT","commentTextField is null");
        }

        // define the keyboard done button
        commentTextField.setImeOptions(EditorInfo.IME_ACTION_DONE);
        // Sets the keyboard class to plain text without changing how the field displays its
        // content.
        commentTextField.setRawInputType(InputType.TYPE_CLASS_TEXT);
        // define reset button
        commentResetBtn = (Button) rootView.findViewById(R.id.comment_reset_btn);
        commentResetBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing through setText fires onTextChanged, so the host also receives the
                // empty string.
                commentTextField.setText("");
            }
        });

        // set on-touch listener to the parent view (fragment) to hide the keyboard
        rootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                hideKeyboard(view);
                // Returning false leaves the event unconsumed, so other handling still receives
                // the touch.
                return false;
            }
        });
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Released so the fragment holds no reference to a detached activity.
        mListener = null;
    }


}
