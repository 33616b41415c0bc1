package com.obvolor.app.obvolor.applications.Measure.RTK;

import android.support.v4.app.FragmentActivity;

// SKELETON: to be written (issue 12)
public class ConfigurationActivity extends FragmentActivity {
}
