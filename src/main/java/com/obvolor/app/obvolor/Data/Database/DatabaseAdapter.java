/*
 * Keeps the app's local SQLite data: accounts, their clients, a shared shoe list, and two kinds of
 * measurement reports, through a SQLiteOpenHelper subclass. A caller builds the adapter, calls
 * open() to load the writable database into mDB, and then uses the create, update and fetch
 * methods, each of which works on a single table through that shared handle. onCreate builds every
 * table the first time the database file is opened. Clients and both report tables carry an
 * accountId column, so the fetchAll methods can return one account's rows. Fetch methods return
 * live Cursors that the caller reads and closes, and only fetchClient and fetchShoe move theirs to
 * the first row before returning.
 */
package com.obvolor.app.obvolor.Data.Database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.obvolor.app.obvolor.applications.Utilities.Console;

/**
 * SQLiteOpenHelper keeps the database it opens, so calling open() again on the same instance gives
 * back the same connection and does not create a second file.
 */
public class DatabaseAdapter extends SQLiteOpenHelper{
    /**
     * File name passed to SQLiteOpenHelper; changing it makes the app open a new, empty database
     * and run onCreate again.
     */
    public final static String DATABASE_NAME = "ObvoLorDatabase";

    /**
     * Table names are private, so other classes reach the tables only through this adapter's
     * methods, while the column keys are public for reading Cursors by column name.
     */
    private static final String DATABASE_TABLE_ACCOUNT = "account";
    /**
     * Every table's primary key is named _id, the column name Android's CursorAdapter requires;
     * KEY_CLIENT_ID, KEY_SHOE_ID, KEY_ID, KEY_RUNUP_ID and KEY_GUGA_ID hold this same string.
     */
    public static final String KEY_ACCOUNT_ID = "_id";
    /**
     * The DB_id column exists in account, clients and shoes; KEY_ACCOUNT_ODB_ID,
     * KEY_CLIENT_ODB_ID, KEY_SHOE_ODB_ID and KEY_ODB_ID hold the same text and so name the same
     * column.
     */
    public static final String KEY_ACCOUNT_ODB_ID = "DB_id";
    public static final String KEY_ACCOUNT_NAME = "accountName";
    public static final String KEY_ACCOUNT_APPLICATION = "accountApplications";
    public static final String KEY_ACCOUNT_LOGO = "accountLogo";
    public static final String KEY_ACCOUNT_TOKEN = "accountToken";
    /**
     * createAccount seeds this column and updateDataToSend replaces it as a whole; the adapter
     * stores it as text and never parses it.
     */
    public static final String KEY_ACCOUNT_DATA_TO_SEND = "accountDataToSend";

    private static final String DATABASE_TABLE_CLIENT = "clients";
    public static final String KEY_CLIENT_ID = "_id";
    public static final String KEY_CLIENT_ODB_ID = "DB_id";
    public static final String KEY_NAME = "name";
    public static final String KEY_BIRTYEAR = "birthYear";
    public static final String KEY_BIRTMONTH = "birthMonth";
    public static final String KEY_BIRTDAY = "birthDay";
    public static final String KEY_WEIGHT = "weight";
    public static final String KEY_HEIGHT = "height";
    public static final String KEY_GENDER = "gender";
    /**
     * One column name used by clients, runUpReports and GUGAReports, which lets fetchAllClients,
     * fetchAllRunUp and fetchAllGUGA filter by account with the same key.
     */
    public static final String KEY_ACCOUNTID = "accountId";

    private static final String DATABASE_TABLE_SHOE = "shoes";
    public static final String KEY_SHOE_ID = "_id";
    public static final String KEY_SHOE_ODB_ID = "DB_id";
    public static final String KEY_BRAND = "brand";
    public static final String KEY_MODEL = "model";

    /**
     * Used by createShoe and setShoeODBId; it is the same string as the other DB_id keys.
     */
    private static final String KEY_ODB_ID = "DB_id";

    /**
     * Client name, gender, age, weight, height, software version, date, language, asymmetry mean
     * and std and detailed version are also columns of GUGAReports, so renaming one of these
     * strings renames the column in both tables.
     */
    private static final String DATABASE_TABLE_RUNUP = "runUpReports";
    private static final String KEY_ID = "_id";//pk
    public static final String KEY_RUNUP_ID = "_id";//pk
    public static final String KEY_CLIENTNAME = "clientName";
    public static final String KEY_CLIENTGENDER = "clientGender";
    public static final String KEY_CLIENTAGE = "clientAge";
    public static final String KEY_CLIENTWEIGHT = "clientWeight";
    public static final String KEY_CLIENTHEIGHT = "clientHeight";
    public static final String KEY_SHOEID = "shoeId";//fk linked to Shoe.id
    public static final String KEY_SOFTVERSION = "softVersion";
    public static final String KEY_DATE = "date";
    public static final String KEY_TIME = "time";
    public static final String KEY_LANGUAGE = "language";
    public static final String KEY_STEPS = "steps";//total number of steps
    public static final String KEY_CYCLES = "cycles";//total number of cycles
    public static final String KEY_CONTACTLEFTMEAN = "contactLeftMean";
    public static final String KEY_CONTACTLEFTSTD = "contactLeftStd";
    public static final String KEY_CONTACTRIGHTMEAN = "contactRightMean";
    public static final String KEY_CONTACTRIGHTSTD = "contactRightStd";
    public static final String KEY_ASYMETRYMEAN = "asymetryMean";
    public static final String KEY_ASYMETRYSTD = "asymetryStd";
    public static final String KEY_PRONATIONLEFTMEAN = "pronationLeftMean";
    public static final String KEY_PRONATIONLEFTSTD = "pronationLeftStd";
    public static final String KEY_PRONATIONRIGHTMEAN = "pronationRightMean";
    public static final String KEY_PRONATIONRIGHTSTD = "pronationRightStd";
    public static final String KEY_STRIKELEFTMEAN = "stikeLeftMean";
    public static final String KEY_STRIKELEFTSTD = "strikeLeftStd";
    public static final String KEY_STRIKERIGHTMEAN = "strikeRightMean";
    public static final String KEY_STRIKERIGHTSTD = "strikeRightStd";
    public static final String KEY_DETAILEDVERSION = "detailedVersion";

