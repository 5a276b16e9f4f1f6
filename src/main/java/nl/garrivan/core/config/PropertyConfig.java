/*
 * Answers the method calls on configuration proxies. Each annotated method gets a full key from
 * the handler's prefix and the property name, reads its string from the store and converts it
 * through TypeList. Interface return types become nested proxies over the same store, with that
 * key as their prefix. Map return types are filled one sub-key at a time. One static TypeList maps
 * each supported type to a BaseValue, which pairs a string converter with a fallback for missing
 * values. The store is read on every call, and the handler caches nothing.
 */
package nl.garrivan.core.config;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Function;

/**
 * The handler of a configuration interface instance: its methods read the values of their keys from a store.
 */
public final class PropertyConfig implements IPropertyConfig {

    /** The value of a {@link Property} default or typical value that is not set. */
    static final String DEFAULT_NOT_SET = "!@$* DEFAULT NOT SET *$@!"; //$NON-NLS-1$

    /**
     * Shared by every handler; its map is filled only in the TypeList constructor.
     */
    private static final TypeList TYPE_LIST = new TypeList();

    private final Class<?> configInterfaceClass;
    private final PropertyHelper.IPropertyStore store;
    /**
     * Empty at the top; otherwise the dotted key prefix, without a trailing dot, put before each
     * property name.
     */
    private final String subSectionName;

    /**
     * Converts stored strings to one type.
     *
     * @param <T> the type converted to.
     */
    public static final class BaseValue<T> {

        /**
         * Takes the stored string and the requested type, which only the enum and custom
         * converters use.
         */
        private final BiFunction<String, Class<?>, T> converter;
        private final Function<Class<?>, T> defaultValue;

        BaseValue(final BiFunction<String, Class<?>, T> converter, final Function<Class<?>, T> defaultValue) {
            this.converter = converter;
            this.defaultValue = defaultValue;
        }

        T convert(final String value, final Class<?> type) {
            return converter.apply(value, type);
        }

        /**
         * Gets the value of a property that has no value and no default; its string form converts back to it.
         *
         * @param type the type of the property.
         * @return the non-null default.
         */
        public T getDefault(final Class<?> type) {
            return defaultValue.apply(type);
        }
    }

    /**
     * The property types: String, the primitives and their wrappers, enums, and the types of {@link CustomGetters}.
     */
    public static final class TypeList {

        private final Map<Class<?>, BaseValue<Object>> types = new HashMap<>();

        /**
         * One converter serves every enum type. Enum.valueOf needs the exact constant name, and
         * the fallback is the first declared constant.
         */
        private final BaseValue<Object> enumValue = new BaseValue<>(TypeList::toEnum, type -> type.getEnumConstants()[0]);

        /**
         * Tried in list order, and only for types that are neither in types nor enums.
         */
        private final List<PropertyHelper.ICustomGetter<?>> customGetters = Arrays.asList(new CustomGetters.UriGetter(),
                new CustomGetters.UrlGetter());

        TypeList() {
            add((value, type) -> value, "", String.class); //$NON-NLS-1$
            // A primitive and its wrapper share one BaseValue, so int and Integer convert alike.
            // Boolean.valueOf gives false for anything but "true" in any letter case.
            add((value, type) -> Boolean.valueOf(value), false, boolean.class, Boolean.class);
            add((value, type) -> Byte.valueOf(value), (byte) 0, byte.class, Byte.class);
            add((value, type) -> Short.valueOf(value), (short) 0, short.class, Short.class);
            add((value, type) -> Integer.valueOf(value), 0, int.class, Integer.class);
            add((value, type) -> Long.valueOf(value), 0L, long.class, Long.class);
            add((value, type) -> Float.valueOf(value), 0f, float.class, Float.class);
            add((value, type) -> Double.valueOf(value), 0d, double.class, Double.class);
            // Only the first character is kept, so "xy" gives 'x'. The fallback '\0' becomes a
            // one-character string and converts back to '\0'.
            add((value, type) -> value.charAt(0), '\0', char.class, Character.class);
        }

        private void add(final BiFunction<String, Class<?>, Object> converter, final Object defaultValue,
                final Class<?>... classes) {
            BaseValue<Object> value = new BaseValue<>(converter, type -> defaultValue);
            for (Class<?> clazz : classes) {
                types.put(clazz, value);
            }
        }

        @SuppressWarnings({ "unchecked", "rawtypes" })
        private static Object toEnum(final String value, final Class<?> type) {
            // The raw Class lets a type known only at run time compile. An unknown constant name
            // throws IllegalArgumentException.
            return Enum.valueOf((Class) type, value);
        }

        /**
         * Gets the conversion of a type.
         *
         * @param type the type of a property.
         * @return the conversion.
         * @throws IllegalArgumentException if the type is not supported.
         */
        public BaseValue<Object> getType(final Class<?> type) {
            BaseValue<Object> result = types.get(type);
            if (result != null) {
                return result;
            }
            if (type.isEnum()) {
                return enumValue;
            }
            // Each call for a custom type builds a new BaseValue that runs the getter through the
            // pattern check in convert.
            for (PropertyHelper.ICustomGetter<?> getter : customGetters) {
                if (getter.isSupported(type)) {
                    // The empty default converts as a stored empty string does.
                    return new BaseValue<>((value, clazz) -> convert(getter, value, clazz), clazz -> ""); //$NON-NLS-1$
                }
            }
            throw new IllegalArgumentException("Unsupported property type " + type.getName()); //$NON-NLS-1$
        }

