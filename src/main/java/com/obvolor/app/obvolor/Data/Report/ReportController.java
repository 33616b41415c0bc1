/*
 * Turns server JSON responses into run-up and GUGA report objects, and scans analysis results for
 * error and warning entries. For each report kind, a retrievedSingle* method unwraps the
 * "resource" string from the server envelope and passes it to a parse* method. The parse* method
 * builds a Client from the embedded client object and then calls a create* method that reads the
 * nested analysis metrics into the report constructor. A report that is built is added to
 * MainApplication.user, which must already be set, as must its shoe list for run-up parsing. Most
 * failures are logged through Console and come back as null or an empty JSON value instead of
 * being thrown.
 */
package com.obvolor.app.obvolor.Data.Report;

import com.obvolor.app.obvolor.Data.Client;
import com.obvolor.app.obvolor.Data.Shoe;
import com.obvolor.app.obvolor.MainApplication;
import com.obvolor.app.obvolor.applications.Utilities.Console;
import com.obvolor.app.obvolor.applications.Utilities.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import kotlin.Triple;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class to control Report & Algorithm interactions
 */
public class ReportController {

    /**
     * Expects a top-level JSON array, takes the "results" string of its first object and parses
     * that string as a JSON object. On every failure path it returns the empty JSONObject created
     * here, never null. Example: [{"results":"{\"steps\":12}"}] yields {"steps":12}, while a
     * response starting with '{' only logs "NOT ARRAY" and returns {}.
     */
    public static JSONObject extractRunUpReportFromServerJsonResponse(String jsonResponse) {
        JSONObject finalReport = new JSONObject();

        if(jsonResponse != null && !jsonResponse.trim().isEmpty()){
            try {
                // Only the first non-blank character decides the branch, so leading whitespace
                // before '[' is accepted.
                if(String.valueOf(jsonResponse.trim().charAt(0)).equalsIgnoreCase("[")){

                    JSONArray resultAnalysis = new JSONArray(jsonResponse);
                    // optJSONObject gives null both for an empty array and for a first element
                    // that is not an object, so both cases reach the "EMPTY ARRAY" warning.
                    JSONObject nestedResult = resultAnalysis.optJSONObject(0);
                    if(nestedResult != null){
                        // optString doesn't throw, so an entry without "results" ends in the
                        // "EMPTY OR NOT FOUND" warning rather than in the outer catch.
                        String nestedResultStr = nestedResult.optString("results");
                        if(nestedResultStr != null && !nestedResultStr.isEmpty()){
                            try {
                                // The inner catch keeps a malformed nested string from reaching
                                // the outer handler, and finalReport stays the empty object.
                                finalReport = new JSONObject(nestedResultStr);
                            } catch (JSONException e) {
                                Console.error("MISSING_REPORT_EXCEPTION", e.getLocalizedMessage());
                            }
                        }else{
                            Console.warn("ALGO_RESPONSE_PART", "EMPTY OR NOT FOUND");
                        }
                    }else{
                        Console.warn("RETURNING_ALGO_RESPONSE_TYPE", "EMPTY ARRAY");
                    }
                }else{
                    Console.warn("RETURNING_ALGO_RESPONSE_TYPE", "NOT ARRAY");
                }
            } catch (JSONException e) {
                Console.error("JSON_EXCEPTION_REPORT_EXTRACTION", e.getLocalizedMessage());
            }

        }else{
            Console.warn("EMPTY_JSON_RESPONSE", "returned json is empty");
        }

        Console.debug("RETURNING_ALGO_RESPONSE", finalReport.toString());
        return finalReport;
    }

