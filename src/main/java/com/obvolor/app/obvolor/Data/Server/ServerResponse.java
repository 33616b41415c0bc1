/*
 * Turns raw server response bodies into app state and local broadcasts. Each static handler takes
 * the body text, parses it with org.json where needed, and then puts fields into an Intent sent
 * through the shared LocalBroadcastManager, stores parsed lists on MainApplication.user, or
 * returns a status string. The client handlers send "response" 200 or 202 as an extra.
 * retrievedReports returns "200" or "202", and onPostedReport forwards that value in a broadcast.
 * retrieveS3SignIn starts a ServerAsyncThread upload before broadcasting, and most handlers return
 * an empty string.
 */
package com.obvolor.app.obvolor.Data.Server;

import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;

import com.obvolor.app.obvolor.Data.Client;
import com.obvolor.app.obvolor.Data.Report.ReportController;
import com.obvolor.app.obvolor.Data.Shoe;
import com.obvolor.app.obvolor.MainApplication;
import com.obvolor.app.obvolor.applications.Utilities.Console;
import com.obvolor.app.obvolor.applications.Utilities.Utils;
import com.obvolor.lib.physilog.PhysilogManager;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServerResponse {

    /**
     * Obtained once at class load from MainApplication.getContext(), so that context must already
     * exist the first time any handler runs; every handler broadcasts through this one instance.
     */
    static LocalBroadcastManager bm = LocalBroadcastManager.getInstance(MainApplication.getContext());
    private PhysilogManager physilogManager;


    /**
     * Only logs the token body and hands it back unchanged; nothing is parsed or stored.
     */
    public static String login(String result) {
        Console.log("TOKEN", result);
        return result;
    }

    /**
     * Forwards the body unparsed under "response"; receivers must do their own parsing.
     */
    public static String shoePushed(String result) {
        Intent intent = new Intent("show_added_result");
        intent.putExtra("response", result);
        bm.sendBroadcast(intent);
        return "";
    }

    /**
     * Parses a created client and broadcasts its fields. "response" 200 means every required key
     * was read, and 202 means a JSONException occurred.
     */
    public static String clientPushed(String result) {
        Console.log("NEW_CLIENT_RESPONSE", result);
        final Intent intent = new Intent("com.obvolor.app.obvolor.ON_CLIENT_SERVER_RESPONSE");
        String _id;
        String name;
        String birthday;
        int year, month, day;
        double weight, height;
        Double shoeSize;
        String gender;
        try {
            JSONObject json_data = new JSONObject(result);
            _id = (String) json_data.get("_id");
            name = (String) json_data.get("name");
            birthday = json_data.getString("birthday");
            // Birth extras are zeroed first, so a birthday that fails to parse still lets the
            // other fields go out with year, month and day at 0.
            intent.putExtra("birthYear", 0);
            intent.putExtra("birthMonth", 0);
            intent.putExtra("birthDay", 0);
            // The trailing 'Z' is quoted, so it is matched as a literal character and the time is
            // read in the device's default zone, not UTC.
            DateFormat dateFormatParsing = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
            try {
                Date date = dateFormatParsing.parse(birthday);
                Map<String, Integer> map = Utils.mapDate(date);
                Console.log("NEW_CLIENT_BIRTH_DATE", map.toString());
                year = map.get("year");
                month = map.get("month");
                day = map.get("day");
                intent.putExtra("birthYear", year);
                intent.putExtra("birthMonth", month);
                intent.putExtra("birthDay", day);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            // Numbers that are neither Integer nor Double, such as a Long or a string, become 0
            // here; see extractDouble.
            weight = extractDouble(json_data.get("weight"));
            height = extractDouble(json_data.get("height"));
            // A missing shoe_size key throws JSONException, which is caught so the default stays
            // in place. A key present with JSON null gives JSONObject.NULL, which extractDouble
            // turns into 0.
            shoeSize = Client.DEFAULT_SHOE_SIZE;
            try {
                shoeSize = extractDouble(json_data.get("shoe_size"));
            } catch (JSONException e) {
                Console.warn("EXCEPTION_IN_PARSING_CLIENT_RESPONSE", e.getLocalizedMessage());
            }
            gender = (String) json_data.get("gender");
            intent.putExtra("_id", _id);
            intent.putExtra("name", name);
            intent.putExtra("weight", weight);
            intent.putExtra("height", height);
            intent.putExtra("shoe_size", shoeSize);
            intent.putExtra("gender", gender);
            intent.putExtra("response", 200);
        } catch (JSONException e) {
            // Extras put before the failing key, such as the zeroed birth fields or the id, remain
            // on the intent alongside 202.
            intent.putExtra("response", 202);
            // try to get message from server
            String message;
            // The body is parsed again only to pull a server "message". If the body is not a JSON
            // object or has no message key, the fixed fallback text is sent instead.
            try {
                JSONObject json_data = new JSONObject(result);
                message = (String) json_data.get("message");
            } catch (JSONException f) {
                f.printStackTrace();
                message = "Subject update failed";
            }
            intent.putExtra("message", message);
            e.printStackTrace();
        }
        bm.sendBroadcast(intent);
        return "";
    }

    /**
     * Same flow as clientPushed, but every field extra is put only after all keys parse. A 202
     * intent therefore carries just "response" and "message".
     */
    public static String clientUpdated(String result) {
        final Intent intent = new Intent("com.obvolor.app.obvolor.ON_CLIENT_UPDATE_SERVER_RESPONSE");
        Console.log("CLIENT_UPDATE_RESPONSE", result);
        String _id;
        String name;
        String birthday;
        int year, month, day;
        double weight, height;
        Double shoeSize;
        String gender;
        try {
            JSONObject json_data = new JSONObject(result);
            _id = (String) json_data.get("_id");
            name = (String) json_data.get("name");
            birthday = json_data.getString("birthday");
            DateFormat dateFormatParsing = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
            DateFormat dateFormatJustDate = new SimpleDateFormat("yyyy-MM-dd");
            try {
                // Reformats to yyyy-MM-dd and splits it. For example, "1990-05-01T00:00:00.000Z"
                // becomes "1990-05-01", giving year 1990, month 5 and day 1, so the month here is
                // 1-based.
                String date = dateFormatJustDate.format(dateFormatParsing.parse(birthday));
                String[] ymd = date.split("-");
                year = Integer.valueOf(ymd[0]);
                month = Integer.valueOf(ymd[1]);
                day = Integer.valueOf(ymd[2]);
            } catch (ParseException e) {
                e.printStackTrace();
                year = month = day = 0;
            }
            weight = extractDouble(json_data.get("weight"));
            height = extractDouble(json_data.get("height"));
            // Unlike clientPushed there is no default size. The value may be null, it is logged
            // either way, and it is put on the intent as is.
            shoeSize = Utils.getDoubleOrNullFromJson(json_data, "shoe_size");
            if (shoeSize != null) {
                Console.info("POST DOUBLE OR NULL shoe_size ->", shoeSize.toString());
            } else {
                Console.warn("POST DOUBLE OR NULL shoe_size ->", "NULL");
            }
            gender = (String) json_data.get("gender");
            intent.putExtra("name", name);
            intent.putExtra("birthYear", year);
            intent.putExtra("birthMonth", month);
            intent.putExtra("birthDay", day);
            intent.putExtra("weight", weight);
            intent.putExtra("height", height);
            intent.putExtra("shoe_size", shoeSize);
            intent.putExtra("gender", gender);
            intent.putExtra("_id", _id);
            intent.putExtra("response", 200);
        } catch (JSONException e) {
            intent.putExtra("response", 202);
            // try to get message from server
            String message;
            try {
                JSONObject json_data = new JSONObject(result);
                message = (String) json_data.get("message");
            } catch (JSONException f) {
                f.printStackTrace();
                message = "Client update failed";
            }
            intent.putExtra("message", message);
            e.printStackTrace();
        }
        bm.sendBroadcast(intent);
        return "";
    }

    /**
     * A null body does nothing. Otherwise every array entry is parsed, and entries whose
     * "hibernate" flag is true are skipped without reading their other fields.
     */
    public static String retrieveClients(String clientResult) {
        Console.debug("RETRIEVED_CLIENTS", clientResult);
        if (clientResult != null) {
            try {
                List<Client> clients = new ArrayList<>();
                JSONArray clientsResults = new JSONArray(clientResult);
                for (int i = 0; i < clientsResults.length(); i++) {
                    JSONObject json_data = clientsResults.getJSONObject(i);
                    String _id = (String) json_data.get("_id");
                    String name = (String) json_data.get("name");
                    // A missing hibernate key throws JSONException and aborts the whole list, not
                    // just this entry.
                    boolean hibernate = (Boolean) json_data.get("hibernate");
                    if (!hibernate) {
                        int year, month, day;
                        String birthday = json_data.getString("birthday");
                        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
                        try {
                            Date date = dateFormat.parse(birthday);
                            Map<String, Integer> map = Utils.mapDate(date);
                            year = map.get("year");
                            month = map.get("month");
                            day = map.get("day");
                        } catch (ParseException e) {
                            e.printStackTrace();
                            // An unparsable birthday keeps the client but with year, month and day
                            // all 0.
                            year = month = day = 0;
                        }
                        double weight = extractDouble(json_data.get("weight"));
                        double height = extractDouble(json_data.get("height"));
                        Double shoeSize = Client.DEFAULT_SHOE_SIZE;
                        try {
                            shoeSize = extractDouble(json_data.get("shoe_size"));
                        } catch (JSONException e) {
                            Console.warn("EXCEPTION_IN_PARSING_CLIENT_RESPONSE", e.getLocalizedMessage());
                        }
                        String gender = (String) json_data.get("gender");
                        clients.add(new Client(_id, name, year, month, day, weight, height, gender, shoeSize));
                    }

                }
                // The user's client list is replaced only after the whole array parsed. Any
                // JSONException skips both this call and the broadcast, so the previous list
                // stays.
                MainApplication.user.setClients(clients);
                Console.log("RETRIEVED_CLIENTS", clients.size() + " added to user");
                final Intent intent = new Intent("user_clients_response");
                // The broadcast carries only the current time in milliseconds as "operation_rts";
                // receivers read the clients from MainApplication.user.
                long ms = new Date().getTime();
                intent.putExtra("operation_rts", ms);
                Console.log("INTENT_user_clients_response", intent.getDataString());
                bm.sendBroadcast(intent);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return "";
    }

    public static String retrieveShoeData(String shoeDataResult) {
        Console.warn("RETRIEVED_SHOES_DATA", shoeDataResult);
        // A null result (the request failed) changes nothing and sends no broadcast.
        if (shoeDataResult == null) {
            return "";
        }

        try {
            List<Shoe> shoes = new ArrayList<>();
            JSONArray serverShoes = new JSONArray(shoeDataResult);
            for (int i = 0; i < serverShoes.length(); i++) {
                JSONObject json_data = serverShoes.getJSONObject(i);
                String _id = (String) json_data.get("_id");
                // The server's "brand" field is what becomes the shoe's name.
                String name = (String) json_data.get("brand");
                String model = (String) json_data.get("model");
                shoes.add(new Shoe(_id, name, model));
            }
            // As with clients, shoes are replaced and "user_shoes_updated" is sent only when every
            // entry parsed.
            MainApplication.user.setShoes(shoes);
            final Intent intent = new Intent("user_shoes_updated");
            bm.sendBroadcast(intent);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Makes no attempt to parse anything: an empty string gives "202" and anything else gives
     * "200". There is no trim here, so "  " gives "200", and a null result throws
     * NullPointerException.
     */
    public static String checkSingleReportResponse(String result) {
        String status = "200";
        boolean isEmpty = result.isEmpty();
        if (isEmpty) {
            status = "202";
            Console.warn("EMPTY_JSON_RESPONSE", "returned json is empty");
        }
        return status;
    }

    /**
     * The first non-blank character picks the path: '[' means an array of reports, and anything
     * else is parsed as an object carrying "status". A blank body returns the initial "202".
     */
    public static String retrievedReports(String reportResult) {
        Console.debug("REPORTS_FROM_SERVER", reportResult);
        String status = "202";
        boolean isEmpty = reportResult.trim().isEmpty();
        if (isEmpty) {
            Console.warn("EMPTY_JSON_RESPONSE", "returned json is empty");
        } else {
            try {
                String firstCharacter = String.valueOf(reportResult.trim().charAt(0));
                if (firstCharacter.equalsIgnoreCase("[")) {
                    JSONArray reports = new JSONArray(reportResult);
                    // stays null when no GUGA or RUNUP report is in the array
                    String arrayStatus = null;
                    for (int i = 0; i < reports.length(); i++) {
                        JSONObject json_obj = reports.getJSONObject(i);
                        String _id = json_obj.optString("_id");
                        String infoData = json_obj.optString("info");
                        // "results" and "app" are required on every entry. A missing key throws
                        // and turns the whole call into "202", even though GUGA reports built from
                        // earlier entries have already been created.
                        String resultsData = json_obj.getString("results");
                        String appString = (String) json_obj.get("app");
                        JSONArray results = null;

                        if (appString.equals("GUGA")) {

                            // An empty results string leaves results null, so the isSet check
                            // below marks this entry "202" and skips it.
                            if (!resultsData.isEmpty()) {
                                results = new JSONArray(resultsData);
                            } else {
                                Console.warn("UNEXPECTED_RESULT", "reports in the received report is empty");
                            }

                            // An entry with null info is skipped without touching arrayStatus.
                            if (json_obj.isNull("info")) {
                                continue;
                            }

                            JSONObject info = new JSONObject(infoData);
                            Console.warn("info object", info.toString());

                            // language
                            String language = info.getString("language");
                            String date = info.getString("date");
                            // client_id is required, since a missing key throws, but its value is
                            // discarded.
                            info.getString("client_id");
                            // The language is written back unchanged, and the date is copied under
                            // "reportDate" so the info passed to createReportGUGA holds both keys.
                            info.put("language", language);
                            info.put("reportDate", date);

                            Client client = MainApplication.user.getGugaClient();

                            //ensure _id and results is not null before creating the report.
                            boolean isSet = ((_id != null) & (results != null));
                            if (!isSet) {
                                arrayStatus = "202";
                                Console.warn("UNEXPECTED_RESULT", "the _id in the json array ");
                                continue;
                            } else {
                                arrayStatus = "200";
                            }
                            ReportController.createReportGUGA(_id, client, info, results);
                        } else if (appString.equals("RUNUP")) {
                            arrayStatus = "200";
                        }
                    }
                    // The status comes from the last GUGA or RUNUP entry processed. For example,
                    // [GUGA ok, GUGA empty results] gives "202", and [GUGA empty results, RUNUP]
                    // gives "200". An empty array, or one with only other apps or null-info GUGA
                    // entries, returns null.
                    status = arrayStatus;
                } else {
                    // The object path never sets "200", so any non-array body yields "202". An
                    // "ERR" status also logs the server message, and a missing status key reaches
                    // the catch.
                    JSONObject reports = new JSONObject(reportResult);
                    String error = reports.getString("status");
                    if (error.equals("ERR")) {
                        status = "202";
                        String msg = reports.getString("message");
                        Console.error("REPORTS_FROM_SERVER_ERROR", msg);
                    }
                }

            } catch (JSONException e) {
                status = "202";
                Console.error("EXCEPTION_IN_CREATING_REPORT", e.getLocalizedMessage());
            }
        }

        return status;

    }

    /**
     * Integer values are widened, for example 70 becomes 70.0, and Double values are unboxed.
     * Every other type returns 0.
     */
    private static double extractDouble(Object variable) {
        if (variable instanceof Integer) {
            return ((Integer) variable).doubleValue();
        } else if (variable instanceof Double) {
            return (double) variable;
        } else {
            return 0;
        }
    }

    /**
     * Broadcasts "s3_update" with the file path. A null request or a missing signedRequest,
     * contentType or objectKey key gives objectKey "null" and response "404".
     */
    public static String retrieveS3SignIn(String s3Request, String filePath) {
        Console.debug("S3_URL_REQUEST_JSON", s3Request);
        Console.debug("S3_URL_REQUEST_FILEPATH", filePath);

        Intent intent = new Intent("s3_update");
        intent.putExtra("filePath", filePath);
        if (s3Request == null) {
            intent.putExtra("objectKey", "null");
            intent.putExtra("response", "404");
        } else {
            try {
                JSONObject json_data = new JSONObject(s3Request);
                String requestUrl = (String) json_data.get("signedRequest");
                // contentType is read only so that a missing key fails the parse; its value is not
                // passed on.
                String contentType = (String) json_data.get("contentType");
                String objectKey = (String) json_data.get("objectKey");
                intent.putExtra("objectKey", objectKey);
                intent.putExtra("response", "200");
                // The upload goes to the signed URL with the local file path. The "s3_update"
                // broadcast below goes out as soon as the upload is started, not when it finishes.
                ServerAsyncThread xferThread = new ServerAsyncThread(
                        null, "com.obvolor.app.obvolor.s3_file_upload",
                        requestUrl, " ", filePath, null);
                // Running on the thread pool lets the upload proceed alongside other AsyncTasks
                // instead of waiting in the default serial queue.
                xferThread.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } catch (JSONException e) {
                intent.putExtra("objectKey", "null");
                intent.putExtra("response", "404");
                e.printStackTrace();
            }
        }
        bm.sendBroadcast(intent);
        return "";
    }

    /**
     * Relays the upload result and its file path unparsed, so receivers can match the outcome to
     * the file.
     */
    public static String retrieveS3FileUpload(String result, String filePath) {
        Intent intent = new Intent("file_upload_update");
        intent.putExtra("response", result);
        intent.putExtra("filePath", filePath);
        bm.sendBroadcast(intent);
        return "";
    }

    /**
     * Forwards the body unparsed under "response".
     */
    public static String handleServersInfoResponse(String result) {
        Intent intent = new Intent("com.obvolor.app.obvolor.services_info_request");
        intent.putExtra("response", result);
        bm.sendBroadcast(intent);
        return "";
    }

    /**
     * retrievedReports runs first and may create GUGA reports as a side effect. Its status, which
     * can be null, is then broadcast with the raw body. A "202" is only logged, and the broadcast
     * is still sent.
     */
    public static String onPostedReport(String s) {
        Console.debug("ON_POSTED_REPORT", s);
        String status = ServerResponse.retrievedReports(s);
        Intent intent = new Intent("report_request");
        intent.putExtra("response", status);
        intent.putExtra("json_response",s);
        if ("202".equals(status)){
            Console.error("RETRIEVED_REPORT_REQUEST",status + " code was returned. Aborting!");
        }
        bm.sendBroadcast(intent);
        return "";
    }

    /**
     * Relays the raw body together with the app name so receivers can tell which app's reports
     * arrived.
     */
    public static String retrieveUserReports(String res,String appName){
        Intent intent = new Intent("user_reports_response");
        intent.putExtra("response",res);
        intent.putExtra("appName",appName);
        Console.log("INTENT_user_reports_response","...");
        bm.sendBroadcast(intent);
        return "";
    }

}
