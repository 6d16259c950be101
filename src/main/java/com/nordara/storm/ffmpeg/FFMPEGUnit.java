/*
 * Runs one ffmpeg process that reads a source pipeline and publishes a transcoded copy to a target
 * pipeline, both reached as RTMP URLs on this server. The constructor registers the unit as a
 * state listener on both pipelines and in FFMPEGManager, and starts at once if the source is
 * already published. Later, onStreamStatusUpdate drives start and shutdown. Each start rebuilds
 * the argument list in prepareCommand and launches run on a fresh thread, which spawns the process
 * plus two reader threads that feed its output into a bounded, drop-oldest queue. The volatile
 * isRunning flag is shared by these threads to prevent double starts and to stop the readers.
 */
package com.nordara.storm.ffmpeg;

import com.nordara.sockets.protocols.DataProtocol;
import com.nordara.storm.Config;
import com.nordara.storm.configs.TranscoderPresetItem;
import com.nordara.storm.configs.VHostSettings;
import com.nordara.storm.licensing.LicenseManager;
import com.nordara.storm.streaming.authorization.AuthMethod;
import com.nordara.storm.streaming.pipeline.IStreamPipeline;
import com.nordara.storm.streaming.pipeline.PipelineState;
import com.nordara.storm.streaming.pipeline.listeners.IStreamStateListener;
import com.nordara.utilities.time.TimeFormatter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 *
 * FFMPEGUnit class
 *
 *
 */

public class FFMPEGUnit implements IStreamStateListener, Runnable {

    private final static boolean DISABLED = false;

    /**
     * Shared across all units, so IDs are unique within the process and start at 1.
     */
    private static AtomicInteger lastTaskID = new AtomicInteger(0);
    private int id;
    private Process ffmpegProcess;
    private IStreamPipeline sourceStream;
    private IStreamPipeline targetStream;
    private TranscoderPresetItem presetItem;
    /**
     * Holds at most 1000 timestamped lines from both standard output and standard error; once
     * full, the oldest line is dropped for each new one.
     */
    private BlockingQueue<String> outputQueue;
    /**
     * Volatile because it is written by start, run, shutdown and the listener callback, and read
     * by the reader threads.
     */
    private volatile boolean isRunning = false;
    private Logger logger = LogManager.getLogger(FFMPEGUnit.class);

    private String command;
    private String[] commandArguments;
    private Thread executionThread;

    /**
     * If the licence limit is reached, nothing is assigned: id stays 0, the fields stay null, and
     * the unit is neither registered nor started.
     */
    public FFMPEGUnit(IStreamPipeline originalStream, IStreamPipeline targetStream, TranscoderPresetItem presetItem){
        if(isTranscodingAllowed()) {
            id = lastTaskID.incrementAndGet();
            sourceStream = originalStream;
            this.targetStream = targetStream;
            this.presetItem = presetItem;
            outputQueue = new LinkedBlockingQueue<String>(1000);
            logger.info("Transcoder ID: " + id + " for streamKey: " + originalStream.getStreamKey() + " has been created!");
            sourceStream.registerStateListener(this);
            this.targetStream.registerStateListener(this);
            FFMPEGManager.registerFFMPEGTask(this);
            // This thread is never started; start uses only its name and replaces it with a new
            // thread.
            executionThread = new Thread(this);
            executionThread.setName("FFMPEG Unit Thread: " + id);
            logger.info("Thread for: " + id + " has been created!");
            // Starts immediately only when the source is already PUBLISHED; otherwise it waits for
            // a state callback.
            if(sourceStream.getSource()!=null && sourceStream.getSource().getState().equals(PipelineState.PUBLISHED)){
                start();
            }
        }else{
            logger.warn("Max transcoding task has been reached!");
        }
    }