    /**
     * Parses one stored run-up report entry into a ReportRunUp, or returns null. The result is
     * null when tmpReport is null, when any required key is missing (the JSONException is caught
     * at the end), when "results" is absent, when the analysis carries an "errors" array, or when
     * the entry has no client object. The required entry keys are "_id", "language", "date",
     * "comment" and "hibernate".
     */
    public static ReportRunUp parseRunReport(String tmpReport) {
        ReportRunUp result = null;

        if(tmpReport != null){
            JSONObject jsonObjectReport;


            try {
                // prepare variables in order to be used to instantiate the report
                jsonObjectReport = new JSONObject(tmpReport);

                // getString throws JSONException when "_id" is missing, so a missing id ends in
                // the catch at the bottom and the method returns null.
                String reportId = jsonObjectReport.getString("_id");

                if (reportId == null) {
                    Console.error("MISSING_ID", "report has no id (impossible ?)");
                    return null;
                }

                JSONObject jsonObjectClient = jsonObjectReport.optJSONObject("client");

                Client client;

                if(jsonObjectClient != null){
                    String id = jsonObjectClient.getString("_id");
                    String gender = jsonObjectClient.getString("gender");
                    String name = jsonObjectClient.getString("name");
                    // getDouble throws for a missing or non-numeric weight or height, which
                    // rejects the whole report. "shoe_size" uses optDouble, so a missing size
                    // becomes NaN instead.
                    Double weight = jsonObjectClient.getDouble("weight");
                    Double height = jsonObjectClient.getDouble("height");
                    Double shoeSize = jsonObjectClient.optDouble("shoe_size");
                    String dob = jsonObjectClient.getString("birthday");
                    Triple<Integer, Integer, Integer> dobDet = Utils.dateStringToYearMonthDayAsInts(dob);

                    // When the birthday string can't be split into year, month and day, dobDet is
                    // null and the client is built with 0 for all three parts.
                    int dobYear = 0;
                    int dobMonth = 0;
                    int dobDay = 0;

                    if (dobDet != null){
                        dobYear = dobDet.component1();
                        dobMonth = dobDet.component2();
                        dobDay = dobDet.component3();
                    }

                    client = new Client(id,name,dobYear,dobMonth,dobDay,weight,height,gender,shoeSize);
                    // the report names the run's shoe by id: the user's shoe of that id is the one
                    // the report shows
                    for (Shoe shoe : MainApplication.user.getShoes()) {
                        // Every matching shoe overwrites the previous one, so with duplicate ids
                        // the last match wins, and with no match the client keeps no assigned
                        // shoe. MainApplication.user must be set before this runs.
                        if (shoe.getId().equals(jsonObjectReport.optString("shoe_id"))) client.setAssignedShoe(shoe);
                    }
                }else{
                    // Parsing goes on without a client so the remaining keys are still read, but
                    // the result stays null at the client check below.
                    Console.error("PARSING_DATA_ERROR", "client is null for report id:"+reportId);
                    client = null;
                }

                String language = jsonObjectReport.getString("language");
                String date = jsonObjectReport.getString("date");
                String comment = jsonObjectReport.getString("comment");

                // runUpInfo gathers the entry-level fields handed to createReportRunUp, which
                // reads "date" and "comment" from it.
                JSONObject runUpInfo = new JSONObject();
                runUpInfo.put("reportId", reportId);
                runUpInfo.put("date", date);
                runUpInfo.put("language", language);
                runUpInfo.put("comment", comment);
                runUpInfo.put("hibernate", jsonObjectReport.getString("hibernate"));

                JSONObject jsonObjectResult = jsonObjectReport.optJSONObject("results");

                if(jsonObjectResult != null) {

                    // The "results" object carries a nested "results" string, so the analysis JSON
                    // is parsed a second time. The expected shape is
                    // {"results":{"results":"{\"steps\":...}"}}.
                    String tmpAnalysisResult = jsonObjectResult.getString("results");
                    JSONObject analysisObject = new JSONObject(tmpAnalysisResult);
                    // Any "errors" array rejects the report, even an empty one, because only its
                    // presence is tested and not its entries.
                    JSONArray errors = analysisObject.optJSONArray("errors");
                    if(errors != null){
                        Console.error("FOUND_RUNUP_REPORT_ERROR", "reportId:"+reportId);
                    }else{
                        if(client != null){
                            result = createReportRunUp(reportId, client, runUpInfo, analysisObject);
                        }else{
                            Console.error("FAILED_CREATING_REPORT", "null result");
                        }
                    }
                } else {
                    Console.error("BAD_REPORT", "analysis result is missing from report entry");
                }

            } catch (JSONException ex) {
                // Exceptions thrown by createReportRunUp also land here before result is assigned,
                // so the method returns null.
                ex.printStackTrace();
                // retun null since the report does not exist
            }
        }

        return result;
    }