    /**
     * The analyzed count, total, analyzed time, time and distance keys repeat for the initTerm,
     * turns and forward phases; stops has every key except an analyzed count.
     */
    private static final String DATABASE_TABLE_GUGA = "GUGAReports";
    public static final String KEY_GUGA_ID = "_id";//pk
    public static final String KEY_INITTERMANALYZED = "initTermAnalyzed";
    public static final String KEY_INITTERMTOTAL = "initiTermTotal";
    public static final String KEY_INITTERMANALYZEDTIME = "initTermAnalyzedTime";
    public static final String KEY_INITTERMTIME = "initTermTime";
    public static final String KEY_INITTERMDISTANCE = "initTermDistance";
    public static final String KEY_TURNSANALYZED = "turnsAnalyzed";
    public static final String KEY_TURNSTOTAL = "turnsTotal";
    public static final String KEY_TURNSANALYZEDTIME = "turnsAnalyzedTime";
    public static final String KEY_TURNSTIME = "turnsTime";
    public static final String KEY_TURNSDISTANCE = "turnsDistance";
    public static final String KEY_FORWARDANALYZED = "forwardAnalyzed";
    public static final String KEY_FORWARDTOTAL = "forwardTotal";
    public static final String KEY_FORWARDANALYZEDTIME = "forwardAnalyzedTime";
    public static final String KEY_FORWARDTIME = "forwardTime";
    public static final String KEY_FORWARDDISTANCE = "forwardDistance";
    public static final String KEY_STOPSTOTAL = "stopsTotal";
    public static final String KEY_STOPSANALYZEDTIME = "stopsAnalyzedTime";
    public static final String KEY_STOPSTIME = "stopsTime";
    public static final String KEY_STOPSDISTANCE = "stopsDistance";
    public static final String KEY_SPEEDMEAN = "speedMean";
    public static final String KEY_SPEEDSTD = "speedStd";
    public static final String KEY_VARIABILITY = "variability";
    public static final String KEY_PROTOCOL = "protocol";
    public static final String KEY_REMARK = "remark";

    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on devices that already have the
     * file instead of onCreate, so changes to the create strings below reach existing databases
     * only through onUpgrade.
     */
    private static final int DATABASE_VERSION = 1;

    /**
     * DB_id, name, token and data-to-send are NOT NULL, so createAccount must supply non-null
     * values for all four or insert returns -1; applications and logo may be null.
     */
    private static final String ACCOUNT_DATABASE_CREATE =
            "create table " + DATABASE_TABLE_ACCOUNT + " (" + KEY_ACCOUNT_ID
                    + " integer primary key autoincrement, " + KEY_ACCOUNT_ODB_ID
                    + " text not null, " + KEY_ACCOUNT_NAME + " text not null, " + KEY_ACCOUNT_APPLICATION
                    + " text, " + KEY_ACCOUNT_LOGO + " text, " + KEY_ACCOUNT_TOKEN + " text not null, "
                    + KEY_ACCOUNT_DATA_TO_SEND + " text not null);";

    /**
     * DB_id and accountId may be null, while every personal field is required; the birth date is
     * split into three integer columns. SQLite checks the accountId foreign key only when
     * foreign-key enforcement is turned on, and nothing here turns it on.
     */
    private static final String CLIENT_DATABASE_CREATE =
            "create table " + DATABASE_TABLE_CLIENT + " (" + KEY_CLIENT_ID
                    + " integer primary key autoincrement, " + KEY_CLIENT_ODB_ID + " text, " + KEY_ACCOUNTID +
                    " integer, " + KEY_NAME + " text not null, " + KEY_BIRTYEAR
                    + " integer not null, " + KEY_BIRTMONTH + " integer not null, " + KEY_BIRTDAY + " integer not null, "
                    + KEY_WEIGHT + " real not null, " + KEY_HEIGHT
                    + " real not null, " + KEY_GENDER + " text not null, FOREIGN KEY (" + KEY_ACCOUNTID + ") REFERENCES " + DATABASE_TABLE_ACCOUNT + "(" + KEY_ACCOUNT_ID + "));";

