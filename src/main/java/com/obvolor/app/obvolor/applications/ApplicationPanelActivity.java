/*
 * The main panel: it builds a fixed list of three application items, grants permission from the
 * logged-in user's allowed-app list, and shows them in a grid through ApplicationCardList. A touch
 * listener on the grid clears the selection when empty space is tapped briefly. A slide-in account
 * panel holds the language picker, the account logo picker, firmware update and logout. The logo
 * is stored as Base64 PNG through DatabaseInteraction. onCreate binds the database to
 * MainApplication.user before it reads the logo and name, and it asks for the runtime permissions
 * as its last step.
 */
package com.obvolor.app.obvolor.applications;

import android.Manifest;
import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obvolor.app.obvolor.AppKeysAndIds;
import com.obvolor.app.obvolor.Data.Database.DatabaseInteraction;
import com.obvolor.app.obvolor.MainApplication;
import com.obvolor.app.obvolor.R;
import com.obvolor.app.obvolor.WelcomeActivity;
import com.obvolor.app.obvolor.applications.Applications.ApplicationObvoLor;
import com.obvolor.app.obvolor.applications.Applications.Application_GUGA;
import com.obvolor.app.obvolor.applications.Applications.Application_RTK;
import com.obvolor.app.obvolor.applications.Applications.Application_RunUp;
import com.obvolor.app.obvolor.nordic.dfu.DfuActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class ApplicationPanelActivity extends FragmentActivity {


    /**
     * Request code for the single batched runtime-permission request made in
     * checkAndRequestPermissions.
     */
    public static final int REQUEST_ID_MULTIPLE_PERMISSIONS = 188;

    //Account
    private LinearLayout accountSetting;
    private ImageButton settings;
    private ImageButton settingsBack;
    private AppCompatSpinner languageSpinner;
    private TextView accountNameL;
    private ImageView accountLogo;
    private Button firmwareUpdate;
    private Button accountLogOut;
    /**
     * A picked logo is scaled to exactly 100 by 100 pixels, so images that are not square get
     * stretched.
     */
    private static final int accountLogoWidth = 100;
    private static final int accountLogoHeight = 100;
    /**
     * Duration in milliseconds of both the opening and the closing slide of the account panel.
     */
    private static final int animationDuration = 400;
    /**
     * Horizontal translation in pixels used as the off-screen position of the account panel.
     * Opening slides from it to 0; closing slides from 0 to it and then leaves the panel there.
     */
    private static final int settingsLayoutOffset = 1000;

    /**
     * Private preferences file holding the chosen language code, which is read in onCreate and
     * written when a language is picked.
     */
    private SharedPreferences sharedPref;
    private SharedPreferences.Editor editor;

    private RecyclerView mRecyclerView;
    private RecyclerView.Adapter mAdapter;
    private ArrayList<ApplicationObvoLor> applications;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.application_panel);

        sharedPref = getApplicationContext().getSharedPreferences("com.obvolor.app.obvolor.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE);
        editor = sharedPref.edit();
        editor.apply();

        // This resource also sets the grid width below: 1 column when portrait is forced,
        // otherwise 2.
        boolean forcePortraitMode = getResources().getBoolean(R.bool.report_portrait_only);
        if (forcePortraitMode) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        Bundle extras = getIntent().getExtras();
        extras.getString("com.obvolor.app.obvolor.token");

        applications = new ArrayList<>();
        applications.add(new Application_RunUp());
        applications.add(new Application_GUGA());
        applications.add(new Application_RTK());

        // Index 2 is Application_RTK, given the add order above, so it is enabled whatever the
        // user's allowed-app list says. Changing the add order changes which app this unlocks.
        applications.get(2).setPermission(true);

        mRecyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        // Watches taps on empty grid space so the card selection can be cleared.
        mRecyclerView.addOnItemTouchListener(cardListOnTouchListener);
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        float applicationCardWidth = getResources().getDimension(R.dimen.applicationCardWidth);
        int nColumns = displayMetrics.widthPixels / (int) applicationCardWidth;
        mRecyclerView.setLayoutManager(new GridLayoutManager(this, getResources().getBoolean(R.bool.report_portrait_only) ? 1 : 2));
        // The adapter gets this same list instance, so permissions set later by enableAllowedApps
        // and all selection flags are visible to it.
        mAdapter = new ApplicationCardList(this, applications);
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.scrollToPosition(applications.size());
        accountSetting = (LinearLayout)findViewById(R.id.account_settingsLl);

        ArrayAdapter<String> languageAdapter = new ArrayAdapter<String>(this, R.layout.language_spinner, AppKeysAndIds.LANGUAGES);
        languageAdapter.setDropDownViewResource(R.layout.language_spinner_list);
        languageSpinner = (AppCompatSpinner)findViewById(R.id.language_spinner);
        languageSpinner.setAdapter(languageAdapter);
        // A stored code takes priority, otherwise the device language is used. A code missing from
        // LANGUAGES_CODE falls back to index 0: with nothing stored and a device language not in
        // the list, indexOf gives -1 and position becomes 0.
        String defaultLanguage = sharedPref.getString("com.obvolor.app.obvolor.langage_code", null);
        if (defaultLanguage == null) {
            defaultLanguage = Locale.getDefault().getLanguage();
        }
        int position = AppKeysAndIds.LANGUAGES_CODE.indexOf(defaultLanguage);
        if (position < 0) {
            position = 0;
        }
        languageSpinner.setSelection(position);
        languageSpinner.setOnItemSelectedListener(onLanguageSelectedListener);
        settings = (ImageButton) findViewById(R.id.account_settings_hamburger_menu);
        settings.setOnClickListener(settingsClickListener);
        settingsBack = (ImageButton) findViewById(R.id.account_settingsBack);
        settingsBack.setOnClickListener(settingsBackClickListener);
        // Tapping the shading layer behind the panel closes it the same way as the back button.
        findViewById(R.id.layer_hide).setOnClickListener(settingsBackClickListener);
        accountNameL = (TextView)findViewById(R.id.accout_name);
        accountLogo = (ImageView)findViewById(R.id.account_logo);
        accountLogo.setOnClickListener(accountLogoListener);
        accountLogOut = (Button)findViewById(R.id.account_logout);
        accountLogOut.setOnClickListener(accountLogOutListener);

        firmwareUpdate = (Button) findViewById(R.id.firmware_update);
        firmwareUpdate.setOnClickListener(firmwareUpdateListener);

        // The database must be initialized and bound to MainApplication.user before setAccountLogo
        // looks up the logo by account id.
        DatabaseInteraction.initializeDatabase(this);
        DatabaseInteraction.bindAccount(MainApplication.user);
        setAccountLogo();
        accountNameL.setText(MainApplication.user.getName());

        // Runs after the adapter is attached but before the cards are laid out and bound, so the
        // permissions set here show on the first display.
        enableAllowedApps();

        checkAndRequestPermissions();
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result of the image picker started by accountLogoListener.
        if (requestCode == AppKeysAndIds.ASK_FOR_ACCOUNT_LOGO) {
            if(resultCode == RESULT_OK){
                if (data == null) {
                    Toast.makeText(getApplicationContext(), R.string.error_occurred, Toast.LENGTH_SHORT).show();
                    return;
                }
                try {
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    // The picked image is scaled and encoded as PNG, where the quality value has
                    // no effect because PNG is lossless. It is then stored as one unbroken Base64
                    // string, and the scaled bitmap is shown at once.
                    Bitmap bm = MediaStore.Images.Media.getBitmap(this.getContentResolver(), data.getData());
                    bm = Bitmap.createScaledBitmap(bm, accountLogoWidth, accountLogoHeight, false);
                    bm.compress(Bitmap.CompressFormat.PNG, 100 , stream);
                    byte[] byteArray = stream.toByteArray();
                    DatabaseInteraction.setAccountLogo(Base64.encodeToString(byteArray, Base64.NO_WRAP));
                    accountLogo.setImageBitmap(bm);
                } catch (IOException e) {
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(), R.string.error_occurred, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    // Runtime Permission for Marshmallow
    private boolean checkAndRequestPermissions() {
        // Before API 23, permissions are granted at install time, so the method goes straight to
        // returning true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int writePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            int readPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
            int coarseLocationPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION);
            int fineLocationLPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
            List<String> listPermissionsNeeded = new ArrayList<>();
            if (writePermission != PackageManager.PERMISSION_GRANTED) {
                listPermissionsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
            if (readPermission != PackageManager.PERMISSION_GRANTED) {
                listPermissionsNeeded.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            }
            if (coarseLocationPermission != PackageManager.PERMISSION_GRANTED) {
                listPermissionsNeeded.add(Manifest.permission.ACCESS_COARSE_LOCATION);
            }
            if (fineLocationLPermission != PackageManager.PERMISSION_GRANTED) {
                listPermissionsNeeded.add(Manifest.permission.ACCESS_FINE_LOCATION);
            }
            if (!listPermissionsNeeded.isEmpty()) {
                // Every missing permission is asked for in one system dialog, and the answer
                // arrives asynchronously, so false only means a request was made.
                ActivityCompat.requestPermissions(this, listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), REQUEST_ID_MULTIPLE_PERMISSIONS);
                return false;
            }
        }
        return true;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context so Calligraphy's font handling applies to the views this activity
        // inflates.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    private void setAccountLogo(){
        // When no logo is stored for the current account, a placeholder drawable is shown instead.
        Bitmap bitmap = DatabaseInteraction.getAccountLogoBitMap(DatabaseInteraction.getAccountId());
        if (bitmap == null) {
            accountLogo.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.add_account_logo, null));
        } else {
            accountLogo.setImageBitmap(bitmap);
        }
    }

    private void enableAllowedApps() {
        // Retrieve the allowed apps
        List<String> allowedApps = MainApplication.user.getAllowedApps();

        // Grant permission to every allowed app
        for (ApplicationObvoLor app : applications) {
            // Matched by getAppName. Permissions are only ever granted here, never revoked, so the
            // grant made in onCreate stays.
            if (allowedApps.contains(app.getAppName())) {
                app.setPermission(true);
            }
        }
    }

    /**
     * Called by the card adapter after a card tap changes the selection flags. It rebinds every
     * card.
     */
    protected void applicationCardListChange() {
        mAdapter.notifyDataSetChanged();
    }

    private AdapterView.OnItemSelectedListener onLanguageSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // Read from the spinner rather than the position parameter; it is the same selection.
            int selectedLanguage = languageSpinner.getSelectedItemPosition();
            String languageCode = AppKeysAndIds.LANGUAGES_CODE.get(selectedLanguage);

            // Changes the default locale and the base context's resources. Text already set on
            // existing views is not re-translated; the saved code is applied again in onCreate on
            // the next start.
            Locale locale = new Locale(languageCode);
            Locale.setDefault(locale);
            Configuration config = new Configuration();
            config.locale = locale;
            getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());

            editor.putString("com.obvolor.app.obvolor.langage_code", languageCode);
            // commit writes synchronously, so the code is stored before the listener returns.
            editor.commit();
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    };

    private View.OnClickListener settingsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            findViewById(R.id.layer_hide).setVisibility(View.VISIBLE);
            // Slides the panel in from the off-screen offset to 0. When the slide ends, the
            // settings button is made unclickable, so the open animation cannot restart while the
            // panel is open.
            final ObjectAnimator settingAnimation = ObjectAnimator.ofFloat(accountSetting, "translationX", settingsLayoutOffset, 0);
            settingAnimation.setDuration(animationDuration);
            settingAnimation.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    settings.setClickable(false);
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });

            settingAnimation.start();
        }
    };

    private View.OnClickListener settingsBackClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            findViewById(R.id.layer_hide).setVisibility(View.VISIBLE);
            findViewById(R.id.layer_hide).setVisibility(View.GONE);
            // Closing uses a view animation drawn from translation 0 to the offset. When it ends,
            // the real translation is set to the offset so the panel stays off-screen, and the
            // settings button is re-enabled.
            accountSetting.setTranslationX(0);
            final TranslateAnimation settingsAnimation = new TranslateAnimation(0, settingsLayoutOffset, 0, 0);
            settingsAnimation.setDuration(animationDuration);
            settingsAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation a) {

                }
                @Override
                public void onAnimationEnd(Animation a) {
                    accountSetting.setTranslationX(settingsLayoutOffset);
                    settings.setClickable(true);
                }

                @Override
                public void onAnimationRepeat(Animation a) {

                }
            });
            accountSetting.startAnimation(settingsAnimation);
        }
    };

    private View.OnClickListener accountLogoListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent();
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            // Any app that can return an image may answer; its result arrives in onActivityResult
            // under this code.
            startActivityForResult(intent, AppKeysAndIds.ASK_FOR_ACCOUNT_LOGO);

        }
    };

    private View.OnClickListener accountLogOutListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Clears the stored account id before returning to the welcome screen.
            DatabaseInteraction.resetAccountId();
            // This activity is finished, so back on the welcome screen does not return to the
            // logged-out account.
            Intent intent =new Intent(ApplicationPanelActivity.this,WelcomeActivity.class);
            startActivity(intent);
            finish();
        }
    };

    private View.OnClickListener firmwareUpdateListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(ApplicationPanelActivity.this, DfuActivity.class);
            startActivity(intent);
        }
    };

    private RecyclerView.OnItemTouchListener cardListOnTouchListener = new RecyclerView.OnItemTouchListener() {
        // A touch on empty grid space counts as a tap only if it lasts under 200 ms.
        private static final int MAX_CLICK_DURATION = 200;
        private long startClickTime;

        @Override
        public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
            // Only touches that are not over any card are handled; touches on a card reach that
            // card's own listener.
            if (rv.findChildViewUnder(e.getX(), e.getY()) == null) {
                switch (e.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Register the starting time of the touch
                        startClickTime = Calendar.getInstance().getTimeInMillis();
                        break;

                    case MotionEvent.ACTION_UP:
                        // Example: a press at time t and a release at t+150 ms is a tap. It clears
                        // both flags on every item, so all cards return to their unselected looks.
                        if ((Calendar.getInstance().getTimeInMillis() - startClickTime) < MAX_CLICK_DURATION) {
                            // Short enough time, we can take the action
                            for (int i = 0; i < applications.size(); ++i) {
                                applications.get(i).setIsClicked(false);
                                applications.get(i).setSomeoneIsClicked(false);

                            }
                            mAdapter.notifyDataSetChanged();
                        }
                        break;
                }
            }

            // Never intercepts, so scrolling and card taps carry on as normal.
            return false;
        }

        @Override
        public void onTouchEvent(RecyclerView rv, MotionEvent e) {}

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {}
    };
}
