/*
 * Returns its argument typed as whatever the call site infers, with no runtime check.
 */
package nl.garrivan.core;

/**
 * Unchecked casts, for where the type is known but the compiler can't see it.
 */
public final class UnsafeCast {

	private UnsafeCast() {
		// Utility class
	}

	/**
	 * Casts an object to the type that the caller expects, without a check.
	 * 
	 * @param <T> the type to cast to.
	 * @param object the object.
	 * @return the same object.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T cast(final Object object) {
		// T is erased, so a wrong type fails only later, where the caller uses the result.
		return (T) object;
	}
}
