package com.rennotia.emsprotocols.aux.JSONHelpers;

import com.rennotia.emsprotocols.aux.FileIOHelpers.FileReaderWrapper;
import com.crashlytics.android.Crashlytics;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Used to read files containing json pair values.
 */

public class JSONReader {

    private JSONObject json;

    /**
     * Reads the whole file and parses it at once. After construction json is never null, because
     * parse assigns an empty object before trying to parse.
     */
    public JSONReader(File file) {
        FileReaderWrapper reader = new FileReaderWrapper(file);
        String result = reader.read();

        parse(result);
    }

    /**
     * Returns the value as text, or null when the key has no value; that failure is only logged.
     */
    public String get(String key) {
        String result = null;

        try {
            result = json.get(key).toString();
        } catch (JSONException e) {
            Crashlytics.logException(e); // No matching value
        } catch (NullPointerException e) {
            // do nothing - result stays null
        }

        return result;
    }

    public JSONObject getJSON() {
        return this.json;
    }

    private void parse(String string) {
        // Strips the script prefix that JSONWriter writes, so `var Settings = {"a": "b"}` becomes
        // `{"a": "b"}`. Any other text around the object makes parsing fail.
        String result = string.replaceAll("var Settings = ", "");

        // Falls back to an empty json object if the content can't be parsed.

        json = new JSONObject();
        try {
            json = new JSONObject(result);
        } catch (JSONException e) {
            Crashlytics.logException(e);
        }

    }
}
