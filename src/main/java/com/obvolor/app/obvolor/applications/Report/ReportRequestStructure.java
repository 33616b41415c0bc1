package com.obvolor.app.obvolor.applications.Report;

import com.obvolor.app.obvolor.Data.Client;

/**
 * Data the server needs to generate a report. objectKey1, objectKey2 and clientId are not set by
 * the constructor; they are filled in through setters.
 */
public class ReportRequestStructure {
    private String objectKey1;
    private String objectKey2;
    private String clientId;
    private String name;
    private String clientName;
    private boolean discardInit;
    private boolean discardTurn;
    private Double shoeSizeValue;
    private int discardInitValue;
    private String date;
    private String time;

    /**
     * Class containing all the data needed for the server to generate the report.
     * @param name Custom name given by the account owner.
     * @param discardTurn A boolean value indicating if the turn have to be discarded on the analysis.
     * @param discardInit A boolean value indicating if the starting steps have to be discarded on the analysis.
     * @param discardInitValue The number of steps to discard if discardInit is true.
     * @param client The client whose name and shoe size are used.
     */
    public ReportRequestStructure(String name, boolean discardTurn, boolean discardInit, int discardInitValue, Client client) {
        this.name = name;
        this.date = "12.12.2017";
        this.time = "14:20";
        this.discardInit = discardInit;
        this.discardTurn = discardTurn;
        // When discardInit is false, the given count is ignored and 0 is stored. So a request that
        // discards nothing never reports steps to drop.
        if(discardInit)
            this.discardInitValue = discardInitValue;
        else
            this.discardInitValue = 0; // Not discarding any steps

        // client must not be null. Only its name and shoe size are copied; clientId has to be set
        // separately.
        this.clientName = client.getName();
        this.shoeSizeValue = client.getShoeSize();
    }

    public String getClientName() {
        return clientName;
    }

    public boolean isDiscardInit() {
        return discardInit;
    }

    public boolean isDiscardTurn() {
        return discardTurn;
    }

    public int getDiscardInitValue() {
        return discardInitValue;
    }

    public Double getShoeSizeValue() {
        return shoeSizeValue;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getObjectKey1() {
        return objectKey1;
    }

    public void setObjectKey1(String objectKey1) {
        this.objectKey1 = objectKey1;
    }

    public String getObjectKey2() {
        return objectKey2;
    }

    public void setObjectKey2(String objectKey2) {
        this.objectKey2 = objectKey2;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
