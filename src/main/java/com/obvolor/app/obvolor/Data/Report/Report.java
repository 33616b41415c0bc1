/*
 * Abstract contract for a report: identity and listing fields, a selection flag, two JSON forms
 * and a required equals.
 */
package com.obvolor.app.obvolor.Data.Report;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class Report {
    // Date when report was taken
    public abstract String getDate();

    public abstract ReportType getType();

    public abstract String getSubInfo();

    public abstract String getId();

    public abstract String getClientName();

    public abstract JSONArray getJSONRepresentation() throws JSONException;

    public abstract JSONObject getJSONRepresentationMultiple() throws JSONException;

    public abstract boolean isSelected();

    public abstract void setSelected(boolean selected);

    public abstract String getSoftVersion();

    /**
     * Redeclared abstract so every subclass must define its own equality instead of inheriting
     * Object's.
     */
    @Override
    public abstract boolean equals(Object o);

}
