/*
 * Downloads a protocol archive over HTTP, installs it under a single protocol directory, and
 * records what was installed in a settings.js file in that directory. getProtocol starts a GET
 * request. Its handler reads the file name and size from the response headers, reports progress
 * through the Mediator, and on success passes the bytes to updateProtocol. updateProtocol saves,
 * unpacks, renames and flattens the archive, then stores its version details in settings. The
 * Mediator, directory and protocol name are static, so all instances share them and each new
 * instance replaces them. protocolName must be set by the header step before updateProtocol runs.
 */
package com.rennotia.emsprotocols.models;

import android.content.pm.PackageManager;

import com.rennotia.emsprotocols.aux.DirectoryHelper;
import com.rennotia.emsprotocols.aux.StringHelper;
import com.crashlytics.android.Crashlytics;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.ResponseHandlerInterface;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.HttpResponse;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class FileManager {
    private static Mediator mediator;
    private SettingsFile settings;
    private static final String GENERIC_ERROR = "An error has occurred";
    private String settingsRelativeUrl = "settings.js";
    private static File directory;
    private static final String BASE_URL = "https://api.vendor.example/protocol";
    private static String protocolName;

    /**
     * One client serves every request, so the cancel in getProtocol also stops a pending HEAD
     * check from checkForNewerVersion.
     */
    private static AsyncHttpClient client = new AsyncHttpClient();

    /**
     * Registers itself with the mediator first so later mediator calls reach this instance;
     * settings are loaded from dir/settings.js at construction.
     */
    public FileManager(Mediator med, File dir) {
        mediator = med;
        mediator.add(this);
        directory = dir;
        settings = new SettingsFile(new File(dir, settingsRelativeUrl));
    }

    public File getDirectory() {
        return directory;
    }

    public File getDefinitionDirectory() {
        // Returns null while settings hold no name, as before the first install.
        return settings.getName() != null ? new File(directory, settings.getName()) : null;
    }

    public void getProtocol(final String district, final String date) {
        mediator.setDownloadStatus("start", "Waiting for response from server.  Please wait.");
        // Cancels every request still pending on the shared client before starting this one.
        client.cancelAllRequests(true);
        client.get(getRequestUrl(district, date), new AsyncHttpResponseHandler() {
            // Expected body size in bytes from Content-Length; it stays 0 when the header is
            // missing.
            int size;
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // The settings date is today's date from StringHelper, not the date argument that
                // was used to build the URL.
                String status = updateProtocol(responseBody, district, StringHelper.getDateString());
                mediator.setDownloadStatus("finished", status);
            }

            @Override
            public void onPreProcessResponse(ResponseHandlerInterface instance, HttpResponse response) {
                super.onPreProcessResponse(instance, response);
                String length = response.getHeaders("Content-Length").length > 0 ? response.getFirstHeader("Content-Length").getValue() : "0";
                setFileSizeFromHeader(Integer.valueOf(length));
                // Sets the shared protocolName before the body reaches onSuccess; without a
                // Content-Disposition header the archive is named "protocol".
                protocolName = response.getHeaders("Content-Disposition").length > 0 ? getProtocolName(response.getFirstHeader("Content-Disposition").getValue()) : "protocol";
            }

            // Keeps only the file name between "=" and the extension
            public String getProtocolName(String header) {
                // For "attachment; filename=cardiac.v2.zip" the greedy match drops everything up
                // to the last "=", leaving "cardiac.v2.zip", and the next line cuts from the first
                // dot, giving "cardiac".
                header = header.replaceAll("\\A.*=", "");
                header = header.replaceAll("\\..*", "");
                return header;
            }

            public void setFileSizeFromHeader(int value) {
                size = value;
            }

            public int getContentSize() {
                return size;
            }

            @Override
            public void onProgress(long bytesWritten, long totalSize) {
                long progress;
                // Progress is reported only when a size is known, so a zero size never reaches the
                // division; 5000 of 20000 bytes gives 100 * 5000 / 20000 = 25, and multiplying
                // first keeps integer division from truncating to 0.
                if (getContentSize() > 0) {
                    progress = 100 * bytesWritten / getContentSize();
                    mediator.setDownloadStatus("progress", (int)progress);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                String error;
                if (e.getLocalizedMessage() != null)
                    error = e.getLocalizedMessage();
                else
                    error = GENERIC_ERROR + ".";

                // getError's result replaces the exception text, including its generic text when
                // the body isn't JSON with an "Error Message" key. If getError throws, as on a
                // null body, the exception is logged and the earlier text is kept. The finished
                // status is sent in every case.
                try {
                    error = getError(errorResponse);
                } catch (Exception ex) {
                    Crashlytics.logException(ex);
                } finally {
                    mediator.setDownloadStatus("finished", error);
                }
            }
        });
    }

    public String updateProtocol(byte[] responseBody, String district, String date) {
        // The "unzip" status is posted to the activity's UI thread so the fragment is updated
        // there whichever thread runs this method.
        mediator.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mediator.setDownloadStatus("unzip");
            }
        });
        String returnMessage = null;
        // The archive is saved as directory/<name>_<date>.zip and unpacked into
        // directory/<name>_<date>.
        ProtocolFile protocol = new ProtocolFile(directory, district, date, protocolName );
        File folder = new File(directory, protocol.getFolderName());

        // A null body skips installation and falls through to the success path below.
        if (responseBody != null) {
            try {
                protocol.saveContent(responseBody);
                try {
                    protocol.unpack(folder);

                    // Records the unpacked folder as current first, because the cleanup and rename
                    // below read the folder name back from settings.
                    settings.addProtocolFileSettings(protocol.getFolderName(), protocol.getDistrict(), protocol.getDate(), protocol.getDisplayName(), getAppVersion());
                    // Deletes everything in the directory except that folder, which removes the
                    // zip and the previous install and frees the display-name path for the rename.
                    cleanProtocolDirectory();
                    // After the rename, the folder sits at directory/<displayName>.
                    renameProtocol(protocol);
                    configureProtocol(protocol);
                    // Version and creation date come from <displayName>/definition.json, which is
                    // in place only after the rename and flatten above.
                    settings.addProtocolVersion(protocol.getProtocolVersion());
                    settings.addCreationDate(protocol.getCreationDate());
                } catch  (net.lingala.zip4j.exception.ZipException zipException) {
                    returnMessage = GENERIC_ERROR + ": " + zipException.getMessage();
                }
            } catch (Exception e) {
                returnMessage = GENERIC_ERROR + ": " + e.getMessage();
            } finally {
                // Runs after success and failure alike. After a failure it removes the zip and any
                // partial folder, unless settings already name that folder.
                cleanProtocolDirectory();
            }
        }
        // With no error recorded, listeners are notified and the success message is returned.
        if (returnMessage == null)
            returnMessage = downloadWasSuccessful();
        return returnMessage;
    }

    // Flattens a single wrapping folder from the archive into the protocol folder
    private void configureProtocol(ProtocolFile protocol) {
        // getCurrentProtocolFolderName re-reads the file, so this is the display name that
        // renameProtocol just wrote.
        File target = new File(protocol.getParentFile().getAbsolutePath(), settings.getCurrentProtocolFolderName());
        File from = target.listFiles()[0];
        // Moves contents up one level only when the first entry is a directory other than "files";
        // for example, target/cardiac/files becomes target/files, and then the wrapper folder is
        // deleted.
        if (from.isDirectory() && !from.getName().equals("files")) {
            DirectoryHelper.moveFileContents(from, target);
            from.delete();
        }
    }

    private String downloadWasSuccessful() {
        mediator.notifyProtocolsDownloaded();
        return "Protocol has been successfully updated.";
    }

    /**
     * With no folder name in settings, the whole directory is deleted; otherwise everything but
     * the named folder is removed.
     */
    private void cleanProtocolDirectory() {
        if (mediator.getCurrentFolderName() == null) {
            DirectoryHelper.deleteDirectory(directory);
        } else {
            DirectoryHelper.cleanDirectoryExcept(directory, new File(directory, settings.getCurrentProtocolFolderName()));
        }
    }

    private void renameProtocol(ProtocolFile protocol) {
        // Moves the folder named in settings to the display name and stores that name, so later
        // lookups use the new path.
        String currentName = settings.getName();
        String newName = settings.getDisplayName();
        File protocolFile = new File(directory, currentName);
        File newFile = new File(directory, newName);
        protocolFile.renameTo(newFile);

        settings.addName(newName);
    }

    /**
     * For example, district "d1" with a null date gives BASE_URL + "/d1/". A non-null date adds
     * one more path segment. The system property "emsprotocols.server" replaces BASE_URL.
     */
    public static String getRequestUrl(final String district, final String date) {
        String url = System.getProperty("emsprotocols.server", BASE_URL) + "/" + district + "/";
        if (date != null)
            url += date + "/";
        return url;
    }

    public void checkForNewerVersion(final String district, final String date) {
        // Without both values no request is sent.
        if (date == null || district == null)
            return;
        // A HEAD request to the download URL; any success response is taken as a newer version
        // being available, and failures are ignored.
        client.head(getRequestUrl(district, date), new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                mediator.notifyNewVersionAvailable();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            }
        });
    }

    /**
     * Parses the body as JSON and returns its "Error Message" value; a non-JSON body or a missing
     * key gives the generic message.
     */
    public static String getError(byte[] responseBody) {
        String returnString;
        try {
            JSONObject returnObject = new JSONObject(new String(responseBody));
            returnString = returnObject.getString("Error Message");
        } catch (JSONException ex) {
            Crashlytics.logException(ex);
            returnString = GENERIC_ERROR + ".";
        }
        return returnString;
    }

    public String getDownloadDate() {
        return settings.getDownloadDate();
    }
    public String getDistrict() {
        return settings.getDistrict();
    }
    public String getProtocolFolderName() { return settings.getName(); }
    public String getDisplayName() { return settings.getDisplayName(); }
    public String getMostRecentSuccessfulProtocolFileName() { return settings.getCurrentProtocolFolderName(); }

    public boolean protocolFrameworkIsCurrent() {
        // False when no view version is stored; otherwise compares it with the version in the
        // bundled Protocol/js/app.js.
        return settings.getViewVersion() != null && settings.getViewVersion().equals(ProtocolFrameworkManager.getViewVersion(mediator.getAssets()));
    }

    public String getProtocolVersion() {
        return settings.getProtocolVersion();
    }

    public String getAppVersion() {
        // This placeholder is returned when the package lookup fails.
        String version = "no version info found";
        try {
            version = mediator.getActivity().getPackageManager().getPackageInfo(mediator.getActivity().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException nfe) {}
        return version;
    }

    public String getViewVersion() { return settings.getViewVersion(); }
    public String getCreationDate() { return settings.getCreationDate(); }
    public String getDisplayDownloadDate() { return settings.getDisplayDownloadDate(); }

    public void setViewVersion(String version) { settings.addViewVersion(version); }
}
