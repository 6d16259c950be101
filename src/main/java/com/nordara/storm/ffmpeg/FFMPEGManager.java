/*
 * Finds the configured ffmpeg binary once at startup, records which codecs it reports, and keeps
 * the shared registry of running transcoding units. initialize runs `ffmpeg -version` through
 * performCommand and, only if the output starts with the expected banner, marks ffmpeg enabled and
 * parses `ffmpeg -codecs` into codecMap. All state is static, so initialize must run before tasks
 * are registered or looked up, because ffmpegTasks is created there. FFMPEGUnit instances add and
 * remove themselves through registerFFMPEGTask and unregisterFFMPEGTask, and their count feeds the
 * licence limit check.
 */
package com.nordara.storm.ffmpeg;

import com.nordara.storm.Config;
import com.nordara.storm.models.CodecInfo;
import com.nordara.storm.models.CodecType;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 *
 * FFMPEGManager class
 *
 *
 */

public class FFMPEGManager {

    /**
     * ffmpegPath - path to ffmpeg
     * codecMap - list of available codecs
     */
    private static String ffmpegPath;
    /**
     * Keyed by the codec short name from the second column of `ffmpeg -codecs`; a repeated name
     * overwrites the earlier entry.
     */
    private static HashMap<String, CodecInfo> codecMap;
    private static boolean isEnabled = false;
    private static boolean isInitialized = false;
    private static Logger logger;
    /**
     * A copy-on-write list, so callers can iterate over tasks while units register or unregister
     * on other threads.
     */
    private static CopyOnWriteArrayList<FFMPEGUnit> ffmpegTasks;

    /**
     * Sets isInitialized even when ffmpeg is missing, so callers must also check getIfEnabled.
     */
    public static void initialize(){
        ffmpegTasks = new CopyOnWriteArrayList<FFMPEGUnit>();
        ffmpegPath = Config.getTranscoderSettings().getFFMPEGPath();
        // The logger is assigned before the first performCommand call because performCommand logs
        // its failures through it.
        logger = LogManager.getLogger(FFMPEGManager.class);
        logger.info("Testing for FFMPEG in the following path: "+ffmpegPath);
        codecMap = new HashMap<String, CodecInfo>();

        // On any launch or read failure this is an empty string, which fails the banner check
        // below and leads to "not been found".
        String versionCommand = performCommand("ffmpeg -version");

        if(versionCommand.indexOf("ffmpeg version")==0){
            String ffmpegVersion = versionCommand.substring(15,versionCommand.indexOf(" Copyright"));
            logger.info("FFMPEG has been found - version: "+ffmpegVersion);
            isEnabled = true;
            checkForCodes();
            if(codecMap.get("h264")!=null){
                logger.info("Codec Info: H.264 :: "+codecMap.get("h264").getEncoderName());
            }else{
                logger.info("Codec Info: H.264 :: Not Available");
            }

            if(codecMap.get("hevc")!=null){
                logger.info("Codec Info: H.265 :: "+codecMap.get("hevc").getEncoderName());
            }else{
                logger.info("Codec Info: H.265 :: Not Available");
            }

            if(codecMap.get("vp9")!=null){
                logger.info("Codec Info: VP9 :: "+codecMap.get("vp9").getEncoderName());
            }else{
                logger.info("Codec Info: VP9 :: Not Available");
            }

            if(codecMap.get("aac")!=null){
                logger.info("Codec Info: AAC :: "+codecMap.get("aac").getEncoderName());
            }else{
                logger.info("Codec Info: AAC :: Not Available");
            }

            if(codecMap.get("opus")!=null){
                logger.info("Codec Info: OPUS :: "+codecMap.get("opus").getEncoderName());
            }else{
                logger.info("Codec Info: OPUS :: Not Available");
            }
        }else {
            logger.error("FFMPEG has not been found");
        }
        isInitialized = true;
    }

