package nl.garrivan.core.collection;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;

import nl.garrivan.core.util.Predicates;

/**
 * A list type that lets you specify a Predicate that the elements in the list have to obey. The elements are added
 * after checking with the predicate.
 * 
 * Note: the list is not synchronized.
 *
 * @param <E> the element type of the list.
 */
public final class FilteredList<E> extends AbstractList<E> {
    /**
     * All storage and mutation go through this list; the predicate is only checked on add and set.
     */
    private final ArrayList<E> delegate = new ArrayList<>();
    private final Predicate<E> predicate;

    /**
     * Constructor for a FilteredList with the given predicate. The predicate specifies what elements can be added to
     * the list.
     * 
     * @param predicate the predicate for testing if an element is valid.
     */
    public FilteredList(final Predicate<E> predicate) {
        this.predicate = predicate;
    }

    /** {@inheritDoc} */
    @Override
    public boolean add(final E element) {
        // Rejected elements are dropped without an exception; false is the only signal.
        if (predicate.test(element)) {
            return delegate.add(element);
        }
        return false;
    }

    /** {@inheritDoc} */
    @Override
    public void add(final int index, final E element) {
        // The result is discarded, so an element inserted at an index is silently ignored if
        // rejected.
        doAdd(index, element);
    }

    private boolean doAdd(final int index, final E element) {
        if (predicate.test(element)) {
            delegate.add(index, element);
            return true;
        }
        return false;
    }

    /** {@inheritDoc} */
    @Override
    public boolean addAll(final Collection<? extends E> c) {
        // Capacity is reserved for every element, even if some are rejected. Each element goes
        // through add, so with unique() duplicates within c are rejected too.
        delegate.ensureCapacity(this.size() + c.size());
        int numAdded = 0;
        for (final E element : c) {
            if (add(element)) {
                numAdded++;
            }
        }
        return numAdded != 0;
    }

    /** {@inheritDoc} */
    @Override
    public boolean addAll(final int index, final Collection<? extends E> c) {
        delegate.ensureCapacity(this.size() + c.size());
        int numAdded = 0;
        for (final E element : c) {
            // Offsetting by numAdded keeps the accepted elements in input order, each after the
            // previous one.
            if (doAdd(index + numAdded, element)) {
                numAdded++;
            }
        }
        return numAdded != 0;
    }

    /** {@inheritDoc} */
    @Override
    public E set(final int index, final E element) {
        // Returns null on rejection, the same as replacing a null element.
        if (predicate.test(element)) {
            return delegate.set(index, element);
        }
        return null;
    }

    /** {@inheritDoc} */
    @Override
    public E get(final int index) {
        return delegate.get(index);
    }

    /** {@inheritDoc} */
    @Override
    public int size() {
        return delegate.size();
    }

    /** {@inheritDoc} */
    @Override
    public E remove(final int index) {
        return delegate.remove(index);
    }

    /** {@inheritDoc} */
    @Override
    public boolean removeAll(final Collection<?> c) {
        return delegate.removeAll(c);
    }

    /** {@inheritDoc} */
    @Override
    public int hashCode() {
        // Element-wise from AbstractList, so this equals any List with the same elements in the
        // same order.
        return super.hashCode();
    }

    /** {@inheritDoc} */
    @Override
    public boolean equals(final Object obj) {
        return super.equals(obj);
    }

    /**
     * Not supported.
     * 
     * @param operator n/a
     * @throws UnsupportedOperationException always.
     */
    @Override
    public void replaceAll(final UnaryOperator<E> operator) {
        throw new UnsupportedOperationException();
    }

    /**
     * Not supported.
     * 
     * @param fromIndex n/a
     * @param toIndex n/a
     * @return n/a.
     * @throws UnsupportedOperationException always.
     */
    @Override
    public List<E> subList(final int fromIndex, final int toIndex) {
        throw new UnsupportedOperationException();
    }

    /**
     * Lets you specify a predicate for a FilteredList of unique elements.
     * 
     * @param <E> the element type.
     * @param predicate the predicate
     * @return a FilteredList filtering unique elements.
     */
    public static <E> FilteredList<E> unique(final Predicate<E> predicate) {
        // the not-present check needs the list itself, so it is set after construction
        NotPresentPredicate<E> notPresentPredicate = new NotPresentPredicate<>();
        // The not-present check comes first, so the user predicate only sees elements not already
        // in the list. Each add scans the whole list.
        FilteredList<E> filteredList = new FilteredList<>(notPresentPredicate.and(predicate));
        // Must be set before any add, or the not-present check has no collection to test against.
        notPresentPredicate.setDelegate(filteredList);
        return filteredList;
    }

    /**
     * Keeps all the elements unique.
     * 
     * @param <E> the element type.
     * @return a FilteredList filtering unique elements.
     */
    public static <E> FilteredList<E> unique() {
        return unique(Predicates.alwaysTrue());
    }

    /**
     * Convenience method to construct a FilteredList of elements that satisfy the predicate.
     * 
     * @param <E> the element type.
     * @param predicate the predicate the elements have to satisfy.
     * @param elements the elements to add, may be null.
     * @return a FilteredList with the accepted elements.
     */
    @SafeVarargs
    public static <E> FilteredList<E> create(final Predicate<E> predicate, final E... elements) {
        final FilteredList<E> result = new FilteredList<>(predicate);
        // A null array gives an empty list; null elements inside the array still go through the
        // predicate.
        if (elements != null) {
            result.addAll(Arrays.asList(elements));
        }
        return result;
    }
    
    private static final class NotPresentPredicate<T> implements Predicate<T> {
        private Collection<? extends T> collection;
        
        public void setDelegate(Collection<? extends T> delegate) {
            this.collection = delegate;
        }
        
        /** {@inheritDoc} */
        @Override
        public boolean test(T t) {
            // Uses equals, so equal but distinct objects count as present.
            return !this.collection.contains(t); 
        }
    }
}
