/*
 * Performs one HTTP request off the UI thread for a given query string and hands the reply back to
 * the app. doInBackground picks a method by the query value: POST, GET, PUT with a JSON body, or a
 * binary PUT of a local file. Each of these builds its own HttpURLConnection from requestURL,
 * token and data. POST and GET results also go straight to the AsyncResponse callback from the
 * worker thread. Afterwards onPostExecute runs on the UI thread, passes the raw result to the
 * matching ServerResponse parser and reports the parsed string to the ActivityServer, so the same
 * query value controls both the request method and how its reply is read.
 */
package com.obvolor.app.obvolor.Data.Server;

import android.os.AsyncTask;

import com.obvolor.app.obvolor.ActivityServer;
import com.obvolor.app.obvolor.applications.Utilities.Console;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

//TODO - implement refresh
class ServerAsyncThread extends AsyncTask<Void, Integer, String> {
    /**
     * Action name that must equal one of the literals compared in doInBackground and
     * onPostExecute; any other value sends no request, and the activity receives an empty string.
     */
    private String query;
    /**
     * Optional callback; when null the request still runs and only onPostExecute delivers the
     * outcome. It is invoked only for POST and GET queries.
     */
    public AsyncResponse asyncResponse = null;
    private String requestURL;
    private String token;//Authentication Bearer
    /**
     * Holds the request body for POST and PUT and the local file path for s3_file_upload, and is
     * also handed to some ServerResponse parsers as extra context.
     */
    private String data;
    /**
     * Receiver of the parsed result; may be null, in which case onPostExecute skips the
     * notification.
     */
    private ActivityServer activity;

    /**
     * Only stores its arguments; nothing is sent until the task is executed, and an AsyncTask
     * instance can be executed only once.
     */
    public ServerAsyncThread(ActivityServer activity, String query, String url, String token, String data, AsyncResponse asyncResponse) {
        this.activity = activity;
        this.query = query;
        this.requestURL = url;
        this.token = token;
        this.data = data;
        this.asyncResponse = asyncResponse;
    }


    /**
     * Runs on a background thread. Each branch compares the query exactly and case-sensitively; a
     * value matching none yields "" without any network call.
     */
    @Override
    protected String doInBackground(Void... params) {
        //Post Request
        if (query.equals("com.obvolor.app.obvolor.login")
                || query.equals("com.obvolor.app.obvolor.refresh")
                || query.equals("com.obvolor.app.obvolor.pushShoe")
                || query.equals("com.obvolor.app.obvolor.pushClient")
                || query.equals("com.obvolor.app.obvolor.GENERIC_POST")
                || query.equals("com.obvolor.app.obvolor.post_report")
        ) {
            // postQuery invokes the callback itself, so this branch returns without calling it a
            // second time.
            return postQuery();
        } else if (query.equals("com.obvolor.app.obvolor.retrieveAccountData")
                || query.equals("com.obvolor.app.obvolor.retrieveShoe")
                || query.equals("com.obvolor.app.obvolor.retrieveClient")
                || query.equals("com.obvolor.app.obvolor.retrievedReports")
                || query.equals("com.obvolor.app.obvolor.GENERIC_REQUEST")
                || query.equals("com.obvolor.app.obvolor.user_report_request")
                || query.equals("com.obvolor.app.obvolor.report")
                || query.equals("com.obvolor.app.obvolor.services_info_request")
                || query.equals("com.obvolor.app.obvolor.s3_url_request")
        ) {
            // The GET result is null on failure or on any status other than 200, so both the
            // callback and onPostExecute have to cope with null.
            String return_value = retrieveDataGETQuery();
            if (asyncResponse != null) {
                asyncResponse.processFinish(return_value);
            }
            return return_value;
        } else if (query.equals("com.obvolor.app.obvolor.updateAccount")
                || query.equals("com.obvolor.app.obvolor.updateClient")
        ) {
            // update and uploadFile never call asyncResponse; only onPostExecute reports their
            // outcome.
            return update();
        } else if (query.equals("com.obvolor.app.obvolor.s3_file_upload")) {
            return uploadFile();
        } else
            return "";
    }

