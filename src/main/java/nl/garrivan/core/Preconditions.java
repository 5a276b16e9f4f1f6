/*
 * Guards method arguments: each check throws IllegalArgumentException when its condition is false
 * and returns quietly otherwise.
 */
package nl.garrivan.core;

/**
 * Checks of the arguments that a method is called with.
 */
public final class Preconditions {

	private Preconditions() {
		// Utility class
	}

	/**
	 * Checks an argument.
	 * 
	 * @param expression the condition that the argument must meet.
	 * @throws IllegalArgumentException if the expression is false.
	 */
	public static void checkArgument(final boolean expression) {
		if (!expression) {
			// No message is given, so getMessage of this exception returns null.
			throw new IllegalArgumentException();
		}
	}

	/**
	 * Checks an argument.
	 * 
	 * @param expression the condition that the argument must meet.
	 * @param message the message of the exception.
	 * @throws IllegalArgumentException if the expression is false.
	 */
	public static void checkArgument(final boolean expression, final String message) {
		if (!expression) {
			// The message is passed on as given, so a null message leaves the exception without
			// one.
			throw new IllegalArgumentException(message);
		}
	}
}
