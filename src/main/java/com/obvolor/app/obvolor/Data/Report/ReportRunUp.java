/*
 * Holds one running report: client data, an optional shoe, step and cycle counts, and mean and
 * standard deviation pairs for contact, asymmetry, pronation and strike on each side. Values are
 * set once by the long constructor and read back through the Report overrides. Only the selection
 * flag can change afterwards. Both JSON methods lay these fields out the same way, with client
 * details in an info block and each metric pair as its own mean and std object.
 * getJSONRepresentation wraps that object in a one-element array, while
 * getJSONRepresentationMultiple returns it bare with the report type added to info.
 */
package com.obvolor.app.obvolor.Data.Report;

import com.obvolor.app.obvolor.Data.Shoe;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * CLASS ReportRunUp.java:
 * DESC This class represents a RunUp Gait Report.
 */

public class ReportRunUp extends Report {

    private String _id;
    private String name;
    private String gender;
    private int age;
    private double weight;
    private double height;
    /**
     * May be null; getSubInfo and both JSON methods then use an empty string for the shoe name.
     */
    private Shoe shoe;
    private String date;
    private String softVersion;
    private Boolean isSelected;

    private String language;
    /**
     * Stored as text and written to JSON unchanged, unlike the numeric counts beside it.
     */
    private String time;
    private int steps;
    private int cycles;
    private double contact_left_mean;
    private double contact_left_std;
    private double contact_right_mean;
    private double contact_right_std;
    private double asymmetry_mean;
    private double asymmetry_std;
    private double pronation_left_mean;
    private double pronation_left_std;
    private double pronation_right_mean;
    private double pronation_right_std;
    private double strike_left_mean;
    private double strike_left_std;
    private double strike_right_mean;
    private double strike_right_std;
    /**
     * Copied as a plain string into both JSON forms; unlike in the GUGA report, it is never parsed
     * here.
     */
    private String detailedVersionString;
    private String comment;

    /**
     * Leaves all fields at their Java defaults.
     */
    public ReportRunUp()
    {

    }



    /**
     * CONSTRUCTOR ReportRunUp:
     * DESC Builds the report from its values.
     */
    public ReportRunUp(String id, String name, String gender, int age, double weight, double height,
                      Shoe shoe, String date, String softVersion, String time, String language, int steps,
                       int cycles, double contact_left_mean, double contact_left_std, double contact_right_mean,
                       double contact_right_std, double asymmetry_mean, double asymmetry_std,
                       double pronation_left_mean, double pronation_left_std, double pronation_right_mean,
                       double pronation_right_std, double strike_left_mean, double strike_left_std,
                       double strike_right_mean, double strike_right_std, String detailedVersionString, String comment) {
        this._id = id;
        this.name = name;
        this.gender = gender;
        this.age = age;
        this.weight = weight;
        this.height = height;
        // A null shoe leaves the field at its default null, which every reader of shoe checks
        // before calling getName.
        if(shoe != null)
            this.shoe = shoe;
        this.date = date;
        this.softVersion = softVersion;
        // A newly built report starts unselected; only setSelected changes this.
        this.isSelected = false;

        this.language = language;
        this.time = time;
        this.steps = steps;
        this.cycles = cycles;
        this.contact_left_mean = contact_left_mean;
        this.contact_left_std = contact_left_std;
        this.contact_right_mean = contact_right_mean;
        this.contact_right_std = contact_right_std;
        this.asymmetry_mean = asymmetry_mean;
        this.asymmetry_std = asymmetry_std;
        this.pronation_left_mean = pronation_left_mean;
        this.pronation_left_std = pronation_left_std;
        this.pronation_right_mean = pronation_right_mean;
        this.pronation_right_std = pronation_right_std;
        this.strike_left_mean = strike_left_mean;
        this.strike_left_std = strike_left_std;
        this.strike_right_mean = strike_right_mean;
        this.strike_right_std = strike_right_std;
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
        // The shoe name is this report type's secondary line; with no shoe the line is empty
        // rather than null.
        if (this.shoe != null) return this.shoe.getName();
        else return "";
    }

    @Override
    public boolean isSelected() {
        return this.isSelected;
    }

    @Override
    public void setSelected(boolean selected) {
        this.isSelected = selected;
    }

