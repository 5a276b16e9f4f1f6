/*
 * Locates the JAR that a class came from through the class's own .class resource. JAR files are
 * opened over uncached jar: connections, so each caller gets a JarFile that it owns and closes.
 */
package nl.garrivan.core.resources;

import java.io.IOException;
import java.net.JarURLConnection;
import java.net.URL;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

/**
 * Utility class to find the JAR file of a class and read the manifest of a JAR file.
 */
public final class JarUtil
{
  private JarUtil()
  {

  }

  /**
   * Converts a class name to a resource path.
   * 
   * @param name the class name, for example "a.b.C".
   * @return the path, for example "a/b/C".
   */
  public static String nameToPath(String name)
  {
    // Nested class names keep their $, so a.b.C$D becomes a/b/C$D, matching its class file name.
    return name.replace('.', '/');
  }

  /**
   * Opens the JAR file that a class was loaded from. The caller closes it.
   * 
   * @param clazz the class.
   * @return the JAR file, or null when the class was not loaded from a JAR file.
   * @throws IOException when the JAR file can't be opened.
   */
  public static JarFile getJarForResource(Class<?> clazz) throws IOException
  {
    // The leading slash makes the path absolute rather than relative to the class's package.
    URL resource = clazz.getResource("/" + nameToPath(clazz.getName()) + ".class");
    // Classes loaded from a directory or any other non-jar location give null.
    if (resource == null || !"jar".equals(resource.getProtocol()))
    {
      return null;
    }
    return openJarFile(resource);
  }

  /**
   * Reads the manifest of the JAR file that a "jar:" URL points into.
   * 
   * @param url the URL of the JAR file or of an entry in it.
   * @return the manifest, or null when the JAR file has none.
   * @throws IOException when the JAR file can't be read.
   */
  public static Manifest getManifest(URL url) throws IOException
  {
    // The JarFile is closed before the method returns.
    try (JarFile jar = openJarFile(url))
    {
      return jar.getManifest();
    }
  }

  private static JarFile openJarFile(URL url) throws IOException
  {
    // The cast throws ClassCastException for a URL whose protocol is not jar.
    JarURLConnection connection = (JarURLConnection) url.openConnection();
    // Without the cache the JAR file is a new one, which the caller may close.
    connection.setUseCaches(false);
    return connection.getJarFile();
  }
}
