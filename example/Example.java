/*
 * Runs a few library jobs in turn and prints each result to standard output. It sorts and splits a
 * short list of file names and formats a fixed date-time. It then reads a typed ServerConfig proxy
 * built over a Properties object and writes that interface's default property file.
 */
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import nl.garrivan.core.Dutch;
import nl.garrivan.core.collection.AlphanumComparator;
import nl.garrivan.core.collection.Collectors;
import nl.garrivan.core.config.Property;
import nl.garrivan.core.config.PropertyFileWriter;
import nl.garrivan.core.config.PropertyHelper;
import nl.garrivan.core.config.PropertyInterfaceDoc;

/**
 * Uses a few jobs of the library and prints their results.
 */
public class Example {

    /** A typed configuration. */
    @PropertyInterfaceDoc({ "Example server configuration." })
    public interface ServerConfig {
        @Property(doc = "The port to listen on.", defaultValue = "8080", min = "1", max = "65535")
        int port();

        @Property(typicalValue = "localhost")
        String host();
    }

    public static void main(String[] args) {
        List<String> files = new ArrayList<>(Arrays.asList("file10.txt", "file2.txt", "file1.txt"));
        files.sort(AlphanumComparator.forString());
        System.out.println("Natural order: " + files);

        System.out.println("Batches of 2: " + Collectors.partition(files, 2));

        System.out.println("Dutch date-time: " + Dutch.DATETIME_FORMAT.format(LocalDateTime.of(2019, 1, 14, 9, 0)));

        Properties properties = new Properties();
        properties.setProperty("host", "example.org");
        // Only host is stored, so host() gives example.org. port() finds no value and falls back
        // to the annotation default "8080", which converts to 8080. typicalValue is never read on
        // this path.
        ServerConfig config = PropertyHelper.newConfigInstance(ServerConfig.class, properties);
        System.out.println("Config: host=" + config.host() + ", port=" + config.port());

        System.out.println("Default config file:");
        PropertyFileWriter.writeDefaultConfig(ServerConfig.class, System.out);
    }
}
