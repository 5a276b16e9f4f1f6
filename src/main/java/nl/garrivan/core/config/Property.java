package nl.garrivan.core.config;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation for a method of a configuration interface: the method reads the Java Property of the same name.
 * <p>
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Property {

    /**
     * Array with description lines for this property.
     *
     * @return the documentation.
     */
    String[] doc() default {};

    /**
     * The value used when none is stored; for a map, its comma-separated sub-keys.
     *
     * @return the default value.
     */
    String defaultValue() default PropertyConfig.DEFAULT_NOT_SET;

    /**
     * An example value, written as the value of a new property file.
     *
     * @return the typical value.
     */
    String typicalValue() default PropertyConfig.DEFAULT_NOT_SET;

    /**
     * The documented minimum value.
     *
     * @return the minimum, empty if none.
     */
    String min() default ""; //$NON-NLS-1$

    /**
     * The documented maximum value.
     *
     * @return the maximum, empty if none.
     */
    String max() default ""; //$NON-NLS-1$

    /**
     * The key name of the property.
     *
     * @return the name, empty for the name of the method.
     */
    String name() default ""; //$NON-NLS-1$
}