    /**
     * FUNCTION getJSONRepresentation:
     * DESC Returns the JSON Array representation of the RunUp Report.
     */
    @Override
    public JSONArray getJSONRepresentation() throws JSONException {
        JSONObject jsonRunUpReport = new JSONObject();
        JSONObject info = new JSONObject();
        info.put("name", this.getClientName());
        // Uses the same null guard as getSubInfo, so the shoe key is always present and empty when
        // no shoe was given.
        info.put("shoe", this.shoe != null ? this.shoe.getName() : "");
        info.put("gender", this.gender);
        info.put("age", this.age);
        info.put("weight", this.weight);
        info.put("height", this.height);
        info.put("date", this.getDate());
        info.put("language", this.language);
        // Unlike the GUGA info block, this one has no protocol, remark or comment; the comment is
        // written at the top level instead.
        jsonRunUpReport.put("info", info);

        jsonRunUpReport.put("time", this.time);
        jsonRunUpReport.put("steps", this.steps);
        jsonRunUpReport.put("cycles", this.cycles);
        jsonRunUpReport.put("softVersion", this.getSoftVersion());

        JSONObject contact_left = new JSONObject();
        contact_left.put("mean", this.contact_left_mean);
        contact_left.put("std", this.contact_left_std);
        jsonRunUpReport.put("contact_left", contact_left);

        JSONObject contact_right = new JSONObject();
        contact_right.put("mean", this.contact_right_mean);
        contact_right.put("std", this.contact_right_std);
        jsonRunUpReport.put("contact_right", contact_right);

        JSONObject asymmetry = new JSONObject();
        asymmetry.put("mean", this.asymmetry_mean);
        asymmetry.put("std", this.asymmetry_std);
        // The asymmetry key is spelled asymetry, matching the GUGA report's JSON, and readers must
        // use that spelling.
        jsonRunUpReport.put("asymetry", asymmetry);

        JSONObject pronation_left = new JSONObject();
        pronation_left.put("mean", this.pronation_left_mean);
        pronation_left.put("std", this.pronation_left_std);
        jsonRunUpReport.put("pronation_left", pronation_left);

        JSONObject pronation_right = new JSONObject();
        pronation_right.put("mean", this.pronation_right_mean);
        pronation_right.put("std", this.pronation_right_std);
        jsonRunUpReport.put("pronation_right", pronation_right);

        JSONObject strike_left = new JSONObject();
        strike_left.put("mean", this.strike_left_mean);
        strike_left.put("std", this.strike_left_std);
        jsonRunUpReport.put("strike_left", strike_left);

        JSONObject strike_right = new JSONObject();
        strike_right.put("mean", this.strike_right_mean);
        strike_right.put("std", this.strike_right_std);
        jsonRunUpReport.put("strike_right", strike_right);

        jsonRunUpReport.put("detailedVersion", this.detailedVersionString);

        jsonRunUpReport.put("comment", this.comment);

        // The single object is wrapped in a one-element array, giving callers the same array shape
        // that GUGA reports return.
        JSONArray array = new JSONArray();
        array.put(jsonRunUpReport);
        return array;
    }

    @Override
    public JSONObject getJSONRepresentationMultiple() throws JSONException {

        JSONObject jsonRunUpReport = new JSONObject();
        JSONObject info = new JSONObject();
        // The type name, Run, is added only in this form, so entries in a combined output carry
        // their own kind.
        info.put("type", this.getType().name());
        info.put("name", this.getClientName());
        info.put("shoe", this.shoe != null ? this.shoe.getName() : "");
        info.put("gender", this.gender);
        info.put("age", this.age);
        info.put("weight", this.weight);
        info.put("height", this.height);
        info.put("date", this.getDate());
        info.put("language", this.language);
        jsonRunUpReport.put("info", info);

        jsonRunUpReport.put("time", this.time);
        jsonRunUpReport.put("steps", this.steps);
        jsonRunUpReport.put("cycles", this.cycles);
        jsonRunUpReport.put("softVersion", this.getSoftVersion());

        JSONObject contact_left = new JSONObject();
        contact_left.put("mean", this.contact_left_mean);
        contact_left.put("std", this.contact_left_std);
        jsonRunUpReport.put("contact_left", contact_left);

        JSONObject contact_right = new JSONObject();
        contact_right.put("mean", this.contact_right_mean);
        contact_right.put("std", this.contact_right_std);
        jsonRunUpReport.put("contact_right", contact_right);

        JSONObject asymmetry = new JSONObject();
        asymmetry.put("mean", this.asymmetry_mean);
        asymmetry.put("std", this.asymmetry_std);
        jsonRunUpReport.put("asymetry", asymmetry);

        JSONObject pronation_left = new JSONObject();
        pronation_left.put("mean", this.pronation_left_mean);
        pronation_left.put("std", this.pronation_left_std);
        jsonRunUpReport.put("pronation_left", pronation_left);

        JSONObject pronation_right = new JSONObject();
        pronation_right.put("mean", this.pronation_right_mean);
        pronation_right.put("std", this.pronation_right_std);
        jsonRunUpReport.put("pronation_right", pronation_right);

        JSONObject strike_left = new JSONObject();
        strike_left.put("mean", this.strike_left_mean);
        strike_left.put("std", this.strike_left_std);
        jsonRunUpReport.put("strike_left", strike_left);

        JSONObject strike_right = new JSONObject();
        strike_right.put("mean", this.strike_right_mean);
        strike_right.put("std", this.strike_right_std);
        jsonRunUpReport.put("strike_right", strike_right);

        jsonRunUpReport.put("detailedVersion", this.detailedVersionString);

        jsonRunUpReport.put("comment", this.comment);
        // Returned bare, not wrapped in an array, and with the detailed version left as a string.
        return jsonRunUpReport;
    }

    @Override
    public ReportType getType() {
        return ReportType.Run;
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) return true;
        // instanceof rejects null and GUGA reports, so only another run report can match.
        if(!(other instanceof ReportRunUp))return false;
        ReportRunUp otherRunUpReport = (ReportRunUp) other;
        // Equality depends on the id alone; shoe, measurements and selection are ignored.
        return this._id.equals((otherRunUpReport).getId());
    }
}
