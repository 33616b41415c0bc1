package com.obvolor.app.obvolor.nordic.dfu;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.obvolor.app.obvolor.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import no.nordicsemi.android.dfu.DfuBaseService;
import no.nordicsemi.android.dfu.DfuServiceInitiator;

/**
 * Lets the user choose a firmware file (.zip or .hex) in the Download folder and hands it to
 * DfuInitiatorActivity, which picks the sensor and starts DfuService.
 */
public class DfuActivity extends AppCompatActivity {

    private final List<File> firmwareFiles = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dfu_activity);

        // DfuService shows its progress in a notification of this channel
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            DfuServiceInitiator.createDfuNotificationChannel(this);

        List<String> names = new ArrayList<>();
        File[] files = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.getName().endsWith(".zip") || file.getName().endsWith(".hex")) {
                    firmwareFiles.add(file);
                    names.add(file.getName());
                }
            }
        }

        ListView fileList = (ListView) findViewById(R.id.dfu_files);
        fileList.setEmptyView(findViewById(R.id.dfu_no_file));
        fileList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        fileList.setOnItemClickListener(onFileClickListener);
    }

    private final AdapterView.OnItemClickListener onFileClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            File file = firmwareFiles.get(position);
            Intent intent = new Intent(DfuActivity.this, DfuInitiatorActivity.class);
            intent.putExtra(DfuBaseService.EXTRA_FILE_PATH, file.getPath());
            // a .zip distribution packet says itself what it holds; a .hex is an application
            intent.putExtra(DfuBaseService.EXTRA_FILE_TYPE, file.getName().endsWith(".zip") ? DfuBaseService.TYPE_AUTO : DfuBaseService.TYPE_APPLICATION);
            startActivity(intent);
        }
    };
}
