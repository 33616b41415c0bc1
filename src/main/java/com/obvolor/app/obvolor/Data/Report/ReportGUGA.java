/*
 * Holds one GUGA gait report: client data, per-phase counts and times, speed, variability and
 * asymmetry. All values are set once by the long constructor and read back through the Report
 * overrides. Only the selection flag can change afterwards. Both JSON methods build the same
 * nested layout from these fields: an info block, speed and asymmetry blocks, and a cycles array
 * of four phases. getJSONRepresentationMultiple returns that object directly, while
 * getJSONRepresentation returns the stored detailed-version string parsed as a JSON array, with
 * the info block placed into its first element. Equality rests on the id alone.
 */
package com.obvolor.app.obvolor.Data.Report;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * CLASS ReportGUGA.java:
 * DESC This class represents a GUGA Gait Report.
 */

public class ReportGUGA extends Report {

    private String _id;
    private String name;
    private String gender;
    private int age;
    private double weight;
    private double height;
    /**
     * Starts false and changes only through setSelected; it plays no part in the JSON output or in
     * equals.
     */
    private boolean isSelected;

    /**
     * Figures for the initiation and termination phase; the turns, forward and stops groups below
     * follow the same analyzed, total, analyzed-time and time pattern, except stops, which has no
     * analyzed count.
     */
    private double initTermAnalyzed;
    private double initTermTotal;
    private double initTermAnalyzedTime;
    private double initTermTime;

    /**
     * Total of the four phase distances passed to the constructor; the phase distances themselves
     * are not kept, so only this total reaches the JSON output.
     */
    private double distance;

    private double turnsAnalyzed;
    private double turnsTotal;
    private double turnsAnalyzedTime;
    private double turnsTime;

    private double forwardAnalyzed;
    private double forwardTotal;
    private double forwardAnalyzedTime;
    private double forwardTime;

    private double stopsTotal;
    private double stopsAnalyzedTime;
    private double stopsTime;

    private double speedMean;
    private double speedStd;

    private double variability;

    private double asymmetryMean;
    private double asymmetryStd;

    private String date;
    private String softVersion;

    private String protocol;
    private String remark;
    private String language;
    /**
     * Text expected to hold a JSON array; getJSONRepresentation parses it, while
     * getJSONRepresentationMultiple copies it as a plain string under detailedVersion.
     */
    private String detailedVersionString;
    private String comment;

    /**
     * Leaves every field at its Java default: null strings, zero numbers and an unselected flag.
     */
    public ReportGUGA()
    {

    }

    /**
     * CONSTRUCTOR ReportGUGA:
     * DESC Builds the report from its values; the distance is the sum of the four phase distances.
     */
    public ReportGUGA(String id, String name, String gender , int age, double weight, double height,
                      String date, String softVersion, double initTermAnalyzed, double initTermTotal,
                      double initTermAnalyzedTime, double initTermTime, double initDistance,
                      double turnsAnalyzed, double turnsTotal, double turnsAnalyzedTime, double turnsTime,
                      double turnsDistance, double forwardAnalyzed, double forwardTotal,
                      double forwardAnalyzedTime, double forwardTime, double forwardDistance,
                      double stopsTotal, double stopsTime, double stopsAnalyzedTime, double stopsDistance,
                      double speedMean, double speedStd,
                      double variability, double asymmetryMean, double asymmetryStd,
                      String protocol, String remark, String language, String detailedVersionString, String comment) {
        this._id = id;
        this.name = name;
        this.gender = gender;
        this.age = age;
        this.weight = weight;
        this.height = height;
        // A newly built report is unselected; only setSelected changes this.
        this.isSelected = false;
        this.initTermAnalyzed = initTermAnalyzed;
        this.initTermTotal = initTermTotal;
        this.initTermAnalyzedTime = initTermAnalyzedTime;
        this.initTermTime = initTermTime;
        // The running total starts at the initiation distance and each later phase adds its own,
        // so distances of 2.0, 1.5, 10.0 and 0.5 end as 14.0.
        this.distance = initDistance;
        this.turnsAnalyzed = turnsAnalyzed;
        this.turnsTotal = turnsTotal;
        this.turnsAnalyzedTime = turnsAnalyzedTime;
        this.turnsTime = turnsTime;
        this.distance = this.distance + turnsDistance;
        this.forwardAnalyzed = forwardAnalyzed;
        this.forwardTotal = forwardTotal;
        this.forwardAnalyzedTime = forwardAnalyzedTime;
        this.forwardTime = forwardTime;
        this.distance = this.distance + forwardDistance;
        this.stopsTotal = stopsTotal;
        // The parameter list takes stopsTime before stopsAnalyzedTime, the reverse of the other
        // phases, so callers must pass them in that order.
        this.stopsAnalyzedTime = stopsAnalyzedTime;
        this.stopsTime = stopsTime;
        this.distance = this.distance + stopsDistance;
        this.speedMean = speedMean;
        this.speedStd = speedStd;
        this.variability = variability;
        this.asymmetryMean = asymmetryMean;
        this.asymmetryStd = asymmetryStd;
        this.date = date;
        this.softVersion = softVersion;
        this.protocol = protocol;
        this.remark = remark;
        this.language = language;
        this.detailedVersionString = detailedVersionString;
        this.comment = comment;
    }

