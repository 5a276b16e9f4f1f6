/*
 * Wraps one subscriber object with one validated method and an optional filter, and invokes that
 * method for the bus. The constructor accepts a method only if it takes exactly one parameter
 * assignable to IPublishable, so the later calls can read parameter zero and cast it without
 * further checks. Equality and hash cover the subscriber and the method, not the filter.
 */
package nl.garrivan.core.softwarebus;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Objects;

import nl.garrivan.core.UnsafeCast;

/**
 * Wraps the subscriber {@link Method}.
 */
final class SubscriberMethod {
    private final Object subscriber;
    private final IFilter filter;
    private final Method method;

    /**
     * Constructor. Validates the given {@link Method} is allowed by the bus.
     *
     * @param subscriber
     *            The object registering the subscription.
     * @param method
     *            The method to register.
     * @param filter
     *            The filter  if any or null.
     * @throws IllegalArgumentException
     *             If the subscriber method is invalid.
     */
    SubscriberMethod(final Object subscriber, final Method method, IFilter filter) throws IllegalArgumentException {
        // Only the count and type of the parameters are checked here; visibility, return type and
        // declared exceptions are not.
        final Class<?>[] paramTypes = method.getParameterTypes();
        if (paramTypes.length != 1) {
            final String msg = String.format("Subscriber method '%s(...)' in class %s does not an IPublishable as its argument.", method.getName(),
                subscriber.getClass().getName());
            throw new IllegalArgumentException(msg);
        }
        final Class<?> paramClass = paramTypes[0];
        if (!IPublishable.class.isAssignableFrom(paramClass)) {
            final String msg = String.format("Subscriber method '%s(%s)' in class %s does not an IPublishable as its argument.", method.getName(),
                paramClass.getSimpleName(), subscriber.getClass().getName());
            throw new IllegalArgumentException(msg);
        }

        this.subscriber = subscriber;
        this.method = method;
        this.filter = filter;
    }

    /** @return The type of {@link IPublishable} expected by this subscriber. */
    Class<? extends IPublishable> getPublishableClass() {
        // The constructor guaranteed one parameter assignable to IPublishable, so this unchecked
        // cast matches the declared return type.
        return UnsafeCast.cast(this.method.getParameterTypes()[0]);
    }

    boolean matchesFilter(final IPublishable publishable) {
        // A null filter accepts every publishable.
        return this.filter == null || this.filter.matches(publishable);
    }

    void invoke(final IPublishable publishable) throws IllegalArgumentException, IllegalAccessException, InvocationTargetException {
        // Method.invoke wraps any exception thrown by the subscriber in InvocationTargetException,
        // and throws IllegalAccessException when the method is not accessible from here, for
        // example a private one.
        this.method.invoke(this.subscriber, publishable);
    }

    @Override
    public String toString() {
        final String paramTypeName = this.method.getParameterTypes()[0].getSimpleName();
        // Example: an instance of a.B whose method onX takes Foo gives "a.B.onX(Foo)".
        return String.format("%s.%s(%s)", this.subscriber.getClass().getName(), this.method.getName(), paramTypeName);
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // The filter is left out, as in equals, so registering the same method again with another
        // filter counts as a duplicate.
        result = prime * result + ((this.subscriber == null) ? 0 : this.subscriber.hashCode());
        result = prime * result + ((this.method == null) ? 0 : this.method.hashCode());
        return result;
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == null || this.getClass() != obj.getClass()) {
            return false;
        }
        final SubscriberMethod other = (SubscriberMethod) obj;
        // deepEquals on non-array objects falls back to equals, so the subscriber's own equals
        // decides whether two wrappers match.
        return Objects.deepEquals(this.subscriber, other.subscriber) && Objects.deepEquals(this.method, other.method);
    }
}
