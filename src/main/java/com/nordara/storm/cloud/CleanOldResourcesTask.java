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
        // Exceptions, interrupts included, are logged and the loop restarts at once without
        // sleeping.
        while (true){
            try {
                CloudService.cleanOldResources();
                Thread.sleep(SLEEP_TIME);
            }catch (Exception e){
                logger.error("Exception on cleaning old resources: ", e);
            }
        }
    }
}
