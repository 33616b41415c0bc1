/*
 * Keeps a per-account JSON record of items still to be uploaded: an object mapping each record
 * label to an array of item ids. emptyPushDataJSON builds the starting object with four empty
 * arrays, and dataToPushLater reads the stored JSON, appends one id under a label and writes the
 * whole object back.
 */
package com.obvolor.app.obvolor.Data.Database;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataToPushToServer {

    public static void dataToPushLater(long ID, long pushItemID, String recordLabel)
    {
        String dataToPushJSON = DatabaseInteraction.getDataToSend(ID); // this account's pushData JSON

        // An empty string means there is no stored record, so the id is dropped rather than saved.
        if(dataToPushJSON.isEmpty()) // no data to push
        {
            return;
        }

        try {
            JSONObject pushDataJSON;
            JSONArray JSONArr;

            pushDataJSON = new JSONObject(dataToPushJSON);
            // getJSONArray throws if the label is missing or not an array; the catch below then
            // skips the update.
            JSONArr = pushDataJSON.getJSONArray(recordLabel); // fetch the array for this record label
            // Duplicates are not checked; for example, appending 7 to [5] gives [5,7], and
            // appending 7 again gives [5,7,7].
            JSONArr.put(pushItemID);

            // update with the new dataToPushJSON to db
            DatabaseInteraction.updateDataToSend(ID, pushDataJSON.toString());

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static String emptyPushDataJSON()
    {
        JSONObject JSON = new JSONObject();
        try {
            JSON.put("com.obvolor.app.obvolor.pushdata_accountLogo", new JSONArray());
            JSON.put("com.obvolor.app.obvolor.pushdata_newClient", new JSONArray());
            JSON.put("com.obvolor.app.obvolor.pushdata_updateClient", new JSONArray());
            JSON.put("com.obvolor.app.obvolor.pushdata_newShoe", new JSONArray());
        } catch (JSONException e) {
            e.printStackTrace();
            // The empty string returned here is what dataToPushLater treats as "no data to push".
            return "";
        }
        return JSON.toString();
    }

}
