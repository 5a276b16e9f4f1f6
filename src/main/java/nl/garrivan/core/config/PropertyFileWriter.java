package nl.garrivan.core.config;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Serializable;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Proxy;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;

import nl.garrivan.core.Preconditions;
import nl.garrivan.core.collection.FilteredList;

/**
 * Class to write a new property file.
 */
public final class PropertyFileWriter {

    /**
     * Hidden constructor.
     */
    private PropertyFileWriter() {
    }

    /**
     * Writes a configuration file, given an instance configProxy (Java Property interface).
     * This config file contains the keys and their values (or defaults).
     *
     * @param configInstance - the Java Property interface instance where the config will be
     *                       written from.
     * @param outputStream   - the outputStream of the property file that is generated.
     */
    public static void writePropertyConfigInstance(final Object configInstance, final OutputStream outputStream) {
        Objects.requireNonNull(outputStream);
        // try-with-resources closes the writer and, through it, the given stream.
        try (IPropertyWriter writer = new VerbosePropertyWriter(createPrintWriter(outputStream))) {
            writePropertyConfigInstance(configInstance, writer);
        }
    }

    /**
     * Writes a configuration file, given an instance configProxy (Java Property interface).
     * This config file contains the keys and their values (or defaults).
     * <p>
     * Use this method if you want to write directly in a custom writer. This can be useful if you write the
     * properties to some specific byte-array or text stream or want to write compact instead of verbose properties.
     *
     * @param configInstance - the Java Property interface instance where the config will be
     *                       written from.
     * @param writer         - The property writer. The writer will not be closed upon return of the method.
     */
    public static void writePropertyConfigInstance(final Object configInstance, final IPropertyWriter writer) {
        Objects.requireNonNull(configInstance);
        Objects.requireNonNull(writer);
        // Proxy.getInvocationHandler throws IllegalArgumentException if the object is not a proxy
        // at all.
        InvocationHandler invocationHandler = Proxy.getInvocationHandler(configInstance);
        if (!(invocationHandler instanceof IPropertyConfig)) {
            throw new IllegalArgumentException("Config instance must be a PropertyHelper created proxy class"); //$NON-NLS-1$
        }
        IPropertyConfig propertyConfig = IPropertyConfig.class.cast(invocationHandler);
        // Starts from the instance's own prefix, e.g. "db" for a nested instance, with documentation enabled.
        writeDefaultConfig(propertyConfig.getConfigInterfaceClass(), propertyConfig, writer, propertyConfig.getSubSectionName(), true);
    }

    /**
     * Writes a default configuration to an outputStream, given an interface.
     * This config file contains only the keys and defaults (if any defaults).
     *
     * @param configInterfaceClass - the Java property config interface.
     * @param outputStream         - the outputStream to where the property class is written.
     */
    public static void writeDefaultConfig(final Class<?> configInterfaceClass, final OutputStream outputStream) {
        Objects.requireNonNull(outputStream);
        try (IPropertyWriter writer = new VerbosePropertyWriter(createPrintWriter(outputStream))) {
            writeDefaultConfig(configInterfaceClass, writer);
        }
    }

    /**
     * Writes a default configuration, given an interface.
     * This config file contains only the keys and defaults (if any defaults).
     * <p>
     * Use this method if you want to write directly in a custom writer. This can be useful if you write the
     * properties to some specific byte-array or text stream or want to write compact instead of verbose properties.
     *
     * @param configInterfaceClass - the property config interface class
     * @param writer               - The property writer. The writer will not be closed upon return of this method.
     */
    public static void writeDefaultConfig(final Class<?> configInterfaceClass, final IPropertyWriter writer) {
        Objects.requireNonNull(configInterfaceClass);
        Preconditions.checkArgument(configInterfaceClass.isInterface());
        Objects.requireNonNull(writer);
        // The config is built over an empty Properties object, so no stored values are supplied.
        IPropertyConfig propertyConfig = PropertyHelper.newPropertyConfig(configInterfaceClass, new Properties());
        writeDefaultConfig(configInterfaceClass, propertyConfig, writer, propertyConfig.getSubSectionName(), true);
    }

