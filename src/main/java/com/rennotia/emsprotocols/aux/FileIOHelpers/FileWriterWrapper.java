/*
 * Writes a file from a String or copies an InputStream into it. The constructor first makes sure
 * the file and its direct parent exist, so the write methods can open it.
 */
package com.rennotia.emsprotocols.aux.FileIOHelpers;

import com.crashlytics.android.Crashlytics;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileWriterWrapper {
    private File file;
    private BufferedWriter buffer;

    public FileWriterWrapper(File fileToBeWrittenTo){
        file = fileToBeWrittenTo;

        if(!file.exists())
            try{
                // mkdir creates only one level, so a deeper missing path makes createNewFile
                // throw, which is logged.
                file.getParentFile().mkdir();
                file.createNewFile();
            }catch (IOException e){
                Crashlytics.logException(e);
            }
    }

    public void write(String text){
        try{
            // FileWriter without append truncates, so each call replaces the file's contents.
            buffer = new BufferedWriter(new FileWriter(file));
            buffer.write(text);
        }catch (IOException e) {
            Crashlytics.logException(e);
        }finally {
            try{
                buffer.close();
            }
            catch (Exception e){
                Crashlytics.logException(e);
            }
        }
    }

    public void write(InputStream in){
        OutputStream out = null;

        try{
            out = new FileOutputStream(file);

            byte[] buf = new byte[1024];
            int len;
            // Copies in 1024-byte chunks until read returns 0 or -1; both streams are closed
            // afterwards, so the caller's stream is used up.
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }

        }catch(Exception e){
            e.printStackTrace();
        }finally {
            if(out != null)
                try {
                    out.close();
                } catch (IOException e) {
                    Crashlytics.logException(e);
                }
            if(in != null)
                try {
                    in.close();
                } catch (IOException e) {
                    Crashlytics.logException(e);
                }
        }
    }
}
