/*
 * Collapses the eight syslog severities onto five log4j levels, so 0, 1 and 2 become
 * indistinguishable, as do 5 and 6.
 */
package com.solralio.esb.custommediators.logger;

import org.apache.log4j.Level;

public class LevelBridge {

	/**
	 * Maps syslog severities (represented by an int) to log4j levels
	 */
	public static Level toLevel(int val) {
		switch (val) {
			case 0:
				return Level.FATAL;

			case 1:
				return Level.FATAL;

			case 2:
				return Level.FATAL;

			case 3:
				return Level.ERROR;

			case 4:
				return Level.WARN;

			case 5:
				return Level.INFO;

			case 6:
				return Level.INFO;

			case 7:
				return Level.DEBUG;

			// Any value outside 0 to 7, including a negative one, gets DEBUG, the same as 7.
			default:
				return Level.DEBUG;
		}
	}
}
