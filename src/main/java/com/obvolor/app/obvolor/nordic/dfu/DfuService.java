package com.obvolor.app.obvolor.nordic.dfu;

import android.app.Activity;

import no.nordicsemi.android.dfu.DfuBaseService;

/**
 * Runs the firmware update with Nordic's DFU library, from the extras DfuInitiatorActivity puts;
 * its notification opens DfuActivity.
 */
public class DfuService extends DfuBaseService {
    @Override
    protected Class<? extends Activity> getNotificationTarget() {
        return DfuActivity.class;
    }
}
