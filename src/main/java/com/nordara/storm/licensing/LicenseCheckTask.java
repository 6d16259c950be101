/*
 * A timer task whose every run asks LicenseManager for its current license connection; each new
 * instance is logged when it is created.
 */
package com.nordara.storm.licensing;

import java.util.TimerTask;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LicenseCheckTask extends TimerTask {

	private Logger logger = LogManager.getLogger(LicenseCheckTask.class);

	public LicenseCheckTask() {
		logger.info("Creating new LicenseCheckTask");
	}

	@Override
	public void run() {
		LicenseManager.getActiveLicenseConnection();
	}

}
