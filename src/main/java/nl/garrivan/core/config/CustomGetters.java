/*
 * Supplies two converters that let PropertyHelper turn a property string into a URI or a URL. Each
 * getter accepts a requested return type only if it is assignable to its target class, gives null
 * from getPattern, and maps an empty string to null. Text that fails to parse is rethrown as
 * IllegalArgumentException, with the parse error kept as its cause.
 */
package nl.garrivan.core.config;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

/**
 * Custom getters for {@link PropertyHelper}.
 * 
 */
public final class CustomGetters {

    private CustomGetters() {
        // Util class
    }

    /** {@link URI} getter. */
    public static final class UriGetter implements PropertyHelper.ICustomGetter<URI> {

        @Override
        public boolean isSupported(Class<?> returnType) {
            return URI.class.isAssignableFrom(returnType);
        }

        @Override
        public String getPattern() {
            return null;
        }

        @Override
        public URI convert(String value, Class<?> returnType) {
            // The value must be non-null, since isEmpty is called on it; an empty value means
            // unset and yields null instead of a parse error.
            if (value.isEmpty()) {
                return null;
            }
            try {
                // The URI constructor also accepts relative references such as "a/b", so only text
                // that breaks URI syntax reaches the catch.
                return new URI(value);
            } catch (URISyntaxException e) {
                String error = "Invalid URI syntax " + value; //$NON-NLS-1$
                throw new IllegalArgumentException(error, e);
            }
        }
    }

    /** {@link URL} getter. */
    public static final class UrlGetter implements PropertyHelper.ICustomGetter<URL> {

        @Override
        public boolean isSupported(Class<?> returnType) {
            return URL.class.isAssignableFrom(returnType);
        }

        @Override
        public String getPattern() {
            return null;
        }

        @Override
        public URL convert(String value, Class<?> returnType) {
            if (value.isEmpty()) {
                return null;
            }
            try {
                // The URL constructor needs a protocol with a known handler, so a value such as
                // "a/b" with no scheme ends up in the catch.
                return new URL(value);
            } catch (MalformedURLException e) {
                String error = "Invalid URL syntax " + value; //$NON-NLS-1$
                throw new IllegalArgumentException(error, e);
            }
        }
    }

}