    /**
     * The source and target are told apart only by stream key: any pipeline whose key differs from
     * the source's is handled as the target.
     */
    @Override
    public void onStreamStatusUpdate(IStreamPipeline videoStream, PipelineState pipelineState) {
        if(videoStream.getStreamKey().equals(sourceStream.getStreamKey())){
            // Status updated for the source pipeline
            switch (pipelineState) {
                // Kills the process but keeps the listeners and registration, and clears isRunning
                // so a later PUBLISHED or NOT_PUBLISHED callback can start it again.
                case AWAITING:
                    if (ffmpegProcess != null) {
                        ffmpegProcess.destroy();
                    }
                    isRunning = false;
                    break;
                case CLOSED:
                case CLOSING:
                case TERMINATED:
                    shutdown();
                    break;
                case PUBLISHED:
                    start();
                    break;
                case NOT_PUBLISHED:
                    start();
                    break;
                default:
                    break;
            }
        }else{
            // Status updated for the target pipeline
            switch (pipelineState) {
                case CLOSED:
                case CLOSING:
                case TERMINATED:
                // HIBERNATED ends the unit only for the target; the source branch ignores it.
                case HIBERNATED:
                    shutdown();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Fills the configured template twice: in command, which is used only for the log line, and in
     * commandArguments, which run executes. Because the template is split on spaces before
     * substitution, a value that contains spaces still stays one argument. A missing placeholder
     * is logged and skipped. If no RTMP virtual host exists, the exception aborts all
     * substitution, so the arguments keep their raw placeholders.
     */
    public void prepareCommand(){
        command = Config.getTranscoderSettings().getFFMPEGCommand();
        commandArguments = command.split(" ");
        try {
            String sourceURL = createStreamAccessURL(sourceStream);
            String targetURL = createStreamAccessURL(targetStream);
            if(command.indexOf("${SOURCE_INPUT}")<0){
                logger.error("${SOURCE_INPUT} has not been found in the FFMPEG Command!");
            }else{
                command = command.replace("${SOURCE_INPUT}", sourceURL);
                replaceInArguments("${SOURCE_INPUT}", sourceURL);
            }

            if(command.indexOf("${STREAM_OUTPUT}")<0){
                logger.error("${STREAM_OUTPUT} has not been found in the FFMPEG Command!");
            }else{
                command = command.replace("${STREAM_OUTPUT}", targetURL);
                replaceInArguments("${STREAM_OUTPUT}", targetURL);
            }

            if(command.indexOf("${OUTPUT_WIDTH}")<0){
                logger.error("${OUTPUT_WIDTH} has not been found in the FFMPEG Command!");
            }else{
                command = command.replace("${OUTPUT_WIDTH}", String.valueOf(presetItem.getVideoWidth()));
                replaceInArguments("${OUTPUT_WIDTH}", String.valueOf(presetItem.getVideoWidth()));
            }

            if(command.indexOf("${OUTPUT_HEIGHT}")<0){
                logger.error("${OUTPUT_HEIGHT} has not been found in the FFMPEG Command!");
            }else{
                command = command.replace("${OUTPUT_HEIGHT}", String.valueOf(presetItem.getVideoHeight()));
                replaceInArguments("${OUTPUT_HEIGHT}", String.valueOf(presetItem.getVideoHeight()));
            }

            if(command.indexOf("${CPU_USAGE_PRESET}")<0){
                logger.error("${CPU_USAGE_PRESET} has not been found in the FFMPEG Command!");
            }else{
                command = command.replace("${CPU_USAGE_PRESET}", presetItem.getCPUUsagePreset());
                replaceInArguments("${CPU_USAGE_PRESET}", presetItem.getCPUUsagePreset());
            }

            if(command.indexOf("${TUNE}")<0){
                logger.error("${TUNE} has not been found in the FFMPEG Command!");
            }else{
                command = command.replace("${TUNE}", presetItem.getTune());
                replaceInArguments("${TUNE}", presetItem.getTune());
            }
        } catch (FFMPEGException e) {
            logger.error("FFMPEG Exception: "+e.getMessage());
        }

        // Stream passwords are masked before logging
        logger.warn("FFMPEG Command: "+command.replaceAll("password=[^/\\s]*", "password=****"));
    }

    /**
     * Replaces every occurrence in every argument, including placeholders that sit inside a larger
     * argument.
     */
    private void replaceInArguments(String placeholder, String value){
        for (int i = 0; i < commandArguments.length; i++) {
            commandArguments[i] = commandArguments[i].replace(placeholder, value);
        }
    }

    private String createStreamAccessURL(IStreamPipeline stream) throws FFMPEGException{
        String streamURL = "";
        ArrayList<VHostSettings> vHosts = Config.getVHostSettings();
        VHostSettings rtmpVHost = null;
        for (int i = 0; i < vHosts.size(); i++) {
            VHostSettings vHost = vHosts.get(i);
            DataProtocol[] protocols = vHost.getProtocols();
            for (int j = 0; j < protocols.length; j++) {
                if(protocols[j].equals(DataProtocol.RTMP)){
                    rtmpVHost = vHost;
                    break;
                }
            }
        }

        if(rtmpVHost!=null) {
            String rtmpHost = rtmpVHost.getHost();
            rtmpHost = rtmpHost.equals("*")?"localhost":rtmpHost;
            int rtmpPort = rtmpVHost.getPort();

            if(stream.getAuthData()==null || (stream.getAuthData()!=null && stream.getAuthData().getAuthMethod().equals(AuthMethod.NONE))){
                streamURL = "rtmp://"+rtmpHost+":"+rtmpPort+"/"+stream.getApplication().getName()+"/"+stream.getStreamKey();
            }else{
                streamURL = "rtmp://"+rtmpHost+":"+rtmpPort+"/"+stream.getApplication().getName()+"?username=" + stream.getAuthData().getUsername()+"&password="+stream.getAuthData().getPassword()+"/"+stream.getStreamKey();
            }
        }else{
            throw new FFMPEGException("No RTMP host enabeld");
        }

        return streamURL;
    }

    /**
     * The command is rebuilt on every start, so settings are read again each time. A thread runs
     * only once, so each start gets a new one.
     */
    public synchronized void start(){
        // isRunning is set before the command is prepared, and the method is synchronized, so
        // overlapping calls start at most one process.
        if(!isRunning) {
            isRunning = true;
            prepareCommand();
            // Depends on the constructor having created executionThread, whose name is carried
            // over to every new thread.
            executionThread = new Thread(this, executionThread.getName());
            executionThread.start();
        }
    }

    @Override
    public void run() {
        isRunning = true;
        // The configured ffmpeg path becomes the executable and the prepared arguments follow it.
        String[] processCommand = new String[commandArguments.length+1];
        processCommand[0] = FFMPEGManager.getFFMPEGPath();
        System.arraycopy(commandArguments, 0, processCommand, 1, commandArguments.length);
        ProcessBuilder processBuilder = new ProcessBuilder(processCommand);
        try{
            ffmpegProcess = processBuilder.start();

            // Create threads to process the output and error streams
            Thread outputThread = new Thread(() -> {
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                        ffmpegProcess.getInputStream()))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        // After shutdown or an AWAITING callback clears the flag, the reader stops
                        // at the next line it receives.
                        if(!isRunning){
                            break;
                        }
                        // Both readers lock the queue so that the take-then-put pair happens as
                        // one step and exactly one oldest line is dropped per new line once the
                        // queue holds 1000.
                        synchronized (outputQueue) {
                            if(outputQueue.remainingCapacity()==0){outputQueue.take();}
                            outputQueue.put(TimeFormatter.getCurrentFormattedTime()+" "+line);
                        }
                    }
                } catch (IOException | InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            });

            Thread errorThread = new Thread(() -> {
                try (BufferedReader errorReader = new BufferedReader(new InputStreamReader(
                        ffmpegProcess.getErrorStream()))) {
                    String line;
                    while ((line = errorReader.readLine()) != null) {
                        if(!isRunning){
                            break;
                        }
                        synchronized (outputQueue) {
                            if(outputQueue.remainingCapacity()==0){outputQueue.take();}
                            outputQueue.put(TimeFormatter.getCurrentFormattedTime()+" "+line);
                        }
                    }
                } catch (IOException | InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            });

            // Start the output and error threads
            outputThread.start();
            errorThread.start();

            // Wait for the stream readers and then for the FFMPEG process to finish
            outputThread.join();
            errorThread.join();
            int exitCode = ffmpegProcess.waitFor();
            logger.info("Exit code for FFMPEG task: "+exitCode);

        }catch (RuntimeException rx){
            // shutdown may set logger to null while this thread is still running, hence these
            // checks.
            if(logger!=null) {
                logger.error("FFMPEG RuntimeException: " + rx.getMessage());
            }
        }catch (IOException ix){
            if(logger!=null) {
                logger.error("FFMPEG IOException: " + ix.getMessage());
            }
        } catch (InterruptedException ix) {
            Thread.currentThread().interrupt();
            logger.error("FFMPEG InterruptedException: " + ix.getMessage());
        }
        // Cleared on every exit path so that a later start can launch a new process.
        isRunning = false;
    }

    public int getID() {
        return id;
    }

    public IStreamPipeline getSourceStream(){
        return sourceStream;
    }

    public IStreamPipeline getTargetStream(){
        return targetStream;
    }

    public boolean getIfAlive() {
        return ffmpegProcess!=null && ffmpegProcess.isAlive();
    }

    /**
     * Returns the live queue, which is null after shutdown.
     */
    public BlockingQueue<String> getOutputQueue(){
        return outputQueue;
    }

    /**
     * A limit of -1 means no limit. Otherwise it counts every registered unit, running or not:
     * with a limit of 2 and two units registered, it returns false.
     */
    private boolean isTranscodingAllowed(){
        int activeTranscodingTasks = FFMPEGManager.getTasks().size();
        int limit = LicenseManager.getMaxTranscodingTasks();
        if (limit == -1) { // infinite
            return true;
        } else {
            return activeTranscodingTasks < limit;
        }
    }

    /**
     * The flag is cleared first so the reader threads stop queuing before the process is destroyed
     * and the queue is cleared. Unregistering the listeners before dropping the pipeline
     * references stops later callbacks from reaching this unit. Afterwards the source, target,
     * logger and queue are all null.
     */
    public void shutdown() {
        logger.info("Shutting down FFMPEGUnit for stream: " + sourceStream.getStreamKey());
        isRunning = false;
        if (ffmpegProcess != null) {
            ffmpegProcess.destroy();
        }
        FFMPEGManager.unregisterFFMPEGTask(this);
        outputQueue.clear();
        sourceStream.unregisterStateListener(this);
        targetStream.unregisterStateListener(this);
        sourceStream = null;
        targetStream = null;
        logger = null;
        outputQueue = null;
    }
}
