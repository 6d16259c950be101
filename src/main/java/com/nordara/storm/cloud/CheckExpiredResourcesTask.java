/*
 * Refreshes the cloud record of every cached stream by asking the cloud API for each stream key in
 * turn, then waits 60 seconds (SLEEP_TIME) before the next pass. It reads the shared map from
 * CloudService and writes each response back into that key's ResourceWrapper. The loop ends only
 * when its thread is interrupted during the sleep.
 */
package com.nordara.storm.cloud;

import com.nordara.storm.cloud.api.CloudApiService;
import com.nordara.storm.cloud.api.models.StreamResponse;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CheckExpiredResourcesTask implements Runnable {
    private static Logger logger;
    public final static int SLEEP_TIME = 60000;

    @Override
    public void run() {
        logger = LogManager.getLogger(CheckExpiredResourcesTask.class);
        Thread.currentThread().setName("Cloud-CheckExpiredResourcesTask");
        // A failed request is logged and the check goes on with the next key. An interrupt during
        // the sleep ends the task.
        while (true){
            try {
                // This is the live shared map, not a copy; its entry iteration is weakly
                // consistent, so keys added or removed by other threads during a pass may or may
                // not be visited.
                ConcurrentHashMap<String, ResourceWrapper> resources = CloudService.getResources();
                for (Map.Entry<String, ResourceWrapper> cloudStream: resources.entrySet()){
                    try {
                        CloudApiService apiService = CloudService.getCloudApiService();
                        StreamResponse response = apiService.getStreamByKey(cloudStream.getKey());
                        // Only the cloud part is replaced; each successful refresh also resets the
                        // wrapper's lastUpdate.
                        cloudStream.getValue().updateResource(response.getCloud());
                    }catch (Exception e){
                        logger.error("Exception on checking resource: " + cloudStream.getKey(), e);
                    }
                }
                Thread.sleep(SLEEP_TIME);
            }catch (InterruptedException e){
                return;
            }catch (Exception e){
                logger.error("Exception on cleaning old resources: ", e);
            }
        }
    }
}
