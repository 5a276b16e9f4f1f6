/*
 * Tests the reflection helpers in ClassUtil against a three-level class chain: collecting fields
 * across superclasses, listing the superclass chain, and formatting a method name.
 */
package nl.garrivan.core.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class ClassUtilTest {

    static class Base {
        int base;
    }

    static class Middle extends Base {
        int middle;
    }

    class Inner extends Middle {
        // an inner class holds a synthetic field for its outer instance
        int inner;

        void run() {
        }
    }

    @Test
    void declaredFieldsSkipSyntheticOnes() {
        List<String> names = ClassUtil.getAllDeclaredFields(Inner.class).stream().map(Field::getName)
            .collect(Collectors.toList());
        // Fields come subclass first, and the outer-instance reference is absent.
        assertEquals(Arrays.asList("inner", "middle", "base"), names);
    }

    @Test
    void extendedClassesStopAtTheLimit() {
        // The stop class is itself included; with no stop class the chain runs up to Object.
        assertEquals(Arrays.asList(Inner.class, Middle.class), ClassUtil.getAllExtendedClasses(Inner.class, Middle.class));
        assertEquals(Arrays.asList(Middle.class, Base.class, Object.class), ClassUtil.getAllExtendedClasses(Middle.class));
    }

    @Test
    void simpleClassMethodName() throws NoSuchMethodException {
        // The simple name is used, without the enclosing test class prefix.
        assertEquals("Inner.run", ClassUtil.getSimpleClassMethodName(Inner.class.getDeclaredMethod("run")));
    }
}
