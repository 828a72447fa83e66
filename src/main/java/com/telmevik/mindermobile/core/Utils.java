/*
 * Static helpers shared across the app: blank-string checks, day-level date comparison and
 * formatting in the UK locale, SQLite cursor reads by column name, file read/write/delete, SHA-1
 * hashing, unit conversion and small view tweaks. Every date comparison goes through compareDates
 * and stripTimeOffDate, which zero the time fields in the default time zone, so two instants on
 * the same local day compare equal. The cursor getters look up the column index by name on each
 * call and read the cursor's current row, so the cursor must already sit on a row.
 */
package com.telmevik.mindermobile.core;

import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.text.SpannableString;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class Utils {

    /**
     * A private constructor stops instances from being created; every member is static.
     */
    private Utils() {}

    /**
     * Returns true only for a non-null string with at least one non-whitespace character, so both
     * null and "   " give false.
     */
    public static boolean stringHasValue(String value)
    {
        if(value == null || value.trim().isEmpty())
        {
            return false;
        }
        return true;
    }

    /**
     * Uses the device's default time zone, so the result is local midnight; for example, 17:45 on
     * a given day becomes 00:00 on the same day. The Calendar works on its own copy, so the
     * argument is not changed.
     */
    public static Date stripTimeOffDate(Date date){
        Calendar calendarTime = Calendar.getInstance();
        calendarTime.setTime(date);

        calendarTime.set(Calendar.HOUR_OF_DAY, 0);
        calendarTime.set(Calendar.MINUTE, 0);
        calendarTime.set(Calendar.SECOND, 0);
        calendarTime.set(Calendar.MILLISECOND, 0);

        Date convertedDate = calendarTime.getTime();

        return convertedDate;
    }

    /**
     * Returns Date.compareTo on the two midnights, which is -1, 0 or 1; for example, 09:00 and
     * 17:30 on the same day give 0. Neither argument may be null, and only areDatesEqual and
     * IsDateOnOrAfter check for null first.
     */
    public static int compareDates(Date one, Date two)
    {
        Date oneNoTime = stripTimeOffDate(one);
        Date twoNoTime = stripTimeOffDate(two);

        return oneNoTime.compareTo(twoNoTime);
    }

    public static boolean areDatesEqual(Date one, Date two)
    {
        // Two nulls count as equal; a single null counts as unequal.
        if(one == null && two == null)
        {
            return true;
        }
        if(one == null || two == null)
        {
            return false;
        }
        return (compareDates(one, two) == 0);
    }

    public static boolean IsDateBefore(Date one, Date two)
    {
        // This depends on compareDates returning exactly -1 for an earlier day, which
        // Date.compareTo does.
        return (compareDates(one, two) == -1);
    }

    public static boolean IsDateOnOrBefore(Date one, Date two)
    {
        return (compareDates(one, two) <= 0);
    }

    public static boolean IsDateAfter(Date one, Date two)
    {
        return (compareDates(one, two) == 1);
    }

    public static boolean IsDateOnOrAfter(Date one, Date two)
    {
        // A null on either side gives false instead of reaching stripTimeOffDate.
        if(one == null|| two == null)
        {
            return false;
        }
        return (compareDates(one, two) >= 0);
    }
    
    /**
     * Calendar.DATE arithmetic rolls over month and year ends, and a negative count moves
     * backward; the time of day is kept, so day 30 of a 31-day month plus 3 lands on day 2 of the
     * next month.
     */
    public static Date addDays(Date date, int days)
    {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.add(Calendar.DATE, days);
        return c.getTime();
    }

    public static SpannableString getFormattedTime(Date sourceDate){
        return getFormattedDate(sourceDate, "HH:mm");
    }

    public static SpannableString getFormattedDate(Date sourceDate){
        return getFormattedDate(sourceDate, "dd-MM-yyyy");
    }

    /**
     * A null date gives an empty SpannableString, so callers can set the result on a view without
     * checking. Locale.UK fixes the digits and any month or day names whatever the device language
     * is.
     */
    public static SpannableString getFormattedDate(Date sourceDate, String dateFormat){

        if(sourceDate == null)
        {
            return new SpannableString("");
        }

        DateFormat df = new SimpleDateFormat(dateFormat, Locale.UK);

        String strDate=df.format(sourceDate);

        return new SpannableString(strDate);
    }

    public static String getFormattedDateAndTime(Date sourceDate) {

        // Produces the "dd/MM/yyyy" date, two spaces, then "HH:mm". It uses slashes, unlike the
        // dashes in getFormattedDate.
        DateFormat df = new SimpleDateFormat("dd/MM/yyyy", Locale.UK);
        String formattedDate = df.format(sourceDate);

        DateFormat tf = new SimpleDateFormat("HH:mm", Locale.UK);
        String formattedTime = tf.format(sourceDate);

        formattedDate += "  " + formattedTime;

        return formattedDate;
    }

    /**
     * Only cached last-known fixes from enabled providers are read, and no new fix is requested.
     * The fix with the smallest accuracy radius wins, so a 8 m gps fix beats a 40 m network fix.
     * Returns null when no provider has a fix, and the platform needs location permission for
     * these calls.
     */
    public static Location getCurrentLocation(Context context)
    {
        LocationManager locationManager = (LocationManager)
                context.getSystemService(Context.LOCATION_SERVICE);

        List<String> providers = locationManager.getProviders(true);
        Location bestLastKnownLocation = null;
        for (String provider : providers) {
            Location l = locationManager.getLastKnownLocation(provider);
            if (l == null) {
                continue;
            }
            if (bestLastKnownLocation == null
                    || l.getAccuracy() < bestLastKnownLocation.getAccuracy()) {
                bestLastKnownLocation = l;
            }
        }

        return bestLastKnownLocation;
    }

    public static String getSqlFormattedDate(Date sourceDate){

        if(sourceDate == null)
        {
            return null;
        }

        // Every field is fixed-width digits, so comparing the strings as text gives the same order
        // as comparing the dates; a null date returns null.
        DateFormat df = new SimpleDateFormat("yyyyMMdd", Locale.UK);

        String strDate=df.format(sourceDate);

        return strDate;
    }

    public static int getCursorInt(Cursor cursor, String columnName)
    {
        // getColumnIndex runs on each call, and the value comes from the row the cursor is on.
        return cursor.getInt(cursor.getColumnIndex(columnName));
    }

    public static long getCursorLong(Cursor cursor, String columnName)
    {
        return cursor.getLong(cursor.getColumnIndex(columnName));
    }

    public static String getCursorString(Cursor cursor, String columnName)
    {
        return cursor.getString(cursor.getColumnIndex(columnName));
    }

    public static double getCursorDouble(Cursor cursor, String columnName)
    {
        return cursor.getDouble(cursor.getColumnIndex(columnName));
    }

    public static Date getCursorDate(Cursor cursor, String columnName)
    {
        long sent = getCursorLong(cursor, columnName);
        // The column holds epoch milliseconds; 0 or a negative value reads as no date and gives
        // null.
        if(sent > 0) {
            return new Date(sent);
        }
        else
        {
            return null;
        }
    }

    public static boolean getCursorBool(Cursor cursor, String columnName)
    {
        // Only exactly 1 is true; 0, 2 or any other value is false.
        return (Utils.getCursorInt(cursor, columnName) == 1);
    }

    public static boolean areStringsEqual(String s1, String s2)
    {
        if (s1 == null && s2 == null)
        {
            return true;
        }
        // The comparison ignores case, so "ab" equals "AB"; two nulls are equal and one null is
        // not.
        return (s1 != null && s2 != null) &&
                s1.equalsIgnoreCase(s2);
    }

    /**
     * Example: roundToDp(3.14159, 2) gives f = 100, 314.159 rounds to 314, and 314 / 100 = 3.14.
     * Math.round rounds halves upward.
     */
    public static double roundToDp(double value, int places) {
        double f = Math.pow(10, places);
        return Math.round(value * f) / f;
    }

    public static float convertDpToPx(Context context, float dp){
        // Multiplies by the display density factor, so at density 2.0, 16 dp becomes 32 px;
        // convertPxToDp divides by the same factor.
        return dp * context.getResources().getDisplayMetrics().density;
    }

    public static float convertPxToDp(Context context, float px){
        return px / context.getResources().getDisplayMetrics().density;
    }

    public static byte[] FileToByteArray(String imageFilePath)
    {
        File file = new File(imageFilePath);
        // The buffer is sized from File.length() cast to int; the method returns null when opening
        // or reading throws.
        int size = (int) file.length();
        byte[] bytes = new byte[size];

        try (BufferedInputStream buf = new BufferedInputStream(new FileInputStream(file))) {
            buf.read(bytes, 0, bytes.length);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        return bytes;
    }

    public static void WriteBytesToFile(byte[] bytes, String filePath)
    {
        // Creates or overwrites the file. Any exception is printed and swallowed, so the caller
        // gets no sign of failure.
        try (FileOutputStream fos = new FileOutputStream(filePath)) {
            fos.write(bytes);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Options for deleteFilesRecursive: ExceptionList holds absolute paths of files to keep,
     * OlderThan is an epoch-millisecond cutoff where 0 turns the filter off, and DeleteDir says
     * whether directories are removed after their contents.
     */
    public static class DeleteFileOptions
    {
        List<String> ExceptionList = null;
        long OlderThan = 0;
        boolean DeleteDir = false;
    }

    /**
     * Works depth-first, so children are handled before their directory is deleted. File.delete
     * fails on a directory that is not empty, so a directory that still holds a kept file
     * survives. The exception and age filters apply to files only.
     */
    public static void deleteFilesRecursive(File aFile, DeleteFileOptions options) {

        // Delete all files recursively in directory
        if(aFile.isDirectory())
        {
            for(File child:aFile.listFiles()) {
                deleteFilesRecursive(child, options);
            }

            // Delete directory if required to do so
            if(options.DeleteDir)
            {
                aFile.delete();
            }

            return;
        }

        // A file is kept only when its absolute path exactly matches a string in the list.
        if(options.ExceptionList != null && options.ExceptionList.contains(aFile.getAbsolutePath()))
        {
            return;
        }

        // Files modified after the cutoff are kept; with OlderThan = T, a file modified at T is
        // deleted and one modified at T+1 is kept.
        if(options.OlderThan != 0 && aFile.lastModified() > (options.OlderThan))
        {
            return;
        }

        aFile.delete();

    }

    public static String getChecksum(String message)
    {
        // A blank message returns "" without hashing anything.
        if(!stringHasValue(message))
        {
            return "";
        }

        try {
            MessageDigest digest = java.security.MessageDigest.getInstance("SHA-1");
            // String.getBytes() encodes with the platform default charset, so the hash depends on
            // that encoding.
            digest.update(message.getBytes());
            byte[] messageDigest = digest.digest();

            // Create Hex String
            StringBuffer hexString = new StringBuffer();
            for (int i=0; i<messageDigest.length; i++)
                hexString.append(Integer.toHexString(0xFF & messageDigest[i]));

            String sha1 = hexString.toString();

            return sha1;

        } catch (NoSuchAlgorithmException e) {
            // A missing SHA-1 provider is rethrown unchecked, so callers need no checked handling.
            throw new RuntimeException(e);
        }

    }

    // Reads the whole file and deletes it afterwards, whether or not reading succeeded
    public static String GetStringFromFile(String filePath)
    {
        // A blank path returns null without touching any file.
        if(!Utils.stringHasValue(filePath))
        {
            return null;
        }

        FileInputStream inputStream = null;
        File file = null;
        String json = null;
        try {
            file = new File(filePath);
            inputStream = new FileInputStream(file);
            json = ConvertStreamToString(inputStream);
        } catch (Exception e) {
            // Any failure to open or read gives null, and the finally block still deletes the
            // file.
            json = null;
        }

        finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception e) {
                }
            }
            if (file != null) {
                file.delete();
            }
        }

        return json;
    }

    /**
     * readLine strips the line endings, and each line gets "\n" back, so CRLF input becomes LF and
     * non-empty output always ends in a newline. Reads with the default charset, and closing the
     * reader also closes the stream passed in.
     */
    public static String ConvertStreamToString(InputStream inputStream) throws Exception {

        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
        StringBuilder sb = new StringBuilder();
        String line = null;
        while ((line = reader.readLine()) != null) {
            sb.append(line).append("\n");
        }
        reader.close();


        return sb.toString();
    }

    /**
     * Gives the opposite of stringHasValue for every input.
     */
    public static boolean isStringNullOrWhitespace(String inputVal)
    {
        if(inputVal == null)
        {
            return true;
        }
        return (inputVal.trim().length() == 0);
    }

    public static String emptyIfNull(String in)
    {
        return in == null ? "" : in;
    }

    /**
     * A null list gives ""; ["a", "b"] joined with "," gives "a,b".
     */
    public static String stringJoin(ArrayList<String> input, String delimiter)
    {
        if(input == null)
        {
            return "";
        }
        String res = "";
        for(int i=0; i<input.size(); i++)
        {
            res += (res == "" ? "" : delimiter) + input.get(i);
        }
        return res;
    }

    public static void setSmallDeviceFocusHint(EditText e)
    {
        // Clears only IME_FLAG_NO_EXTRACT_UI and keeps the other option bits, so the keyboard may
        // use its full-screen extract editor.
        e.setImeOptions(e.getImeOptions()&(~EditorInfo.IME_FLAG_NO_EXTRACT_UI));
    }

    /**
     * Sizes the list so every row fits without scrolling. Returns false and changes nothing when
     * there is no adapter.
     */
    public static boolean setListViewHeightBasedOnItems(ListView listView) {

        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter != null) {

            int numberOfItems = listAdapter.getCount();

            // Get total height of all items.
            int totalItemsHeight = 0;
            for (int itemPos = 0; itemPos < numberOfItems; itemPos++) {
                // A null convertView makes the adapter build a new view for each row, and
                // measure(0, 0) asks for the row's natural size with UNSPECIFIED specs.
                View item = listAdapter.getView(itemPos, null, listView);
                item.measure(0, 0);
                totalItemsHeight += item.getMeasuredHeight();
            }

            // Get total height of all item dividers.
            int totalDividersHeight = listView.getDividerHeight() *
                    Math.max(0, numberOfItems - 1);

            // Set list height.
            ViewGroup.LayoutParams params = listView.getLayoutParams();
            params.height = totalItemsHeight + totalDividersHeight;
            listView.setLayoutParams(params);
            listView.requestLayout();

            return true;

        } else {
            return false;
        }

    }

    public static String GetFileAbsolutePath(File f)
    {
        // A null file gives "" instead of a path.
        if(f == null || f.getAbsolutePath().isEmpty())
        {
            return "";
        }
        return f.getAbsolutePath();
    }
}
