/*
 * Keeps a registry from each publishable type to the subscriber methods that accept it, and every
 * non-private method runs under the instance lock. register and unregister scan a subscriber's
 * class hierarchy for @Subscribe methods, then add or remove them under their parameter type.
 * getSubscriberMethods(publishable) gathers every set whose key the published object's class can
 * be assigned to. The scan builds and validates every wrapper before the map changes, so one
 * invalid method aborts a registration without adding any partial entries.
 */
package nl.garrivan.core.softwarebus;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import nl.garrivan.core.Log;

import org.slf4j.Logger;

/** Handles the mapping of {@link IPublishable}s to subscriber methods. */
final class Subscribers {
    /** Global shared logger. */
    private static final Logger LOG = Log.getLogger();

    /** Maps publishable classes to subscriber methods. */
    private final Map<Class<? extends IPublishable>, Set<SubscriberMethod>> subscriberMap = //
        new HashMap<Class<? extends IPublishable>, Set<SubscriberMethod>>();

    synchronized void clear() {
        for (final Set<SubscriberMethod> subscriberSet : this.subscriberMap.values()) {
            for (final SubscriberMethod subscriber : subscriberSet) {
                LOG.warn("Removing subscription: {}.", subscriber);
            }
        }
        this.subscriberMap.clear();
    }

    synchronized void unregister(Object subscriber) {
        // A null filter is enough to find the registered entries, since equality ignores the
        // filter. Sets that become empty stay in the map.
        for (final SubscriberMethod subscriberMethod : getSubscriberMethods(subscriber, null)) {
            final Class<? extends IPublishable> publishableClass = subscriberMethod.getPublishableClass();
            if (!this.subscriberMap.containsKey(publishableClass)) {
                continue;
            }
            this.subscriberMap.get(publishableClass).remove(subscriberMethod);
        }
    }

    synchronized void register(Object subscriber, IFilter filter) {
        final Set<SubscriberMethod> methods = getSubscriberMethods(subscriber, filter);
        if (methods.isEmpty()) {
            LOG.warn("No subscribe methods found in subscriber class {}.", subscriber.getClass().getSimpleName());
        }
        for (final SubscriberMethod subscriberMethod : methods) {
            final Class<? extends IPublishable> publishableClass = subscriberMethod.getPublishableClass();
            if (!this.subscriberMap.containsKey(publishableClass)) {
                this.subscriberMap.put(publishableClass, new LinkedHashSet<SubscriberMethod>());
            }
            // add returns false for an equal entry, so the first registration's filter is kept.
            if (!this.subscriberMap.get(publishableClass).add(subscriberMethod)) {
                LOG.warn("Method {} already registered.", subscriberMethod);
            }
        }
    }

    synchronized List<SubscriberMethod> getSubscriberMethods(final IPublishable publishable) {
        final List<SubscriberMethod> result = new ArrayList<SubscriberMethod>();
        for (final Map.Entry<Class<? extends IPublishable>, Set<SubscriberMethod>> entry : this.subscriberMap.entrySet()) {
            final Class<? extends IPublishable> key = entry.getKey();
            // Supertypes match too: a method taking IPublishable receives every published object.
            // The result is a fresh list, so callers can invoke the methods after the lock is
            // released.
            if (key.isAssignableFrom(publishable.getClass())) {
                result.addAll(entry.getValue());
            }
        }
        return result;
    }

    private static Set<SubscriberMethod> getSubscriberMethods(Object subscriber, IFilter filter) throws IllegalArgumentException {
        final Set<SubscriberMethod> result = new HashSet<SubscriberMethod>();
        // Name and parameter types of the methods found so far, so that an overridden superclass
        // method is not registered beside its override, which reflection would call twice.
        final Set<List<Object>> signatures = new HashSet<List<Object>>();

        for (Class<? extends Object> clazz = subscriber.getClass(); clazz != null && clazz != Object.class; //
        clazz = clazz.getSuperclass()) {
            for (final Method method : clazz.getDeclaredMethods()) {
                // Subclasses are scanned first, so an override claims its signature before the
                // superclass method is seen. Only annotated methods record a signature, so an
                // annotated superclass method whose override lacks @Subscribe is still registered,
                // and invoke then dispatches to the override. Private methods are kept regardless,
                // since they cannot be overridden.
                if (method.getAnnotation(Subscribe.class) != null
                    && (signatures.add(Arrays.asList(method.getName(), Arrays.asList(method.getParameterTypes())))
                        || Modifier.isPrivate(method.getModifiers()))) {
                    result.add(new SubscriberMethod(subscriber, method, filter));
                }
            }
        }
        return result;
    }
}
