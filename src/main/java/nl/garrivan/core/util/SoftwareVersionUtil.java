package nl.garrivan.core.util;

import java.util.Map;
import java.util.Objects;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import nl.garrivan.core.resources.ManifestFinder;

/**
 * Class with utility methods to do operations on software versions
 */
public final class SoftwareVersionUtil {

    private SoftwareVersionUtil() {
    }

    /**
     * Get version from given manifest.
     *
     * @param manifest
     *            the manifest
     * @return version of software
     */
    public static String getVersion(final Manifest manifest) {
        return getManifestProperty(manifest, Attributes.Name.IMPLEMENTATION_VERSION);
    }

    /**
     * Get title from given manifest.
     *
     * @param manifest
     *            the manifest
     * @return title of software
     */
    public static String getTitle(final Manifest manifest) {
        return getManifestProperty(manifest, Attributes.Name.IMPLEMENTATION_TITLE);
    }

    /**
     * Get vendor from given manifest.
     *
     * @param manifest
     *            the manifest
     * @return vendor of software
     */
    public static String getVendor(final Manifest manifest) {
        return getManifestProperty(manifest, Attributes.Name.IMPLEMENTATION_VENDOR);
    }

    /**
     * Get build on from given manifest.
     *
     * @param manifest
     *            the manifest
     * @return build on time of software
     */
    public static String getBuildOn(final Manifest manifest) {
        return getManifestProperty(manifest, ManifestFinder.KEY_BUILD_ON);
    }

    /**
     * Get built on utc from given manifest.
     *
     * @param manifest
     *            the manifest
     * @return build on UTC time of software
     */
    public static String getBuiltOnUtc(final Manifest manifest) {
        return getManifestProperty(manifest, ManifestFinder.KEY_BUILT_ON_UTC);
    }

    /**
     * Get manifest property or <code>null</code> if not present.
     *
     * @param manifest
     *            the manifest file to get the property from.
     * @param property
     *            the manifest/jar property.
     * @return the value of the property.
     */
    private static synchronized String getManifestProperty(final Manifest manifest, final Attributes.Name property) {
        // Checked first, so a null property fails even when the manifest is null.
        Objects.requireNonNull(property);
        // A missing manifest yields null rather than an exception, the same result as a missing
        // property.
        if (manifest == null) {
            return null;
        }
        String result;
        String propertyName = property.toString();
        // Per-entry sections are searched before the main attributes. The first section holding
        // the property wins, in the iteration order of the entries map.
        Map<String, Attributes> manifestEntries = manifest.getEntries();
        for (Map.Entry<String, Attributes> entry : manifestEntries.entrySet()) {
            Attributes attributes = entry.getValue();
            // Matching is by case-insensitive name, so "implementation-version" finds
            // Implementation-Version.
            result = getEntry(attributes, propertyName);
            if (result != null) {
                return result;
            }
        }

        // Fallback when no section defines the property. The result is null if the main attributes
        // lack it too.
        return manifest.getMainAttributes().getValue(property);
    }

    /**
     * Get value of given key within the given attributes.
     *
     * @param attributes
     *            jar file attributes to search within
     * @param targetKey
     *            property name as String (case-insensitive)
     * @return value of attribute or <code>null</code> if the target key is not present in the attributes or when its
     *         value is <code>null</code>.
     */
    private static String getEntry(Attributes attributes, String targetKey) {
        // Checked before the null-attributes shortcut, so a null key always fails.
        Objects.requireNonNull(targetKey);
        if (attributes == null) {
            return null;
        }
        for (Map.Entry<?, ?> e : attributes.entrySet()) {
            Object key = e.getKey();
            Object value = e.getValue();
            // An entry with a null key or value is skipped, and the search goes on to later
            // entries.
            if (key == null || value == null) {
                continue;
            }
            if (targetKey.equalsIgnoreCase(key.toString())) {
                return value.toString();
            }
        }
        return null;
    }
}
