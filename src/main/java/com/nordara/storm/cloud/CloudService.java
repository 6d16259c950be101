/*
 * Keeps a process-wide cache of stream resources keyed by stream key and keeps it in step with the
 * cloud API. initialize must run first: it builds the API client, starts RabbitMQ, optionally
 * loads pull streams, and starts the refresh and cleanup threads. Wrappers enter the map through
 * getStream or fetchPublishedPullingStreams. The update and delete methods apply incoming changes
 * to cached wrappers, which notify their own listeners, and cleanOldResources drops entries that
 * are idle and unobserved. All state is static and shared across threads through the concurrent
 * map.
 */
package com.nordara.storm.cloud;

import com.nordara.storm.cloud.api.CloudApiService;
import com.nordara.storm.cloud.api.models.StreamListResponse;
import com.nordara.storm.cloud.api.models.StreamResponse;
import com.nordara.storm.cloud.exceptions.ResourceNotFoundException;
import com.nordara.storm.cloud.models.Cloud;
import com.nordara.storm.cloud.models.IPullListener;
import com.nordara.storm.cloud.models.PullResource;
import com.nordara.storm.cloud.models.Source;
import com.nordara.storm.cloud.models.Stream;
import com.nordara.storm.cloud.models.Target;
import com.nordara.storm.cloud.models.Theme;
import com.nordara.storm.cloud.rabbitmq.RabbitMQManager;
import com.nordara.storm.configs.app.CloudAPISettings;
import com.nordara.storm.configs.app.CloudMQTTSettings;
import com.nordara.storm.server.ReportingManager;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CloudService {
    /**
     * Set only by initialize; every API call in this class goes through it, so initialize must run
     * before getStream or fetchPublishedPullingStreams.
     */
    private static CloudApiService cloudApiService;
    /**
     * Holds one wrapper per stream key, shared by the background tasks, PullService and callers of
     * getStream.
     */
    private static ConcurrentHashMap<String, ResourceWrapper> resources = new ConcurrentHashMap<String, ResourceWrapper>();
    private static boolean isInitialized = false;
    private static Logger logger;
    private static ScheduledExecutorService executorService;
    private static ScheduledFuture<?> statTimer;

    /**
     * Equals 900,000 ms; cleanOldResources compares a wrapper's idle time against it.
     */
    public static final int CLEAN_RESOURCES_AFTER = 1000 * 60 * 15; // 15 minute

    public static void initialize(CloudAPISettings apiSettings, CloudMQTTSettings rabbitMQSettings) throws Exception, NoSuchAlgorithmException, KeyManagementException {
        initialize(apiSettings, rabbitMQSettings, null);
    }

    public static void initialize(CloudAPISettings apiSettings, CloudMQTTSettings rabbitMQSettings, IPullListener pullListener) throws Exception, NoSuchAlgorithmException, KeyManagementException {
        // The flag is set before any setup step, so repeat calls return at once.
        if(isInitialized){
            return;
        }
        isInitialized = true;
        logger = LogManager.getLogger(CloudService.class);
        logger.info("CloudService is being initialized (WIP)");

        String cloudAPIURL = (apiSettings.isSSL()? "https://": "http://") + apiSettings.getHostname() + ":" + apiSettings.getPort();
        cloudApiService = new CloudApiService(cloudAPIURL, apiSettings.getToken());

        RabbitMQManager.initialize(rabbitMQSettings);
        // PullService is started only when a listener is given; the two-argument overload passes
        // null.
        if(pullListener != null){
            PullService.initialize(pullListener);
        }
        CleanOldResourcesTask cleanTask = new CleanOldResourcesTask();
        CheckExpiredResourcesTask checkTask = new CheckExpiredResourcesTask();

        // Both tasks run on their own plain threads and loop until interrupted.
        new Thread(cleanTask).start();
        new Thread(checkTask).start();
        logger.info("CloudService has been initialized successfully!");
    }

    public static ConcurrentHashMap<String, ResourceWrapper> getResources(){
        return resources;
    }

    /**
     * Only drops the map entry by key; listeners are not told here.
     */
    public static void resourceDeleted(ResourceWrapper resourceWrapper){
        String streamKey = resourceWrapper.getStreamKey();
        resources.remove(streamKey);
    }

    public static ResourceWrapper getStream(String streamKey) throws Exception {

        // The API is called only on a miss. Returning null from the function stores nothing, so a
        // not-found or failed lookup returns null and the next call for that key tries the API
        // again. Not-found is silent; other failures are logged and reported at FATAL.
        return resources.computeIfAbsent(streamKey, k -> {
            try {
                StreamResponse response = cloudApiService.getStreamByKey(streamKey);
                return new ResourceWrapper(response.getCloud(), response.getStream(), streamKey);
            } catch (ResourceNotFoundException e) {
            }catch (Exception e){
                logger.error("Cloud Service Fatal API Error on stream request: "+streamKey+" {}", e.getMessage());
                ReportingManager.reportMessage(Level.FATAL, "Cloud API Request Error: "+streamKey+" details: "+e.getMessage());
            }
            return null;
        });
    }

    public static void cloudUpdated(Cloud cloud){
        for (Map.Entry<String, ResourceWrapper> entry : resources.entrySet()) {
            ResourceWrapper wrapper = entry.getValue();
            // Matches on cloud id, so every cached stream that belongs to the changed cloud gets
            // the new record.
            if (wrapper.getCloud().getCloudId().equals(cloud.getCloudId())){
                wrapper.updateResource(cloud);
            }
        }
    }

    public static ConcurrentHashMap<String, PullResource> fetchPublishedPullingStreams() throws Exception {
        StreamListResponse response = cloudApiService.getPublishedPullingStreams();
        ConcurrentHashMap<String, PullResource> pullResources = new ConcurrentHashMap<>();
        for (int i = 0; i < response.getList().size(); i++){
            StreamResponse streamResponse = response.getList().get(i);
            // A key already in the cache reuses its wrapper; otherwise a new wrapper is stored.
            // For example, three listed streams with one already cached give two new cache entries
            // and a returned map of three, all sharing wrappers with the cache.
            PullResource pullResource = new PullResource(resources.computeIfAbsent(streamResponse.getStream().getStreamKey(), k -> new ResourceWrapper(streamResponse.getCloud(), streamResponse.getStream(), streamResponse.getStream().getStreamKey())));
            pullResources.put(streamResponse.getStream().getStreamKey(), pullResource);
        }
        return pullResources;
    }

    public static void streamUpdated(Stream stream){
        ResourceWrapper wrapper = resources.get(stream.getStreamKey());
        if(wrapper != null) {
            wrapper.updateResource(stream);
        }
        // Forwarded whether or not the stream was cached, so PullService can pick up a newly
        // published pull stream.
        PullService.streamUpdated(stream);
    }

    /**
     * Notifies listeners, clears the wrapper's stream and drops the wrapper from the map.
     */
    public static void streamDeleted(String streamKey){
        ResourceWrapper wrapper = resources.get(streamKey);
        if(wrapper != null) {
            wrapper.removeResource(wrapper.getStream());
            resourceDeleted(wrapper);
        }
    }

    public static void sourceUpdated(Source source){
        for (Map.Entry<String, ResourceWrapper> entry : resources.entrySet()) {
            ResourceWrapper wrapper = entry.getValue();
            if(wrapper.getStream().getSource() != null) {
                // Returns after the first match in iteration order, so at most one wrapper takes
                // the new source.
                if(wrapper.getStream().getSource().getId().equals(source.getId())){
                    wrapper.updateResource(source);
                    return;
                }
            }
        }
    }

    public static void sourceDeleted(Integer sourceId){
        for (Map.Entry<String, ResourceWrapper> entry : resources.entrySet()) {
            ResourceWrapper wrapper = entry.getValue();
            if(wrapper.getStream().getSource() != null) {
                if(wrapper.getStream().getSource().getId().equals(sourceId)){
                    wrapper.removeResource(wrapper.getStream().getSource());
                    return;
                }
            }
        }
    }

    public static void targetUpdated(Target target){
        for (Map.Entry<String, ResourceWrapper> entry : resources.entrySet()) {
            ResourceWrapper wrapper = entry.getValue();
            // Holds the wrapper's monitor while scanning and replacing, so this method and
            // targetDeleted do not interleave on the same wrapper.
            synchronized (wrapper){
                if(wrapper.getStream().getTargets() != null) {
                    List<Target> targets = wrapper.getStream().getTargets();
                    for (int i = 0; i < targets.size(); i++){
                        // Like sourceUpdated, only the first wrapper whose stream lists this
                        // target id is updated.
                        if (targets.get(i).getId().equals(target.getId())){
                            wrapper.updateResource(target);
                            return;
                        }
                    }
                }
            }
        }
    }

    public static void targetDeleted(Integer targetId){
        for (Map.Entry<String, ResourceWrapper> entry : resources.entrySet()) {
            ResourceWrapper wrapper = entry.getValue();
            synchronized (wrapper){
                if(wrapper.getStream().getTargets() != null) {
                    List<Target> targets = wrapper.getStream().getTargets();
                    for (int i = 0; i < targets.size(); i++){
                        if (targets.get(i).getId().equals(targetId)){
                            wrapper.removeResource(targets.get(i));
                            return;
                        }
                    }
                }
            }
        }
    }

    public static void themeUpdated(Theme theme){
        for (Map.Entry<String, ResourceWrapper> entry : resources.entrySet()) {
            ResourceWrapper wrapper = entry.getValue();
            if(wrapper.getStream().getTheme() != null) {
                // No early return here: every wrapper using this theme is updated.
                if(wrapper.getStream().getTheme().getId().equals(theme.getId())){
                    wrapper.updateResource(theme);
                }
            }
        }
    }

    /**
     * Gives the new default theme to every wrapper whose stream has no theme id.
     */
    public static void themeNewDefault(Theme theme){
        for (Map.Entry<String, ResourceWrapper> entry : resources.entrySet()) {
            ResourceWrapper wrapper = entry.getValue();
            if(wrapper.getStream().getThemeId() == null) {
                wrapper.updateResource(theme);
            }
        }
    }

    public static void themeDeleted(Integer themeId, Theme newDefaultTheme){
        for (Map.Entry<String, ResourceWrapper> entry : resources.entrySet()) {
            ResourceWrapper wrapper = entry.getValue();
            if(wrapper.getStream().getTheme() != null) {
                if(wrapper.getStream().getTheme().getId().equals(themeId)){
                    // The theme is cleared first, then the new default, if any, is applied to the
                    // same wrapper.
                    wrapper.removeResource(wrapper.getStream().getTheme());
                    if(newDefaultTheme != null){
                        wrapper.updateResource(newDefaultTheme);
                    }
                }
            }
        }
    }

    public static CloudApiService getCloudApiService(){
        return cloudApiService;
    }

    public static void cleanOldResources(){
        long now = System.currentTimeMillis();
        for (ResourceWrapper wrapper: resources.values()){
            // Both idle time and an empty listener list are required. Example: lastUpdate 0 and
            // now 900,001 removes the entry; now 900,000 keeps it, since the test is strictly
            // greater.
            if (now - wrapper.getLastUpdate() > CLEAN_RESOURCES_AFTER && wrapper.getListeners().size() == 0){
                resourceDeleted(wrapper);
            }
        }
    }
}
