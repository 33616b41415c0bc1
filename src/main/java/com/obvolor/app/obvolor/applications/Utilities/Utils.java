/*
 * Static helpers that convert date strings, Date objects and their numeric parts, and turn JSON
 * and Bundle values into Doubles. They also format numbers for the default locale, parse numbers
 * leniently, and read a raw resource as UTF-8 text. The methods share no state and do not call
 * each other, except that the JSON and Bundle lookups both use getDoubleOrNull. Most failures are
 * logged and turned into null, zero or a fixed marker string instead of being thrown.
 */
package com.obvolor.app.obvolor.applications.Utilities;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import kotlin.Triple;

import org.json.JSONObject;

public class Utils {

    /**
     * Parses text in the "dd-MM-yyyy HH:mm" pattern, using the default locale and time zone.
     * Returns null, after logging the text and the pattern, when it cannot be parsed.
     */
    public static Date convertStringToDate(String s) {
        Date d = null;

        // A new SimpleDateFormat is built on each call, so no format instance is shared between
        // callers; SimpleDateFormat is not thread-safe.
        DateFormat f = new SimpleDateFormat("dd-MM-yyyy HH:mm");
        try {

            d = f.parse(s);

        } catch (ParseException e) {
            Console.error("PARSE_ERROR", "cannot parse date:" + s + " assuming format " + f.toString() );
        }

        return d;
    }

    /**
     * Finds a string resource by its resource name in the activity's own package. getIdentifier
     * returns 0 for an unknown name, getString then throws, and the catch logs the message and
     * returns null.
     */
    public static String getStringResourceByName(String name, Activity activity) {
        String s = null;
        try {
            String packageName = activity.getPackageName();
            int resId = activity.getResources().getIdentifier(name, "string", packageName);
            Console.debug("resId", Integer.toString( resId ));
            s = activity.getString(resId);
        } catch (Exception e) {
            Console.error("RESOURCE_NOT_FOUND", e.getLocalizedMessage());
        }

        return s;
    }

    /**
     * Returns null when aJson is null, or when the key is absent or holds JSON null. Any other
     * value goes through getDoubleOrNull, so types other than Double, Integer or String (a Long, a
     * Boolean) also give null.
     */
    public static Double getDoubleOrNullFromJson(final JSONObject aJson, final String aKey) {
        Double d = null;

        if (aJson != null && (!aJson.isNull(aKey)) ) {

            Object obj = aJson.opt(aKey);
            d = Utils.getDoubleOrNull(obj);
        }
        return d;
    }

    /**
     * aBundle must not be null. A missing key gives a null object, which getDoubleOrNull turns
     * into null.
     */
    public static Double getDoubleOrNullFromBundle(Bundle aBundle, String aKey) {
        Object obj = aBundle.get( aKey );
        return Utils.getDoubleOrNull(obj);
    }
    /**
     * Only Double, Integer and String are converted. Null, other types and strings that
     * Double.valueOf rejects give null, and the rejected strings are logged as a warning.
     */
    private static Double getDoubleOrNull(final Object aObject) {
        Double d = null;

        if (null != aObject) {
            if (aObject instanceof Double) {
                d = (Double) aObject;
            } else if (aObject instanceof Integer) {
                d = ((Integer) aObject).intValue() * 1.0;
            } else if (aObject instanceof String) {
                try {
                    d = Double.valueOf( (String) aObject );
                } catch (NumberFormatException nfe) {
                    Console.warn("cannot convert string to double", nfe.getLocalizedMessage());
                }
            }
        }

        return d;
    }

    /**
     * Formats with one decimal and grouping separators for the default locale, so 1234.56f gives
     * "1,234.6" in an English locale. A null input gives null.
     */
    public static String
    floatingPointValueToLocalizedFormattedString(final Float aFloatValue) {
        if (aFloatValue != null) {
            return String.format( Locale.getDefault(),"%1$,.1f", aFloatValue);

        } else {
            return null;
        }

    }