    @Override
    public String getId() {
        return this._id;
    }

    @Override
    public String getClientName() {
        return this.name;
    }

    @Override
    public String getDate() {
        return this.date;
    }

    @Override
    public String getSoftVersion() {
        return this.softVersion;
    }

    @Override
    public String getSubInfo()
    {
        // The remark serves as this report type's secondary line, where the run report returns its
        // shoe name instead.
        return this.remark;
    }

    @Override
    public boolean isSelected() {
        return isSelected;
    }

    @Override
    public void setSelected(boolean selected) {
        isSelected = selected;
    }

    /**
     * FUNCTION getJSONRepresentation:
     * DESC Returns the detailed version parsed as a JSON Array, with the report info put in its first element.
     */
    @Override
    public JSONArray getJSONRepresentation() throws JSONException {
        JSONObject jsonReportGuga = new JSONObject();
        // The same info instance is attached both to this object and, at the end, to the first
        // element of the parsed array.
        JSONObject info = new JSONObject();
        info.put("name", this.getClientName());
        info.put("gender", this.gender);
        info.put("age", this.age);
        info.put("weight", this.weight);
        info.put("height", this.height);
        info.put("date", this.getDate());
        info.put("protocol", this.protocol);
        info.put("remark", this.remark);
        info.put("language", this.language);
        info.put("comment", this.comment);
        jsonReportGuga.put("info", info);

        jsonReportGuga.put("softVersion", this.getSoftVersion());

        JSONObject speed = new JSONObject();
        speed.put("mean", this.speedMean);
        speed.put("std", this.speedStd);
        jsonReportGuga.put("speed", speed);

        jsonReportGuga.put("variability", this.variability);

        JSONObject asymmetry = new JSONObject();
        asymmetry.put("mean", this.asymmetryMean);
        asymmetry.put("std", this.asymmetryStd);
        // The key is spelled asymetry, and readers of this JSON must use that exact spelling.
        jsonReportGuga.put("asymetry", asymmetry);

        // Phases go in a fixed order (initiation-termination, turns, forward, stops), so consumers
        // can read them by index 0 to 3; the stops entry has no analyzed key.
        JSONArray cycles = new JSONArray();
        JSONObject initTermCycle = new JSONObject();
        initTermCycle.put("analyzed", this.initTermAnalyzed);
        initTermCycle.put("total", this.initTermTotal);
        initTermCycle.put("analyzedTime", this.initTermAnalyzedTime);
        initTermCycle.put("time", this.initTermTime);
        cycles.put(initTermCycle);

        JSONObject turnsCycle = new JSONObject();
        turnsCycle.put("analyzed", this.turnsAnalyzed);
        turnsCycle.put("total", this.turnsTotal);
        turnsCycle.put("analyzedTime", this.turnsAnalyzedTime);
        turnsCycle.put("time", this.turnsTime);
        cycles.put(turnsCycle);

        JSONObject forwardCycle = new JSONObject();
        forwardCycle.put("analyzed", this.forwardAnalyzed);
        forwardCycle.put("total", this.forwardTotal);
        forwardCycle.put("analyzedTime", this.forwardAnalyzedTime);
        forwardCycle.put("time", this.forwardTime);
        cycles.put(forwardCycle);

        JSONObject stopsCycle = new JSONObject();
        stopsCycle.put("total", this.stopsTotal);
        stopsCycle.put("analyzedTime", this.stopsAnalyzedTime);
        stopsCycle.put("time", this.stopsTime);
        cycles.put(stopsCycle);
        jsonReportGuga.put("cycles", cycles);

        jsonReportGuga.put("distance", this.distance);
        jsonReportGuga.put("detailedVersion", this.detailedVersionString);

        // Parsing throws JSONException if the string is not a JSON array, and getJSONObject(0)
        // throws if the array is empty or its first element is not an object; any info key already
        // in that element is replaced.
        JSONArray array = new JSONArray(this.detailedVersionString);
        array.getJSONObject(0).put("info",info);
        return array;
    }

