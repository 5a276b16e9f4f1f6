/*
 * Exercises the collection helpers through their public behaviour: ordering strings that contain
 * numbers, batching streams and collections, a map whose entries expire on a scheduler, a list
 * that turns elements away by predicate, a one-shot iterable over an enumeration, and unmodifiable
 * snapshots. Each test builds its own inputs, so the tests share no state. Only the expiring-map
 * test owns a thread, an executor that it shuts down in a finally block.
 */
package nl.garrivan.core.collection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

class CollectionTest {

    @Test
    void alphanumComparatorSortsNaturally() {
        // The expected order puts null first and "File1" before "file1". Digit runs compare as
        // numbers, so "file2" comes before "file10" even though the text "10" sorts before "2".
        List<String> names = new ArrayList<>(Arrays.asList("file10", null, "file2", "File1", "file1b", "file1"));
        names.sort(AlphanumComparator.forString());
        assertEquals(Arrays.asList(null, "File1", "file1", "file1b", "file2", "file10"), names);

        // Ignoring case, "FILE2" and "file10" differ in their digit runs 2 and 10, which compare
        // as numbers, so the result is negative.
        assertEquals(0, AlphanumComparator.forStringIgnoreCase().compare("FILE2", "file2"));
        assertTrue(AlphanumComparator.forStringIgnoreCase().compare("FILE2", "file10") < 0);

        // forType compares the strings the function makes, so 9 and 10 become "v9" and "v10" and
        // sort by their numbers; plain text order would put "v10" first.
        AlphanumComparator<Integer> byValue = AlphanumComparator.forType(i -> "v" + i);
        assertTrue(byValue.compare(9, 10) < 0);
    }

    @Test
    void partitionMakesBatchesOfAtMostN() {
        // The map is keyed by batch index from 0: five elements in batches of two give 0=[1,2],
        // 1=[3,4] and 2=[5], the last batch holding the remainder.
        Map<Integer, List<Integer>> batches = Stream.of(1, 2, 3, 4, 5).collect(Collectors.partition(2));
        assertEquals(Arrays.asList(1, 2), batches.get(0));
        assertEquals(Arrays.asList(5), batches.get(2));

        // The collection overload gives the batches without indices: three elements in twos give
        // [1,2] and [3].
        Collection<List<Integer>> fromCollection = Collectors.partition(Arrays.asList(1, 2, 3), 2);
        assertEquals(2, fromCollection.size());
        assertTrue(fromCollection.contains(Arrays.asList(3)));
    }