    /**
     * Reads fixed keys from analysisObject. The keys "contact_left", "contact_right", "asymetry"
     * (spelled this way), "pronation_left", "pronation_right", "strike_left" and "strike_right"
     * must each be an object with numeric "mean" and "std". Any missing key throws JSONException
     * to parseRunReport, which then returns null.
     */
    private static ReportRunUp createReportRunUp(String ref, Client client, JSONObject runUpInfo, JSONObject analysisObject) throws JSONException {
        String patientName = client.getName();
        String patientGender = client.getGender();
        int patientAge = client.getAge();
        // Weight and height are rounded to the nearest whole number, for example 72.5 becomes 73
        // and 72.4 becomes 72.
        int patientWeight = (int) Math.round(client.getWeight());
        int patientHeight = (int) Math.round(client.getHeight());
        String analysisDate = Utils.convertDate(runUpInfo.getString("date"));
        String analysisComments;
        // If "comment" can't be read as a string, the report gets an empty comment instead of
        // failing.
        try {
            analysisComments = runUpInfo.getString("comment");
        }catch (Exception e){
            Console.error("comment exc ",e.getMessage());
            analysisComments = "";
        }

        // This is the device's default display language, not the entry's "language" key, cut to
        // its first two characters. For example "English" becomes "En" and "français" becomes
        // "fr".
        String analysisAppLanguage= Locale.getDefault().getDisplayLanguage();
        if (analysisAppLanguage.length()>2)
            analysisAppLanguage=analysisAppLanguage.substring(0, 2);

        String analysisAlgoVersion = analysisObject.getString("softVersion");
        String analysisProtocol = analysisObject.getString("time");
        // "steps" is read as a double and cast to int when the report is built, which truncates:
        // 123.9 becomes 123.
        double strides = analysisObject.getDouble("steps");
        int cycles = analysisObject.getInt("cycles");
        double contactLeftMean = analysisObject.getJSONObject("contact_left").getDouble("mean");
        double contactLeftStDev = analysisObject.getJSONObject("contact_left").getDouble("std");
        double contactRightMean = analysisObject.getJSONObject("contact_right").getDouble("mean");
        double contactRightStDev = analysisObject.getJSONObject("contact_right").getDouble("std");
        double asymmetryMean = analysisObject.getJSONObject("asymetry").getDouble("mean");
        double asymmetryStDev = analysisObject.getJSONObject("asymetry").getDouble("std");
        double pronationLeftMean = analysisObject.getJSONObject("pronation_left").getDouble("mean");
        double pronationLeftStDev = analysisObject.getJSONObject("pronation_left").getDouble("std");
        double pronationRightMean = analysisObject.getJSONObject("pronation_right").getDouble("mean");
        double pronationRightStDev = analysisObject.getJSONObject("pronation_right").getDouble("std");
        double strikeLeftMean = analysisObject.getJSONObject("strike_left").getDouble("mean");
        double strikeLeftStDev = analysisObject.getJSONObject("strike_left").getDouble("std");
        double strikeRightMean = analysisObject.getJSONObject("strike_right").getDouble("mean");
        double strikeRightStDev = analysisObject.getJSONObject("strike_right").getDouble("std");
        // The full analysis object is serialized and stored on the report as text.
        String analysisResult = analysisObject.toString();

        // This is null when no shoe of the user matched the entry's "shoe_id".
        Shoe shoe = client.getAssignedShoe();

        return new ReportRunUp(
                ref,                        /**@param ref database reference*/
                patientName,
                patientGender,
                patientAge,
                patientWeight,
                patientHeight,
                shoe,                       /**@param shoe shoe of the patient used to get the shoe brand and model*/
                analysisDate,               /**@param analysisDate date of analysis*/
                analysisAlgoVersion,        /**@param analysisAlgoVersion version of the algo*/
                analysisProtocol,           /**@param analysisProtocol protocol of the analysis*/
                analysisAppLanguage,        /**@param analysisAppLanguage first two letters of the device display language*/
                (int) strides,              /**@param strides total number of strides*/
                cycles,                     /**@param cycles number of cycles*/
                contactLeftMean,            /**@param contactLeftMean mean : Contact left*/
                contactLeftStDev,           /**@param contactLeftStDev std : Contact left*/
                contactRightMean,           /**@param contactRightMean mean : Contact right*/
                contactRightStDev,          /**@param contactRightStDev std : Contact right*/
                asymmetryMean,              /**@param asymmetryMean mean : Asymmetry*/
                asymmetryStDev,             /**@param asymmetryStDev std : Asymmetry*/
                pronationLeftMean,          /**@param pronationLeftMean mean : Pronation left*/
                pronationLeftStDev,         /**@param pronationLeftStDev std : Pronation left*/
                pronationRightMean,         /**@param pronationRightMean mean : Pronation right*/
                pronationRightStDev,        /**@param pronationRightStDev std : Pronation right*/
                strikeLeftMean,             /**@param strikeLeftMean mean : Strike left*/
                strikeLeftStDev,            /**@param strikeLeftStDev std : Strike left*/
                strikeRightMean,            /**@param strikeRightMean mean : Strike right*/
                strikeRightStDev,           /**@param strikeRightStDev std : Strike right*/
                analysisResult,             /**@param analysisResult  the json doc (results key)*/
                analysisComments            /**@param analysisComments comments of the analysis*/
        );

    }