    /**
     * Same formatting as the Float overload, for Double values.
     */
    public static String
    floatingPointValueToLocalizedFormattedString(final Double aDoubleValue) {
        if (aDoubleValue != null) {
            return String.format( Locale.getDefault(),"%1$,.1f", aDoubleValue);

        } else {
            return null;
        }

    }
    /**
     * Reads a timestamp with milliseconds and a literal Z, and returns it in "dd-MM-yyyy HH:mm"
     * for the device's time zone. On a parse failure it logs and returns the literal "ERREUR"
     * instead of null, so callers must check for that string.
     */
    public static  String convertDate(String isoDate) {
        SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        // The trailing Z marks UTC; the output is in the device's time zone.
        inputFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        SimpleDateFormat outputFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm");
        try {
            Date date = inputFormat.parse(isoDate);
            return outputFormat.format(date);
        } catch (ParseException e) {
            Log.e("PARSE_ERROR","cannot parse properly date" + isoDate);
        }
        return "ERREUR";
    }
    /**
     * Splits a Date into year, 1-based month and day of month in the default time zone.
     * Calendar.MONTH counts from 0, hence the +1.
     */
    public static Map<String,Integer> mapDate(Date date) {
        Calendar calendar = new GregorianCalendar();
        calendar.setTime(date);
        int birthYEAR = calendar.get(Calendar.YEAR);
        int birthMONTH =  calendar.get(Calendar.MONTH) + 1;
        int birthDAY = calendar.get(Calendar.DAY_OF_MONTH);
        Map<String,Integer> dateMap = new HashMap<String,Integer>();
        dateMap.put("year",birthYEAR);
        dateMap.put("month",birthMONTH);
        dateMap.put("day",birthDAY);

        return dateMap;
    }
    /**
     * Age in whole years at today's date in the device time zone; aMonth is 1-based. Example:
     * today is day 10 of month 6, and the input is day 12 of month 6. The plain year difference is
     * reduced by one, because that day has not come yet this year.
     */
    public static int ageFromDayMonthYear(int aDay, int aMonth, int aYear) {
        Calendar cal = Calendar.getInstance(TimeZone.getDefault());
        int m = cal.get(Calendar.MONTH) + 1;
        int d = cal.get(Calendar.DAY_OF_MONTH);
        int age = cal.get(Calendar.YEAR) - aYear;
        // The birthday has not come yet this year
        if (aMonth > m ||
                (aMonth == m) && (aDay > d)) {
            age--;
        }
        return  age;
    }

    /**
     * Returns 0.0 for text Double.parseDouble rejects, so callers cannot tell bad input from a
     * real zero.
     */
    public static double parseDouble(String text ){
        try {
            return Double.parseDouble(text);
        } catch (NumberFormatException e){
            return 0.0;
        }
    }

    /**
     * Returns 0 for text Integer.parseInt rejects, so bad input and a real zero look the same.
     */
    public static int parseInt(String text ){
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e){
            return 0;
        }
    }

    /**
     * Copies the whole raw resource into a string, 1024 chars at a time, decoding it as UTF-8. On
     * an IOException the trace is printed and the text read so far is returned. The stream is
     * closed in finally.
     */
    public static String readResourceFile(Resources resources, int rawResourceId) {
        InputStream inputStream = resources.openRawResource(rawResourceId);
        Writer writer = new StringWriter();
        char[] buffer = new char[1024];
        try {
            Reader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
            int n;
            while ((n = reader.read(buffer)) != -1) {
                writer.write(buffer, 0, n);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return writer.toString();
    }

    /**
     * Parses the same pattern as convertDate, but without setting UTC. Parsing and formatting both
     * use the default time zone, so the parts match the text as written. A text containing -07-04T
     * gives month 7 and day 4. Returns null when parsing fails.
     */
    static public Triple<Integer,Integer, Integer> dateStringToYearMonthDayAsInts(String aDate) {
        SimpleDateFormat d = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        DateFormat targetFormat = new SimpleDateFormat("yyyy-MM-dd");

        try {
            Date date = d.parse(aDate);
            String target = targetFormat.format(date);
            // The "yyyy-MM-dd" output always has three parts split by '-', giving year, month and
            // day.
            String[] components = target.split("-");
            return  new Triple<>(Integer.valueOf(components[0]),
                    Integer.valueOf(components[1]),
                    Integer.valueOf(components[2]));

        } catch (ParseException e) {
            return null;
        }
    }
}