    /**
     * Only brand and model are required, and shoe rows have no account column, so every account
     * sees the same shoe list.
     */
    private static final String SHOE_DATABASE_CREATE =
            "create table " + DATABASE_TABLE_SHOE + " (" + KEY_SHOE_ID
                    + " integer primary key autoincrement, " + KEY_ODB_ID + " text, "+ KEY_BRAND
                    + " text not null, " + KEY_MODEL + " text not null);";

    /**
     * Client details are copied into each report row and not linked to the clients table, so later
     * edits to a client leave stored reports as they were. shoeId may be null and refers to
     * shoes._id, and accountId is a plain nullable integer with no foreign key.
     */
    private static final String RUNUP_DATABASE_CREATE =
            "create table " + DATABASE_TABLE_RUNUP + " (" + KEY_ID
                    + " integer primary key autoincrement, " + KEY_CLIENTNAME
                    + " text not null, " + KEY_CLIENTGENDER + " text not null, " + KEY_CLIENTAGE + " integer not null, "
                    + KEY_CLIENTWEIGHT + " integer not null, " + KEY_CLIENTHEIGHT + " integer not null, "
                    + KEY_SOFTVERSION + " text not null, " + KEY_SHOEID + " integer, " + KEY_DATE + " text not null, "
                    + KEY_TIME + " text not null, " + KEY_LANGUAGE + " text not null," + KEY_STEPS + " integer not null, "
                    + KEY_CYCLES + " rear not null, " + KEY_CONTACTLEFTMEAN + " double not null, " + KEY_CONTACTLEFTSTD
                    + " double not null, " + KEY_CONTACTRIGHTMEAN + " double not null, " + KEY_CONTACTRIGHTSTD + " double not null, "
                    + KEY_ASYMETRYMEAN + " double not null, " + KEY_ASYMETRYSTD + " double not null, " + KEY_PRONATIONLEFTMEAN
                    + " double not null, " + KEY_PRONATIONLEFTSTD + " double not null, " + KEY_PRONATIONRIGHTMEAN + " double not null, "
                    + KEY_PRONATIONRIGHTSTD  + " double not null, " + KEY_STRIKELEFTMEAN + " double not null, " + KEY_STRIKELEFTSTD
                    + " double not null, " + KEY_STRIKERIGHTMEAN + " double not null, " + KEY_STRIKERIGHTSTD + " double not null, "
                    + KEY_DETAILEDVERSION + " text not null, " + KEY_ACCOUNTID + " integer, FOREIGN KEY (" + KEY_SHOEID
                    + ") REFERENCES " + DATABASE_TABLE_SHOE + "(" + KEY_ID + "));";

    /**
     * Uses the same copied-client layout as runUpReports, without shoe, time, steps or cycles
     * columns and without any foreign key; protocol and remark are required text, so createGUGA
     * must receive non-null strings for them.
     */
    private static final String GUGA_DATABASE_CREATE =
            "create table " + DATABASE_TABLE_GUGA + " (" + KEY_GUGA_ID
                    + " integer primary key autoincrement, " + KEY_CLIENTNAME
                    + " text not null, " + KEY_CLIENTGENDER + " text not null, " + KEY_CLIENTAGE + " integer not null, "
                    + KEY_CLIENTWEIGHT + " integer not null, "
                    + KEY_CLIENTHEIGHT + " integer not null, " + KEY_SOFTVERSION + " text not null, " + KEY_DATE + " text not null, "
                    + KEY_INITTERMANALYZED + " integer not null, " + KEY_INITTERMTOTAL + " integer not null, " + KEY_INITTERMANALYZEDTIME
                    + " real not null, " + KEY_INITTERMTIME + " real not null, " + KEY_INITTERMDISTANCE + " real not null, "
                    + KEY_TURNSANALYZED + " integer not null, " + KEY_TURNSTOTAL + " integer not null, " + KEY_TURNSANALYZEDTIME
                    + " real not null, " + KEY_TURNSTIME + " real not null, " + KEY_TURNSDISTANCE + " real not null, "
                    + KEY_FORWARDANALYZED + " integer not null, " + KEY_FORWARDTOTAL + " integer not null, " + KEY_FORWARDANALYZEDTIME
                    + " real not null, " + KEY_FORWARDTIME + " real not null, " + KEY_FORWARDDISTANCE + " real not null, "
                    + KEY_STOPSTOTAL + " integer not null, " + KEY_STOPSANALYZEDTIME + " rear not null, " + KEY_STOPSTIME
                    + " rear not null, " + KEY_STOPSDISTANCE + " real not null, " + KEY_SPEEDMEAN + " rear not null, "
                    + KEY_SPEEDSTD + " rear not null, " + KEY_VARIABILITY + " rear not null, " + KEY_ASYMETRYMEAN
                    + " rear not null, " + KEY_ASYMETRYSTD + " rear not null, " + KEY_PROTOCOL + " text not null, "
                    + KEY_REMARK + " text not null, " + KEY_LANGUAGE + " text not null, " + KEY_DETAILEDVERSION
                    + " text not null," + KEY_ACCOUNTID + " integer );";

