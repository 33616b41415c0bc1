/*
 * Holds the app-wide constants: preference and intent-extra keys, local broadcast action names, a
 * sentinel account id, a report limit, language lists and walking test labels. Senders and
 * receivers of an intent, broadcast or preference read the same constant by name so the strings
 * always match; MainApplication and WelcomeActivity here use several of them.
 */
package com.obvolor.app.obvolor;

import java.util.Arrays;
import java.util.List;

public class AppKeysAndIds
{
    public static final int ASK_FOR_ACCOUNT_LOGO = 1000;

    public static final String APP_NAME = "com.obvolor.app.obvolor.appAction_1.activity.appName";

    public static final String CLIENT_ACCOUNT_DIALOG = "com.obvolor.app.obvolor.CLIENT_ACCOUNT_DIALOG";
    public static final String REPORTFILTER = "com.obvolor.app.obvolor.REPORTFILTER";

    public static final String GUGA_PROTOCOL = "com.obvolor.app.obvolor.GUGAPROTOCOL";

    /**
     * Name of the private SharedPreferences file that WelcomeActivity opens; LANGUAGECODE and
     * GAIT_UP_ACCOUNT_ID_KEY are entries stored inside that file.
     */
    public static final String PREFERENCE_KEY = "com.obvolor.app.obvolor.PREFERENCE_FILE_KEY";
    /**
     * Holds the saved language code; WelcomeActivity writes the device default here on first
     * launch, and later launches reuse that value.
     */
    public static final String LANGUAGECODE = "com.obvolor.app.obvolor.langage_code";
    /**
     * Also the intent extra key under which WelcomeActivity passes the session token to
     * ApplicationPanelActivity.
     */
    public static final String TOKEN = "com.obvolor.app.obvolor.token";
    public static final String ACCOUNTID = "com.obvolor.app.obvolor.accountId";
    public static final String CLIENTID = "com.obvolor.app.obvolor.clientId";
    public static final String NBRPHYSILOGSREQUIRED = "com.obvolor.app.obvolor.NBRPHYSILOGSREQUIRED";
    public static final String USER_REPORT_REQUEST = "com.obvolor.app.obvolor.user_report_request";
    public static final String REPORT_REQUEST = "com.obvolor.app.obvolor.report";
    public static final String S3_URL_REQUEST = "com.obvolor.app.obvolor.s3_url_request";
    /**
     * Broadcast action MainApplication listens on for the services information reply, which
     * arrives in the "response" extra.
     */
    public static final String SERVICES_INFO_REQUEST = "com.obvolor.app.obvolor.services_info_request";
    public static final String S3_FILE_UPLOAD = "com.obvolor.app.obvolor.s3_file_upload";

    public static final String FOCUS_TARGET = "com.obvolor.app.obvolor.FOCUS_TARGET";

    public static final String GENERIC_REQUEST = "com.obvolor.app.obvolor.GENERIC_REQUEST";
    public static final String GENERIC_POST = "com.obvolor.app.obvolor.GENERIC_POST";

    public static final String ON_CLIENT_SERVER_RESPONSE = "com.obvolor.app.obvolor.ON_CLIENT_SERVER_RESPONSE";
    public static final String ON_CLIENT_BIRTH_DATE_SET = "com.obvolor.app.obvolor.ON_CLIENT_BIRTHDATE_SET";
    public static final String ON_CLIENT_UPDATE_SERVER_RESPONSE = "com.obvolor.app.obvolor.ON_CLIENT_UPDATE_SERVER_RESPONSE";
    /**
     * Broadcast sent by MainApplication.setGugaClient once the client is stored on the user.
     */
    public static final String ON_SET_GUGA_CLIENT = "com.obvolor.app.obvolor.ON_SET_GUGA_CLIENT";

    /**
     * Sentinel meaning no account is bound; WelcomeActivity compares
     * DatabaseInteraction.getAccountId() against it before looking at the token.
     */
    public static final long NOACCOUNTID = -1;

    public static final int COMPARISONREPORTMAX = 4;

    /**
     * LANGUAGES and LANGUAGES_CODE are parallel lists, so index i of one matches index i of the
     * other, e.g. index 1 pairs "Français" with "fr"; edit both together. Arrays.asList gives
     * fixed-size lists, so add or remove throws UnsupportedOperationException.
     */
    public static final List<String> LANGUAGES = Arrays.asList("English", "Français");
    public static final List<String> LANGUAGES_CODE = Arrays.asList("en", "fr");

    /**
     * Plain display labels for the walking tests, not package-qualified keys like the entries
     * above.
     */
    public static final String GUGA_TUG = "Timed Up and Go";
    public static final String GUGA_6MIN = "6 minutes walk test";
    public static final String GUGA_20M = "20 meters walk test";
    public static final String GUGA_FREE = "Free walk";
    public static final String GUGA_DUAL_TASK = "Dual task test";
    public static final String GUGA_FIGURE8 = "Figure of 8";


    public static final String PUSHDATA_ACCOUNTLOGO = "com.obvolor.app.obvolor.pushdata_accountLogo";
    public static final String PUSHDATA_NEWCLIENT = "com.obvolor.app.obvolor.pushdata_newClient";
    public static final String PUSHDATA_NEWSHOE = "com.obvolor.app.obvolor.pushdata_newShoe";
    public static final String PUSHDATA_UPDATECLIENT = "com.obvolor.app.obvolor.pushdata_updateClient";

    public static final String PUSHCLIENT = "com.obvolor.app.obvolor.pushClient";
    public static final String RETRIEVECLIENT = "com.obvolor.app.obvolor.retrieveClient";
    public static final String UPDATECLIENT = "com.obvolor.app.obvolor.updateClient";
    public static final String UPDATEACCOUNT = "com.obvolor.app.obvolor.updateAccount";
    public static final String PUSHSHOE = "com.obvolor.app.obvolor.pushShoe";
    public static final String RETRIEVESHOE = "com.obvolor.app.obvolor.retrieveShoe";
    public static final String RETRIEVEALLDATA = "com.obvolor.app.obvolor.retrieveAccountData";

    public static final String POST_REPORT = "com.obvolor.app.obvolor.post_report";
    public static final String RETRIEVEREPORTS = "com.obvolor.app.obvolor.retrievedReports";

    /**
     * INTENTREPORTIDS and INTENTAPPNAME use a different package prefix from the rest; both sides
     * of an intent must use the text exactly as written.
     */
    public static final String INTENTREPORTIDS = "com.obvolor.app.gaituop.intent.reportsIds";
    public static final String CLIENTEXISTDISPLAY = "com.obvolor.app.obvolor.clientExistsDisplay";

    /**
     * Preference entry with the last account name; WelcomeActivity prefills the name field from
     * it, using an empty string when it is absent.
     */
    public static final String GAIT_UP_ACCOUNT_ID_KEY = "com.obvolor.app.obvolor.GAIT_UP_ACCOUNT_ID_KEY";

    public static final String GUGA = "GUGA";
    public static final String SIGNAL_VISUALIZER = "SIGNAL_VISUALIZER";
    public static final String HOWTO = "com.obvolor.app.obvolor.HOWTO";
    public static final String LOGIN = "com.obvolor.app.obvolor.login";
    public static final String REFRESH = "com.obvolor.app.obvolor.refresh";
    public static final String LOG = "LOG";
    public static final String RTK = "RTK";
    public static final String RUNUP = "RUNUP";

    public static final String INTENTAPPNAME = "com.obvolor.app.gaituop.intent.appName";

}
