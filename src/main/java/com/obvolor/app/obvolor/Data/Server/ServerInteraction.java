package com.obvolor.app.obvolor.Data.Server;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Base64;
import android.widget.Toast;

import com.obvolor.app.obvolor.ActivityServer;
import com.obvolor.app.obvolor.BuildConfig;
import com.obvolor.app.obvolor.Data.Client;
import com.obvolor.app.obvolor.Data.Database.DataToPushToServer;
import com.obvolor.app.obvolor.Data.Shoe;
import com.obvolor.app.obvolor.MainApplication;
import com.obvolor.app.obvolor.applications.Report.ReportRequestStructure;
import com.obvolor.app.obvolor.applications.Utilities.Console;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServerInteraction {

    private static final String serverURL = BuildConfig.API_URL;

    private static final String pingURL = "ping.example";

    /**
     * Send credentials to the ObvoLor Remote Server
     * if the server replied with a token, then the credentials are correct
     * @param username
     * @param password
     * @param delegate sends back a response
     */
    public static void login(String username, String password, AsyncResponse delegate) {
        String url;
        try {
            // encoded so that reserved characters such as '&' or '+' reach the server as typed
            url = serverURL + "login?email=" + URLEncoder.encode(username, "UTF-8") + "&password=" + URLEncoder.encode(password, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new AssertionError(e); // every platform supports UTF-8
        }
        Console.info("REMOTE_API_LOGIN", serverURL + "login?email=" + username);
        ServerAsyncThread st = new ServerAsyncThread(null, "com.obvolor.app.obvolor.login", url, null, null, delegate);
        st.execute();
    }


    /**
     * check if token is still valid, check weatcher its time to update it...
     * @return
     */
    public static boolean isTokenValid() {
        String token = MainApplication.user.getToken();
        String[] splited_token = token.split("\\.");

        // get the second params that contains information about token
        String t = splited_token[1];

        // decode base 64
        byte[] data = new byte[0];
        String decoded_json = t;
        try {
            data = Base64.decode(t, Base64.DEFAULT);
            decoded_json = new String(data, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        JSONObject json_data;
        try {
            json_data = new JSONObject(decoded_json);
            Timestamp expiration = new Timestamp(1000 * json_data.getLong("exp"));
            Timestamp now = new Timestamp(Calendar.getInstance().getTimeInMillis());

            if (now.before(expiration)) {
                // check if token needs refreshed!
                refreshTokenIfNeeded(token, expiration);
                return true;
            }
            else {
                return false; }

        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }

    }

    /**
     * send request to server to get a new token
     * expiration is a Timestamps
     * @param token
     * @param expiration
     */
    public static void refreshTokenIfNeeded(String token, Timestamp expiration) {
        // 1 month in the future
        Calendar c = Calendar.getInstance();
        c.add(Calendar.MONTH, 1);
        Timestamp in1month = new Timestamp(c.getTimeInMillis());

        if (in1month.after(expiration)) {
            // trigger token renew request
            String url = serverURL + "refresh/" + token;
            ServerAsyncThread st = new ServerAsyncThread(null, "com.obvolor.app.obvolor.refresh", url, null, null, null);
            st.execute();
        }
    }


    /**
     * request user data from remote api
     * @param token
     */
    public static void retrieveAccountData(ActivityServer delegate, String token, AsyncResponse asyncResp) {
        String url = serverURL + "api/user";
        ServerAsyncThread st = new ServerAsyncThread(delegate, "com.obvolor.app.obvolor.retrieveAccountData", url, token, null, asyncResp);
        st.execute();
    }

    /**
     * request clients personal data
     * @param token
     */
    public static void retrieveClientData(String token, AsyncResponse asyncResp) {
        String url = serverURL + "api/clients";
        ServerAsyncThread st = new ServerAsyncThread(null, "com.obvolor.app.obvolor.retrieveClient", url, token, null, asyncResp);
        st.execute();
    }


    public static void retrieveAccountShoes(String token, AsyncResponse asyncResp) {
        String url = serverURL + "api/shoes";
        ServerAsyncThread st = new ServerAsyncThread(null, "com.obvolor.app.obvolor.retrieveShoe", url, token, null, asyncResp);
        st.execute();
    }

    /**
     * request information needed from our remote server
     */
    public static void getRemoteServicesInformation() {
        String url = serverURL + "api/remoteServerInfo";
        ServerAsyncThread st = new ServerAsyncThread(null, "com.obvolor.app.obvolor.services_info_request", url, null, null, null);
        st.execute();
    }


    /**
     * push new picture
     * @param id
     * @param picture
     */
    public static void pushAccountLogo(long id, String picture) {

        if (!hasInternetConnection()) {
            DataToPushToServer.dataToPushLater(id, id, "com.obvolor.app.obvolor.pushdata_accountLogo");
            return;
        }

        String token = MainApplication.user.getToken();

        // prep json object to send
        String data = "{\"picture\":\"" + picture + "\"}";

        String url = serverURL + "api/user";
        ServerAsyncThread st = new ServerAsyncThread(null, "com.obvolor.app.obvolor.updateAccount", url, token, data, null);
        st.execute();
    }


    public static void pushClient(String accountId, String name, int year, int month, int day, double weight, double height, String gender, Double shoe_size) {

        // check that we have an internet connection...
        if (!hasInternetConnection()) {
            Console.error("NO_INTERNET_CONNECTION", "...");
            return;
        }

        String token = MainApplication.user.getToken();

        // prepare json
        JSONObject data = createClientJson(name, year, month, day, weight, height, gender, shoe_size);

        String url = serverURL + "api/clients";
        ServerAsyncThread st = new ServerAsyncThread(null, "com.obvolor.app.obvolor.pushClient", url, token, data.toString(), null);
        st.execute();
    }


    /**
     * update information of an existing client
     * @param clientId
     * @param name
     * @param year
     * @param month
     * @param day
     * @param weight
     * @param height
     * @param gender
     * @param shoe_size
     */
    public static void updateClient(String clientId, String name, int year, int month, int day, double weight, double height, String gender, Double shoe_size) {

        // check that we have an internet connection...
        if (!hasInternetConnection()) {
            String errorMsg = "Please make sure that you are connected to the internet";
            Console.error("NO_INTERNET_CONNECTION", errorMsg);
            Toast.makeText(MainApplication.getContext(), errorMsg, Toast.LENGTH_LONG).show();
            return;
        }

        // prep url and json object
        String url = serverURL + "api/clients/" + clientId;
        JSONObject data = createClientJson(name, year, month, day, weight, height, gender, shoe_size);
        ServerAsyncThread st = new ServerAsyncThread(null, "com.obvolor.app.obvolor.updateClient", url, MainApplication.user.getToken(), data.toString(), null);
            st.execute();
    }

    @NonNull
    private static JSONObject createClientJson(String name, int year, int month, int day, double weight, double height, String gender, Double shoe_size) {
        JSONObject data = new JSONObject();
        try {
            data.put("name", name);
            data.put("birthday", year + "-" + month + "-" + day);
            data.put("weight", weight);
            data.put("height", height);
            data.put("gender", gender);
            data.put("shoe_size", shoe_size);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return data;
    }

    public static void pushShoe(String brand, String model) {

        // check that we have an internet connection...
        if (!hasInternetConnection()) {
            return;
        }

        String token = MainApplication.user.getToken();
        JSONObject data = new JSONObject();

        try {
            data.put("brand", brand);
            data.put("model", model);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String url = serverURL + "api/shoes";
        ServerAsyncThread st = new ServerAsyncThread(null, "com.obvolor.app.obvolor.pushShoe", url, token, data.toString(), null);
        st.execute();
    }

    /**
     * get a signed url to upload the file to a specific place!
     */
    public static void getSignedUpload(String filePath) {

        Console.log("GET_SIGNED_UPLOAD", "request server to provide a path to upload :" + filePath);

        // if internet is available
        if (!hasInternetConnection()) {
            return;
        }

        // keep only the file name, without the directories
        String fileName = filePath.substring(filePath.lastIndexOf("/")+1);

        String url = serverURL + "api/sign-s3?filename=" + fileName;

        // retrieve user token
        String mToken = MainApplication.user.getToken();

        // send request asynchronously with executeOnExecutor
        ServerAsyncThread st = new ServerAsyncThread(null, "com.obvolor.app.obvolor.s3_url_request", url, mToken, filePath, null);
        st.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public static void getReportWithId(String id, AsyncResponse asyncResp) {
        String token = MainApplication.user.getToken();

        // if internet is available
        if (!hasInternetConnection()) {
            return;
        }

        String url = serverURL + "api/report/" + id;
        Console.log("REQUESTING SINGLE REPORT", "about to requests report with if:" + id);
        ServerAsyncThread st = new ServerAsyncThread(null,"com.obvolor.app.obvolor.report", url, token, null, asyncResp);
        st.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }


    /**
     * from user details page, requests reports from remote server to be displayed
     * @param reportIds
     * @param asyncResp
     */
    public static void retrieveReportsBatch(List<String> reportIds, AsyncResponse asyncResp) {
        String token = MainApplication.user.getToken();
        String userId = MainApplication.user.getId();

        String serverUrl = serverURL + "api/reports_user_batch";
        Console.debug("ABOUT TO POST TO URL ->", serverUrl);
        // if internet is available
        if (hasInternetConnection()) {
            JSONObject postParams = new JSONObject();
            try {
                postParams.put("userId",userId);
                JSONArray jsonArray = new JSONArray(reportIds);
                postParams.put("ids", jsonArray);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            ServerAsyncThread st = new ServerAsyncThread(null, "com.obvolor.app.obvolor.GENERIC_POST", serverUrl,token, postParams.toString(), asyncResp);
            st.execute();
        }

        else {
            Console.error("CRITICAL_ISSUE", "not connected");
        }
    }


    /**
     * retrieve the ids of the valid reports of the logged in user
     * @param asyncResp
     */
    public static void retrieveValidReportIds(AsyncResponse asyncResp) {
        String token = MainApplication.user.getToken();
        String userId = MainApplication.user.getId();

        String serverUrl = serverURL + "api/user_valid_reports_ids/" + userId;
        Console.debug("ABOUT TO ", serverUrl);

        if (hasInternetConnection()) {
            ServerAsyncThread st = new ServerAsyncThread(null, "com.obvolor.app.obvolor.GENERIC_REQUEST", serverUrl,token, null, asyncResp);
            st.execute();
        }
    }


    /**
     * convert a report into a remote format
     * then send it to the remote server
     * GUGA, RUNUP... etc.
     * @param report_ref
     * @param clientId
     * @param comment
     */
    public static void postReport(ReportRequestStructure report_ref, String clientId, Client client, String comment) {
        Console.info("POST_REPORT", "...");

        if (hasInternetConnection()) {
            String token = MainApplication.user.getToken();

            JSONObject remoteReport = new JSONObject();

            try {
                // prepare a "report" format ready to be sent to remote server!
                remoteReport.put("app", report_ref.getName());

                JSONObject remoteFiles = new JSONObject();
                remoteFiles.put("lf", report_ref.getObjectKey1());
                remoteFiles.put("rf", report_ref.getObjectKey2());

                //put files param
                remoteReport.put("files", remoteFiles);

                // put comment
                remoteReport.put("comment", comment);

                // pass user ID
                remoteReport.put("user_id", clientId);

                // prepare remote params and info
                JSONObject remoteParams = new JSONObject();
                JSONObject remoteInfo = new JSONObject();


                // TODO make this more generic
                // test based on hardcoded value
                if (report_ref.getName().equals("GUGA")) {
                    // pass info about client
                    remoteInfo.put("client_id", MainApplication.user.getGugaClient().getId());

                    // pass user parameters (shoe size, discard turns, discard init)
                    remoteParams.put("discardTurns", report_ref.isDiscardTurn());

                    if (report_ref.isDiscardInit()) {
                        remoteParams.put("discardInit", Integer.toString(report_ref.getDiscardInitValue()));
                    } else {
                        remoteParams.put("discardInit", "");
                    }

                    if (report_ref.getShoeSizeValue() != null) {
                        remoteParams.put("shoeSize", Double.toString(report_ref.getShoeSizeValue()));
                    } else {
                        remoteParams.put("shoeSize", null);
                    }

                } else {

                    Client aClient = MainApplication.user.getRunUpClient();
                    if (aClient != null){
                        remoteInfo.put("client_id", aClient.getId());

                        Console.debug("PREPARE_TO_SEND", aClient.getName());

                        // get assigned shoe...
                        Shoe ashoe = aClient.getAssignedShoe();

                        if (ashoe != null) {
                            Console.debug("USER_SHOE", ashoe.getId() + " " + ashoe.getBrand() + " " + ashoe.getModel());

                            // send only shoe_id to server
                            remoteReport.put("shoe_id", ashoe.getId());
                        }

                    } else {
                        Console.error("CRITICAL", "runup client is NULL!!");
                    }
                }

                // add remote parameters
                remoteReport.put("parameters", remoteParams.toString());
                remoteReport.put("info", remoteInfo.toString());

            } catch (JSONException e) {
                e.printStackTrace();
            }
            String url = serverURL + "api/reports";

            // send http post request using executeOnExecutor
            ServerAsyncThread st = new ServerAsyncThread(null, "com.obvolor.app.obvolor.post_report", url, token, remoteReport.toString(), null);
            st.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

    }


    /**
     * Check if the Android device is connected to the internet
     * @return connected
     */
    public static boolean hasInternetConnection() {

        ConnectivityManager conMgr = (ConnectivityManager) MainApplication.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();
        Boolean isConnected = activeNetwork != null && activeNetwork.isConnectedOrConnecting();

        if (!isConnected) {
            Intent intent1 = new Intent("internet_disconnected");
            LocalBroadcastManager.getInstance(MainApplication.getContext()).sendBroadcast(intent1);
        }

        return isConnected;
    }



}