    /**
     * Expects an envelope object whose "resource" string holds one report entry, and parses that
     * entry with parseRunReport. It returns null for null or empty input, for a missing
     * "resource", or when parsing fails. On success the report is also added to
     * MainApplication.user's run reports.
     */
    public static Report retrievedSingleRunReport(String serverJsonResponse){

        ReportRunUp runUpReport = null;

        if(serverJsonResponse != null) {
            if (serverJsonResponse.isEmpty()) {
                Console.warn("EMPTY_JSON_RESPONSE", "returned json is empty");
            } else {

                try {
                    JSONObject jsonResult = new JSONObject(serverJsonResponse);
                    String status = jsonResult.optString("status");
                    String message = jsonResult.optString("message");
                    // getString throws when "resource" is missing. The catch below logs it and
                    // runUpReport stays null.
                    String report = jsonResult.getString("resource");

                    runUpReport = parseRunReport(report);

                    if (runUpReport == null) {
                        Console.error("FAILED_CREATING_REPORT", "null result");
                    } else {
                        // MainApplication.user must be non-null here, or the call fails with a
                        // NullPointerException that is not caught.
                        MainApplication.user.addRunReport(runUpReport);
                    }

                } catch (JSONException e) {
                    Console.error("EXCEPTION_IN_RETREIVING_SINGLE_REPORT", e.getLocalizedMessage());
                }
            }
        }

        return runUpReport;
    }

