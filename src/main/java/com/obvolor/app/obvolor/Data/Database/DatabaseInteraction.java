/*
 * Keeps one open local database adapter, the preference store and the current account id in static
 * fields, and routes account, logo, queued-data and shoe lookups through them. initializeDatabase
 * must run before any other call, since it alone assigns the adapter and the preferences. The
 * account id lives both in the field and in preferences: setAccountId writes both, and bindAccount
 * and resetAccountId go through it. Shoe lists are read from the in-memory user, not from the
 * database.
 */
package com.obvolor.app.obvolor.Data.Database;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.obvolor.app.obvolor.AppKeysAndIds;
import com.obvolor.app.obvolor.Data.Server.ServerInteraction;
import com.obvolor.app.obvolor.Data.Shoe;
import com.obvolor.app.obvolor.Data.User;
import com.obvolor.app.obvolor.MainApplication;
import com.obvolor.app.obvolor.applications.Utilities.Console;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Static database access
 */

public class DatabaseInteraction {
    private static DatabaseAdapter mDB;
    private static SharedPreferences sharedPreferences;
    /**
     * Cached copy of the saved id; NOACCOUNTID when nothing is stored.
     */
    private static long accountId;

    public static void initializeDatabase(Context context) {
        mDB = new DatabaseAdapter(context);
        mDB.open();
        sharedPreferences = context.getSharedPreferences(
                "com.obvolor.app.obvolor.PREFERENCE_FILE_KEY",
                Context.MODE_PRIVATE);
        // Restores the last bound account on start, falling back to NOACCOUNTID on first run.
        accountId = sharedPreferences.getLong("com.obvolor.app.obvolor.accountId", AppKeysAndIds.NOACCOUNTID);
    }

    public static long getAccountId() {
        return accountId;
    }

    public static void setAccountId(long accountId) {
        DatabaseInteraction.accountId = accountId;
        // apply writes in the background, so the static field is what callers read at once.
        DatabaseInteraction.sharedPreferences.edit()
                .putLong("com.obvolor.app.obvolor.accountId", accountId)
                .apply();
    }

    /**
     * Binds the logged-in account to its local row, which keeps its logo and the data waiting to
     * be sent; the row is made on the account's first login on this device.
     */
    public static void bindAccount(User user) {
        Cursor cursor = mDB.fetchAccountId(user.getName());
        // Reuses the first row matched by name; otherwise a row is created from the user's id,
        // name and token, and its returned id is used.
        accountId = cursor.moveToNext() ? cursor.getLong(0) : mDB.createAccount(user.getId(), user.getName(), null, null, user.getToken());
        cursor.close();
        setAccountId(accountId);
    }

    /**
     * Removes the current saved account.
     */
    public static void resetAccountId() {
        // The field is set first and then passed on, so the preference holds -1 as well.
        DatabaseInteraction.accountId = AppKeysAndIds.NOACCOUNTID;
        setAccountId(accountId);
    }

    public static ArrayList<String> getAccountApplication(long accountId) {
        Cursor cursor = mDB.fetchAccountApplication(accountId);
        cursor.moveToNext();
        String apps = cursor.getString(0);
        cursor.close();

        // Turns the stored list text into plain names by stripping brackets, quotes and whitespace
        // and splitting on commas, e.g. ["a", "b"] becomes [a, b]; empty pieces, such as those
        // from [], are dropped.
        String formattedString = apps.replace("[", "").replace("]", "").replace("\"", "");
        ArrayList<String> app_list = new ArrayList<>();
        String[] splitString = formattedString.split(",");
        for (String str : (splitString)) {
            str = str.replace("[", "");
            str = str.replace("]", "");
            str = str.replaceAll("\\s+", "");
            str = str.replaceAll("\"", "");
            if (!str.isEmpty())
                app_list.add(str);
        }

        return app_list;
    }

    public static Bitmap getAccountLogoBitMap(long accountId) {
        Cursor cursor = mDB.fetchAccountLogoPath(accountId);
        cursor.moveToNext();
        String logoBase64 = cursor.getString(0);
        cursor.close();

        // A null column means no logo is stored, so no decode is tried.
        if (logoBase64 == null) {
            return null;
        }

        // The column holds Base64 text; decodeByteArray gives null if the bytes are not an image.
        byte[] data = Base64.decode(logoBase64, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(data, 0, data.length);
    }

    /**
     * Acts on the current account field, saving locally before pushing the same value to the
     * server.
     */
    public static void setAccountLogo(String logo) {
        mDB.updateAccountLogo(accountId, logo);
        ServerInteraction.pushAccountLogo(accountId, logo);
    }

    public static String getDataToSend(long accountId)
    {
        // Stays empty, not null, when the account has no row.
        String dataToSend = "";
        Cursor cursor = mDB.fetchDataToSend(accountId);

        // If account had data waiting to be sent
        if(cursor.getCount() > 0) {
            cursor.moveToNext();
            dataToSend = cursor.getString(0);
        }
        cursor.close();

        return dataToSend;
    }

    public static void updateDataToSend(long accountId, String json) {
        mDB.updateDataToSend(accountId, json);
    }


    /**
     * Drops exact duplicates, then sorts ignoring case, so "Nike" and "nike" both stay, side by
     * side.
     */
    public static List<String> getShoeBrands() {
        List<String> brands = new ArrayList<>();

        for(Shoe shoe : MainApplication.user.getShoes()) {
            String brand = shoe.getBrand();
            if(!brands.contains(brand))
                brands.add(brand);
        }
        Console.debug("ADDED_BRANDS", brands.toString());

        Collections.sort(brands, String.CASE_INSENSITIVE_ORDER);
        return brands;
    }

    /**
     * The brand match is case-sensitive; models are deduplicated and sorted as in getShoeBrands.
     */
    public static List<String> getModelsByBrand(String brand)  {
        List<String> models = new ArrayList<>();

        for(Shoe shoe : MainApplication.user.getShoes()) {
            if(shoe.getBrand().equals(brand)) {
                String model = shoe.getModel();
                if (!models.contains(model))
                    models.add(model);
            }
        }
        Console.debug("MODELS_FOR_BRAND", brand + " > " + models.toString());

        Collections.sort(models, String.CASE_INSENSITIVE_ORDER);
        return models;
    }

    /**
     * Allows only letters of any script, digits, underscore, dot, space, apostrophe, double quote
     * and hyphen; because of *, the empty string passes. "New Balance 990" passes, "a/b" fails.
     */
    public static boolean stringValid(String s) {

        return s.matches("^[\\p{L}0-9_. '\"-]*$");
    }
}
