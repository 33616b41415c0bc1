/*
 * Fragment that only inflates the remote-control layout into its container; it holds no state and
 * wires no listeners.
 */
package com.obvolor.app.obvolor.applications;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obvolor.app.obvolor.R;

/**
 * A placeholder fragment containing a simple view.
 */
public class RemoteControlActivityFragment extends Fragment{

    enum State {
        NotReady,
        Ready,
        Recording
    }

    public RemoteControlActivityFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Passing false leaves adding the view to the container to the fragment manager.
        return inflater.inflate(R.layout.fragment_remote_control2, container, false);
    }

}