    @Test
    void expiringMapExpiresAndNotifies() throws InterruptedException {
        // One thread is enough here, and because each key has at most one pending task, the size
        // of the executor queue counts the pending expirations.
        ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1);
        try {
            BlockingQueue<String> expired = new LinkedBlockingQueue<>();
            // Entries live 300 ms after their last put, and the listener records key=value so the
            // test can see which value expired.
            ConcurrentExpiringMap<String, Integer> map = new ConcurrentExpiringMap<>(300, TimeUnit.MILLISECONDS,
                (key, value) -> expired.add(key + "=" + value), executor);

            map.put("a", 1);
            Thread.sleep(200);
            // put restarts the timer
            map.put("a", 2);
            // Only one task is queued after the second put, so the first was cancelled. A
            // remaining delay above 200 ms shows the timer started again at the second put, not at
            // the first one 200 ms earlier.
            assertEquals(1, executor.getQueue().size());
            assertTrue(((ScheduledFuture<?>) executor.getQueue().peek()).getDelay(TimeUnit.MILLISECONDS) > 200);
            // The listener reports the second value, 2, and the five-second poll gives the
            // scheduler thread time to run the expiry.
            assertEquals("a=2", expired.poll(5, TimeUnit.SECONDS));
            assertFalse(map.containsKey("a"));

            // remove and putWithoutExpiration cancel the timer
            map.put("b", 1);
            map.remove("b");
            map.put("c", 1);
            map.putWithoutExpiration("c", 3);
            // An empty queue shows that both remove and putWithoutExpiration cancelled the tasks
            // of the puts before them.
            assertTrue(executor.getQueue().isEmpty());
            assertEquals(3, map.get("c"));

            // a failed conditional replace keeps the timer
            map.put("d", 1);
            // The replace fails because the current value is 1, not 2, and the one task still
            // queued shows the failed call left the expiry of "d" in place.
            assertFalse(map.replace("d", 2, 3));
            assertEquals(1, executor.getQueue().size());
        } finally {
            // shutdownNow drops the pending task of "d", so no expiry runs after the test.
            executor.shutdownNow();
        }
        // A zero lifetime is rejected with IllegalArgumentException even though the executor is
        // already shut down at this point.
        assertThrows(IllegalArgumentException.class,
            () -> new ConcurrentExpiringMap<String, String>(0, TimeUnit.SECONDS, (k, v) -> { }, executor));
    }

    @Test
    void filteredListKeepsRejectedElementsOut() {
        // The predicate also applies to the initial elements, so "b1" never gets in.
        FilteredList<String> list = FilteredList.create(s -> s.startsWith("a"), "a1", "b1");
        assertEquals(Arrays.asList("a1"), list);
        // add returns false for a rejected element; the indexed add returns nothing. Both leave
        // the list unchanged.
        assertFalse(list.add("b2"));
        list.add(0, "b3");
        // addAll returns true because "a2" passed, while "b4" is dropped; the indexed addAll then
        // puts "a0" at the front and drops "b5".
        assertTrue(list.addAll(Arrays.asList("b4", "a2")));
        assertTrue(list.addAll(0, Arrays.asList("a0", "b5")));
        // A rejected set returns null instead of the old element and leaves "a0" at index 0.
        assertNull(list.set(0, "b6"));
        assertEquals(Arrays.asList("a0", "a1", "a2"), list);

        // unique() gives a list that turns away elements already present, so the second "x" and
        // the later "y" are dropped and the order of first insertion stays.
        FilteredList<String> unique = FilteredList.unique();
        unique.addAll(Arrays.asList("x", "y", "x"));
        assertFalse(unique.add("y"));
        assertEquals(Arrays.asList("x", "y"), unique);
    }

    @Test
    void iterableEnumerationIteratesOnce() {
        // make wraps the enumeration in an Iterable whose iterator can be taken only once, since
        // an enumeration cannot be restarted.
        Iterable<String> iterable = IterableEnumeration.make(Collections.enumeration(Arrays.asList("a", "b")));
        List<String> seen = new ArrayList<>();
        for (String s : iterable) {
            seen.add(s);
        }
        assertEquals(Arrays.asList("a", "b"), seen);
        // A second call to iterator throws rather than yielding an empty iteration.
        assertThrows(IllegalStateException.class, iterable::iterator);
    }

    @Test
    void unmodifiableGivesSnapshots() {
        String[] array = { "a", "b" };
        // asList copies the array, so the later write to array[0] does not show in the list.
        List<String> list = Unmodifiable.asList(array);
        array[0] = "z";
        assertEquals(Arrays.asList("a", "b"), list);
        assertThrows(UnsupportedOperationException.class, () -> list.add("c"));

        Set<String> set = Unmodifiable.asSet("a", "a", "b");
        assertEquals(new HashSet<>(Arrays.asList("a", "b")), set);
        assertThrows(UnsupportedOperationException.class, () -> set.add("c"));

        List<String> source = new ArrayList<>(Arrays.asList("a"));
        // copy takes a snapshot: the later add to source is not seen. The Set overload likewise
        // refuses changes.
        List<String> copy = Unmodifiable.copy(source);
        source.add("b");
        assertEquals(Arrays.asList("a"), copy);
        Set<String> setCopy = Unmodifiable.copy(new HashSet<>(source));
        assertThrows(UnsupportedOperationException.class, () -> setCopy.remove("a"));

        // filter keeps, in argument order, only the arguments that are instances of the class: the
        // Integer 1 and the Long 2 stay and the String goes.
        Collection<Number> numbers = Unmodifiable.filter(Number.class, 1, "a", 2L);
        assertEquals(Arrays.asList(1, 2L), new ArrayList<>(numbers));
    }
}
