package com.solralio.esb.custommediators.splunklogger;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class will send the log message to Splunk / Syslog and accepts
 * productline json data/message (already populated) and log it as the info.
 */
public class IntegrationSplunkLogger {
	/**
	 * A distinct logger name lets log configuration route integration entries apart. Every entry
	 * is logged at info level.
	 */
	private static final Log log = LogFactory.getLog(IntegrationSplunkLogger.class);

	public static void log(String message) {

		log.info(message);
	}
	public static void log(SplunkLogDTO splunk) {

		String message = splunk.toJsonString();
		log.info(message);
	}
}