    /**
     * Each data line is read as fixed columns: index 1 is the decode flag, index 2 the encode
     * flag, index 3 the type letter, and the name starts at index 8. For example, " DEV.LS h264
     * H.264 / AVC" yields name "h264", decoding and encoding true, VIDEO, and encoder name "H.264
     * / AVC".
     */
    private static void checkForCodes(){
        String command = "ffmpeg -codecs";
        String answer = performCommand(command);
        // performCommand joins lines with "\r\n", so the same separator splits them back apart.
        String[] lines = answer.split("\r\n");

        // The first eleven lines are skipped and treated as header text.
        for(int i = 11; i < lines.length; i++){
            // Only lines whose decode column holds 'D' or '.' are parsed; every other line is
            // ignored.
            if(lines[i].charAt(1)=='D'||lines[i].charAt(1)=='.') {
                boolean decodingSupported = false;
                boolean encodingSupported = false;
                CodecType codecType;
                if (lines[i].charAt(1) == 'D') decodingSupported = true;
                if (lines[i].charAt(2) == 'E') encodingSupported = true;
                // Any type letter other than 'V' is recorded as AUDIO.
                if (lines[i].charAt(3) == 'V') {
                    codecType = CodecType.VIDEO;
                } else {
                    codecType = CodecType.AUDIO;
                }
                String shortedString = lines[i].substring(8);
                String codecName = shortedString.substring(0, shortedString.indexOf(" "));
                // The rest of the line after the name, trimmed, is stored as the encoder name.
                String encoderName = shortedString.substring(codecName.length()).trim();

                codecMap.put(codecName, new CodecInfo(codecName, encoderName, codecType, decodingSupported, encodingSupported));
            }
        }
    }

    /**
     * Splits the command on single spaces and runs it with the configured ffmpeg path as the
     * executable. It collects only standard output, line by line with "\r\n" appended. Runtime and
     * I/O failures are logged and whatever was read so far is returned, while an interrupt is
     * rethrown wrapped in RuntimeException.
     */
    private static String performCommand(String command){
        String answer = "";
        String[] commandParts = command.split(" ");
        String[] processCommand = new String[commandParts.length+1];
        processCommand[0] = ffmpegPath;
        System.arraycopy(commandParts, 0, processCommand, 1, commandParts.length);
        ProcessBuilder processBuilder = new ProcessBuilder(processCommand);
        try{
            Process ffmpegTestProcess = processBuilder.start();
            InputStream inputStream = ffmpegTestProcess.getInputStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
            String  response;
            while ((response = reader.readLine()) != null) {
                answer+=response+"\r\n";
            }
            ffmpegTestProcess.waitFor();
        }catch (RuntimeException rx){
            logger.error("FFMPEG RuntimeException: "+rx.getMessage());
        }catch (IOException ix){
            logger.error("FFMPEG IOException: "+ix.getMessage());
        }catch (InterruptedException ix){
            throw new RuntimeException(ix);
        }
        return answer;
    }

    public static void registerFFMPEGTask(FFMPEGUnit ffmpegUnit){
        ffmpegTasks.add(ffmpegUnit);
    }

    public static void unregisterFFMPEGTask(FFMPEGUnit ffmpegUnit){
        ffmpegTasks.remove(ffmpegUnit);
    }

    public static String getFFMPEGPath(){
        return ffmpegPath;
    }

    /**
     * Returns the live shared list itself, not a copy.
     */
    public static CopyOnWriteArrayList<FFMPEGUnit> getTasks(){
        return ffmpegTasks;
    }

    /**
     * Linear scan that returns the first unit with the given ID, or null when none matches.
     */
    public static FFMPEGUnit getTaskByID(int taskID){
        FFMPEGUnit task = null;

        for (int i = 0; i < ffmpegTasks.size(); i++) {
            if(ffmpegTasks.get(i).getID() == taskID){
                task = ffmpegTasks.get(i);
                break;
            }
        }

        return task;
    }

    public static boolean getIfEnabled(){
        return isEnabled;
    }

    public static boolean getIfInitialized(){
        return isInitialized;
    }
}
