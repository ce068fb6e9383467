/*
 * Recursive file helpers: deleting a tree, emptying one while keeping chosen names, copying an
 * asset folder into storage, and moving a folder's children. Android asset paths are walked with
 * AssetManager.list, and each file is written through FileWriterWrapper.
 */
package com.rennotia.emsprotocols.aux;

import android.content.res.AssetManager;

import com.rennotia.emsprotocols.aux.FileIOHelpers.FileWriterWrapper;

import java.io.File;
import java.io.IOException;

public class DirectoryHelper {

    /**
     * Deletes children depth-first so each directory is empty before path.delete(). The result
     * only reflects the top-level delete, and a missing path returns false.
     */
    public static boolean deleteDirectory(File path) {
        if(path.exists()) {
            File[] files = path.listFiles();
            // listFiles gives null when path is not a directory, so the method returns true
            // without deleting anything.
            if (files == null) {
                return true;
            }
            for(int i=0; i<files.length; i++) {
                if(files[i].isDirectory()) {

                    deleteDirectory(files[i]);

                }
                else {

                    files[i].delete();
                }
            }
        }
        return( path.delete() );
    }

    /*
        Skip entries named like pathToBeSaved and settings.js
     */
    public static boolean cleanDirectoryExcept(File path, File pathToBeSaved) {
        if(path.exists()) {
            File[] files = path.listFiles();
            if (files == null) {
                return true;
            }

            for (File file : files) {
                if (file.getName().equals(pathToBeSaved.getName())
                        || file.getName().equals("settings.js"))
                    continue;
                if(file.isDirectory())
                    cleanDirectoryExcept(file, pathToBeSaved);
                else
                    file.delete();

            }
        }

        return( path.delete() );
    }

    public static void copyFromAssets(AssetManager assetManager, File storage, String currentFile, File pathToBeSaved)
            throws IOException{
        // list returns the names of the children of an asset path, and recursion builds paths such
        // as "a/b".
        String fileList[] = assetManager.list(currentFile);

        if(fileList != null){
            for (String filename : fileList) {
                // A name without a dot is treated as a directory. The folder created here is for
                // currentFile, and the recursion then descends into the child unless the child is
                // pathToBeSaved.
                if (!filename.contains(".")) {
                    File f = new File(storage, currentFile);
                    f.mkdir();
                    if (!new File(f, filename).getAbsolutePath().equals(pathToBeSaved.getAbsolutePath()))
                        copyFromAssets(assetManager, storage, currentFile + "/" + filename, pathToBeSaved);
                } else {

                    // A name with a dot is copied as a file to the same relative path under
                    // storage.
                    copyFile(assetManager, storage, currentFile + "/" + filename);
                }
            }
        }
    }

    public static void copyFile(AssetManager assetManager, File currentStorage, String assetFile)
            throws IOException{
        // The writer creates the target file and one missing parent level before the asset stream
        // is copied in.
        FileWriterWrapper writer = new FileWriterWrapper(new File(currentStorage.getPath(), assetFile));
        writer.write(assetManager.open(assetFile));
    }

    public static void moveFileContents(File fromFile, File toFile){
        File[] files = fromFile.listFiles();
        for (File file : files) {
            File newFile = new File(toFile.getAbsolutePath(), file.getName());
            // renameTo's boolean result is not checked, so a failed move leaves the file where it
            // was.
            file.renameTo(newFile);
        }
    }



}
