/*
 * Activity that relays a firmware update request. It needs a file path extra, then shows a device
 * scanner dialog. When a device is picked, the launching intent's update extras and the device
 * address are copied into an intent that starts DfuService, and the activity finishes. Cancelling
 * the dialog just finishes it.
 */
package com.obvolor.app.obvolor.nordic.dfu;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.obvolor.app.obvolor.R;
import com.obvolor.app.obvolor.nordic.scanner.ScannerFragment;

public class DfuInitiatorActivity extends AppCompatActivity implements
		ScannerFragment.OnDeviceSelectedListener {

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		final Intent intent = getIntent();

		// Without a file path there is nothing to send, so the activity closes before any scanner
		// is shown.
		if (!intent.hasExtra("no.nordicsemi.android.dfu.extra.EXTRA_FILE_PATH")) {
			finish();
			return;
		}

		// Only on first creation; after a recreation the fragment manager restores the dialog, so
		// a second one is not added.
		if (savedInstanceState == null) {
			final ScannerFragment dialog = ScannerFragment.getInstance(null);
			dialog.show(getSupportFragmentManager(), null);
		}
	}

	@Override
	public void onDeviceSelected(final BluetoothDevice device,
			final String name) {
		final Intent intent = getIntent();
		String deviceName = intent
				.getStringExtra("no.nordicsemi.android.dfu.extra.EXTRA_DEVICE_NAME");
		final String filePath = intent
				.getStringExtra("no.nordicsemi.android.dfu.extra.EXTRA_FILE_PATH");
		final String initFilePath = intent
				.getStringExtra("no.nordicsemi.android.dfu.extra.EXTRA_INIT_FILE_PATH");
		final String deviceAddress = device.getAddress();
		// The name comes from the intent extra first, then the name reported by the scanner, then
		// the "not available" string.
		if (deviceName == null)
			deviceName = name != null ? name : getString(R.string.not_available);
		final int fileType = intent
				.getIntExtra("no.nordicsemi.android.dfu.extra.EXTRA_FILE_TYPE",
						0);
		final boolean keepBond = intent
				.getBooleanExtra(
						"no.nordicsemi.android.dfu.extra.EXTRA_KEEP_BOND",
						false);

		final Intent service = new Intent(this, DfuService.class);
		service.putExtra("no.nordicsemi.android.dfu.extra.EXTRA_DEVICE_ADDRESS",
				deviceAddress);
		service.putExtra("no.nordicsemi.android.dfu.extra.EXTRA_DEVICE_NAME",
				deviceName);
		service.putExtra("no.nordicsemi.android.dfu.extra.EXTRA_FILE_TYPE",
				fileType);
		service.putExtra("no.nordicsemi.android.dfu.extra.EXTRA_FILE_PATH",
				filePath);
		// The init file path is forwarded only when the caller supplied one.
		if (intent
				.hasExtra("no.nordicsemi.android.dfu.extra.EXTRA_INIT_FILE_PATH"))
			service.putExtra(
					"no.nordicsemi.android.dfu.extra.EXTRA_INIT_FILE_PATH",
					initFilePath);
		service.putExtra("no.nordicsemi.android.dfu.extra.EXTRA_KEEP_BOND",
				keepBond);
		// This flag is always set to true, whatever the launching intent holds.
		service.putExtra("no.nordicsemi.android.dfu.extra.EXTRA_UNSAFE_EXPERIMENTAL_BUTTONLESS_DFU",
				true);
		startService(service);

		finish();
	}

	@Override
	public void onDialogCanceled() {
		finish();
	}
}
