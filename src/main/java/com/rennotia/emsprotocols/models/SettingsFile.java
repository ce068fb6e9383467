/*
 * A settings.js JSON file whose values are read once into fields at construction and served from
 * those fields. Each add method writes its keys through the JSONWriter and updates the field only
 * after the write succeeds, so a failed write leaves the cached value unchanged.
 * getCurrentProtocolFolderName is the one getter that re-reads the file instead of the cache.
 */
package com.rennotia.emsprotocols.models;

import com.rennotia.emsprotocols.aux.JSONHelpers.JSONReader;
import com.rennotia.emsprotocols.aux.JSONHelpers.JSONWriter;
import com.rennotia.emsprotocols.aux.StringHelper;
import com.crashlytics.android.Crashlytics;

import java.io.File;

public class SettingsFile {
    private String dateKey = "date";
    private String districtKey = "district";
    private String nameKey = "name";
    private String displayNameKey = "display";
    private String frameworkDateKey = "frameWorkSavedOn";
    private String appVersionKey = "appVersion";
    private String protocolVersionKey = "protocolVersion";
    private String creationDateKey = "creationDate";
    private String viewVersionKey = "viewVersion";

    private String date;
    private String district;
    private String name;
    private String displayName;
    private String frameworkDate;
    private String appVersion;
    private String protocolVersion;
    private String creationDate;
    private String settingsPath;
    private String viewVersion;

    private JSONReader reader;
    private JSONWriter writer;

    public SettingsFile(File settings) {
        reader = new JSONReader(settings);
        writer = new JSONWriter(settings);
        // Each field holds whatever the reader returns for its key; FileManager treats a missing
        // name as null.
        date = reader.get(dateKey);
        name = reader.get(nameKey);
        district = reader.get(districtKey);
        displayName = reader.get(displayNameKey);
        frameworkDate = reader.get(frameworkDateKey);
        appVersion = reader.get(appVersionKey);
        protocolVersion = reader.get(protocolVersionKey);
        creationDate = reader.get(creationDateKey);
        settingsPath = settings.getAbsolutePath();
        viewVersion = reader.get(viewVersionKey);
    }

    public String getName() {
        return name;
    }

    public String getDownloadDate() {
        return date;
    }

    public void getCurrentSettings() {
        // Replaces only the reader; the cached fields stay as they were loaded.
        reader = new JSONReader(new File(settingsPath));
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getDistrict() {
        return district;
    }
    public String getFrameworkSaved() {
        return frameworkDate;
    }

    public boolean protocolFrameworkExists() {
        return frameworkDate != null;
    }

    public String getCurrentProtocolFolderName() {
        // Re-reads from disk, so FileManager sees a name written during the current install step.
        refresh();
        return reader.get(nameKey);
    }

    public String getAppVersion() {
        return appVersion;
    }
    public String getProtocolVersion() {
        return protocolVersion;
    }
    public String getCreationDate() {
        return creationDate;
    }
    public String getViewVersion() { return viewVersion; }

    /**
     * JSON failures are logged and the cached name keeps its old value.
     */
    public void addName(String inName) {
        try {
            writer.addPair(nameKey, inName);
            writer.write();
            name = inName;
        } catch (org.json.JSONException ex) {
            Crashlytics.logException(ex);
        }
    }

    public void addDate(String inDate){
        try {
            writer.addPair(dateKey, inDate);
            writer.write();
            date = inDate;
        } catch (org.json.JSONException ex) {
            Crashlytics.logException(ex);
        }
    }

    public void addDistrict(String inDistrict) {
        try {
            writer.addPair(districtKey, inDistrict);
            writer.write();
            district = inDistrict;
        } catch (org.json.JSONException ex) {
            Crashlytics.logException(ex);
        }
    }

    public void addFrameworkSaved(String inDate) {
        try {
            writer.addPair(frameworkDateKey, inDate);
            writer.write();
            frameworkDate = inDate;
        } catch (org.json.JSONException ex) {
            Crashlytics.logException(ex);
        }
    }
    public void addProtocolVersion(String inVersion) {
        try {
            writer.addPair(protocolVersionKey, inVersion);
            writer.write();
            protocolVersion = inVersion;
        } catch (org.json.JSONException ex) {
            Crashlytics.logException(ex);
        }
    }

    public void addCreationDate(String inDate) {
        try {
            writer.addPair(creationDateKey, inDate);
            writer.write();
            creationDate = inDate;
        } catch (org.json.JSONException ex) {
            Crashlytics.logException(ex);
        }
    }

    public void addAppVersion(String inVersion) {
        try {
            writer.addPair(appVersionKey, inVersion);
            writer.write();
            appVersion = inVersion;
        } catch (org.json.JSONException ex) {
            Crashlytics.logException(ex);
        }
    }

    /**
     * A JSON failure here is dropped without logging, and the cached value stays unchanged.
     */
    public void addViewVersion(String inVersion) {
        try {
            writer.addPair(viewVersionKey, inVersion);
            writer.write();
            viewVersion = inVersion;
        } catch (org.json.JSONException ex) {
        }
    }

    /**
     * All five keys go into one write, so the folder name, district, date, display name and app
     * version are stored together.
     */
    public void addProtocolFileSettings(String inName, String inDistrict, String inDate, String inDisplayName, String inAppVersion) {
        try {
            writer.addPair(nameKey, inName);
            writer.addPair(districtKey, inDistrict);
            writer.addPair(dateKey, inDate);
            writer.addPair(appVersionKey, inAppVersion);
            writer.addPair(displayNameKey, inDisplayName);
            writer.write();
            name = inName;
            district = inDistrict;
            date = inDate;
            displayName = inDisplayName;
            appVersion = inAppVersion;
        } catch (org.json.JSONException ex) {
            Crashlytics.logException(ex);
        }
    }

    private void refresh() {
        // Reader and writer are both rebuilt from the same path.
        reader = new JSONReader(new File(settingsPath));
        writer = new JSONWriter(new File(settingsPath));
    }

    public String getDisplayDownloadDate() {
        // Formats the stored download date for display.
        return StringHelper.formatDateString(date);
    }
}