    private static void writeDefaultConfig(final Class<?> configInterfaceClass,
                                           final IPropertyConfig propertyConfig,
                                           final IPropertyWriter writer,
                                           final String subSectionName,
                                           final boolean showDoc) {
        String correctedBaseName = subSectionName;
        // A dot is appended unless the name is empty or already ends with one, e.g. "db" becomes
        // "db." and "" stays "". This keeps top-level keys free of a leading dot.
        if (!subSectionName.isEmpty() && !subSectionName.endsWith(".")) { //$NON-NLS-1$
            correctedBaseName = subSectionName + "."; //$NON-NLS-1$
        }
        // Order of output: header, plain values, maps, nested interfaces, then extended
        // interfaces.
        writeInterfaceHeader(configInterfaceClass, writer, showDoc);
        writeMethods(configInterfaceClass, propertyConfig, writer, correctedBaseName, showDoc);
        writeMaps(configInterfaceClass, propertyConfig, writer, correctedBaseName, showDoc);
        writeSubInterfaces(configInterfaceClass, propertyConfig, writer, correctedBaseName, showDoc);
        writeExtendedInterfaces(configInterfaceClass, propertyConfig, writer, correctedBaseName, showDoc);
    }

    private static void writeInterfaceHeader(final Class<?> configInterfaceClass,
                                             final IPropertyWriter writer,
                                             final boolean showDoc) {
        writer.writeInterfaceHeader(configInterfaceClass.getAnnotation(PropertyInterfaceDoc.class), showDoc);
    }

    private static void writeMethods(final Class<?> configInterfaceClass,
                                     final IPropertyConfig propertyConfig,
                                     final IPropertyWriter writer,
                                     final String baseName,
                                     final boolean showDoc) {
        for (Method method : getMethods(configInterfaceClass)) {
            // Map is an interface too, so both maps and nested interfaces are skipped here and
            // left to their own passes.
            if (method.getReturnType().isInterface()) {
                continue;
            }
            Property property = method.getAnnotation(Property.class);
            String name = baseName + getSaveMethodName(method, property);
            PropertyHelper.IPropertyStore store = propertyConfig.getStore();
            // A null value makes the writer fall back to the typical or default value.
            String value = store.getValue(name, property);
            writer.writeMethod(property, name, value, showDoc);
        }
    }

    private static void writeSubInterfaces(final Class<?> configInterfaceClass,
                                           final IPropertyConfig configHandler,
                                           final IPropertyWriter writer,
                                           final String baseName,
                                           final boolean showDoc) {
        for (Method method : getMethods(configInterfaceClass)) {
            if (!isSubInterface(method.getReturnType())) {
                continue;
            }
            Property property = method.getAnnotation(Property.class);
            // The returned flag, not the incoming one, must be passed down into the nested
            // interface.
            boolean doShowDoc = writer.writeSubInterfaceHeader(property, showDoc);
            String name = baseName + getSaveMethodName(method, property);
            writeDefaultConfig(method.getReturnType(), configHandler, writer, name, doShowDoc);
        }
    }

    /**
     * True for interface return types that are not maps, i.e. nested config interfaces.
     */
    private static boolean isSubInterface(final Class<?> clazz) {
        if (!clazz.isInterface()) {
            return false;
        } else {
            return !Map.class.isAssignableFrom(clazz);
        }
    }

    private static void writeMaps(final Class<?> configInterfaceClass,
                                  final IPropertyConfig propertyConfig,
                                  final IPropertyWriter writer,
                                  final String rootName,
                                  final boolean showDoc) {
        PropertyConfig.TypeList typeList = propertyConfig.getTypeList();
        for (Method method : getMethods(configInterfaceClass)) {
            if (!Map.class.isAssignableFrom(method.getReturnType())) {
                continue;
            }
            Property property = method.getAnnotation(Property.class);
            String baseName = rootName + getSaveMethodName(method, property);
            // Sub-keys are looked up under the map name plus a dot, e.g. "servers.".
            String name = baseName + "."; //$NON-NLS-1$
            List<String> subKeys = collectKeys(property, name, propertyConfig);
            Class<?> mapValueClass = getMapReturnTypeValueClass(method);
            Map<String, String> simpleValues = new HashMap<>();
            // Only maps with a non-interface value type get simple entries: each sub-key, under its
            // full key, e.g. "servers.a", gets its stored value, or else the value type's default.
            if (!mapValueClass.isInterface()) {
                PropertyConfig.BaseValue<Object> basetype = typeList.getType(mapValueClass);
                Object defaultValue = basetype.getDefault(mapValueClass);
                for (String subKey : subKeys) {
                    String value = propertyConfig.getStore().getValue(name + subKey, property);
                    simpleValues.put(name + subKey, value != null ? value : defaultValue.toString());
                }
            }
            // The entries are passed unmodifiable, so a writer cannot change them.
            boolean doShowDoc = writer.writeMap(property, baseName, Collections.unmodifiableMap(simpleValues), showDoc);
            if (mapValueClass.isInterface()) {
                for (String subKey : subKeys) {
                    // Each sub-key becomes its own nested section, e.g. "servers." + "a" gives
                    // prefix "servers.a", and the recursive call appends the dot.
                    writeDefaultConfig(mapValueClass, propertyConfig, writer, name + subKey, doShowDoc);
                }
            }
            // The blank line closes a documented map block.
            if (doShowDoc) {
                writer.writeEmptyLine();
            }
        }
    }

