/*
 * Date and name string helpers. Timestamps use one dd-MM-yyyy-HH-mm-ss pattern in UTC for both
 * writing and parsing, so strings made by getDateString parse back to the same instant.
 */
package com.rennotia.emsprotocols.aux;

import com.crashlytics.android.Crashlytics;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

public class StringHelper {
    private static final String DATE_FORMAT = "dd-MM-yyyy-HH-mm-ss";
    public static String getDateString(){
        SimpleDateFormat sdf =new SimpleDateFormat(DATE_FORMAT);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        return sdf.format(new Date());
    }

    public static Date extractDateFromFileName(String filename) {
        String tDateString = filename.replace("\\._", "");
        SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
        // Read in UTC, as getDateString writes it.
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date date = null;
        try {
            date = sdf.parse(tDateString);
        } catch (ParseException e) {
            Crashlytics.logException(e);
        }
        return date;
    }

    /**
     * Pairs each dash-separated piece with the pattern token at the same position, so
     * "D-M-Y-h-m-s" gives "M-D-Y". Fewer than three pieces leave "null" in the result.
     */
    public static String formatDateString(String date){

        String[] formatString = DATE_FORMAT.split("-");
        String[] dateString = date.split("-");

        Map<String, String> formatMap= new HashMap<>();

        for(int i = 0; i < dateString.length; i++){
            formatMap.put(formatString[i], dateString[i]);
        }
        return formatMap.get("MM") + "-" + formatMap.get("dd") + "-" + formatMap.get("yyyy");
    }

    /**
     * Splits on underscores and capitalises each word, so "cardiac_arrest" becomes "Cardiac
     * Arrest"; null gives "".
     */
    public static String formatName(String name){

        String formattedName = "";
        if(name != null) {
            String[] elements = name.split("_");
            for (String word : elements) {
                formattedName += " " + Character.toUpperCase(word.charAt(0)) + word.substring(1);
            }
        }

        return formattedName.trim();
    }

    /**
     * Takes the text after the last start marker, up to the first end marker: ("a/b/c.js", "/",
     * ".") gives "c.js" and then "c".
     */
    public static String extractStringBetween(String fullString, String removeAllBeforeThisString
                                            ,String removeAllAfterThisString){
        String partOfString = fullString.substring(fullString
                .lastIndexOf(removeAllBeforeThisString) + removeAllBeforeThisString.length());
        return partOfString.substring(0, partOfString.indexOf(removeAllAfterThisString));

    }
}
