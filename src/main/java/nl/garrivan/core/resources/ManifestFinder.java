package nl.garrivan.core.resources;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Collections;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import javax.annotation.Nullable;

import nl.garrivan.core.Dutch;
import nl.garrivan.core.Log;
import nl.garrivan.core.resources.implementation.VirtualFileWrapper;

import org.slf4j.Logger;

/**
 * Utility class to locate the Manifest of the deployed JAR(by using
 * {@link Class#getResource(String)}).
 * 
 */
public final class ManifestFinder
{
  /**
   * Implementation version used for development builds.
   */
  public static final String DEVELOPMENT_VERSION = "SNAPSHOT";

  /**
   * Manifest name for the local moment the jar was build.
   */
  public static final Attributes.Name KEY_BUILD_ON = new Attributes.Name("Build-On");

  /**
   * Manifest name for the moment the jar was build expressed in UTC.
   */
  public static final Attributes.Name KEY_BUILT_ON_UTC = new Attributes.Name("Built-On-Utc");

  /**
   * Manifest name for the host the jar was build from.
   */
  public static final Attributes.Name KEY_BUILD_FROM = new Attributes.Name("Build-From");

  /**
   * Manifest name for the SVN-revision on which the build was created.
   */
  public static final Attributes.Name KEY_SVN_REVISION = new Attributes.Name("SVN-revision");

  /**
   * Manifest name for the IMPLEMENTATION_VENDOR.
   */
  public static final String IMPLEMENTATION_VENDOR = "Example Vendor";

  /**
   * Location of the manifest file within a jar or war.
   */
  public static final String MANIFEST_MF = "META-INF/MANIFEST.MF";

  /**
   * WEB-INF constant value.
   */
  public static final String WEB_INF = "WEB-INF";

  private static final Logger LOG = Log.getLogger();

  private ManifestFinder()
  {

  }

  /**
   * Find and read the manifest file from the location based on where the calling class is.
   * 
   * @param clazz The class of the object to get its manifest file.
   * @return The manifest of the given class.
   */
  public static Manifest getManifest(Class<?> clazz)
  {
    // Strategies are tried in order and the first manifest found wins. This method never returns
    // null and falls back to a generated manifest.
    Manifest result;

    // First try with JarUtil utilities
    result = getManifestFromJar(clazz);
    if (result != null)
      return result;

    // second try, with path of class
    result = getManifestUsingPathOfClass(clazz);
    if (result != null)
      return result;

    // third try, with VirtualFile
    result = getManifestFromVfs(clazz);
    if (result != null)
      return result;

    LOG.debug("Could not locate file '{}', generating dummy Manifest for development.", MANIFEST_MF);

    // No manifest found, e.g. in a development environment, so give a dummy manifest back.
    return createDummyManifest();
  }

  private static Manifest getManifestFromVfs(Class<?> clazz)
  {
    String className = JarUtil.nameToPath(clazz.getName()) + ".class";
    try
    {
      ClassLoader classLoader = clazz.getClassLoader();
      // Every copy of the class visible to its class loader is tried. Only URLs with a supported
      // virtual file protocol are read, and the first one yielding a manifest is used.
      for (URL resource : Collections.list(classLoader.getResources(className)))
      {
        if (!VirtualFileWrapper.hasSupportedProtocol(resource))
          continue;
        VirtualFileWrapper.VirtualFile vf = VirtualFileWrapper.loadVirtualFile(resource);
        Manifest result = getManifestFromVirtualFile(vf);
        if (result != null)
          return result;
      }
    }
    catch (IOException ex)
    {
      // An IOException ends the whole search here, not just the current URL.
      LOG.trace("Error reading {}.", className, ex);
    }
    return null;
  }

  private static Manifest getManifestFromVirtualFile(VirtualFileWrapper.VirtualFile vf) throws IOException
  {
    VirtualFileWrapper.VirtualFile root = getJarRoot(vf);
    VirtualFileWrapper.VirtualFile manifest = root.getChild(MANIFEST_MF);
    if (manifest != null)
    {
      try (InputStream inputStream = manifest.openStream())
      {
        return new Manifest(inputStream);
      }
    }
    return null;
  }

  private static VirtualFileWrapper.VirtualFile getJarRoot(VirtualFileWrapper.VirtualFile vf)
  {
    // Walks up to the nearest enclosing ".jar" entry, or to the top when there is none. A parent
    // equal to the file itself marks the root and ends the recursion.
    VirtualFileWrapper.VirtualFile parent = vf.getParent();
    if (parent == null || parent == vf)
    {
      // this is the actual root
      return vf;
    }
    if (parent.getName().endsWith(".jar"))
    {
      return parent;
    }
    return getJarRoot(parent);
  }