    @Override
    public JSONObject getJSONRepresentationMultiple() throws JSONException {

        JSONObject jsonReportGuga = new JSONObject();
        JSONObject info = new JSONObject();
        // Unlike the single-report form, info here carries the type name, Gait, so each entry in a
        // combined output names its own kind.
        info.put("type", this.getType().name());
        info.put("name", this.getClientName());
        info.put("gender", this.gender);
        info.put("age", this.age);
        info.put("weight", this.weight);
        info.put("height", this.height);
        info.put("date", this.getDate());
        info.put("protocol", this.protocol);
        info.put("remark", this.remark);
        info.put("language", this.language);
        info.put("comment", this.comment);
        jsonReportGuga.put("info", info);

        jsonReportGuga.put("softVersion", this.getSoftVersion());

        JSONObject speed = new JSONObject();
        speed.put("mean", this.speedMean);
        speed.put("std", this.speedStd);
        jsonReportGuga.put("speed", speed);

        jsonReportGuga.put("variability", this.variability);

        JSONObject asymmetry = new JSONObject();
        asymmetry.put("mean", this.asymmetryMean);
        asymmetry.put("std", this.asymmetryStd);
        jsonReportGuga.put("asymetry", asymmetry);

        JSONArray cycles = new JSONArray();
        JSONObject initTermCycle = new JSONObject();
        initTermCycle.put("analyzed", this.initTermAnalyzed);
        initTermCycle.put("total", this.initTermTotal);
        initTermCycle.put("analyzedTime", this.initTermAnalyzedTime);
        initTermCycle.put("time", this.initTermTime);
        cycles.put(initTermCycle);

        JSONObject turnsCycle = new JSONObject();
        turnsCycle.put("analyzed", this.turnsAnalyzed);
        turnsCycle.put("total", this.turnsTotal);
        turnsCycle.put("analyzedTime", this.turnsAnalyzedTime);
        turnsCycle.put("time", this.turnsTime);
        cycles.put(turnsCycle);

        JSONObject forwardCycle = new JSONObject();
        forwardCycle.put("analyzed", this.forwardAnalyzed);
        forwardCycle.put("total", this.forwardTotal);
        forwardCycle.put("analyzedTime", this.forwardAnalyzedTime);
        forwardCycle.put("time", this.forwardTime);
        cycles.put(forwardCycle);

        JSONObject stopsCycle = new JSONObject();
        stopsCycle.put("total", this.stopsTotal);
        stopsCycle.put("analyzedTime", this.stopsAnalyzedTime);
        stopsCycle.put("time", this.stopsTime);
        cycles.put(stopsCycle);
        jsonReportGuga.put("cycles", cycles);

        jsonReportGuga.put("distance", this.distance);
        // The detailed version stays an unparsed string here, so this method does not depend on it
        // being valid JSON, unlike getJSONRepresentation.
        jsonReportGuga.put("detailedVersion", this.detailedVersionString);
        return jsonReportGuga;
    }

    @Override
    public ReportType getType() {
        return ReportType.Gait;
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) return true;
        // instanceof is false for null and for run reports, so a run report with the same id never
        // equals this one.
        if(!(other instanceof ReportGUGA))return false;
        ReportGUGA otherGugaReport = (ReportGUGA) other;
        // Two GUGA reports are equal when their ids match, whatever their other fields hold.
        return this._id.equals((otherGugaReport).getId());
    }

}
