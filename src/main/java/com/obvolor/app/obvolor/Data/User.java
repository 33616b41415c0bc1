/*
 * Holds the account parsed from its JSON, plus a token set later and the lists the app fills after
 * login: clients, shoes, two chosen clients, the valid report ids split by type, and the reports
 * already fetched for each application. Report ids are routed to the gait or run list by their
 * "type" field. getReport looks a report up in the list chosen by the application name "GUGA" or
 * "RUNUP".
 */
package com.obvolor.app.obvolor.Data;

import com.obvolor.app.obvolor.Data.Report.Report;
import com.obvolor.app.obvolor.Data.Report.ReportRunUp;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The logged-in account (GET api/user), with what the app fetches for it after the login.
 */
public class User {

    private final String id;
    private final String name;
    private final List<String> allowedApps = new ArrayList<>();
    private String token;

    private List<Client> clients = new ArrayList<>();
    private List<Shoe> shoes = new ArrayList<>();
    private Client gugaClient;
    private Client runUpClient;

    // valid report ids {id, type, date} by type: "G" gait, "R" run
    public final List<JSONObject> validGaitReportIds = new ArrayList<>();
    public final List<JSONObject> validRunReportIds = new ArrayList<>();

    private final List<Report> gugaReports = new ArrayList<>();
    private final List<Report> runUpReports = new ArrayList<>();

    public User(JSONObject json) throws JSONException {
        // getString throws JSONException when "_id" is missing, so no User is built without an id;
        // optString gives an empty name instead of throwing.
        id = json.getString("_id");
        name = json.optString("name");
        // Without "allowedApps" the list simply stays empty.
        JSONArray apps = json.optJSONArray("allowedApps");
        if (apps != null) {
            for (int i = 0; i < apps.length(); i++) {
                allowedApps.add(apps.getString(i));
            }
        }
    }

    public String getId() { return id; }

    public String getName() { return name; }

    public List<String> getAllowedApps() { return allowedApps; }

    public String getToken() { return token; }

    public void setToken(String token) { this.token = token; }

    public List<Client> getClients() { return clients; }

    public void setClients(List<Client> clients) { this.clients = clients; }

    public List<Shoe> getShoes() { return shoes; }

    /**
     * A null list is replaced by an empty one, so getShoes never returns null.
     */
    public void setShoes(List<Shoe> shoes) { this.shoes = shoes != null ? shoes : new ArrayList<Shoe>(); }

    public Client getGugaClient() { return gugaClient; }

    public void setGugaClient(Client client) { gugaClient = client; }

    public Client getRunUpClient() { return runUpClient; }

    public void setRunUpClient(Client client) { runUpClient = client; }

    public void addValidReportId(JSONObject entry) throws JSONException {
        validReportIds(entry).add(entry);
    }

    // a new report comes first, as the server lists the newest first
    public void prependValidReportId(JSONObject entry) throws JSONException {
        // Index 0 puts the entry before every id already in its list.
        validReportIds(entry).add(0, entry);
    }

    private List<JSONObject> validReportIds(JSONObject entry) throws JSONException {
        // Only "G" selects the gait list; any other type, such as "R", goes to the run list, and a
        // missing "type" throws before anything is added.
        return "G".equals(entry.getString("type")) ? validGaitReportIds : validRunReportIds;
    }

    public List<Report> getGugaReports() { return gugaReports; }

    public List<Report> getRunUpReports() { return runUpReports; }

    public void addGugaReport(Report report) { addReport(gugaReports, report); }

    public void addRunReport(ReportRunUp report) { addReport(runUpReports, report); }

    private static void addReport(List<Report> reports, Report report) {
        // Removing an equal report first keeps a report from being listed twice when it is added
        // again, and moves it to the end.
        reports.remove(report);
        reports.add(report);
    }

    public Report getReport(String appName, String id) {
        // Any other application name gives no list, so the lookup returns null.
        List<Report> reports = "GUGA".equals(appName) ? gugaReports : "RUNUP".equals(appName) ? runUpReports : null;
        if (reports != null) {
            for (Report report : reports) {
                // The first report with the same id is returned.
                if (report.getId().equals(id)) return report;
            }
        }
        return null;
    }
}
