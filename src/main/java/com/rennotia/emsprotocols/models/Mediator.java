/*
 * Connects the activity, the settings and protocol fragments, the FileManager and a SettingsFile
 * so each can reach the others through one object. Parts register through the add overloads, and
 * FileManager registers itself from its constructor. Each forwarding method dereferences the field
 * set by the matching add, so that add must run before the call.
 */
package com.rennotia.emsprotocols.models;

import android.content.pm.ActivityInfo;
import android.content.res.AssetManager;

import com.rennotia.emsprotocols.MainActivity;
import com.rennotia.emsprotocols.fragments.ProtocolFragment;
import com.rennotia.emsprotocols.fragments.SettingsFragment;

import java.io.File;

public class Mediator {
    private SettingsFragment settings;
    private ProtocolFragment protocol;
    private FileManager manager;
    private MainActivity activity;
    private SettingsFile settingsFile;

    public void add(SettingsFragment fragment) {
        settings = fragment;
    }

    public void add(ProtocolFragment fragment) {
        protocol = fragment;
    }

    public void add(FileManager inManager) {
        manager = inManager;
    }

    public void add(MainActivity inActivity) {
        activity = inActivity;
    }

    public void add(SettingsFile inFile) { settingsFile = inFile; }

    /**
     * Both the update check and the download are delegated to FileManager, which does the network
     * work.
     */
    public void checkForNewerVersion(String district, String date) {
        manager.checkForNewerVersion(district, date);
    }

    public void updateProtocol(String district, String date) {
        manager.getProtocol(district, date);
    }

    /**
     * All three setDownloadStatus overloads go to the SettingsFragment, carrying either a bare
     * flag, a percentage, or a status with a message.
     */
    public void setDownloadStatus(String flag) {
        settings.setDownloadStatus(flag);
    }

    public void setDownloadStatus(String flag, int progress) {
        settings.setDownloadStatus(flag, progress);
    }


    public void setDownloadStatus(String tag, String message) {
        settings.setDownloadStatus(tag, message);
    }

    public String getDistrict() {
        return manager.getDistrict();
    }

    public boolean isFrameworkCurrent() {
        return manager.protocolFrameworkIsCurrent();
    }

    public String getFolderName() {
        return manager.getProtocolFolderName();
    }
    public String getDisplayName() {
        return manager.getDisplayName();
    }

    /**
     * Callbacks from FileManager's HTTP handlers end here and are passed on to the activity.
     */
    public void notifyNewVersionAvailable() {
        activity.askForUpdate();
    }

    public void notifyProtocolsDownloaded() {
        activity.pushNewProtocols();
    }

    public File getProtocolDirectory() {
        return manager.getDirectory();
    }

    /**
     * Writes through the SettingsFile registered here, not through FileManager.
     */
    public void updateProtocolFrameworkSettings(String date) { settingsFile.addFrameworkSaved(date); }

    /**
     * Goes through to a fresh read of settings.js, so it reflects the latest write rather than a
     * cached value.
     */
    public String getCurrentFolderName() {
        return manager.getMostRecentSuccessfulProtocolFileName();
    }

    public String getProtocolVersion() { return manager.getProtocolVersion(); }
    public void showAboutDialog() { activity.showAboutDialog(); }

    public String getAppVersion() {
        return manager.getAppVersion();
    }

    public String getViewVersion() { return manager.getViewVersion(); }

    public String getCreationDate() { return manager.getCreationDate(); }

    public String getDownloadDate() { return manager.getDownloadDate(); }
    public String getDisplayDownloadDate() { return manager.getDisplayDownloadDate(); }

    /**
     * FileManager uses this activity to post to the UI thread and to look up package info.
     */
    public MainActivity getActivity() { return activity; }

    public void setViewVersion(String version) { manager.setViewVersion(version); }

    /**
     * Locks the activity to portrait; resetOrientationSupport below returns it to unspecified.
     */
    public void setPortraitOrientationOnly() { activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); }
    public void resetOrientationSupport() { activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED); }

    public AssetManager getAssets() { return activity.getAssets(); }
}
