/*
 * Collects string pairs on top of the settings already stored in one file and writes them all back
 * as a script that assigns an object literal to Settings, the form JSONReader strips and parses.
 * Construct it, call addPair as needed, then call write to replace the file content.
 */
package com.rennotia.emsprotocols.aux.JSONHelpers;

import com.rennotia.emsprotocols.aux.FileIOHelpers.FileWriterWrapper;

import java.io.File;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Write out json data values to file
 */

public class JSONWriter {

    private File file;
    private JSONObject currentJson;

    public JSONWriter(File inFile) {
        this.file = inFile;

        // Starting from the parsed file keeps existing pairs; an unreadable file yields an empty
        // object, so write then emits only the pairs added since.
        JSONReader reader = new JSONReader(inFile);
        this.currentJson = reader.getJSON();
    }

    public void addPair(String name, String value) throws JSONException {
        currentJson.put(name, value);
    }

    public void write() throws JSONException {
        FileWriterWrapper writer = new FileWriterWrapper(file);

        // Build the settings script as a json object literal
        String content = "var Settings = {";
        if (currentJson.length() > 0) {
            Iterator<String> keys = currentJson.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                content += ", " + JSONObject.quote(key) + ": " + JSONObject.quote(String.valueOf(currentJson.get(key)));
            }

            // Each pair was prefixed with a comma and space and the prefix contains none, so this
            // drops only the first separator: a=1 gives var Settings = {, "a": "1"} and then var
            // Settings = {"a": "1"}.
            content = content.replaceFirst(", ", "");
        }

        content += "}";

        // Write out to file
        writer.write(content);

    }
}
