package com.obvolor.app.obvolor.nordic.dfu;

import android.support.v7.app.AppCompatActivity;

// SKELETON: to be written (issue 13)
public class DfuActivity extends AppCompatActivity {
}