    private String postQuery() {
        String response = "";
        URL url;
        HttpURLConnection connection = null;
        String result = null;
        // Used only on failure, to build a JSON reply of the form {"message": ...} in place of the
        // server body.
        JSONObject obj = new JSONObject();
        try {
            url = new URL(requestURL);

            // openConnection does not connect yet; request properties and the method must be set
            // before connect(), which is why they come first.
            connection = (HttpURLConnection) url.openConnection();
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Accept", "application/json");

            // With a null or empty token the Authorization header is omitted and the POST goes out
            // unauthenticated.
            if (token != null && !token.isEmpty()) {
                //Authentication Bearer
                connection.setRequestProperty("Authorization", "Bearer " + token);
            }


            connection.setRequestMethod("POST");
            connection.connect();

            Console.log("POST_URL", query + " requestURL:" + requestURL);
            Console.log("POST_payload", data);

            // A null or empty payload sends a POST with no body.
            if (data != null && !data.isEmpty()) {
                OutputStreamWriter os = new OutputStreamWriter(connection.getOutputStream());
                os.write(data);
                os.close();
            }


            // For a status of 400 or above HttpURLConnection throws here, so error replies end in
            // the IOException branch instead of being read.
            BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream()));

            String line;
            // readLine drops line terminators, so a body made of the lines "{", "\"ok\":true" and
            // "}" becomes the single string {"ok":true}.
            while ((line = br.readLine()) != null) {
                response += line;
            }
            result = response;
            Console.log("POST_RESPONSE", response);

        } catch (ConnectException e) {
            // ConnectException is a subclass of IOException and has to be caught first; here the
            // server could not be reached, and the caller gets a fixed JSON message.
            Console.error("CONNECTION_EXCEPTION", e.getLocalizedMessage());
            try {
                obj.put("message", "Could not connect to the server");
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
            result = obj.toString();
        } catch (IOException e) {
            // Covers other I/O failures, including error statuses; the exception text is embedded
            // in the JSON message.
            e.printStackTrace();
            Console.error("STREAM_ERROR", e.getLocalizedMessage());
            try {
                obj.put("message", "IO Exception:" + e.getLocalizedMessage());
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
            result = obj.toString();
        } finally {
            // Runs on every path, releasing the connection even after an exception.
            if (connection != null) {
                connection.disconnect();
            }
        }

        // Called on the worker thread, so the callback must not touch views directly.
        if (asyncResponse != null) {
            asyncResponse.processFinish(result);
        }

        return result;
    }




    /**
     * Returns the concatenated body for a 200 reply, and null for any other status (even other 2xx
     * codes such as 201) or for an IOException.
     */
    private String retrieveDataGETQuery() {
        StringBuilder response = new StringBuilder();
        URL url;
        HttpURLConnection connection = null;
        try {
            url = new URL(requestURL);

            connection = (HttpURLConnection) url.openConnection();
            // GET writes no body, and caching is disabled so each call reaches the server.
            connection.setDoOutput(false);
            connection.setUseCaches(false);

            connection.setRequestProperty("Accept", "application/json");


            // Sent on every GET whatever the token value, without the null or empty check used in
            // postQuery.
            connection.setRequestProperty("Authorization", "Bearer " + token);

            connection.setRequestMethod("GET");
            connection.connect();
            Console.log("GET_OPERATION", query + " requestURL:" + requestURL);
            // getResponseCode reads the status line, so a failure to connect surfaces here as an
            // IOException.
            int responseCode = connection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                String line;
                BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                while ((line = br.readLine()) != null) {
                    response.append(line);
                }
                Console.log("GET_RESPONSE", response.toString());
            }
            // On a non-200 reply the headers and status message are logged and null is returned;
            // the finally block still disconnects.
            if(responseCode!=HttpURLConnection.HTTP_OK) {
                Console.debug("HEADER_FIELDS", connection.getHeaderFields().toString());
                Console.debug("",connection.getResponseMessage());
                return null;
            }
        } catch (IOException e) {
            Console.error("URL_ISSUE", e.getLocalizedMessage());
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return response.toString();
    }

    //Used for PUT operation
    private String update() {
        // Starts empty, so a non-200 status or an IOException yields "" rather than null, unlike
        // the GET path.
        String result = "";
        URL url;
        HttpURLConnection connection = null;
        try {
            url = new URL(requestURL);
            connection = (HttpURLConnection) url.openConnection();

            connection.setDoOutput(true);
            connection.setDoInput(true);


            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Authorization", "Bearer " + token);
            connection.setRequestMethod("PUT");
            connection.connect();
            Console.info("CURRENT_UPDATE_OPERATION", query + " requestURL:" + requestURL);

            Console.info("UPDATE_OPERATION_data", data);
            // The body is written before getResponseCode, because reading the status finishes
            // sending the request.
            OutputStreamWriter os = new OutputStreamWriter(connection.getOutputStream());
            // Unlike postQuery, data is written here without a null or empty check.
            os.write(data);
            os.close();
            //Check if connect is made
            int responseCode = connection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                String line;
                BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                while ((line = br.readLine()) != null) {
                    result += line;
                }
                Console.info("CURRENT_UPDATE_RESPONSE", result);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return result;
    }


    private String postFileQuery() {
        URL url;
        HttpURLConnection connection = null;
        String result = "";

        try {
            url = new URL(requestURL);
            connection = (HttpURLConnection) url.openConnection();

            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "multipart/form-data");
            connection.setRequestProperty("Accept", "application/json");

            if (token != null && !token.isEmpty()) {
                //Authentication Bearer
                connection.setRequestProperty("Authorization", "Bearer " + token);
            }

            connection.setRequestMethod("POST");
            connection.connect();

            if (data != null && !data.isEmpty()) {
                OutputStreamWriter os = new OutputStreamWriter(connection.getOutputStream());
                os.write(data);
                os.close();
            }

            //Check if connect is made
            int responseCode = connection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                String line;
                BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                while ((line = br.readLine()) != null) {
                    result += line;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return result;
    }


    /**
     * Runs on the UI thread. Queries with no branch below, such as refresh, GENERIC_POST and
     * updateAccount, leave responseString as "".
     */
    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        String responseString = "";
        // These are independent ifs rather than else-ifs, but because the query equals at most one
        // distinct literal, at most one branch assigns responseString.
        if (query.equals("com.obvolor.app.obvolor.pushClient")) {
            // For POST queries the parser receives either the server body or the {"message": ...}
            // object built in postQuery.
            responseString = ServerResponse.clientPushed(result);
        }
        if (query.equals("com.obvolor.app.obvolor.updateClient")) {
            responseString = ServerResponse.clientUpdated(result);
        }
        if (query.equals("com.obvolor.app.obvolor.login")) {
            responseString = ServerResponse.login(result);
        }
        if (query.equals("com.obvolor.app.obvolor.pushShoe")) {
            responseString = ServerResponse.shoePushed(result);
        }
        if (query.equals("com.obvolor.app.obvolor.post_report")) {
            responseString = ServerResponse.onPostedReport(result);
        }
        if (query.equals("com.obvolor.app.obvolor.retrieveAccountData")) {
            // Together with GENERIC_REQUEST this sets null, so the activity can receive "", null
            // or a parsed string.
            responseString = null;
        }
        if (query.equals("com.obvolor.app.obvolor.retrieveShoe")) {
            // For GET queries a failed request reaches the parser as a null result.
            responseString = ServerResponse.retrieveShoeData(result);
        }
        if (query.equals("com.obvolor.app.obvolor.retrieveClient")) {
            responseString = ServerResponse.retrieveClients(result);
        }
        if (query.equals("com.obvolor.app.obvolor.retrievedReports")) {
            responseString = ServerResponse.retrievedReports(result);
        }
        if (query.equals("com.obvolor.app.obvolor.refresh")) {
            Console.warn("REFRESH_TOKEN", "requires implementation:" + result);
            // Do nothing for now
        }

        if (query.equals("com.obvolor.app.obvolor.s3_url_request")) {
            // Besides the reply, the request data is handed to the parser.
            responseString = ServerResponse.retrieveS3SignIn(result, data);
        }

        if (query.equals("com.obvolor.app.obvolor.s3_file_upload")) {
            // Here result is the status code text from uploadFile, such as "200", or "0" when no
            // status arrived.
            responseString = ServerResponse.retrieveS3FileUpload(result, data);
        }

        if (query.equals("com.obvolor.app.obvolor.services_info_request")) {
            Console.log("SERVICES_INFO_REQUEST",result);
            responseString = ServerResponse.handleServersInfoResponse(result);
        }

        if (query.equals("com.obvolor.app.obvolor.report")) {
            responseString = ServerResponse.checkSingleReportResponse(result);
        }

        if( query.equals("com.obvolor.app.obvolor.user_report_request")){
            responseString = ServerResponse.retrieveUserReports(result, data);
        }

        if (query.equals("com.obvolor.app.obvolor.GENERIC_REQUEST")) {
            Console.info("GENERIC_REQUEST", "result:" + result);
            responseString = null;
        }

        // onPostExecute runs on the UI thread, so the activity can update views from this call.
        if (activity != null) {
            activity.onServerCommunicationDone(responseString);
        }
    }

    /**
     * Sends the file named by data as the raw PUT body to requestURL and returns the HTTP status
     * as text; "0" means an IOException occurred before a status was read.
     */
    private String uploadFile() {
        // requestURL = upload URL
        // data = path of the file to send

        URL url;
        HttpURLConnection urlConnection = null;
        FileInputStream fileInputStream = null;
        // Stays 0 unless getResponseCode succeeds, and that 0 is what an early failure returns.
        int responseCode = 0;
        //todo - what to return;
        String responseString = "";
        try {
            url = new URL(requestURL);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setDoOutput(true);
            urlConnection.setDoInput(true);
            //Declare should be binary
            urlConnection.setRequestProperty("Content-Type", "application/macbinary");
            // No Authorization header is added for this PUT, unlike the other requests.
            urlConnection.setRequestMethod("PUT");
            urlConnection.connect();

            Console.warn("SEND_BIN_TO_S3", "sending file(" + this.data + ") to " + this.requestURL);

            // A missing file makes FileInputStream throw FileNotFoundException, an IOException, so
            // nothing is streamed and "0" is returned.
            File selectedFile = new File(this.data);

            fileInputStream = new FileInputStream(selectedFile);
            // Chunks are capped at 1 MiB (1,048,576 bytes) and sized by available(): a 2.5 MiB
            // file is read as 1 MiB, 1 MiB and 0.5 MiB, after which available() is 0, read asks
            // for 0 bytes, returns 0 and the loop stops.
            int bufferSize = 1024 * 1024;
            int bufferLength = Math.min(fileInputStream.available(), bufferSize);//ensure it is less than bufferSize;
            // The buffer is allocated once at the first chunk's size; later chunks are never
            // larger because available() only shrinks as the file is read.
            byte[] buffer = new byte[bufferLength];
            int bytesAvailable = fileInputStream.read(buffer, 0, bufferLength);
            DataOutputStream outputStream = new DataOutputStream(urlConnection.getOutputStream());
            while (bytesAvailable > 0) {
                outputStream.write(buffer, 0, bufferLength);

                bufferLength = Math.min(fileInputStream.available(), bufferSize);//ensure it is less than bufferSize;
                bytesAvailable = fileInputStream.read(buffer, 0, bufferLength);

            }

            // Reading the status sends the streamed body and waits for the server's reply.
            responseCode = urlConnection.getResponseCode();
            Console.warn("SEND_BIN_TO_S3", "response received for file(" + this.data + ") ->" + responseCode);

            if (responseCode == HttpURLConnection.HTTP_OK) {
                String line;
                BufferedReader br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                while ((line = br.readLine()) != null) {
                    responseString += line;
                }
            }

            outputStream.flush();
            outputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Disconnect and file close run on every path; closing the file has its own try, so a
            // failure there is only logged.
            if (urlConnection != null)
                urlConnection.disconnect();
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        //Todo Response Obj needs refining.
        return Integer.toString(responseCode);
    }
}
