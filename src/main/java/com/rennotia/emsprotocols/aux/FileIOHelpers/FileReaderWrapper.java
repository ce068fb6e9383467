/*
 * Reads text from either a file or an input stream. The constructor fixes the source, and read()
 * picks the file first, then the stream, else "". Errors are logged to Crashlytics and give back
 * whatever text was read so far.
 */
package com.rennotia.emsprotocols.aux.FileIOHelpers;

import com.crashlytics.android.Crashlytics;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;

public class FileReaderWrapper{

    private File file;
    private BufferedReader reader;
    private InputStream input;

    /**
     * Opens the file, reads one character and closes it; a missing file is only logged.
     */
    public FileReaderWrapper(File fileToBeRead){
        file = fileToBeRead;
        input = null;
        FileReader fReader = null;
        try {
            fReader = new FileReader(file);
            fReader.read();
            fReader.close();
        } catch (FileNotFoundException e) {
            Crashlytics.logException(e);
        }catch (IOException e) {
            Crashlytics.logException(e);
        }
    }


    public FileReaderWrapper(InputStream inputStream){
        file = null;
        input = inputStream;
    }

    private String readFrom(InputStream input){
        String readText = "";
        try{
            // The buffer is sized from available(), and the bytes are decoded with the platform
            // default charset.
            int size = input.available();
            byte[] buffer = new byte[size];
            input.read(buffer);
            readText = new String(buffer);
        } catch (IOException e) {
            Crashlytics.logException(e);
        } finally {
            try{
                // The stream is always closed, so a second read() on a stream-backed wrapper has
                // nothing to give.
                input.close();
            } catch (IOException e) {
                Crashlytics.logException(e);
            }

        }
        return readText;

    }

    private String readFrom(File file){
        String readText = "";
        String line;

        try {
            reader = new BufferedReader(new FileReader(file));
            // Lines are joined without separators, so a file "a\nb" reads as "ab".
            while((line = reader.readLine()) != null)
                readText += line;

        } catch (IOException e) {
            Crashlytics.logException(e);
        } finally {
            try{
                if(reader != null)
                    reader.close();

            } catch (IOException e) {
                Crashlytics.logException(e);
            }

        }
        return readText;

    }
    public String read(){

        if(file != null)
            return readFrom(file);
        else if(input != null)
            return readFrom(input);
        else return "";
    }

    /**
     * Reads the given file, not the stored one, with the same line joining as read().
     */
    public String getText(File fileToRead){
        String allText = "";
        String line;
        try{
            BufferedReader reader = new BufferedReader(new FileReader(fileToRead));
            while((line = reader.readLine()) != null)
                allText += line;
            reader.close();
            return allText;
        }
        catch (IOException e) {
            Crashlytics.logException(e);
            return allText;
        }
    }

}