    /**
     * Builds a GUGA report from the first element of analysisObject. gugaInfo must carry
     * "reportDate", while "comment" is optional.
     */
    public static ReportGUGA createReportGUGA(String ref, Client client, JSONObject gugaInfo, JSONArray analysisObject) throws JSONException {
        String patientName = client.getName();
        String patientGender = client.getGender();
        int patientAge = client.getAge();
        int patientWeight = (int) Math.round(client.getWeight());
        int patientHeight = (int) Math.round(client.getHeight());

        // As in createReportRunUp, this uses the device display language cut to two characters,
        // for example "English" becomes "En".
        String analysisAppLanguage= Locale.getDefault().getDisplayLanguage();
        if (analysisAppLanguage.length()>2)
            analysisAppLanguage=analysisAppLanguage.substring(0, 2);

        // "reportDate" and "comment" are the keys parseGUGAReport puts into gugaInfo. Any other
        // caller must supply them too.
        String analysisDate = Utils.convertDate(gugaInfo.getString("reportDate"));
        // Only the first array element is read. It must hold an "info" object with a "protocol"
        // string, or JSONException is thrown to the caller.
        String analysisProtocol = analysisObject.getJSONObject(0).getJSONObject("info").getString("protocol");
        // read only to require the "remark" key to be present
        analysisObject.getJSONObject(0).getJSONObject("info").getString("remark");
        // A missing or unreadable "comment" falls back to an empty comment instead of failing the
        // report.
        String analysisComments;
        try {
            analysisComments = gugaInfo.getString("comment");
        }catch (Exception e){
            Console.error("comment exc ",e.getMessage());
            analysisComments="";
        }

        String analysisAlgoVersion = analysisObject.getJSONObject(0).getString("softVersion");
        // The metric values are read as strings and converted by Utils.parseDouble, so numbers
        // stored as JSON strings are accepted here.
        double analysisSpeedMean = Utils.parseDouble(analysisObject.getJSONObject(0).getJSONObject("speed").getString("mean"));
        double analysisSpeedStdDev = Utils.parseDouble(analysisObject.getJSONObject(0).getJSONObject("speed").getString("std"));
        double analysisVariability = Utils.parseDouble(analysisObject.getJSONObject(0).getString("variability"));
        double analysisAsymMean = Utils.parseDouble(analysisObject.getJSONObject(0).getJSONObject("asymetry").getString("mean"));
        double analysisAsymStdev = Utils.parseDouble(analysisObject.getJSONObject(0).getJSONObject("asymetry").getString("std"));

        // The cycles array is positional and must have at least four entries, or JSONException is
        // thrown. Index 0 fills the right-side values, index 1 the left, index 2 the mean and
        // index 3 the VAR values.
        JSONArray cycles = analysisObject.getJSONObject(0).getJSONArray("cycles");
        JSONObject cycle0 = cycles.getJSONObject(0);
        int analysisRightAnalyzed = Utils.parseInt(cycle0.getString("analyzed"));
        int analysisRightTotal = Utils.parseInt(cycle0.getString("total"));
        double analysisRightElapsedTime = Utils.parseDouble(cycle0.getString("analyzedTime"));
        double analysisRightTotalTime = Utils.parseDouble(cycle0.getString("time"));

        JSONObject cycle1 = cycles.getJSONObject(1);
        int analysisLeftAnalyzed = Utils.parseInt(cycle1.getString("analyzed"));
        int analysisLeftTotal = Utils.parseInt(cycle1.getString("total"));
        double analysisLeftElapsedTime = Utils.parseDouble(cycle1.getString("analyzedTime"));
        double analysisLeftTotalTime = Utils.parseDouble(cycle1.getString("time"));

        JSONObject cycle2 = cycles.getJSONObject(2);
        int analysisMeanAnalyzed = Utils.parseInt(cycle2.getString("analyzed"));
        int analysisMeanTotal = Utils.parseInt(cycle2.getString("total"));
        double analysisMeanElapsedTime = Utils.parseDouble(cycle2.getString("analyzedTime"));
        double analysisMeanTotalTime = Utils.parseDouble(cycle2.getString("time"));

        JSONObject cycle3 = cycles.getJSONObject(3);
        // For index 3 only "total", "analyzedTime" and "time" are read, and the "total" value
        // fills the VAR analyzed count.
        int analysisVARAnalyzed = Utils.parseInt(cycle3.getString("total"));
        double analysisVARElapsedTime = Utils.parseDouble(cycle3.getString("analyzedTime"));
        double analysisVARTotalTime = Utils.parseDouble(cycle3.getString("time"));

        String analysisResult = analysisObject.toString();

        // The constructor takes positional arguments. Each of the first three groups passes
        // analyzed, total, elapsed time, total time and then a literal 0. The VAR group passes its
        // count, then total time before elapsed time, then 0. analysisComments is passed both
        // after the protocol and as the last argument.
        return new ReportGUGA(
                /* Patient variables */
                ref,
                patientName,
                patientGender,
                patientAge,
                patientWeight,
                patientHeight,

                /* analysis variables */
                analysisDate,
                analysisAlgoVersion,
                analysisRightAnalyzed,
                analysisRightTotal,
                analysisRightElapsedTime,
                analysisRightTotalTime,
                0,
                analysisLeftAnalyzed,
                analysisLeftTotal,
                analysisLeftElapsedTime,
                analysisLeftTotalTime,
                0,
                analysisMeanAnalyzed,
                analysisMeanTotal,
                analysisMeanElapsedTime,
                analysisMeanTotalTime,
                0,
                analysisVARAnalyzed,
                analysisVARTotalTime,
                analysisVARElapsedTime,
                0,
                analysisSpeedMean,
                analysisSpeedStdDev,
                analysisVariability,
                analysisAsymMean,
                analysisAsymStdev,
                analysisProtocol,
                analysisComments,
                analysisAppLanguage,
                analysisResult,
                analysisComments
        );

    }

