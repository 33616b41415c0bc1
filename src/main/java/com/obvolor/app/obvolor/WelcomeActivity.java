/*
 * Login screen shown at start. onCreate starts analytics and crash reporting, applies the saved or
 * device language, builds the layout, prefills the account name and sets the orientation and
 * background scale. Pressing log in runs a chain of server calls, each started from the previous
 * one's callback: login for a token, then account data that becomes MainApplication.user, then
 * client data, shoes and the valid report ids, after which the panel activity opens with the
 * token. Inside the callbacks every dialog or toast change is posted through runOnUiThread. The
 * other two buttons open the local panel or a web page in a browser.
 */
package com.obvolor.app.obvolor;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.obvolor.app.obvolor.Data.Database.DatabaseInteraction;
import com.obvolor.app.obvolor.Data.Server.AsyncResponse;
import com.obvolor.app.obvolor.Data.Server.ServerInteraction;
import com.obvolor.app.obvolor.Data.User;
import com.obvolor.app.obvolor.applications.ApplicationPanelActivity;
import com.obvolor.app.obvolor.applications.LocalPanelActivity;
import com.obvolor.app.obvolor.applications.Utilities.Console;
import com.microsoft.appcenter.AppCenter;
import com.microsoft.appcenter.analytics.Analytics;
import com.microsoft.appcenter.crashes.Crashes;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class WelcomeActivity extends FragmentActivity
{
    private EditText edAccountName;
    private EditText edAccountPassword;
    private Button btLogIn;
    private Button localButton;
    private Button openShopBtn;

    /**
     * Created anew on each log-in press and shared by all the nested callbacks, which change its
     * message and dismiss it.
     */
    private ProgressDialog progressDialog;

    private SharedPreferences sharedPref;
    /**
     * Kept for the language write in onCreate.
     */
    private SharedPreferences.Editor editor;

    private ImageView welcome_background;
    private TextView versionText;

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Started first in onCreate so the rest of startup runs with reporting on.
        AppCenter.start(getApplication(), "<APP_CENTER_SECRET>",
                Analytics.class, Crashes.class);

        sharedPref = getApplicationContext().getSharedPreferences(AppKeysAndIds.PREFERENCE_KEY, Context.MODE_PRIVATE);
        editor = sharedPref.edit();

        // On first launch no code is saved, so the device language is stored and reused from then
        // on; e.g. a device set to French stores "fr".
        String languageCode = sharedPref.getString(AppKeysAndIds.LANGUAGECODE, null);

        if (languageCode == null)
        {
            languageCode = Locale.getDefault().getLanguage();
            editor.putString(AppKeysAndIds.LANGUAGECODE, languageCode);
            editor.apply();
        }

        // The saved code becomes both the JVM default locale and the resources' locale; this must
        // happen before setContentView so the layout's strings load in that language.
        Locale locale = new Locale(languageCode);
        Locale.setDefault(locale);

        Configuration config = new Configuration();
        config.locale = locale;
        getBaseContext().getResources().updateConfiguration(config,
                getBaseContext().getResources().getDisplayMetrics());

        setContentView(R.layout.welcome_activity);

        edAccountName = (EditText) findViewById(R.id.edAccountName);
        // Prefills the last saved account name, or leaves the field empty when none is stored.
        edAccountName.setText(sharedPref.getString(AppKeysAndIds.GAIT_UP_ACCOUNT_ID_KEY,""));
        edAccountPassword = (EditText) findViewById(R.id.edPassword);
        btLogIn = (Button) findViewById(R.id.btConnectAccount);
        btLogIn.setOnClickListener(logInListener);
        localButton = (Button) findViewById(R.id.local_panel);
        localButton.setOnClickListener(localButtonListener);
        openShopBtn = (Button) findViewById(R.id.open_shop_btn);
        openShopBtn.setOnClickListener(openShopBtnListener);

        welcome_background = (ImageView) findViewById(R.id.welcome_background);
        // A resource flag selects portrait-only; the choice is also recorded in
        // MainApplication.orientation for other screens, and the background is squeezed to 80%
        // height in portrait.
        if (getResources().getBoolean(R.bool.report_portrait_only))
        {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            MainApplication.orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            welcome_background.setScaleX((float) 1);
            welcome_background.setScaleY((float) 0.80);
        } else
        {
            // Here the orientation is only recorded, not requested, so the screen can still
            // rotate.
            MainApplication.orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            welcome_background.setScaleX((float) 1);
            welcome_background.setScaleY((float) 1);
        }

        Console.log("BUILD_CONFIG", "setting version string from BuildConfig.VERSION_NAME:"+BuildConfig.VERSION_NAME);
        versionText = (TextView) findViewById(R.id.version_txt);
        versionText.setText(BuildConfig.VERSION_NAME);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        // Android calls this instead of recreating the activity when the manifest declares it
        // handles the change; the same scales as onCreate are reapplied, 1 by 1 in landscape and 1
        // by 0.80 in portrait.
        super.onConfigurationChanged(newConfig);

        // Checks the orientation of the screen
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
            welcome_background.setScaleX((float) 1);
            welcome_background.setScaleY((float) 1);
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
        {
            welcome_background.setScaleX((float) 1);
            welcome_background.setScaleY((float) 0.80);
        }
    }

    @Override
    protected void attachBaseContext(Context newBase)
    {
        // Wraps the base context so the Calligraphy library can apply custom fonts to inflated
        // views.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    /**
     * Skips the login screen when an account is bound and its token is still valid; with no
     * internet it still goes on and only warns of limited features. The token comes from
     * MainApplication.user, so the user must already be loaded.
     */
    private void isAlreadyLoggedIn()
    {
        //only proceed if an account was previously bound
        if (DatabaseInteraction.getAccountId() == AppKeysAndIds.NOACCOUNTID)
            return;

        //Check if there's cached data about an account
        if (!ServerInteraction.isTokenValid())
            return;

        if (!ServerInteraction.hasInternetConnection())
        {
            Toast.makeText(getApplicationContext(), R.string.noInternet_limitations, Toast.LENGTH_LONG).show();
        }

        goToNextActivity(MainApplication.user.getToken());
    }


    private final View.OnClickListener logInListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The dialog cannot be cancelled by the user, so each path below ends by dismissing or
            // cancelling it.
            progressDialog = new ProgressDialog(WelcomeActivity.this);
            progressDialog.setMessage(getString(R.string.verifyAccountInfo));
            progressDialog.setCancelable(false);
            progressDialog.show();

            // Checked after the dialog is shown, so with no connection the dialog appears briefly
            // and is then cancelled.
            if (!ServerInteraction.hasInternetConnection()) {
                Toast.makeText(getApplicationContext(), R.string.noInternet, Toast.LENGTH_LONG).show();
                progressDialog.cancel();
                return;
            }

            // Whitespace is stripped from the account name, e.g. " demo user " becomes "demouser";
            // the password is sent as typed.
            ServerInteraction.login(edAccountName.getText().toString().replaceAll("\\s+", ""), edAccountPassword.getText().toString(),
                    new AsyncResponse() {
                        @Override
                        public void processFinish(Object output)
                        {
                            final String responseString = output.toString();
                            // the response may carry the session token, so it is not logged here
                            Console.warn("LOGIN RESPONSE", "response received");
                            try {
                                final JSONObject loginResponse = new JSONObject(responseString);
                                // A "token" key means success; otherwise the reply should hold a
                                // "message", and if it holds neither, getString throws and the
                                // generic error toast is shown.
                                if (loginResponse.has("token")) {
                                    final String token = loginResponse.getString("token");

                                    // Each step is started only from the previous step's callback,
                                    // which fixes the order: account data, client data, shoes,
                                    // then report ids.
                                    ServerInteraction.retrieveAccountData(null, token, new AsyncResponse() {
                                        @Override
                                        public void processFinish(Object output) {
                                            final String responseString = String.valueOf(output);
                                            Console.warn("WELCOME_ASYNC_retrieveAllData", responseString);
                                            try {
                                                final JSONObject allDataResponse = new JSONObject(responseString);
                                                // The account reply replaces MainApplication.user
                                                // and the token is stored on it before the later
                                                // steps, which add report ids to that same user.
                                                MainApplication.user =new User(allDataResponse);
                                                MainApplication.user.setToken(token);

                                                // Progress text changes touch a view, so they are
                                                // posted to the UI thread.
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        progressDialog.setMessage(getString(R.string.downloadingClientData));
                                                    }
                                                });
                                                // The client data reply is only logged; its callback
                                                // moves straight on to the shoes request.
                                                ServerInteraction.retrieveClientData(token, new AsyncResponse() {
                                                    @Override
                                                    public void processFinish(Object output) {
                                                        Console.warn("ASYNC_retrieveClientData", String.valueOf(output));
                                                        runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                progressDialog.setMessage(getString(R.string.downloadingShoeData));
                                                            }
                                                        });
                                                        ServerInteraction.retrieveAccountShoes(token, new AsyncResponse() {
                                                            @Override
                                                            public void processFinish(Object output) {
                                                                Console.warn("ASYNC_retrieveAccountShoes", String.valueOf(output));
                                                                runOnUiThread(new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        progressDialog.setMessage(getString(R.string.downloadingReports));
                                                                    }
                                                                });
                                                                // Last step: the dialog is dismissed first whatever
                                                                // the reply, and then the reply is parsed.
                                                                ServerInteraction.retrieveValidReportIds(new AsyncResponse() {
                                                                    @Override
                                                                    public void processFinish(Object output) {
                                                                        runOnUiThread(new Runnable() {
                                                                            @Override
                                                                            public void run() {
                                                                                progressDialog.dismiss();
                                                                            }
                                                                        });

                                                                        String reportsResponse = (String) output;
                                                                        Console.log("[VALID_REPORTIDS]", reportsResponse);

                                                                        if (reportsResponse != null) {
                                                                            try {
                                                                                JSONArray validIdsResponse = new JSONArray(reportsResponse);

                                                                                // Each element is passed to addValidReportId; the
                                                                                // two counts logged next are read from the user's
                                                                                // validGaitReportIds and validRunReportIds.
                                                                                for (int i = 0; i < validIdsResponse.length(); ++i) {
                                                                                    JSONObject validReportId = validIdsResponse.getJSONObject(i);
                                                                                    MainApplication.user.addValidReportId(validReportId);
                                                                                }

                                                                                Console.info("VALID_GAIT_REPORTS", MainApplication.user.validGaitReportIds.size() + "");
                                                                                Console.info("VALID_RUN_REPORTS", MainApplication.user.validRunReportIds.size() + "");
                                                                                // Only a parsed id list leads to the next screen; a
                                                                                // null reply leaves the user on the login screen
                                                                                // with a toast.
                                                                                goToNextActivity(token);

                                                                            } catch (JSONException e) {
                                                                                // A reply that is not a JSON array of objects ends
                                                                                // here with the generic error toast.
                                                                                e.printStackTrace();
                                                                                showLoginError();
                                                                            }
                                                                        } else {
                                                                            Console.error("RESPONSE_EXCEPTION", "response is null");
                                                                            runOnUiThread(new Runnable() {
                                                                                @Override
                                                                                public void run() {
                                                                                    Toast.makeText(getApplicationContext(), "unexpected null response from the server", Toast.LENGTH_LONG).show();
                                                                                }
                                                                            });
                                                                        }
                                                                    }
                                                                });
                                                            }
                                                        });
                                                    }
                                                });
                                            } catch (JSONException e) {
                                                // Reached when the account reply cannot be parsed;
                                                // the chain stops before the client request is made.
                                                Console.error("invalid response",e.getLocalizedMessage());
                                                showLoginError();
                                            }
                                        }
                                    });
                                } else {
                                    Console.warn("LOGIN ELSE", responseString);
                                    // The server's message goes into the dialog and a toast, but
                                    // the dialog is dismissed right after, so the toast is what
                                    // stays visible.
                                    final String message = loginResponse.getString("message");
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            progressDialog.setMessage(message);
                                            progressDialog.dismiss();

                                            Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                showLoginError();
                            }
                        }
                    });
        }
    };

    /** Ends the login wait on a reply that cannot be read: the dialog goes and the user is told. */
    private void showLoginError()
    {
        // Posted to the UI thread because it is called from the server callbacks.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressDialog.dismiss();
                Toast.makeText(getApplicationContext(), R.string.error_occurred, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Opens the local panel directly, with no token and no login.
     */
    private final View.OnClickListener localButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent goToNextActivity = new Intent(WelcomeActivity.this, LocalPanelActivity.class);
            startActivity(goToNextActivity);
        }
    };

    /**
     * When no app can handle the view intent, startActivity throws ActivityNotFoundException; the
     * catch then picks its toast text by whether the device is online.
     */
    private final View.OnClickListener openShopBtnListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Console.debug("OPEN SHOP", "about to open the Acme shop in a browser");
            Uri webPage = Uri.parse("https://shop.acme.example/index.php");
            Console.debug("SHOP_URI", webPage.toString());
            Intent goToShopsite = new Intent(Intent.ACTION_VIEW , webPage);

            try
            {
                startActivity(goToShopsite);
            } catch (ActivityNotFoundException exception)
            {
                Console.error("BROWSER_INTENT_FAILED", exception.getLocalizedMessage());

                if (!ServerInteraction.hasInternetConnection())
                {
                    Toast.makeText(getApplicationContext(), R.string.noInternet_limitations, Toast.LENGTH_LONG).show();
                } else
                {
                    Toast.makeText(getApplicationContext(), "Could not launch the browser on this device", Toast.LENGTH_LONG).show();
                }
            }
        }
    };

    /**
     * Passes the token under the AppKeysAndIds.TOKEN extra; this activity is not finished, so
     * pressing back returns to the login screen.
     */
    private void goToNextActivity(String token)
    {
        Intent goToNextActivity = new Intent(WelcomeActivity.this, ApplicationPanelActivity.class);
        goToNextActivity.putExtra(AppKeysAndIds.TOKEN, token);
        startActivity(goToNextActivity);
    }
}