    /**
     * Null until open() runs; every data method below uses it, so calling any of them before
     * open() throws NullPointerException.
     */
    private SQLiteDatabase mDB;

    /**
     * Records only the name and version here; no file is touched until open() calls
     * getWritableDatabase.
     */
    public DatabaseAdapter(Context context){
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * The first getWritableDatabase call creates the file and runs onCreate, and it can throw if
     * storage cannot be opened; returning this lets callers write new
     * DatabaseAdapter(context).open() in one expression.
     */
    public DatabaseAdapter open() throws SQLException {
        mDB = this.getWritableDatabase();
        return this;
    }

    /**
     * SQLiteOpenHelper calls this only when the database file does not yet exist, inside its own
     * transaction, so a failing statement leaves no partial schema. Tables are created with each
     * referenced table before the table that refers to it: account before clients, and shoes
     * before runUpReports.
     */
    @Override
    public void onCreate(SQLiteDatabase db){
        db.execSQL(ACCOUNT_DATABASE_CREATE);
        db.execSQL(CLIENT_DATABASE_CREATE);
        db.execSQL(SHOE_DATABASE_CREATE);
        db.execSQL(RUNUP_DATABASE_CREATE);
        db.execSQL(GUGA_DATABASE_CREATE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion){
        //on new database versions - execute any necessary command here
    }

    /**
     * Returns the new _id, or -1 if the insert fails, for example when ODBid, name or accountToken
     * is null because those columns are NOT NULL. The data-to-send column is filled from
     * DataToPushToServer.emptyPushDataJSON(), so a new account already has that value when
     * fetchDataToSend reads it.
     */
    public long createAccount(String ODBid, String name, String application, String logo, String accountToken){
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_ACCOUNT_ODB_ID, ODBid);
        initialValues.put(KEY_ACCOUNT_NAME, name);
        initialValues.put(KEY_ACCOUNT_APPLICATION, application);
        initialValues.put(KEY_ACCOUNT_LOGO, logo);
        initialValues.put(KEY_ACCOUNT_TOKEN, accountToken);
        initialValues.put(KEY_ACCOUNT_DATA_TO_SEND, DataToPushToServer.emptyPushDataJSON());
        return mDB.insert(DATABASE_TABLE_ACCOUNT, null, initialValues);
    }

    /**
     * Overwrites all five descriptive columns at once and leaves data-to-send untouched. Returns
     * true when at least one row has that id, so an unknown id gives false rather than an error,
     * while a null ODBid, name or token breaks NOT NULL and makes update throw.
     */
    public boolean updateAccount(long accountId, String ODBid, String name, String application, String logo, String accountToken){
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_ACCOUNT_ODB_ID, ODBid);
        initialValues.put(KEY_ACCOUNT_NAME, name);
        initialValues.put(KEY_ACCOUNT_APPLICATION, application);
        initialValues.put(KEY_ACCOUNT_LOGO, logo);
        initialValues.put(KEY_ACCOUNT_TOKEN, accountToken);
        return mDB.update(DATABASE_TABLE_ACCOUNT, initialValues, KEY_ACCOUNT_ID + "=" + accountId, null) > 0;
    }

    /**
     * Matches by name through a bound ? argument. Names are not unique in the schema, so the
     * Cursor may hold several ids or none. String.valueOf turns a null name into the text "null",
     * which then matches only an account stored with that literal name.
     */
    public Cursor fetchAccountId(String accountName){
        return mDB.query(DATABASE_TABLE_ACCOUNT, new String[]{KEY_ACCOUNT_ID}, KEY_ACCOUNT_NAME + "=?", new String[]{String.valueOf(accountName)}, null, null, null);
    }

    /**
     * Puts the id into the WHERE clause between double quotes, so accountId 7 gives _id="7". The
     * Cursor has only the DB_id column and is empty when no row has that id; the caller must move
     * it to a row before reading.
     */
    public Cursor fetchAccountODBId(long accountId){
        return mDB.query(DATABASE_TABLE_ACCOUNT, new String[]{KEY_ACCOUNT_ODB_ID}, KEY_ACCOUNT_ID + "=\"" + accountId + "\"", null, null, null, null);
    }

    /**
     * Same one-column lookup by quoted id as fetchAccountODBId, returning the name column.
     */
    public Cursor fetchAccountName(long accountId){
        return mDB.query(DATABASE_TABLE_ACCOUNT, new String[]{KEY_ACCOUNT_NAME}, KEY_ACCOUNT_ID + "=\"" + accountId + "\"", null, null, null, null);
    }

    /**
     * Returns the applications column, which may be null because the schema does not require it.
     */
    public Cursor fetchAccountApplication(long accountId){
        return mDB.query(DATABASE_TABLE_ACCOUNT, new String[]{KEY_ACCOUNT_APPLICATION}, KEY_ACCOUNT_ID + "=\"" + accountId + "\"", null, null, null, null);
    }

