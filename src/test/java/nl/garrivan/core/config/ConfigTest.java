/*
 * Tests the annotation-driven configuration. PropertyHelper turns an interface whose methods carry
 * @Property into an instance that reads from a Properties object and falls back to defaults.
 * PropertyFileWriter writes such an interface, or a live instance, back as a properties file.
 * Input is parsed with Properties.load, so key escaping follows the standard properties format,
 * and written text is read back the same way to check the round trip. Nested interfaces and maps
 * of interfaces use dotted key prefixes such as db.url or databases.main.url.
 */
package nl.garrivan.core.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class ConfigTest {

    /**
     * A hundred characters with no spaces, longer than one comment line of the written file, to
     * show how the writer breaks a word it cannot wrap.
     */
    static final String LONG_WORD = "0123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789";

    public interface Database {
        @Property(defaultValue = "jdbc:h2")
        String url();

        @Property
        boolean readOnly();
    }

    public interface Named {
        @Property(defaultValue = "server")
        String title();
    }

    /**
     * Covers each kind of value in play: a bounded number, plain strings, an enum under a key with
     * a space, maps of values and of nested interfaces, a nested interface, URI, URL, a string
     * that needs escaping and a Duration; title is inherited from Named.
     */
    @PropertyInterfaceDoc({ "Server configuration." })
    public interface ServerConfig extends Named {
        @Property(doc = { "The port.", LONG_WORD }, defaultValue = "8080", min = "1", max = "65535")
        int port();

        @Property(typicalValue = "localhost")
        String host();

        @Property(name = "time unit", defaultValue = "SECONDS")
        TimeUnit unit();

        // The default "a, b" names map keys, each taking its value type's default, which the
        // assertions show as 0 for Integer.
        @Property(defaultValue = "a, b")
        Map<String, Integer> weights();

        // typicalValue "main" names an entry that exists even when the properties hold nothing for
        // it.
        @Property(typicalValue = "main")
        Map<String, Database> databases();

        @Property
        Database db();

        @Property
        URI home();

        @Property
        URL site();

        @Property(defaultValue = "a=b:#! \u00e9\u20ac")
        String motto();

        @Property
        Duration timeout();
    }

    /**
     * Parses with the standard properties rules, so the escaped "time\ unit" becomes the key "time
     * unit".
     */
    private static Properties load(String text) throws IOException {
        Properties properties = new Properties();
        properties.load(new StringReader(text));
        return properties;
    }

    @Test
    void readsStoredValuesAndDefaults() throws IOException {
        ServerConfig config = PropertyHelper.newConfigInstance(ServerConfig.class, load(String.join("\n",
            "port=9090", "time\\ unit=MINUTES", "weights.c=5", "db.readOnly=true", "databases.extra.url=jdbc:x",
            "home=urn:example:home", "site=")));
        assertEquals(9090, config.port());
        // host has only a typicalValue, which is not a default, so an absent string reads as
        // empty.
        assertEquals("", config.host());
        assertEquals("server", config.title());
        assertEquals(TimeUnit.MINUTES, config.unit());
        // Keys from the default come first in their given order and stored keys such as c follow,
        // so the map keeps insertion order.
        assertEquals(Arrays.asList("a", "b", "c"), Arrays.asList(config.weights().keySet().toArray()));
        assertEquals(Integer.valueOf(0), config.weights().get("a"));
        assertEquals(Integer.valueOf(5), config.weights().get("c"));
        // db.readOnly=true sets the nested instance's flag, while its url falls back to its own
        // default.
        assertTrue(config.db().readOnly());
        assertEquals("jdbc:h2", config.db().url());
        // A stored databases.extra.url adds an entry beside the typical "main", which keeps the
        // default url.
        assertEquals("jdbc:x", config.databases().get("extra").url());
        assertEquals("jdbc:h2", config.databases().get("main").url());
        assertEquals(URI.create("urn:example:home"), config.home());
        // An empty site= value reads as a null URL rather than an error.
        assertNull(config.site());
        assertTrue(config.toString().contains(ServerConfig.class.getName()));
        assertEquals(config, config);
        // timeout has neither a stored value nor a default, and reading it throws.
        assertThrows(IllegalArgumentException.class, config::timeout);

        // A URI may not contain a space and "nowhere" has no protocol; both fail with
        // IllegalArgumentException when read, since making the instance did not throw.
        ServerConfig malformed = PropertyHelper.newConfigInstance(ServerConfig.class, load("home=a b\nsite=nowhere"));
        assertThrows(IllegalArgumentException.class, malformed::home);
        assertThrows(IllegalArgumentException.class, malformed::site);
    }

    @Test
    void writesDocumentedDefaultConfig() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PropertyFileWriter.writeDefaultConfig(ServerConfig.class, out);
        String text = out.toString(StandardCharsets.UTF_8);

        assertTrue(text.startsWith("# ****"), text);
        assertTrue(text.contains("# Server configuration.\n"), text);
        // The long word is cut at 78 characters and the rest goes on the next comment line.
        assertTrue(text.contains("# The port.\n# " + LONG_WORD.substring(0, 78) + "\n# " + LONG_WORD.substring(78) + "\n"), text);
        assertTrue(text.contains("# Default value: 8080\n# Minimum value: 1\n# Maximum value: 65535\n"), text);
        // A property with only a typical value gets an Example: line and is also written as an
        // active key, as the read-back host=localhost shows.
        assertTrue(text.contains("# Example: \n# host=localhost\n"), text);
        // A property with neither default nor typical value is written commented out, so the file
        // read back has no home key.
        assertTrue(text.contains("\n#home=\n"), text);
        assertTrue(text.contains("\\u00E9\\u20AC"), text);

        Properties written = load(text);
        assertEquals("8080", written.getProperty("port"));
        assertEquals("localhost", written.getProperty("host"));
        assertEquals("server", written.getProperty("title"));
        assertEquals("SECONDS", written.getProperty("time unit"));
        assertEquals("0", written.getProperty("weights.a"));
        assertEquals("0", written.getProperty("weights.b"));
        assertEquals("jdbc:h2", written.getProperty("databases.main.url"));
        assertEquals("jdbc:h2", written.getProperty("db.url"));
        assertEquals("a=b:#! \u00e9\u20ac", written.getProperty("motto"));
        assertFalse(written.containsKey("home"));
        // readOnly has no default, so like home it stays commented out.
        assertFalse(written.containsKey("db.readOnly"));
    }

    @Test
    void writesConfigInstance() throws IOException {
        ServerConfig config = PropertyHelper.newConfigInstance(ServerConfig.class, load("port=9090\ndb.url=jdbc:y\nweights.b=7"));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Writing an instance gives its current values, stored and default alike, so 9090 replaces
        // the default 8080.
        PropertyFileWriter.writePropertyConfigInstance(config, out);
        Properties written = load(out.toString(StandardCharsets.UTF_8));
        assertEquals("9090", written.getProperty("port"));
        assertEquals("jdbc:y", written.getProperty("db.url"));
        assertEquals("7", written.getProperty("weights.b"));
        // a nested instance writes its keys under its own prefix
        out.reset();
        PropertyFileWriter.writePropertyConfigInstance(config.db(), out);
        assertEquals("jdbc:y", load(out.toString(StandardCharsets.UTF_8)).getProperty("db.url"));

        StringWriter compact = new StringWriter();
        // CompactPropertyWriter drops the documentation lines but writes the same keys, so the
        // values read back are the same.
        try (IPropertyWriter writer = new CompactPropertyWriter(new PrintWriter(compact))) {
            PropertyFileWriter.writePropertyConfigInstance(config, writer);
        }
        assertTrue(compact.toString().contains("\nhost=localhost\n"), compact.toString());
        assertFalse(compact.toString().contains("Default value"), compact.toString());
        assertEquals("9090", load(compact.toString()).getProperty("port"));
        assertEquals("7", load(compact.toString()).getProperty("weights.b"));

        // A proxy that PropertyHelper did not make is refused, even though it implements a
        // property interface.
        Object other = Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { Named.class },
            (proxy, method, args) -> null);
        assertThrows(IllegalArgumentException.class, () -> PropertyFileWriter.writePropertyConfigInstance(other, out));
    }
}
