package nl.garrivan.core.collection;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Creates an iterable from an enumeration. The implementation guarantees that only one Iterator can be requested.
 * 
 * <p>Note that a null enumeration in the construction does not cause any problems as long as the iterator is not
 * used, <em>but</em> the hasNext() and next() methods work and simply return false/thrown an exception, respectively.
 * 
 * @param <T> the type enumerated.
 */
@Deprecated
public final class IterableEnumeration<T> implements Iterable<T> {

	private final Enumeration<T> en;
	/**
	 * Guarded by the synchronized iterator(); an enumeration can only be walked once, so only one
	 * iterator is handed out.
	 */
	private boolean iteratorReturned = false;

	/**
	 * @param en the enumeration to iterate over, may be null.
	 */
	public IterableEnumeration(final Enumeration<T> en) {
		this.en = en;
	}

	@Override
	public synchronized Iterator<T> iterator() throws IllegalStateException {
		if (this.iteratorReturned) {
			throw new IllegalStateException("IterableEnumeration.iterator() can only be called once.");
		}
		this.iteratorReturned = true;
		return new Iterator<T>() {

			@Override
			public boolean hasNext() {
				// A null enumeration behaves as an empty one.
				return ((en != null) && en.hasMoreElements());
			}

			@Override
			public T next() {
				if (en == null) {
					throw new NoSuchElementException("Null-enumeration");
				}
				return en.nextElement();
			}

			@Override
			public void remove() {
				// Enumeration offers no removal.
				throw new UnsupportedOperationException();
			}

		};
	}

	/**
	 * Creates an iterable for an Enumeration.
	 * 
	 * @param <T>
	 *            the type iterated over.
	 * @param en
	 *            the enumeration
	 * @return an iterable.
	 */
	public static <T> Iterable<T> make(final Enumeration<T> en) {
		// The result works in one for-each loop only; a second loop throws IllegalStateException.
		return new IterableEnumeration<T>(en);
	}
}
