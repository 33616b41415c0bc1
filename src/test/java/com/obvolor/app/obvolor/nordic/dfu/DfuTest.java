/*
 * Checks the firmware-update flow from file choice to service start. DfuActivity lists the
 * firmware file in the public Downloads directory. The intent it starts on a tap is passed to
 * DfuInitiatorActivity, whose scanner dialog lists sensors registered through PhysilogSensor.
 * Tapping one must start DfuService with the file path, auto type, and the sensor's address and
 * name. A second test checks that the initiator finishes when the scanner is cancelled or no file
 * path is given.
 */
package com.obvolor.app.obvolor.nordic.dfu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;

import com.obvolor.app.obvolor.AppTest;
import com.obvolor.app.obvolor.R;

import java.io.File;

import no.nordicsemi.android.dfu.DfuBaseService;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import sensor.PhysilogSensor;

public class DfuTest extends AppTest {

    /**
     * Clears the sensors registered with PhysilogSensor so none carry over into the next test.
     */
    @After
    public void forgetSensors() {
        PhysilogSensor.reset();
    }

    private DfuInitiatorActivity initiatorWithScanner(Intent intent) {
        // setup() runs create, start and resume, and draining the main looper then lets posted
        // work, such as showing the scanner dialog, run before the caller looks for the latest
        // dialog.
        DfuInitiatorActivity initiator = Robolectric.buildActivity(DfuInitiatorActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return initiator;
    }

    @Test
    public void chosenFileAndTappedSensorStartDfuService() throws Exception {
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        downloads.mkdirs();
        File firmware = new File(downloads, "physilog_fw.zip");
        firmware.createNewFile();
        // A non-firmware file sits beside the zip, and the count of one below shows that only the
        // zip is listed.
        new File(downloads, "notes.txt").createNewFile();

        // the panel starts DfuActivity with no extras; the user taps the one firmware file listed
        DfuActivity dfu = Robolectric.buildActivity(DfuActivity.class).setup().get();
        ListView files = dfu.findViewById(R.id.dfu_files);
        assertEquals(1, files.getAdapter().getCount());
        shadowOf(files).performItemClick(0);

        // Bluetooth is enabled and the sensor registered before the initiator is built, so the
        // scanner has an entry at position 0 to tap.
        PhysilogSensor.enableBluetooth();
        PhysilogSensor sensor = PhysilogSensor.add("PHY5-0001");
        DfuInitiatorActivity initiator = initiatorWithScanner(shadowOf(dfu).getNextStartedActivity());
        AlertDialog scanner = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(scanner.getListView()).performItemClick(0);

        Intent service = shadowOf(initiator).getNextStartedService();
        assertEquals(DfuService.class.getName(), service.getComponent().getClassName());
        assertEquals(firmware.getPath(), service.getStringExtra(DfuBaseService.EXTRA_FILE_PATH));
        // The -1 default makes a missing file-type extra fail rather than match.
        assertEquals(DfuBaseService.TYPE_AUTO, service.getIntExtra(DfuBaseService.EXTRA_FILE_TYPE, -1));
        assertEquals(sensor.device.getAddress(), service.getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS));
        assertEquals("PHY5-0001", service.getStringExtra(DfuBaseService.EXTRA_DEVICE_NAME));
        assertTrue(initiator.isFinishing());
    }

    @Test
    public void cancellingTheScannerOrGivingNoFileClosesTheInitiator() {
        // A path is given so that the scanner dialog is shown and can be cancelled, and the file
        // itself is never created here.
        Intent withFile = new Intent().putExtra(DfuBaseService.EXTRA_FILE_PATH, "/sdcard/Download/fw.zip");
        DfuInitiatorActivity initiator = initiatorWithScanner(withFile);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(initiator.isFinishing());

        // without a file path it closes at once, without showing the scanner
        initiator = initiatorWithScanner(new Intent());
        assertTrue(initiator.isFinishing());
        assertTrue(initiator.getSupportFragmentManager().getFragments().isEmpty());
    }
}