    /**
     * Replaces only the applications text and keeps the other columns; returns false when no
     * account has that id.
     */
    public boolean updateAccountApplication(long accountId, String applications){
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_ACCOUNT_APPLICATION, applications);
        return mDB.update(DATABASE_TABLE_ACCOUNT, initialValues, KEY_ACCOUNT_ID + "=" + accountId, null) > 0;
    }

    /**
     * Returns the stored logo path, which may be null because the column allows it.
     */
    public Cursor fetchAccountLogoPath(long accountId){
        return mDB.query(DATABASE_TABLE_ACCOUNT, new String[]{KEY_ACCOUNT_LOGO}, KEY_ACCOUNT_ID + "=\"" + accountId + "\"", null, null, null, null);
    }

    /**
     * The logo column allows null, so passing null clears the stored path. Doing the same with the
     * token in updateAccountToken makes update throw.
     */
    public boolean updateAccountLogo(long accountId, String accountLogoPath){
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_ACCOUNT_LOGO, accountLogoPath);
        return mDB.update(DATABASE_TABLE_ACCOUNT, initialValues, KEY_ACCOUNT_ID + "=" + accountId, null) > 0;
    }

    /**
     * Returns the token column, which the schema guarantees is non-null in any row that exists.
     */
    public Cursor fetchAccountToken(long accountId){
        return mDB.query(DATABASE_TABLE_ACCOUNT, new String[]{KEY_ACCOUNT_TOKEN}, KEY_ACCOUNT_ID + "=\"" + accountId + "\"", null, null, null, null);
    }

    /**
     * The token column is NOT NULL, so a null accountToken makes update throw instead of returning
     * false.
     */
    public boolean updateAccountToken(long accountId, String accountToken){
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_ACCOUNT_TOKEN, accountToken);
        return mDB.update(DATABASE_TABLE_ACCOUNT, initialValues, KEY_ACCOUNT_ID + "=" + accountId, null) > 0;
    }

    /**
     * Returns the text written by createAccount or by the last updateDataToSend for this account.
     */
    public Cursor fetchDataToSend(long accountId){
        return mDB.query(DATABASE_TABLE_ACCOUNT, new String[]{KEY_ACCOUNT_DATA_TO_SEND}, KEY_ACCOUNT_ID + "=\"" + accountId + "\"", null, null, null, null);
    }

    /**
     * Replaces the whole stored text, so any merging with the pending value must be done before
     * this call; a null dataToSend breaks NOT NULL and throws.
     */
    public boolean updateDataToSend(long accountId, String dataToSend){
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_ACCOUNT_DATA_TO_SEND, dataToSend);
        return mDB.update(DATABASE_TABLE_ACCOUNT, initialValues, KEY_ACCOUNT_ID + "=" + accountId, null) > 0;
    }

    /**
     * DB_id starts as an empty string and is filled in later by setClientODBId. Weight and height
     * go into REAL columns, and insert returns the new _id or -1 if a required value such as name
     * or gender is null.
     */
    public long createClient(long accountId, String name, int birtYear, int birthMonth, int birthDay, double weight, double height, String gender){
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_CLIENT_ODB_ID, "");
        initialValues.put(KEY_ACCOUNTID, accountId);
        initialValues.put(KEY_NAME, name);
        initialValues.put(KEY_BIRTYEAR, birtYear);
        initialValues.put(KEY_BIRTMONTH, birthMonth);
        initialValues.put(KEY_BIRTDAY, birthDay);
        initialValues.put(KEY_WEIGHT, weight);
        initialValues.put(KEY_HEIGHT, height);
        initialValues.put(KEY_GENDER, gender);
        return mDB.insert(DATABASE_TABLE_CLIENT, null, initialValues);
    }

    /**
     * Writes only DB_id and returns true when a client row with that _id exists.
     */
    public boolean setClientODBId(long clientId, String clientODBid)
    {
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_CLIENT_ODB_ID, clientODBid);
        return mDB.update(DATABASE_TABLE_CLIENT, initialValues, KEY_CLIENT_ID + "=" + clientId, null) > 0;
    }

    /**
     * The id is compared unquoted here. The Cursor is empty for an unknown id and is left before
     * the first row.
     */
    public Cursor fetchClientODBId(long clientId){
        return mDB.query(DATABASE_TABLE_CLIENT, new String[]{KEY_CLIENT_ODB_ID}, KEY_CLIENT_ID + "=" + clientId, null, null, null, null);
    }

    /**
     * Reverse lookup from DB_id to local _id. DB_id is not unique, so several rows may come back
     * and the caller picks among them.
     */
    public Cursor fetchClientId(String clientODBid){
        return mDB.query(DATABASE_TABLE_CLIENT, new String[]{KEY_CLIENT_ID}, KEY_CLIENT_ODB_ID + "=?", new String[]{String.valueOf(clientODBid)}, null, null, null);
    }

    /**
     * Same query as fetchClientId, but it counts the rows and closes the cursor itself. For
     * example, two stored clients with that DB_id give a count of 2, so the result is false. A
     * null cursor leaves the default true.
     */
    public boolean isNewClient(String ODBid){
        boolean newClient = true;
        Cursor cursor = mDB.query(DATABASE_TABLE_CLIENT, new String[]{KEY_CLIENT_ID}, KEY_CLIENT_ODB_ID + "=?", new String[]{String.valueOf(ODBid)}, null, null, null);
        if (cursor != null)
        {
            if(cursor.getCount()>=1)
                newClient = false;
            cursor.close();
        }
        return newClient;
    }

    /**
     * Updates the personal fields only; DB_id and accountId keep their values, so a client cannot
     * be moved to another account through this method.
     */
    public boolean updateClient(long clientId, String name, int birtYear, int birthMonth, int birthDay, double weight, double height, String gender){
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_NAME, name);
        initialValues.put(KEY_BIRTYEAR, birtYear);
        initialValues.put(KEY_BIRTMONTH, birthMonth);
        initialValues.put(KEY_BIRTDAY, birthDay);
        initialValues.put(KEY_WEIGHT, weight);
        initialValues.put(KEY_HEIGHT, height);
        initialValues.put(KEY_GENDER, gender);
        return mDB.update(DATABASE_TABLE_CLIENT, initialValues, KEY_CLIENT_ID + "=" + clientId, null) > 0;
    }

    /**
     * Logs the account id through Console before querying. Clients whose accountId is null never
     * match accountId=n, so they never appear for any account.
     */
    public Cursor fetchAllClients(long accountId){
        Console.log("FETCH_FROM_DB:accountId:", Long.toString(accountId));
        return mDB.query(DATABASE_TABLE_CLIENT, new String[]{KEY_CLIENT_ID, KEY_NAME, KEY_BIRTYEAR, KEY_BIRTMONTH, KEY_BIRTDAY, KEY_WEIGHT, KEY_HEIGHT, KEY_GENDER, KEY_ACCOUNTID},
                KEY_ACCOUNTID + "=" + accountId, null, null, null, null);
    }

    /**
     * Moves the cursor to the first row before returning. If no client has that id, moveToFirst
     * returns false and any column read then throws. accountId is not in the projection.
     */
    public Cursor fetchClient(long clientId) throws SQLException {

        Cursor cursor = mDB.query(DATABASE_TABLE_CLIENT, new String[]{KEY_CLIENT_ID, KEY_NAME, KEY_BIRTYEAR, KEY_BIRTMONTH, KEY_BIRTDAY, KEY_WEIGHT, KEY_HEIGHT, KEY_GENDER},
                KEY_CLIENT_ID + "=" + clientId, null, null, null, null);
        if (cursor != null)
        {
            cursor.moveToFirst();
        }
        return cursor;

    }

    /**
     * DB_id starts as an empty string until setShoeODBId fills it; the same brand and model can be
     * inserted twice because neither column is unique.
     */
    public long createShoe(String brand, String model){
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_ODB_ID, "");
        initialValues.put(KEY_BRAND, brand);
        initialValues.put(KEY_MODEL, model);
        return mDB.insert(DATABASE_TABLE_SHOE, null, initialValues);
    }

    /**
     * Sets DB_id for one shoe and returns true when a row with that _id exists.
     */
    public boolean setShoeODBId(long shoeId, String shoeODBid)
    {
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_ODB_ID, shoeODBid);
        return mDB.update(DATABASE_TABLE_SHOE, initialValues, KEY_SHOE_ID + "=" + shoeId, null)>0;
    }

    /**
     * Returns every shoe with no filter and no ordering, so rows come back in whatever order
     * SQLite scans them.
     */
    public Cursor fetchAllShoes()
    {
        return mDB.query(DATABASE_TABLE_SHOE, new String[] {KEY_SHOE_ID, KEY_BRAND, KEY_MODEL}, null, null, null, null, null);
    }

    /**
     * distinct=true removes repeated brands; rows (A,1), (A,2), (B,1) give the two rows A and B.
     */
    public Cursor fetchAllBrands()
    {
        return mDB.query(true, DATABASE_TABLE_SHOE, new String[] {KEY_BRAND}, null, null, null, null, null, null);
    }

    /**
     * Returns the model of every shoe whose brand equals the argument exactly; the comparison is
     * case-sensitive.
     */
    public Cursor fetchBrandModels(String brand)
    {
        return mDB.query(DATABASE_TABLE_SHOE, new String[] {KEY_MODEL}, KEY_BRAND + "=?", new String[] {String.valueOf(brand)}, null, null, null);
    }

    /**
     * Same first-row positioning as fetchClient; an unknown rowId gives an empty cursor, and
     * reading from it throws.
     */
    public Cursor fetchShoe(long rowId)
    {
        Cursor cursor = mDB.query(DATABASE_TABLE_SHOE, new String[]{KEY_SHOE_ID, KEY_BRAND, KEY_MODEL}, KEY_SHOE_ID + "=" + rowId, null, null, null, null);
        if (cursor != null)
        {
            cursor.moveToFirst();
        }
        return cursor;
    }

    public long createRunUp(  long accountId,
                              long shoeId,
                              String date,
                              String clientName,
                              String clientGender,
                              int clientAge,
                              double clientWeight,
                              double clientHeight,
                              String softVersion,
                              String time,
                              String language,
                              double steps,
                              int cycles,
                              double contactLeftMean,
                              double contactLeftStd,
                              double contactRightMean,
                              double contactRightStd,
                              double asymetryMean,
                              double asymetryStd,
                              double pronationLeftMean,
                              double pronationLeftStd,
                              double pronationRightMean,
                              double pronationRightStd,
                              double strikeLeftMean,
                              double strikeLeftStd,
                              double strikeRightMean,
                              double strikeRightStd,
                              String detailedVersion)
    {
        // clientWeight, clientHeight and steps are doubles stored in INTEGER-declared columns.
        // SQLite's type affinity keeps 72.0 as the integer 72, while 72.5 stays a real value, so
        // readers should fetch these columns as doubles. A null string argument fails a NOT NULL
        // column, and insert then returns -1.
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_CLIENTNAME, clientName);
        initialValues.put(KEY_CLIENTGENDER, clientGender);
        initialValues.put(KEY_CLIENTAGE, clientAge);
        initialValues.put(KEY_CLIENTWEIGHT, clientWeight);
        initialValues.put(KEY_CLIENTHEIGHT, clientHeight);
        initialValues.put(KEY_SHOEID, shoeId);
        initialValues.put(KEY_SOFTVERSION, softVersion);
        initialValues.put(KEY_DATE, date);
        initialValues.put(KEY_TIME, time);
        initialValues.put(KEY_LANGUAGE, language);
        initialValues.put(KEY_STEPS, steps);
        initialValues.put(KEY_CYCLES, cycles);
        initialValues.put(KEY_CONTACTLEFTMEAN, contactLeftMean);
        initialValues.put(KEY_CONTACTLEFTSTD, contactLeftStd);
        initialValues.put(KEY_CONTACTRIGHTMEAN, contactRightMean);
        initialValues.put(KEY_CONTACTRIGHTSTD, contactRightStd);
        initialValues.put(KEY_ASYMETRYMEAN, asymetryMean);
        initialValues.put(KEY_ASYMETRYSTD, asymetryStd);
        initialValues.put(KEY_PRONATIONLEFTMEAN, pronationLeftMean);
        initialValues.put(KEY_PRONATIONLEFTSTD, pronationLeftStd);
        initialValues.put(KEY_PRONATIONRIGHTMEAN, pronationRightMean);
        initialValues.put(KEY_PRONATIONRIGHTSTD, pronationRightStd);
        initialValues.put(KEY_STRIKELEFTMEAN, strikeLeftMean);
        initialValues.put(KEY_STRIKELEFTSTD, strikeLeftStd);
        initialValues.put(KEY_STRIKERIGHTMEAN, strikeRightMean);
        initialValues.put(KEY_STRIKERIGHTSTD, strikeRightStd);
        initialValues.put(KEY_DETAILEDVERSION, detailedVersion);
        initialValues.put(KEY_ACCOUNTID, accountId);
        return mDB.insert(DATABASE_TABLE_RUNUP, null, initialValues);
    }

    /**
     * Projection lists _id first, then every stored column in schema order, so column indexes on
     * the Cursor follow this array. Rows with a null accountId are never returned.
     */
    public Cursor fetchAllRunUp(long accountId)
    {
        return mDB.query(DATABASE_TABLE_RUNUP, new String[] {KEY_RUNUP_ID, KEY_CLIENTNAME, KEY_CLIENTGENDER,
                        KEY_CLIENTAGE, KEY_CLIENTWEIGHT, KEY_CLIENTHEIGHT, KEY_SOFTVERSION, KEY_SHOEID, KEY_DATE,
                        KEY_TIME, KEY_LANGUAGE, KEY_STEPS, KEY_CYCLES, KEY_CONTACTLEFTMEAN, KEY_CONTACTLEFTSTD,
                        KEY_CONTACTRIGHTMEAN, KEY_CONTACTRIGHTSTD, KEY_ASYMETRYMEAN, KEY_ASYMETRYSTD,
                        KEY_PRONATIONLEFTMEAN, KEY_PRONATIONLEFTSTD, KEY_PRONATIONRIGHTMEAN, KEY_PRONATIONRIGHTSTD,
                        KEY_STRIKELEFTMEAN, KEY_STRIKELEFTSTD, KEY_STRIKERIGHTMEAN, KEY_STRIKERIGHTSTD,
                        KEY_DETAILEDVERSION, KEY_ACCOUNTID},
                KEY_ACCOUNTID + "=" + accountId, null, null, null, null);
    }

    public long createGUGA( long accountId,
                            String date,
                            String softwareVersion,
                            String clientName,
                            String clientGender,
                            int clientAge,
                            double clientWeight,
                            double clientHeight,
                            int initTermAnalyzed,
                            int initTermTotal,
                            double initTermAnalyzedTime,
                            double initTermTime,
                            double initTermDistance,
                            int turnsAnalzyed,
                            int turnsTotal,
                            double turnsAnalyzedTime,
                            double turnsTime,
                            double turnsDistance,
                            int forwardAnalyzed,
                            int forwardTotal,
                            double forwardAnalyzedTime,
                            double forwardTime,
                            double forwardDistance,
                            int stopsTotal,
                            double stopsAnalyzedTime,
                            double stopsTime,
                            double stopsDistance,
                            double speedMean,
                            double speedStd,
                            double variability,
                            double asymetryMean,
                            double asymetryStd,
                            String protocol,
                            String remarks,
                            String language,
                            String detailedVersion  )
    {
        // Values go into the same copied-client columns as createRunUp. date, softwareVersion,
        // protocol, remarks, language, detailedVersion, clientName and clientGender are all NOT
        // NULL, so any null among them makes insert return -1 and no row is added.
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_CLIENTNAME, clientName);
        initialValues.put(KEY_CLIENTGENDER, clientGender);
        initialValues.put(KEY_CLIENTAGE, clientAge);
        initialValues.put(KEY_CLIENTWEIGHT, clientWeight);
        initialValues.put(KEY_CLIENTHEIGHT, clientHeight);
        initialValues.put(KEY_DATE, date);
        initialValues.put(KEY_SOFTVERSION, softwareVersion);
        initialValues.put(KEY_INITTERMANALYZED, initTermAnalyzed);
        initialValues.put(KEY_INITTERMTOTAL, initTermTotal);
        initialValues.put(KEY_INITTERMANALYZEDTIME, initTermAnalyzedTime);
        initialValues.put(KEY_INITTERMTIME, initTermTime);
        initialValues.put(KEY_INITTERMDISTANCE, initTermDistance);
        initialValues.put(KEY_TURNSANALYZED, turnsAnalzyed);
        initialValues.put(KEY_TURNSTOTAL, turnsTotal);
        initialValues.put(KEY_TURNSANALYZEDTIME, turnsAnalyzedTime);
        initialValues.put(KEY_TURNSTIME, turnsTime);
        initialValues.put(KEY_TURNSDISTANCE, turnsDistance);
        initialValues.put(KEY_FORWARDANALYZED, forwardAnalyzed);
        initialValues.put(KEY_FORWARDTOTAL, forwardTotal);
        initialValues.put(KEY_FORWARDANALYZEDTIME, forwardAnalyzedTime);
        initialValues.put(KEY_FORWARDTIME, forwardTime);
        initialValues.put(KEY_FORWARDDISTANCE, forwardDistance);
        initialValues.put(KEY_STOPSTOTAL, stopsTotal);
        initialValues.put(KEY_STOPSANALYZEDTIME, stopsAnalyzedTime);
        initialValues.put(KEY_STOPSTIME, stopsTime);
        initialValues.put(KEY_STOPSDISTANCE, stopsDistance);
        initialValues.put(KEY_SPEEDMEAN, speedMean);
        initialValues.put(KEY_SPEEDSTD, speedStd);
        initialValues.put(KEY_VARIABILITY, variability);
        initialValues.put(KEY_ASYMETRYMEAN, asymetryMean);
        initialValues.put(KEY_ASYMETRYSTD, asymetryStd);
        initialValues.put(KEY_PROTOCOL, protocol);
        initialValues.put(KEY_REMARK, remarks);
        initialValues.put(KEY_LANGUAGE, language);
        initialValues.put(KEY_DETAILEDVERSION, detailedVersion);
        initialValues.put(KEY_ACCOUNTID, accountId);
        return mDB.insert(DATABASE_TABLE_GUGA, null, initialValues);
    }

    /**
     * Returns every GUGA column for one account with _id first, in the same order as this
     * projection array; rows with a null accountId never match.
     */
    public Cursor fetchAllGUGA(long accountId)
    {
        return mDB.query(DATABASE_TABLE_GUGA, new String[] {KEY_GUGA_ID, KEY_CLIENTNAME, KEY_CLIENTGENDER, KEY_CLIENTAGE,
                KEY_CLIENTWEIGHT, KEY_CLIENTHEIGHT, KEY_SOFTVERSION, KEY_DATE, KEY_INITTERMANALYZED, KEY_INITTERMTOTAL,
                KEY_INITTERMANALYZEDTIME, KEY_INITTERMTIME, KEY_INITTERMDISTANCE, KEY_TURNSANALYZED, KEY_TURNSTOTAL,
                KEY_TURNSANALYZEDTIME, KEY_TURNSTIME, KEY_TURNSDISTANCE, KEY_FORWARDANALYZED, KEY_FORWARDTOTAL, KEY_FORWARDANALYZEDTIME,
                KEY_FORWARDTIME, KEY_FORWARDDISTANCE, KEY_STOPSTOTAL, KEY_STOPSANALYZEDTIME, KEY_STOPSTIME, KEY_STOPSDISTANCE,
                KEY_SPEEDMEAN, KEY_SPEEDSTD, KEY_VARIABILITY, KEY_ASYMETRYMEAN, KEY_ASYMETRYSTD, KEY_PROTOCOL, KEY_REMARK,
                KEY_LANGUAGE, KEY_DETAILEDVERSION, KEY_ACCOUNTID},
                KEY_ACCOUNTID + "=" + accountId, null, null, null, null);
    }
}
