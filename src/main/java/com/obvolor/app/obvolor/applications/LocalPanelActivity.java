package com.obvolor.app.obvolor.applications;

import android.support.v4.app.FragmentActivity;

// SKELETON: to be written (issue 5)
public class LocalPanelActivity extends FragmentActivity {
    public void applicationCardListChange() {
    }
}
