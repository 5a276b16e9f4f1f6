package nl.garrivan.core;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Checks dependencies between classes.
 *
 */
public final class DependencyChecker {

	/**
	 * Thrown when the classes depend on each other in a circle.
	 */
	public final static class CircularDependencyException extends RuntimeException {

		private final List<Class<?>> circularDependencies;

		CircularDependencyException(final String msg, final List<Class<?>> circularDependencies) {
			super(msg);
			this.circularDependencies = circularDependencies;
		}

		public List<Class<?>> getCircularDependencies() {
			return this.circularDependencies;
		}
	}

	private DependencyChecker() {
		// avoid instantiation
	}

	/**
	 * Changes the list of classes by ordering the classes so the order is guaranteed that a class comes after all the
	 * other classes on which it depends.
	 * 
	 * @param classes the list of classes to order by dependency, changed in-place.
	 * @param <T> the type
	 */
	public static <T> void orderByDependency(final List<Class<? extends T>> classes) {
		// Works in place: while the class at index depends on a later class, that class is moved
		// in front of it, and index only advances once nothing later is a dependency. Example: [A,
		// B] with A depending on B becomes [B, A].
		int index = 0;
		List<Class<?>> circularDepCheckList = new ArrayList<>();
		while (index != classes.size()) {
			final Class<?> clazz = classes.get(index);
			int indexDependency = 0;
			for (int index2 = index + 1; index2 != classes.size(); index2++) {
				if (dependsOn(clazz, classes.get(index2))) {
					indexDependency = index2;
				}
			}
			// Zero can mean "none found" because index2 starts at index + 1, so a found dependency
			// is always at 1 or higher.
			if (indexDependency == 0) {
				index++;
				// The check list only holds classes displaced at the current index since it last
				// advanced.
				circularDepCheckList.clear();
			} else {
				// If a class comes back to this index after being displaced here, the moves have
				// gone round a cycle.
				int pos = circularDepCheckList.indexOf(clazz);
				if (pos > -1) {
					throwError(clazz, circularDepCheckList.subList(pos, circularDepCheckList.size()));
				}
				circularDepCheckList.add(clazz);
				// The last matching dependency is moved to index and clazz shifts one to the
				// right; the moved class is checked next at the same index.
				classes.add(index, classes.remove(indexDependency));
			}
		}
	}

	private static void throwError(final Class<?> clazz, final List<Class<?>> circular) {
		StringBuilder sb = new StringBuilder();
		for (Class<?> c : circular) {
			sb.append(c.getSimpleName()).append("->");
		}
		sb.append(clazz.getSimpleName());
		// The message lists the cycle ending with the class that closed it, for example "A->B->A".
		throw new CircularDependencyException("There is a circular dependency with these classes: " + sb, circular);
	}

	/**
	 * returns if classes a depends on class b This uses reflections and searches the fields of the class for the
	 * dependency on target.
	 * 
	 * The super-classes are also visited.
	 *
	 * @param clazz the class to be visited
	 * @param targetClass the target class.
	 * @return dependent
	 */
	public static boolean dependsOn(final Class<?> clazz, final Class<?> targetClass) {
		return dependsOn(clazz, targetClass, new HashSet<>());
	}

	private static boolean dependsOn(final Class<?> clazz, final Class<?> targetClass, final Set<Class<?>> visited) {
		// A class never depends on itself here, so self-referencing fields do not count.
		if (clazz.equals(targetClass)) {
			// circular dependency!!! this is being detectted in another check.
			return false;
		}
		// A subclass or implementation of the target counts as depending on it.
		if (targetClass.isAssignableFrom(clazz)) {
			// it's a implemented interface, assume a dependency.
			return true;
		}
		// A class already visited in this search adds nothing, so classes whose generic fields
		// refer to each other do not recurse endlessly.
		if (!visited.add(clazz)) {
			return false;
		}
		for (final Field field : clazz.getDeclaredFields()) {
			// check the field type and its generic type arguments
			if (fieldDependsOn(clazz, field, targetClass, visited)) {
				return true;
			}
		}
		// visit the superclasses of clazz...
		final Class<?> superClass = clazz.getSuperclass();
		if (superClass != null) {
			// Walks up until Object, whose superclass is null.
			return dependsOn(superClass, targetClass, visited);
		}
		return false;
	}

	private static boolean fieldDependsOn(final Class<?> clazz, final Field field, final Class<?> targetClass,
			final Set<Class<?>> visited) {
		if (isTransient(field)) {
			return false;
		}
		if (targetClass.isAssignableFrom(field.getType())) {
			return true;
		}
		final Type type = field.getGenericType();
		if (type instanceof ParameterizedType) {
			ParameterizedType pt = (ParameterizedType) type;
			for (Type ta : pt.getActualTypeArguments()) {
				// Only plain class arguments are inspected; wildcards, type variables and nested
				// generics such as List<List<X>> are not.
				if (ta instanceof Class) {
					Class<?> typeClass = (Class<?>) ta;
					// Arguments equal to the declaring class are skipped, so a field like
					// List<Node> in Node does not recurse into Node again.
					if (!typeClass.equals(clazz)) {
						if (typeClass.equals(targetClass)) {
							return true;
						}
						if (dependsOn(typeClass, targetClass, visited)) {
							return true;
						}
					}
				}
			}
		}
		return false;
	}

	/**
	 * checks for transient fields.
	 * 
	 * @param field the field to be checked
	 * @return true if the field is transient.
	 */
	private static boolean isTransient(final Field field) {
		for (final Annotation annot : field.getAnnotations()) {
			// Any annotation whose name contains "Transient", from any package, marks the field;
			// the Java transient modifier itself is not checked.
			if (annot.annotationType().getName().contains("Transient")) {
				return true;
			}
		}
		return false;
	}
}
