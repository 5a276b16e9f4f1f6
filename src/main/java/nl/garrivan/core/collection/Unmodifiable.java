package nl.garrivan.core.collection;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Operations on unmodifiable data structures.
 */
@Deprecated(since = "Java 11")
public final class Unmodifiable {

   private Unmodifiable() {
      // do not instantiate
   }

   /**
    * Gets an unmodifiable list containing the given elements.
    * 
    * 
    * @param elements the elements
    * @return the list
    * @param <T>
    *           the type of elements in the list
    */
   @SafeVarargs
   public static <T> List<T> asList(final T... elements) {
      // The array is cloned because Arrays.asList writes through to it, so later changes by the
      // caller would show in the list.
      return Collections.unmodifiableList(Arrays.asList(elements.clone()));
   }

   /**
    * Packs the input as unmodifiable set.
    * 
    * @param <T>
    *           the element type.
    * @param input
    *           the input
    * @return a set containing the elements of the input.
    */
   @SafeVarargs
   public static <T> Set<T> asSet(final T... input) {
      // No clone is needed because the elements are copied into a new HashSet; duplicates collapse
      // and order is not kept.
      return createSet(Arrays.asList(input));
   }

   public static <T> List<T> copy(final Collection<T> input) {
      // A snapshot: later changes to the input do not show in the result.
      return Collections.unmodifiableList(new ArrayList<>(input));
   }

   /**
    * The overload is picked by the static type, so a Set passed as a Collection gets a list copy
    * instead.
    */
   public static <T> Set<T> copy(final Set<T> input) {
      return createSet(input);
   }

   private static <T> Set<T> createSet(final Collection<T> input) {
      return Collections.unmodifiableSet(new HashSet<>(input));
   }

   /**
    * Filters the input for the given class.
    * 
    * @param <T>
    *           the type of elements in the list to be filtered.
    * @param <R>
    *           the subtype of the elements for filtering
    * @param input
    *           the collection
    * @param clazz
    *           the class of the elements to be filtered out of the input.
    * @return an unmodifiable list of the matching elements
    */
   public static <T, R extends T> Collection<R> filter(final Collection<? extends T> input, final Class<? extends R> clazz) {
      // Checks the runtime class, so subclass instances match too; input order is kept.
      final List<R> result = input.stream().filter(e -> clazz.isAssignableFrom(e.getClass())).map(clazz::cast).collect(java.util.stream.Collectors.toList());
      return Collections.unmodifiableList(result);
   }

   /**
    * Filters the input for the given class.
    * 
    * @param <T>
    *           the type of elements in the list to be filtered.
    * @param <R>
    *           the subtype of the elements for filtering
    * @param clazz
    *           the class of the elements to be filtered out of the input.
    * @param input
    *           the elements
    * @return an unmodifiable list of the matching elements
    */
   @SafeVarargs
   public static <T, R extends T> Collection<R> filter(final Class<? extends R> clazz, final T... input) {
      return Unmodifiable.filter(Arrays.asList(input), clazz);
   }
}
