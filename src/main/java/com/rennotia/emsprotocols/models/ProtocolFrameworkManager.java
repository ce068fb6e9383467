/*
 * Copies the bundled "Protocol" asset tree into app storage and reads the view version declared in
 * the bundled app.js.
 */
package com.rennotia.emsprotocols.models;

import android.content.res.AssetManager;

import com.rennotia.emsprotocols.aux.DirectoryHelper;
import com.rennotia.emsprotocols.aux.FileIOHelpers.FileReaderWrapper;
import com.rennotia.emsprotocols.aux.StringHelper;
import com.crashlytics.android.Crashlytics;

import java.io.File;
import java.io.IOException;

public class ProtocolFrameworkManager {

    public static boolean saveFramework(AssetManager source, File destination, Mediator mediator) {
        boolean setupSucceeded = true;
        try {
            DirectoryHelper.copyFromAssets(source, destination, "Protocol", mediator.getProtocolDirectory());
        } catch (Exception ex) {
            // Any failure removes the partly copied Protocol folder, logs it and returns false.
            DirectoryHelper.deleteDirectory(new File(destination, "Protocol"));
            Crashlytics.log("Couldn't transfer protocol framework");
            Crashlytics.logException(ex);
            setupSucceeded = false;
        }
        return setupSucceeded;
    }

    public static String getViewVersion(AssetManager source) {
        String version = "";
        FileReaderWrapper reader;
        try {
            reader = new FileReaderWrapper(source.open("Protocol/js/app.js"));
            // For a line such as viewVersion = "3"; this yields "3"; if the asset can't be opened,
            // "" is returned.
            version = StringHelper.extractStringBetween(reader.read(), "viewVersion = \"", "\";");
        } catch (IOException e) { }
        return version;
    }
}
