package nl.garrivan.core.util;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import nl.garrivan.core.UnsafeCast;

/**
 * Utility class for classes.
 */
public final class ClassUtil {

    private ClassUtil() {
    }

    /**
     * Retrieves all non synthetic fields of the class and all superclasses.
     * 
     * @param clazz
     *            class with all superclasses as a field
     * @return list of all non synthetic declared fields and all the fields from the superclasses.
     */
    public static List<Field> getAllDeclaredFields(final Class<?> clazz) {
        return getDeclaredFields(clazz, Predicates.alwaysTrue());
    }

    /**
     * Retrieve the non synthetic fields of the class and all superclasses, filtered by the predicate.
     * 
     * @param clazz
     *            the class whose declared fields to return
     * @param predicate
     *            predicate used to filter field data
     * @return list of filtered fields
     */
    public static List<Field> getDeclaredFields(final Class<?> clazz, Predicate<Field> predicate) {
        // Fields in class order: the given class's own fields first, then each superclass's fields,
        // up to and including Object.
        List<Field> fields = new ArrayList<>();
        for (Class<?> cls : getAllExtendedClasses(clazz)) {
            fields.addAll(Arrays.asList(cls.getDeclaredFields()));
        }
        // Synthetic fields are dropped before the caller's predicate runs, so the predicate never
        // sees them.
        Predicate<Field> isNotSynthetic = f -> !f.isSynthetic();
        return Collections.unmodifiableList(
                fields.stream().filter(isNotSynthetic.and(predicate)).collect(Collectors.toList()));
    }

    /**
     * Walks up to and including Object. For an interface the list holds only the given type, since
     * an interface's superclass is null.
     */
    public static List<Class<?>> getAllExtendedClasses(Class<?> clazz) {
        return getAllExtendedClasses(clazz, Object.class);
    }

    /**
     * Retrieves all superclasses from the given class, upto and including the limit class.
     *
     * @param clazz
     *            the class of which to get the superclasses
     * @param baseClazz
     *            the max super we're interested in, i.e. if we supply it the subclass of this class, we want to know it
     *            exactly
     * @return all recursive getSuperclass until baseClazz is reached or all of them if baseClazz cannot be reached
     */
    public static <T> List<Class<? extends T>> getAllExtendedClasses(Class<? extends T> clazz, Class<T> baseClazz) {
        List<Class<? extends T>> result = new ArrayList<>();

        // The given class itself is always the first element.
        for (Class<?> cls = clazz;
            cls != null;
            cls = cls.getSuperclass()) {
            result.add(UnsafeCast.cast(cls));
            // Identity check. baseClazz is added before the break, so it is included. If it is not
            // an ancestor, the walk runs on to the top of the hierarchy.
            if (cls == baseClazz) {
                break;
            }
        }

        return Collections.unmodifiableList(result);
    }

    /**
     * Get the {@code className.methodName} for the given {@link Method}.
     * <p>
     * Note: {@link Method#getName()} does not return the method name including the class. This is why this method is needed.
     *
     * @param method
     *            the method for which to create the simple class method name
     * @return the simple {@code className.methodName} for the given {@link Method}
     */
    public static String getSimpleClassMethodName(final Method method) {
        // A nested class gives only its own simple name, e.g. method run of Outer.Inner yields
        // "Inner.run".
        return getClassMethodName(method.getDeclaringClass().getSimpleName(), method.getName());
    }

    public static String getClassMethodName(String className, String methodName) {
        return className + "." + methodName;
    }
}