    /**
     * Parses one stored GUGA entry into a ReportGUGA, or returns null. The entry must have a
     * client object and a "comment", and its "results" object must carry "app" "GUGA", "status"
     * "OK" and a non-empty "results" string that contains no error entry and parses as an array.
     * The first element's info is then copied, enriched with entry fields and passed to
     * createReportGUGA. Any exception from that call is logged and leads to null.
     */
    public static ReportGUGA parseGUGAReport(String tmpReport) {
        ReportGUGA result = null;

        if(tmpReport != null){
            JSONObject jsonObjectReport;

            try {
                // prepare variables in order to be used to instantiate the report
                jsonObjectReport = new JSONObject(tmpReport);

                // optString doesn't throw when "_id" is missing, so unlike parseRunReport a
                // missing id doesn't end parsing here.
                String reportId = jsonObjectReport.optString("_id");

                if (reportId == null) {
                    Console.error("MISSING_ID", "report has no id (impossible ?)");
                    return null;
                }

                JSONObject jsonObjectClient = jsonObjectReport.optJSONObject("client");

                Client client;
                String comment;

                if(jsonObjectClient != null){
                    String id = jsonObjectClient.getString("_id");
                    String gender = jsonObjectClient.getString("gender");
                    String name = jsonObjectClient.getString("name");
                    Double weight = jsonObjectClient.getDouble("weight");
                    Double height = jsonObjectClient.getDouble("height");
                    Double shoeSize = jsonObjectClient.optDouble("shoe_size");
                    String dob = jsonObjectClient.getString("birthday");
                    // The comment is read from the report entry, not from the client object. If it
                    // is missing, getString throws and the method returns null.
                    comment = jsonObjectReport.getString("comment");

                    Triple<Integer, Integer, Integer> dobDet = Utils.dateStringToYearMonthDayAsInts(dob);

                    int dobYear = 0;
                    int dobMonth = 0;
                    int dobDay = 0;

                    if (dobDet != null){
                        dobYear = dobDet.component1();
                        dobMonth = dobDet.component2();
                        dobDay = dobDet.component3();
                    }


                    client = new Client(id,name,dobYear,dobMonth,dobDay,weight,height,gender,shoeSize);
                }else {
                    // Unlike the run-up path, a missing client ends parsing at once.
                    Console.error("PARSING_DATA_ERROR", "client is null");
                    return null;
                }


                JSONObject jsonObjectResult = jsonObjectReport.optJSONObject("results");

                if(jsonObjectResult != null){

                    // "app" and "status" are read with getString, so an entry missing either key
                    // ends in the outer catch.
                    String appType = jsonObjectResult.getString("app"); // expect "GUGA"
                    String status = jsonObjectResult.getString("status"); //expect "OK"
                    String analysisResult =  jsonObjectResult.getString("results");

                    // The error scan runs before the app and status check, so an error entry is
                    // logged as REPORT_HAS_ERROR even for a non-GUGA result. findError only finds
                    // entries in array text, so object text passes this step.
                    JSONObject error = findError(analysisResult);

                    if(error != null){
                        Console.error("REPORT_HAS_ERROR", "Report contains error:reportId:"+reportId);
                        return null;
                    }

                    // The app and status comparisons are exact and case-sensitive. For example,
                    // app "GUGA" with status "FAILED" is rejected here.
                    if(!appType.equals("GUGA")
                        || !status.equals("OK")
                        || analysisResult.isEmpty()) {
                        Console.error("INCOMPLETE_ANALYSIS", "Report is not valid:reportId:"+reportId+"\nappType:"+appType+"\nstatus:"+status+"\nresult:"+analysisResult);
                        return null;
                    }

                    JSONArray analysisObject;

                    try {
                        // Result text that passed findError as an object, for example "{...}",
                        // fails to parse here and returns null.
                        analysisObject = new JSONArray(analysisResult);
                    }catch (JSONException e){
                        Console.error("JSON_EXCEPTION", "failed to parse object result as an array contained in " + jsonObjectReport.toString());
                        return null;
                    }

                    // The info object is read back through its string form and parsed again, so
                    // this is a separate copy. The keys put below reach createReportGUGA through
                    // gugaInfo, but they never appear in analysisObject or in the analysisResult
                    // text stored on the report.
                    JSONObject jsonObjectAnalysisInfo = new JSONObject(analysisObject.getJSONObject(0).getString("info"));

                    // "language" and "date" are required on the entry. A missing key throws and
                    // ends in the outer catch.
                    String language = jsonObjectReport.getString("language");

                    String gugaDate = jsonObjectReport.getString("date");

                    // These puts overwrite any keys of the same name that the info object already
                    // had.
                    jsonObjectAnalysisInfo.put("_id", reportId);
                    jsonObjectAnalysisInfo.put("language", language);
                    jsonObjectAnalysisInfo.put("reportDate", gugaDate);
                    jsonObjectAnalysisInfo.put("comment", comment);

                    try {
                        // The broad catch also covers runtime exceptions, such as a missing fourth
                        // cycle entry or a failed number conversion. They are logged, and control
                        // falls through to the final return of null.
                        return createReportGUGA(reportId, client, jsonObjectAnalysisInfo, analysisObject);
                    } catch (Exception e) {
                        Console.error("REPORT_GENERAITON_EXEPTION", "Report is not valid:reportId:"+reportId+"\nexception message:"+e.getLocalizedMessage());
                    }

                }else{
                    Console.warn("BAD_REPORT", "analysis result is missing from report entry");
                }

            } catch (JSONException e) {
                e.printStackTrace();
                Console.error("EXCEPTION", e.getLocalizedMessage());
                // retun null since the report does not exist
            }
        }

        // This is reached only when no report was built, so it returns null.
        return result;
    }

