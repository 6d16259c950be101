package com.nordara.storm.cloud;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Calls CloudService.cleanOldResources every 60000 ms (one minute) on its own named thread.
 */
public class CleanOldResourcesTask  implements Runnable {
    private static Logger logger;
    public final static int SLEEP_TIME = 60000;

    @Override
    public void run() {
        logger = LogManager.getLogger(CleanOldResourcesTask.class);
        Thread.currentThread().setName("Cloud-CleanOldResourcesTask");
        // A failed cleanup is logged and the task still waits for the next run. An interrupt during
        // the sleep ends the task.
        while (true){
            try {
                CloudService.cleanOldResources();
            }catch (Exception e){
                logger.error("Exception on cleaning old resources: ", e);
            }
            try {
                Thread.sleep(SLEEP_TIME);
            }catch (InterruptedException e){
                return;
            }
        }
    }
}
