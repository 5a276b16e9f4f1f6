package nl.garrivan.core.collection;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collector;

/**
 * Commonly used collectors.
 */
public final class Collectors {

    private Collectors() {
        //private constructor
    }

    /**
     * Returns a collector that groups the elements in batches of at most <code>batchSize</code> elements, keyed by
     * batch number.
     *
     * @param batchSize the batch size as integer > 0
     * @param <T> the type of data
     * @return a collector into a map with batches
     */
    public static <T> Collector<T, ?, Map<Integer, List<T>>> partition(final int batchSize) {
        // The counter belongs to this collector instance, so reusing it for a second stream
        // continues the numbering.
        final AtomicInteger counter = new AtomicInteger();
        // Batch keys follow the order in which elements reach the classifier. Example with
        // batchSize 3: elements 0..6 get keys 0,0,0,1,1,1,2. A batchSize of 0 throws
        // ArithmeticException.
        return java.util.stream.Collectors.groupingBy(it -> counter.getAndIncrement() / batchSize);
    }

    /**
     * Returns a collection with batches of at most <code>batchSize</code> elements.
     *
     * @param values     the object to be partitioned
     * @param batchSize the batch size as integer > 0
     * @param <T> the type of data
     * @return a collection with batches
     */
    public static <T> Collection<List<T>> partition(final Collection<T> values, final int batchSize) {
        // The batches come from a map's values, so their order is not guaranteed.
        return values.stream().collect(partition(batchSize)).values();
    }
}