        private static Object convert(final PropertyHelper.ICustomGetter<?> getter, final String value, final Class<?> type) {
            String pattern = getter.getPattern();
            // A null pattern skips the check. matches must cover the whole value, so a digits-only
            // pattern rejects "12a".
            if (pattern != null && !value.matches(pattern)) {
                throw new IllegalArgumentException("Value '" + value + "' does not match " + pattern); //$NON-NLS-1$ //$NON-NLS-2$
            }
            return getter.convert(value, type);
        }
    }

    PropertyConfig(final Class<?> configInterfaceClass, final PropertyHelper.IPropertyStore store, final String subSectionName) {
        this.configInterfaceClass = configInterfaceClass;
        this.store = store;
        this.subSectionName = subSectionName;
    }

    /**
     * Gets the key name of a property method.
     *
     * @param method the method.
     * @param property its annotation.
     * @return the name in the annotation, else the name of the method.
     */
    public static String getName(final Method method, final Property property) {
        // An empty name in the annotation means the method name is the key name.
        return property.name().isEmpty() ? method.getName() : property.name();
    }

    static Object newProxy(final IPropertyConfig config) {
        Class<?> type = config.getConfigInterfaceClass();
        // The proxy implements just the configuration interface, is defined in that interface's
        // class loader, and sends every call to config.invoke.
        return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, config);
    }

    @Override
    public Class<?> getConfigInterfaceClass() {
        return configInterfaceClass;
    }

    @Override
    public PropertyHelper.IPropertyStore getStore() {
        return store;
    }

    @Override
    public String getSubSectionName() {
        return subSectionName;
    }

    @Override
    public TypeList getTypeList() {
        return TYPE_LIST;
    }

    @Override
    public Object invoke(final Object proxy, final Method method, final Object[] args) {
        // A proxy sends only equals, hashCode and toString of Object here. The default branch is
        // therefore toString: the interface name followed by the prefix in brackets.
        if (method.getDeclaringClass() == Object.class) {
            switch (method.getName()) {
            case "equals": //$NON-NLS-1$
                return proxy == args[0];
            case "hashCode": //$NON-NLS-1$
                return System.identityHashCode(proxy);
            default:
                return configInterfaceClass.getName() + "[" + subSectionName + "]"; //$NON-NLS-1$ //$NON-NLS-2$
            }
        }
        Property property = method.getAnnotation(Property.class);
        // With prefix "server" and method port, the key is "server.port"; at the top level it is
        // just "port".
        String key = (subSectionName.isEmpty() ? "" : subSectionName + ".") + getName(method, property); //$NON-NLS-1$ //$NON-NLS-2$
        Class<?> returnType = method.getReturnType();
        // Checked before the interface case because Map is itself an interface and would otherwise
        // become a nested proxy.
        if (Map.class.isAssignableFrom(returnType)) {
            return getMap(method, property, key);
        }
        if (returnType.isInterface()) {
            // The nested handler takes the full key as its prefix, so port() reached through
            // server() reads "server.port".
            return newProxy(new PropertyConfig(returnType, store, key));
        }
        return getValue(key, property, property.defaultValue(), returnType);
    }

    private Map<String, Object> getMap(final Method method, final Property property, final String key) {
        Class<?> valueClass = PropertyFileWriter.getMapReturnTypeValueClass(method);
        Map<String, Object> result = new LinkedHashMap<>();
        // LinkedHashMap keeps the sub-keys in the order collectKeys returns them.
        for (String subKey : PropertyFileWriter.collectKeys(property, key + ".", this)) { //$NON-NLS-1$
            String subKeyName = key + "." + subKey; //$NON-NLS-1$
            // Interface values become proxies with prefix key.subKey. Other values read key.subKey
            // with no annotation default. Under key "ports", a missing Integer sub-key "a" reads
            // "ports.a" and gives 0.
            result.put(subKey, valueClass.isInterface() ? newProxy(new PropertyConfig(valueClass, store, subKeyName))
                    : getValue(subKeyName, property, DEFAULT_NOT_SET, valueClass));
        }
        return Collections.unmodifiableMap(result);
    }

    private Object getValue(final String key, final Property property, final String defaultValue, final Class<?> type) {
        // Looked up first, so an unsupported type throws IllegalArgumentException even when a
        // value is stored.
        BaseValue<Object> baseValue = TYPE_LIST.getType(type);
        String value = store.getValue(key, property);
        if (value == null) {
            // A stored value wins, even an empty one; next comes the given default; last, the type
            // fallback as a string. An int with neither a value nor a default gives "0" and then
            // 0.
            value = DEFAULT_NOT_SET.equals(defaultValue) ? String.valueOf(baseValue.getDefault(type)) : defaultValue;
        }
        // Conversion errors, such as NumberFormatException for "abc" read as an int, reach the
        // caller of the interface method.
        return baseValue.convert(value, type);
    }
}
