package nl.garrivan.core.config;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation for Java Property entity documentation.
 * <p>
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface PropertyInterfaceDoc {
    
    /**
     * Array with description lines for this config file class.
     * 
     * @return the documentation.
     */
    String[] value();

}
