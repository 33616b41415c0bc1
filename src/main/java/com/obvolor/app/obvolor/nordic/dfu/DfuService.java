package com.obvolor.app.obvolor.nordic.dfu;

import android.app.Activity;

import no.nordicsemi.android.dfu.DfuBaseService;

// SKELETON: to be written (issue 13)
public class DfuService extends DfuBaseService {
    @Override
    protected Class<? extends Activity> getNotificationTarget() {
        return DfuActivity.class;
    }
}
