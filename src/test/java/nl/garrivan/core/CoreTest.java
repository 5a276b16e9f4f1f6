/*
 * Tests dependency ordering, the Dutch formats and package annotations against small fixture
 * types. The fixtures are a service interface with its implementation, a class hierarchy, holders
 * that refer to other classes through plain, generic and marked fields, and pairs of classes that
 * refer to each other. The assertions pin down which links count as dependencies, how a cycle is
 * reported, and which packages carry Documentation.
 */
package nl.garrivan.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import nl.garrivan.core.config.PropertyHelper;
import nl.garrivan.core.security.tls.SecureContext;
import nl.garrivan.core.softwarebus.SoftwareBus;

class CoreTest {

	@Retention(RetentionPolicy.RUNTIME)
	@interface Marked {
	}

	@Retention(RetentionPolicy.RUNTIME)
	@interface MyTransient {
	}

	interface Service {
	}

	static class Base {
	}

	static class ServiceImpl implements Service {
	}

	static class Sub extends Base {
	}

	static class Holder {
		/**
		 * Marked has runtime retention so reflection can see it; through this field Holder depends
		 * on Base.
		 */
		@Marked
		Base base;
	}

	static class ListHolder {
		List<Sub> subs;
	}

	static class Skipped {
		/**
		 * transientFieldsAreNoDependency expects this field not to count, so Skipped does not
		 * depend on Holder.
		 */
		@MyTransient
		Holder holder;
	}

	static class X {
		/**
		 * X and Y point at each other directly, forming the cycle that circularDependencyIsNamed
		 * expects to see as X->Y->X.
		 */
		Y y;
	}

	static class Y {
		X x;
	}

	static class Parent {
		/**
		 * Parent and Child meet only through List type arguments. The test expects the search to
		 * stop rather than loop.
		 */
		List<Child> children;
	}

	static class Child {
		List<Parent> parents;
	}

	@Test
	void orderByDependencyPutsDependenciesFirst() {
		List<Class<?>> classes = new ArrayList<>(
				Arrays.asList(ListHolder.class, Holder.class, ServiceImpl.class, Sub.class, Base.class, Service.class));
		// The list is reordered in place and then read back; the size check shows nothing is added
		// or dropped.
		DependencyChecker.orderByDependency(classes);
		// field, generic field argument, superclass and implemented type
		assertTrue(classes.indexOf(Base.class) < classes.indexOf(Holder.class));
		assertTrue(classes.indexOf(Sub.class) < classes.indexOf(ListHolder.class));
		assertTrue(classes.indexOf(Base.class) < classes.indexOf(Sub.class));
		assertTrue(classes.indexOf(Service.class) < classes.indexOf(ServiceImpl.class));
		assertEquals(6, classes.size());
	}

	@Test
	void transientFieldsAreNoDependency() {
		assertTrue(DependencyChecker.dependsOn(Holder.class, Base.class));
		assertEquals(false, DependencyChecker.dependsOn(Skipped.class, Holder.class));
		// generic fields that refer to each other end the search
		assertTrue(DependencyChecker.dependsOn(Parent.class, Child.class));
		assertEquals(false, DependencyChecker.dependsOn(Parent.class, Base.class));
	}

	@Test
	void circularDependencyIsNamed() {
		List<Class<?>> classes = new ArrayList<>(Arrays.asList(X.class, Y.class));
		DependencyChecker.CircularDependencyException e = assertThrows(
				DependencyChecker.CircularDependencyException.class, () -> DependencyChecker.orderByDependency(classes));
		// endsWith allows any text before the cycle path, and the message doubles as the failure
		// text.
		assertTrue(e.getMessage().endsWith("X->Y->X"), e.getMessage());
	}

	@Test
	void dutchFormatsAndParses() {
		LocalDateTime dateTime = LocalDateTime.of(2019, 1, 14, 9, 0, 1);
		assertEquals("14-1-2019", Dutch.DATE_FORMAT.format(dateTime));
		assertEquals("14-1-2019 9:00", Dutch.DATETIME_FORMAT.format(dateTime));
		assertEquals("14-1-2019 9:00:01", Dutch.DATETIMESECONDS_FORMAT.format(dateTime));
		assertEquals(LocalDate.of(2019, 1, 14), LocalDate.parse("14-1-2019", Dutch.DATE_FORMAT));
		// DATETIME_FORMAT has no seconds, so the parsed value has second zero.
		assertEquals(dateTime.withSecond(0), LocalDateTime.parse("14-1-2019 9:00", Dutch.DATETIME_FORMAT));
		assertEquals(dateTime, LocalDateTime.parse("14-1-2019 9:00:01", Dutch.DATETIMESECONDS_FORMAT));
		// the seconds are optional when parsing
		assertEquals(dateTime.withSecond(0), LocalDateTime.parse("14-1-2019 9:00", Dutch.DATETIMESECONDS_FORMAT));
	}

	@Test
	void documentedPackagesCarryTheAnnotation() {
		for (Class<?> clazz : Arrays.asList(PropertyHelper.class, SoftwareBus.class, SecureContext.class)) {
			// The class name is the failure message, naming the package that lacks the annotation.
			assertTrue(clazz.getPackage().isAnnotationPresent(Documentation.class), clazz.getName());
		}
		assertEquals(false, Dutch.class.getPackage().isAnnotationPresent(Documentation.class));
	}
}