    static Class<?> getMapReturnTypeValueClass(final Method method) {
        Type tMap = method.getGenericReturnType();
        // The value type is the second type argument of Map<K, V>. It must be a plain class, not a
        // wildcard or type variable.
        Preconditions.checkArgument(tMap instanceof ParameterizedType);
        Type[] paramTypes = ((ParameterizedType) tMap).getActualTypeArguments();
        Preconditions.checkArgument(paramTypes.length == 2);
        Preconditions.checkArgument(paramTypes[1] instanceof Class, "Map key class may not be generics type"); //$NON-NLS-1$
        return (Class<?>) paramTypes[1];
    }

    private static void writeExtendedInterfaces(final Class<?> configInterfaceClass,
                                                final IPropertyConfig propertyConfig,
                                                final IPropertyWriter writer,
                                                final String baseName,
                                                final boolean showDoc) {
        Class<?>[] interfaces = configInterfaceClass.getInterfaces();
        // getInterfaces returns declaration order. Sorting by simple name makes the output
        // independent of it.
        Arrays.sort(interfaces, (final Class<?> o1, final Class<?> o2) ->
                o1.getSimpleName().compareTo(o2.getSimpleName()));
        for (Class<?> extInterface : interfaces) {
            String packageName = extInterface.getPackage().getName();
            // Platform and com.google. interfaces carry no config getters of this kind and are not
            // descended into.
            if (packageName.startsWith("java.") || packageName.startsWith("com.google.")) { //$NON-NLS-1$ //$NON-NLS-2$
                continue;
            }
            // Inherited getters share the same prefix as the extending interface.
            writeDefaultConfig(extInterface, propertyConfig, writer, baseName, showDoc);
        }
    }

    static List<String> collectKeys(final Property property,
                                            final String name,
                                            final IPropertyConfig propertyConfig) {
        // Sub-keys are gathered in order: from the default value, then the typical value, then the
        // store.
        FilteredList<String> result = FilteredList.unique();
        if (!property.defaultValue().equals(PropertyConfig.DEFAULT_NOT_SET)) {
            result.addAll(Arrays.asList(PropertyHelper.SUBKEY_SPLITTER.split(property.defaultValue())));
        }
        if (!property.typicalValue().equals(PropertyConfig.DEFAULT_NOT_SET)) {
            result.addAll(Arrays.asList(PropertyHelper.SUBKEY_SPLITTER.split(property.typicalValue())));
        }
        result.addAll(propertyConfig.getStore().getSubKeys(name));
        return result;
    }

    private static String getSaveMethodName(Method method, Property property) {
        // Names are keys, so every space is escaped, since an unescaped space would end the key.
        return BasePropertyWriter.saveConvert(PropertyConfig.getName(method, property), true, true);
    }

    private static List<Method> getMethods(final Class<?> configInterfaceClass) {
        List<Method> getters = PropertyHelper.getPropertyGetters(configInterfaceClass);
        // Reflection gives no fixed method order. Sorting makes each pass write its keys in a
        // stable order.
        Collections.sort(getters, new MethodComparator());
        return getters;
    }

    private static PrintWriter createPrintWriter(final OutputStream outputStream) {
        // Keys and values escaped by saveConvert are pure ASCII, but documentation lines are
        // written as they are in UTF-8.
        return new PrintWriter(new OutputStreamWriter(outputStream, StandardCharsets.UTF_8));
    }

    /**
     * Sort fields: first properties, then submaps and then interface Beans.
     */
    private static final class MethodComparator implements Comparator<Method>, Serializable {

        private static final long serialVersionUID = 1L;

        @Override
        public int compare(final Method left, final Method right) {
            boolean leftIsMap = Map.class.isAssignableFrom(left.getReturnType());
            boolean rightIsMap = Map.class.isAssignableFrom(right.getReturnType());
            // Map is itself an interface, so maps are excluded from the nested-interface flag.
            boolean leftIsInterface = left.getReturnType().isInterface() && !leftIsMap;
            boolean rightIsInterface = right.getReturnType().isInterface() && !rightIsMap;
            // Nested interfaces sort last, maps before them, plain values first, and ties are
            // ordered by property name.
            if (leftIsInterface != rightIsInterface) {
                return leftIsInterface ? 1 : -1;
            }
            if (leftIsMap != rightIsMap) {
                return leftIsMap ? 1 : -1;
            }

            String nameLeft = PropertyConfig.getName(left, left.getAnnotation(Property.class));
            String nameRight = PropertyConfig.getName(right, right.getAnnotation(Property.class));
            return nameLeft.compareTo(nameRight);
        }
    }

}
