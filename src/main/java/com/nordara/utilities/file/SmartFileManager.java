package com.nordara.utilities.file;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;

public class SmartFileManager {    
    /**
     * Reads the whole file into one array, so the file must fit in memory; any read failure gives
     * null.
     */
    public static byte[] readFile(String path) {
        Boolean isReadComplete = false;
        byte[] byteArray = null;
        
        try {
            byteArray = Files.readAllBytes(Paths.get(path));
            isReadComplete = true;
        } 
        catch(FileNotFoundException error) {
            // a missing file yields null
        }
        catch (IOException error) {
            // any other read error yields null
        }
        return byteArray;
    }
    
    /**
     * The returned buffer is backed by the array readFile returned, not a copy; null, as from
     * readFile, when the file cannot be read.
     */
    static ByteBuffer readFileAsByteBuffer(String path) {
        byte[] inputBytes = readFile(path);
        return inputBytes != null ? ByteBuffer.wrap(inputBytes) : null;
    }  
    
    public static boolean writeFile(byte [] data, String path){
        return writeFile(data, path, false);
    }
    
    /**
     * With append true, data goes to the end of an existing file; with false, the file is
     * truncated first. Returns true only when the write finished; a failed close does not change
     * the result.
     */
    public static boolean writeFile(byte [] data, String path, Boolean append) {
        FileOutputStream output = null;
        Boolean isWriteComplete = false;
        
        try {
            output = new FileOutputStream(path, append);
            output.write(data);
            isWriteComplete = true;
        } 
        catch (IOException ex) {
            // failure is reported through the return value
        }
        finally {
            // output stays null when the stream could not be opened.
            if (output != null) {
                try {
                    output.close();
                } catch (IOException error) {
                }
            }
        }
        return isWriteComplete;
    }
}
