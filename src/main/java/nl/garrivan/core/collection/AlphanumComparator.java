package nl.garrivan.core.collection;

import java.io.Serializable;
import java.util.Comparator;
import java.util.Locale;
import java.util.function.Function;

import javax.annotation.Nonnull;

/**
 * Natural compare: digit sequences are compared by their numeric value, other text by a string comparison.
 * 
 *
 * @param <T> the type to be compared. Doesn't need to be a {@link Comparable}
 */
public final class AlphanumComparator<T> implements Comparator<T>, Serializable {
    /**
     * The function used to convert the objects to strings.
     * 
     * 
     * @param <T> the type to be compared. 
     */
    @FunctionalInterface
    public static interface IToStringFunction<T> extends Function<T, String>, Serializable {
        /**
         * Only called with non-null input, because compare handles null objects before applying
         * it.
         */
        @Override
        public String apply(@Nonnull final T input);
    }

    /**
     * The function used to compare the non-numeric parts of the strings.
     */
    @FunctionalInterface
    public static interface IStringCompareFunction extends Comparator<String>, Serializable {
        @Override
        public int compare(final String first, final String second);
    }

    private static final class StringFunction implements IToStringFunction<String> {
        private final boolean ignoreCase;

        StringFunction(final boolean ignoreCase) {
            this.ignoreCase = ignoreCase;
        }

        @Override
        public String apply(final String input) {
            // Locale.ROOT keeps lowercasing independent of the default locale.
            return this.ignoreCase ? input.toLowerCase(Locale.ROOT) : input;
        }
    }

    private static final class FastCompare implements IStringCompareFunction {
        @Override
        public int compare(final String first, final String second) {
            // Compares UTF-16 code units, so uppercase letters sort before lowercase ones.
            return first.compareTo(second);
        }
    }

    private final IToStringFunction<T> toStringFunction;
    private final IStringCompareFunction compareFunction;

    /**
     * Constructor for type T. String-comparision.
     * 
     * @param toStringFunction the toString-function the objects
     */
    public AlphanumComparator(final IToStringFunction<T> toStringFunction) {
        this(toStringFunction, new FastCompare());
    }

    /**
     * Both functions must be serializable for the comparator to be; lambdas typed as these
     * interfaces are.
     */
    public AlphanumComparator(final IToStringFunction<T> toStringFunction, final IStringCompareFunction compareFunction) {
        this.toStringFunction = toStringFunction;
        this.compareFunction = compareFunction;
    }

    /**
     * Gets the comparator for strings.
     * 
     * @return the comparator
     */
    public static AlphanumComparator<String> forString() {
        return forType(new StringFunction(false));
    }

    /**
     * Gets the comparator for strings that ignores the case (difference)
     * 
     * @return the comparator
     */
    public static AlphanumComparator<String> forStringIgnoreCase() {
        return forType(new StringFunction(true));
    }

    public static <S> AlphanumComparator<S> forType(final IToStringFunction<S> toStringFunction) {
        return new AlphanumComparator<S>(toStringFunction);
    }

    @Override
    public int compare(final T object1, final T object2) {
        int result = 0;

        // Nulls sort first; two nulls are equal.
        if (object1 == null) {
            if (object2 != null) {
                result = -1;
            }
        } else if (object2 == null) {
            result = 1;
        } else {
            result = compareStrings(this.toStringFunction.apply(object1), this.toStringFunction.apply(object2));
        }
        return result;
    }

    private int compareStrings(final String s1, final String s2) {
        int result = 0;

        // The toString function may return null; such strings sort first, like null objects.
        if (s1 == null) {
            if (s2 != null) {
                result = -1;
            }
        } else if (s2 == null) {
            result = 1;
        } else {
            result = compareStringsNoNulls(s1, s2);
        }
        return result;
    }

    private int compareStringsNoNulls(final String s1, final String s2) {
        // setup a few convenience and interim variables that will speed up the code
        int thisMarker = 0;
        int thatMarker = 0;
        int s1Length = s1.length();
        int s2Length = s2.length();

        // start the loop.... first break the string into
        // chunks of characters. then we compare each chunk's characters, depending
        // on its type
        while (thisMarker < s1Length && thatMarker < s2Length) {
            String thisChunk = getChunk(s1, s1Length, thisMarker);
            thisMarker += thisChunk.length();

            String thatChunk = getChunk(s2, s2Length, thatMarker);
            thatMarker += thatChunk.length();

            // If both chunks contain numeric characters, sort them numerically
            int result = 0;
            // Chunks are never empty, since getChunk always takes at least one character. A digit
            // chunk against a text chunk goes to the compare function.
            if (Character.isDigit(thisChunk.charAt(0)) && Character.isDigit(thatChunk.charAt(0))) {
                // Simple chunk comparison by length.
                result = compareNumeric(thisChunk, thatChunk);
            } else {
                // If any character is not a digit, use the compare function
                result = this.compareFunction.compare(thisChunk, thatChunk);
            }

            if (result != 0) {
                return result;
            }
        }
        // All chunks compared so far were equal, so the shorter string is smaller: "a1" < "a1b".
        return s1Length - s2Length;
    }

    /**
     * Length of string is passed in for improved efficiency (only need to calculate it once) *
     */
    private static String getChunk(final String s, final int slength, final int marker) {
        StringBuilder chunk = new StringBuilder();
        int m = marker;
        // Requires marker < slength; the caller's loop guarantees it.
        char c = s.charAt(m);
        chunk.append(c);
        m++;
        if (Character.isDigit(c)) {
            while (m < slength) {
                c = s.charAt(m);
                if (!Character.isDigit(c)) {
                    break;
                }
                chunk.append(c);
                m++;
            }
        } else {
            while (m < slength) {
                c = s.charAt(m);
                if (Character.isDigit(c)) {
                    break;
                }
                chunk.append(c);
                m++;
            }
        }
        return chunk.toString();
    }

    /**
     * Compares two digit chunks: the shorter chunk is the smaller one, chunks of equal length are compared digit by
     * digit. Leading zeros count, so "3" < "03" < "003".
     */
    private static int compareNumeric(final String thisChunk, final String thatChunk) {
        int result;

        //simple comparison by length.
        int thisChunkLength = thisChunk.length();
        // Comparing by length before digits means digit runs of any length never overflow.
        // Example: "file2" vs "file10": "2" is shorter than "10", so "file2" comes first.
        result = thisChunkLength - thatChunk.length();
        // equal length: compare digit by digit
        if (result == 0) {
            for (int i = 0; i < thisChunkLength; i++) {
                // Subtracting chars works because equal-length digit chunks compare digit by digit
                // as code units.
                result = thisChunk.charAt(i) - thatChunk.charAt(i);
                if (result != 0) {
                    return result;
                }
            }
        }
        return result;
    }
}
