/*
 * A downloaded protocol archive on disk, at <directory>/<name>_<date>.zip, that carries the
 * district, date and display name of the download. It writes the raw bytes, checks that every
 * archive entry resolves inside the target folder before extracting anything, and reads "version"
 * and "creationDate" from <parent>/<displayName>/definition.json.
 */
package com.rennotia.emsprotocols.models;

import com.rennotia.emsprotocols.aux.JSONHelpers.JSONReader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.FileHeader;

public class ProtocolFile extends File {
    private String district;

    public String getDate() {
        return date;
    }

    public String getDistrict() {
        return district;
    }

    public String getDisplayName() {
        return displayName;
    }

    private String date;
    private String displayName;

    public ProtocolFile(File directory, String inDistrict, String inDate, String inName) {
        // For example, name "cardiac" and date "0101" give cardiac_0101.zip inside directory.
        super(directory, inName + "_" + inDate + ".zip");
        // Creates only the last path level; the result is not checked.
        directory.mkdir();
        district = inDistrict;
        date = inDate;
        displayName = inName;
    }

    public void saveContent(byte[] content) throws IOException {

        FileOutputStream fileOutputStream = null;

        try {

            // Opening the stream truncates any existing file, so a repeated download replaces the
            // earlier bytes.
            fileOutputStream = new FileOutputStream(this);
            fileOutputStream.write(content);
        }
        finally {

            if (fileOutputStream != null) {

                fileOutputStream.close();
            }
        }
    }

    public void unpack(File folder) throws net.lingala.zip4j.exception.ZipException{
        unzip(folder);
    }

    public String getFolderName() {
        // Matches the zip name without ".zip" and is the folder the archive is unpacked into.
        return displayName + "_" + date;
    }

    public String getProtocolVersion() {
        File definition = getDefinitionFile();
        JSONReader reader = new JSONReader(definition);
        return reader.get("version");
    }

    public String getCreationDate() {
        File definition = getDefinitionFile();
        JSONReader reader = new JSONReader(definition);
        return reader.get("creationDate");
    }

    private File getDefinitionFile() {
        // This path exists only after FileManager has renamed the unpacked folder to the display
        // name and flattened it.
        return new File(super.getParentFile(), getDisplayName() + "/definition.json");
    }

    private void unzip(File directory) throws net.lingala.zip4j.exception.ZipException {
        directory.mkdir();
        ZipFile zipFile = new ZipFile(this);
        // All entries are checked before extractAll, so a rejected archive writes nothing into the
        // folder.
        checkEntries(zipFile, directory);
        zipFile.extractAll(directory.getPath());
    }

    private static void checkEntries(ZipFile zipFile, File directory) throws net.lingala.zip4j.exception.ZipException {
        try {
            String base = directory.getCanonicalPath();
            for (Object header : zipFile.getFileHeaders()) {
                String entryName = ((FileHeader) header).getFileName();
                String target = new File(directory, entryName).getCanonicalPath();
                // An entry such as "../x" resolves to a canonical path outside base and is
                // rejected; the separator check also rejects a sibling such as "base2/x".
                if (!target.equals(base) && !target.startsWith(base + File.separator)) {
                    throw new net.lingala.zip4j.exception.ZipException("Invalid entry in archive: " + entryName);
                }
            }
        } catch (IOException e) {
            // Rethrown as a ZipException so callers handle path errors in the same branch as
            // archive errors.
            throw new net.lingala.zip4j.exception.ZipException(e.getMessage());
        }
    }

    private void makeSettingsFile(File folder) {
        File settings = new File(folder, "settings.js");
    }
}