  private static Manifest getManifestFromJar(Class<?> clazz)
  {
    // The manifest is read before the jar is closed. A null jar or a jar without a manifest yields
    // null, and the next strategy runs.
    try (JarFile jar = JarUtil.getJarForResource(clazz))
    {
      if (jar != null)
        return jar.getManifest();
    }
    catch (IOException ex)
    {
      LOG.trace("Error reading JAR manifest class {}.", clazz, ex);
    }

    return null;
  }

  private static Manifest getManifestUsingPathOfClass(Class<?> clazz)
  {
    URL resource = clazz.getResource("/" + JarUtil.nameToPath(clazz.getName()) + ".class");
    if ("jar".equals(resource.getProtocol()))
    {
      try
      {
        Manifest result = JarUtil.getManifest(resource);
        if (result != null)
        {
          return result;
        }
      }
      catch (IOException ex)
      {
        LOG.trace("No manifest found in {}.", resource, ex);
      }
    }
    // Reached for non-jar URLs and for jars without a readable manifest.
    return getManifestFromWar(clazz, resource);
  }

  private static Manifest getManifestFromWar(Class<?> clazz, URL resource)
  {
    String pathOfClass = resource.toString();
    int lastWebInfIndex = pathOfClass.lastIndexOf(WEB_INF);
    if (lastWebInfIndex > -1)
    {
      // The manifest is expected beside WEB-INF. Example: ".../app/WEB-INF/classes/a/C.class"
      // gives ".../app/META-INF/MANIFEST.MF". lastIndexOf picks the WEB-INF nearest the class when
      // the path holds several.
      String manifestPath = pathOfClass.substring(0, lastWebInfIndex) + MANIFEST_MF;
      return manifestFromPath(manifestPath, clazz.getName());
    }
    return null;
  }

  @Nullable
  private static Manifest manifestFromPath(String manifestPath, String context)
  {
    try
    {
      URL manifestUrl = new URL(manifestPath);
      try (InputStream stream = manifestUrl.openStream())
      {
        return new Manifest(stream);
      }
    }
    catch (MalformedURLException ex)
    {
      // MalformedURLException is a subclass of IOException, so it is caught first to get its own
      // message. Both cases return null.
      LOG.debug("Failed to read JAR manifest using {}", manifestPath, ex);
    }
    catch (IOException ex)
    {
      LOG.debug("Error reading JAR manifest for {} using {}.", context, manifestPath, ex);
    }
    return null;
  }

  private static Manifest createDummyManifest()
  {
    Attributes attributes = new Attributes();
    attributes.put(Attributes.Name.IMPLEMENTATION_VERSION, DEVELOPMENT_VERSION);
    attributes.put(Attributes.Name.IMPLEMENTATION_TITLE, "Developing");
    attributes.put(Attributes.Name.IMPLEMENTATION_VENDOR, IMPLEMENTATION_VENDOR);

    // One instant feeds both build times, so the local and UTC values describe the same moment.
    // The local one uses Dutch.ZONE_ID; in the UTC pattern, X prints "Z" for offset zero.
    Instant now = Instant.now();
    attributes.put(KEY_BUILD_ON, format(now, "uuuu-MM-dd HH:mm:ss", Dutch.ZONE_ID));
    attributes.put(KEY_BUILT_ON_UTC, format(now, "uuuu-MM-dd'T'HH:mm:ss.SSSX", ZoneOffset.UTC));
    attributes.put(KEY_BUILD_FROM, getLocalHostName());

    attributes.put(KEY_SVN_REVISION, "working copy");

    Manifest result = new Manifest();
    Attributes mainAttributes = result.getMainAttributes();
    mainAttributes.putAll(attributes);
    return result;
  }

  /**
   * Returns Object because Attributes values are put as Object.
   */
  private static Object format(Instant instant, String dateFormat, ZoneId timeZone)
  {
    return DateTimeFormatter.ofPattern(dateFormat).withZone(timeZone).format(instant);
  }

  private static String getLocalHostName()
  {
    try
    {
      InetAddress localhost = InetAddress.getLocalHost();
      return localhost.getHostName();
    }
    catch (UnknownHostException ex)
    {
      LOG.trace("Could not get host name.", ex);
    }
    // Used when the local host name cannot be resolved.
    return "localhost";
  }
}
