package nl.garrivan.core.softwarebus;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a method as subscribing to a publishable type. When data is pushed to the {@link
 * SoftwareBus}, this method will be called. Annotated methods must adhere to the following
 * criteria:
 * <pre>
 *  - Public.
 *  - Return type must be void.
 *  - Have exactly one parameter of a subclass of {@link IPublishable}.
 *  - Have no checked exceptions.
 * </pre>
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Subscribe {
}
