/*
 * Supplies a reusable predicate that accepts any input.
 */
package nl.garrivan.core.util;

import java.util.function.Predicate;

/**
 * Commonly used predicates.
 */
public final class Predicates {

    private Predicates() {
        // Utility class
    }

    /**
     * Gets a predicate that accepts everything.
     *
     * @param <T> the type tested.
     * @return the predicate.
     */
    public static <T> Predicate<T> alwaysTrue() {
        // The lambda ignores its argument, so null is accepted too.
        return t -> true;
    }
}