    /**
     * serverJsonResponse must not be null, because isEmpty is called on it without a check. The
     * method returns the report parsed from the envelope's "resource" string, or null when the
     * input is empty, "resource" is missing or parsing fails.
     */
    public static Report retrievedSingleGaitReport(String serverJsonResponse){

        if(serverJsonResponse.isEmpty()) {
            Console.warn("EMPTY_JSON_RESPONSE", "returned json is empty");
        }else{

            try {
                JSONObject jsonResult = new JSONObject(serverJsonResponse);
                String report = jsonResult.getString("resource");
                ReportGUGA gugaReport = parseGUGAReport(report);
                // As in retrievedSingleRunReport, a parsed report is kept by the current user.
                if (gugaReport != null) MainApplication.user.addGugaReport(gugaReport);
                return gugaReport;
            } catch (JSONException e) {
                Console.error("EXCEPTION_IN_RETREIVING_SINGLE_REPORT", e.getLocalizedMessage());
            }
        }

        return null;
    }

    /**
     * Takes the first object of an array response and prepends an entry {"id", "type", "date"} to
     * the user's valid report list. For example,
     * [{"_id":"a1","app":"GUGA","parsedInfo":{"date":"d"}}] gives
     * {"id":"a1","type":"G","date":"d"}. A missing "_id", "app" or "parsedInfo.date" is logged and
     * nothing is prepended.
     */
    public static void convertToValidReportEntry(String response){
        JSONObject reportObject = null;
        try {
            reportObject = new JSONArray(response).getJSONObject(0);
            String id = reportObject.getString("_id");
            String app = reportObject.getString("app");
            String date = reportObject.getJSONObject("parsedInfo").getString("date");
            JSONObject validReport = new JSONObject();
            validReport.put("id", id);
            // The comparison is case-sensitive, so "guga" or any other app value gives type "R".
            if(app.equals("GUGA"))
                validReport.put("type", "G");
            else validReport.put("type", "R");
            validReport.put("date", date);

            MainApplication.user.prependValidReportId(validReport);


        } catch (JSONException e) {
            e.printStackTrace();
            Console.error("FAILED_REPORT_CONVERSION", "Failed to convert a report response to an valid report id entry because the result of parsing the server answer produced a null report");
            Console.error("FAILED_REPORT_CONVERSION", e.getLocalizedMessage());
        }

    }

    /**
     * Works like extractRunUpReportFromServerJsonResponse, except that the nested "results" string
     * must be a JSON array. On every failure path it returns an empty JSONArray rather than null.
     */
    public static JSONArray extractGUGAReportFromServerJsonResponse(String jsonResponse) {
        JSONArray finalReport = new JSONArray();

        if(jsonResponse != null && !jsonResponse.trim().isEmpty()){
            try {
                if(String.valueOf(jsonResponse.trim().charAt(0)).equalsIgnoreCase("[")){

                    JSONArray resultAnalysis = new JSONArray(jsonResponse);
                    JSONObject nestedResult = resultAnalysis.optJSONObject(0);
                    if(nestedResult != null){
                        String nestedResultStr = nestedResult.optString("results");
                        if(nestedResultStr != null && !nestedResultStr.isEmpty()){
                            try {
                                finalReport = new JSONArray(nestedResultStr);
                            } catch (JSONException e) {
                                Console.error("MISSING_REPORT_ARRAY_EXCEPTION", e.getLocalizedMessage());
                            }
                        }else{
                            Console.warn("ALGO_RESPONSE_PART", "EMPTY OR NOT FOUND");
                        }
                    }else{
                        Console.warn("RETURNING_ALGO_RESPONSE_TYPE", "EMPTY ARRAY");
                    }
                }else{
                    Console.warn("RETURNING_ALGO_RESPONSE_TYPE", "NOT ARRAY");
                }
            } catch (JSONException e) {
                Console.error("JSON_EXCEPTION_REPORT_EXTRACTION", e.getLocalizedMessage());
            }

        }else{
            Console.warn("EMPTY_JSON_RESPONSE", "returned json is empty");
        }

        Console.debug("RETURNING_ALGO_RESPONSE", finalReport.toString());
        return finalReport;
    }

