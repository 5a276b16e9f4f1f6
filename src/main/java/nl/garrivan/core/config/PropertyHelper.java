/*
 * Builds typed configurations. newConfigInstance wraps a Properties object in a PropertiesStore,
 * gives it to a top-level PropertyConfig with an empty prefix, and casts the resulting proxy to
 * the interface. Stores answer single-key lookups and list the key segments under a prefix, which
 * the handler needs for nested and map properties. getPropertyGetters lists the annotated methods
 * that an interface declares itself.
 */
package nl.garrivan.core.config;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Pattern;

/**
 * Creates typed configurations: instances of Java interfaces whose {@link Property} methods read {@link Properties}.
 */
public final class PropertyHelper {

    /**
     * Splits the default or typical value of a map property into its sub-keys.
     */
    public static final Pattern SUBKEY_SPLITTER = Pattern.compile("\\s*,\\s*"); //$NON-NLS-1$

    /**
     * Converts property values to a type that is not built in.
     *
     * @param <T> the type converted to.
     */
    public interface ICustomGetter<T> {

        /**
         * @param returnType the type of a property.
         * @return true if this getter converts to that type.
         */
        boolean isSupported(Class<?> returnType);

        /**
         * @return a regular expression that a value must match before it is converted, or null for none.
         */
        String getPattern();

        /**
         * Converts a value.
         *
         * @param value the stored value.
         * @param returnType the type of the property.
         * @return the converted value.
         */
        T convert(String value, Class<?> returnType);
    }

    /**
     * Holds the values of the properties.
     */
    public interface IPropertyStore {

        /**
         * @param key the full key of the property.
         * @param property the annotation of the property.
         * @return the stored value, or null when none is stored.
         */
        String getValue(String key, Property property);

        /**
         * @param prefix a key prefix that ends with a dot.
         * @return the distinct key segments that follow the prefix.
         */
        Collection<String> getSubKeys(String prefix);
    }

    private PropertyHelper() {
        // Utility class
    }

    /**
     * Gets the property methods that the interface itself declares.
     *
     * @param configInterfaceClass the configuration interface.
     * @return a new, modifiable list of the methods annotated with {@link Property}.
     */
    public static List<Method> getPropertyGetters(final Class<?> configInterfaceClass) {
        List<Method> result = new ArrayList<>();
        // getDeclaredMethods leaves out methods inherited from super-interfaces, and reflection
        // promises no particular order.
        for (Method method : configInterfaceClass.getDeclaredMethods()) {
            if (method.isAnnotationPresent(Property.class)) {
                result.add(method);
            }
        }
        return result;
    }

    /**
     * Creates the configuration handler of an interface over properties.
     *
     * @param configInterfaceClass the configuration interface.
     * @param properties the property values.
     * @return the handler.
     */
    public static IPropertyConfig newPropertyConfig(final Class<?> configInterfaceClass, final Properties properties) {
        // The empty prefix makes the keys the bare property names.
        return new PropertyConfig(configInterfaceClass, new PropertiesStore(properties), ""); //$NON-NLS-1$
    }

    /**
     * Creates an instance of a configuration interface that reads its values from properties.
     *
     * @param <T> the configuration interface type.
     * @param configInterfaceClass the configuration interface.
     * @param properties the property values.
     * @return the configuration instance.
     */
    public static <T> T newConfigInstance(final Class<T> configInterfaceClass, final Properties properties) {
        // Class.cast passes, since the proxy always implements the interface it was made for.
        return configInterfaceClass.cast(PropertyConfig.newProxy(newPropertyConfig(configInterfaceClass, properties)));
    }

    /**
     * A store over {@link Properties}.
     */
    private static final class PropertiesStore implements IPropertyStore {

        private final Properties properties;

        PropertiesStore(final Properties properties) {
            // Keeps the given Properties object, not a copy, so later changes to it show in later
            // reads.
            this.properties = properties;
        }

        @Override
        public String getValue(final String key, final Property property) {
            // getProperty also searches the defaults of the Properties object and gives null for a
            // missing key or a non-string value. The annotation is not used.
            return properties.getProperty(key);
        }

        @Override
        public Collection<String> getSubKeys(final String prefix) {
            // TreeSet drops repeats and sorts, so under prefix "s." the keys "s.b.x", "s.a.x" and
            // "s.a.y" give [a, b].
            Set<String> result = new TreeSet<>();
            // stringPropertyNames includes keys from the defaults and leaves out entries whose key
            // or value is not a string.
            for (String key : properties.stringPropertyNames()) {
                if (key.startsWith(prefix)) {
                    // "servers." over "servers.a.host" gives "a".
                    String rest = key.substring(prefix.length());
                    // A key equal to the prefix leaves an empty rest, which adds an empty segment.
                    int dot = rest.indexOf('.');
                    result.add(dot < 0 ? rest : rest.substring(0, dot));
                }
            }
            return result;
        }
    }
}
