/*
 * Static wrappers sending a message, or a throwable with its stack trace, to one log4j logger at
 * the caller's level.
 */
package gov.va.ccrs.helpers;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Purpose: To write log entries through log4j.
 */
public class LogHelper {
	
	private static final Logger _logger = Logger.getLogger(LogHelper.class);
	
	public static void Log(Level level, String message) {
		_logger.log(level, message);
	}
	
	public static void Log(Level level, Throwable ex) {
		_logger.log(level, ex.getMessage(), ex);
	}
}
