/*
 * Hands out SLF4J loggers named after whichever class calls getLogger, found with a stack walker.
 */
package nl.garrivan.core;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Gives the loggers of the classes.
 */
public final class Log {

	/**
	 * getCallerClass needs RETAIN_CLASS_REFERENCE and throws UnsupportedOperationException without
	 * it.
	 */
	private static final StackWalker WALKER = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE);

	private Log() {
		// Utility class
	}

	/**
	 * Gets the logger of the calling class.
	 * 
	 * @return the logger named after the class that calls this method.
	 */
	public static Logger getLogger() {
		return LoggerFactory.getLogger(WALKER.getCallerClass());
	}
}