    /**
     * Returns the first element of array text that isError accepts, otherwise null. tmpJson must
     * not be null. Text starting with '{' is only parsed and always yields null, and text starting
     * with any other character is not parsed at all.
     */
    public static JSONObject findError(String tmpJson){
        JSONObject error = null;
        // Empty or blank text yields null. Text starting with '[' is searched for error entries, and text
        // that fails to parse is logged and also yields null.
        if(!tmpJson.trim().isEmpty()){
            String firstCharacter = String.valueOf(tmpJson.trim().charAt(0));
            if(firstCharacter.equalsIgnoreCase("[")){
                try {
                    error = findError(new JSONArray(tmpJson));
                } catch (JSONException e) {
                    Console.error("FIND_ERROR_EXC", e.getLocalizedMessage());
                }
            }else if(firstCharacter.equalsIgnoreCase("{")){
                try {
                    JSONObject tmpObj = new JSONObject(tmpJson);
                } catch (JSONException e) {
                    Console.error("FIND_ERROR_EXC", e.getLocalizedMessage());
                }
            }
        }

        return error;
    }

    /**
     * Collects the "id" of each object entry in the "warnings" array. Non-object entries are
     * skipped. The result is null when "warnings" is missing or not an array, and an empty list
     * when the array has no object entries.
     */
    public static List<String> findRunUpReportWarning(JSONObject parsedRunupReport){
        List<String> warnings = null;

        try {
            JSONArray tmpWarnings = parsedRunupReport.getJSONArray("warnings");
            if(tmpWarnings != null){
                warnings = new ArrayList<>();
                for (int i = 0; i < tmpWarnings.length(); i++) {
                    JSONObject tmpWarning = tmpWarnings.optJSONObject(i);
                    if(tmpWarning != null){
                        String id = tmpWarning.optString("id");
                        // optString doesn't return null, so an object without "id" still adds an
                        // empty string.
                        if(id != null){
                            warnings.add(id);
                        }
                    }
                }
            }
        } catch (JSONException e) {
            Console.warn("WARNING_NOT_PRESENT", "warning key is not in this runup report");
        }

        return warnings;
    }

    /**
     * Mirrors findRunUpReportWarning for the "errors" array. For example,
     * {"errors":[{"id":"E12"},"x"]} gives ["E12"], and a missing "errors" key gives null and logs
     * the same "warning key" text as the warnings method.
     */
    public static List<String> findRunUpReportErrors(JSONObject parsedRunupReport){
        List<String> errors = null;

        try {
            JSONArray tmpErrors = parsedRunupReport.getJSONArray("errors");
            if(tmpErrors != null){
                errors = new ArrayList<>();
                for (int i = 0; i < tmpErrors.length(); i++) {
                    JSONObject tmpError = tmpErrors.optJSONObject(i);
                    if(tmpError != null){
                        String id = tmpError.optString("id");
                        if(id != null){
                            errors.add(id);
                        }
                    }
                }
            }
        } catch (JSONException e) {
            Console.warn("WARNING_NOT_PRESENT", "warning key is not in this runup report");
        }

        return errors;
    }

    /**
     * Returns the first object element that isGugaWarning accepts, or null. Non-object elements
     * are skipped, and an empty array returns null.
     */
    public static JSONObject findGugaReportWarning(JSONArray gugaReport){
        for (int i = 0; i < gugaReport.length(); i++) {
            JSONObject tmpWarning = gugaReport.optJSONObject(i);
            if(tmpWarning != null){
                if(isGugaWarning(tmpWarning)){
                    return tmpWarning;
                }
            }
        }

        return null;
    }

    /**
     * Scans the elements in order and returns the first object that isError accepts. Non-object
     * elements are skipped, and the result is null when nothing matches.
     */
    public static JSONObject findError(JSONArray parsedJSON){
        for (int i = 0; i < parsedJSON.length(); i++) {
            JSONObject tmpError = parsedJSON.optJSONObject(i);
            if(tmpError != null){
                if(isError(tmpError)){
                    return tmpError;
                }
            }
        }

        return null;
    }

    /**
     * Accepts an object only when its "type" is exactly "error" (case-sensitive) and its "id" is
     * not "E0000". For example, {"type":"error","id":"E0000"} and {"type":"Error","id":"E12"} are
     * both rejected, while {"type":"error","id":"E12"} is accepted.
     */
    private static boolean isError(JSONObject object){
        String type = object.optString("type");

        if(type == null || !type.equals("error")){
            return false;
        }

        String id = object.optString("id");
        if(id == null || id.equals("E0000")){
            return false;
        }


        return true;
    }

    /**
     * Accepts an object when its "type" is exactly "warning" (case-sensitive). The "id" value is
     * not compared with any particular code.
     */
    private static boolean isGugaWarning(JSONObject object){
        String type = object.optString("type");

        if(type == null || !type.equals("warning")){
            return false;
        }

        String id = object.optString("id");
        if(id == null){
            return false;
        }

        return true;
    }
}
