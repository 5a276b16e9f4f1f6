/*
 * Checks that ManifestFinder finds the manifest of the jar or folder a class was loaded from, and
 * that SoftwareVersionUtil reads version details from it. Each case puts Probe's class file in a
 * place with a known Implementation-Version: a jar, an exploded war folder, or a jar mounted
 * through JBoss VFS. It then loads Probe there through an isolated class loader and compares the
 * version found. A class loaded from a plain class folder instead gets a generated development
 * manifest.
 */
package nl.garrivan.core.resources;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.jboss.vfs.TempFileProvider;
import org.jboss.vfs.VFS;
import org.jboss.vfs.VirtualFile;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import nl.garrivan.core.resources.implementation.VirtualFileWrapper;
import nl.garrivan.core.util.SoftwareVersionUtil;

class ManifestFinderTest
{
  /**
   * Path of Probe's class file inside a jar or class folder, matching its package.
   */
  private static final String PROBE_PATH = "nl/garrivan/core/resources/Probe.class";

  @TempDir
  Path folder;

  private static Manifest manifest(String version)
  {
    Manifest manifest = new Manifest();
    manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
    manifest.getMainAttributes().put(Attributes.Name.IMPLEMENTATION_VERSION, version);
    return manifest;
  }

  /**
   * Reads the compiled Probe from the test classes so the same bytes can be packed into each
   * location.
   */
  private static byte[] probeBytes() throws IOException
  {
    try (InputStream in = Probe.class.getResourceAsStream("Probe.class"))
    {
      return in.readAllBytes();
    }
  }

  /**
   * Writes probe.jar, with the manifest and Probe, to the temporary folder; a second call in the
   * same test overwrites it.
   */
  private Path jar(String version) throws IOException
  {
    Path jar = folder.resolve("probe.jar");
    try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar), manifest(version)))
    {
      out.putNextEntry(new JarEntry(PROBE_PATH));
      out.write(probeBytes());
    }
    return jar;
  }

  private static String versionOfProbeIn(URL url) throws Exception
  {
    // No parent loader but the bootstrap one, so Probe comes from the url and not from the test classes.
    try (URLClassLoader loader = new URLClassLoader(new URL[] { url }, null))
    {
      Class<?> probe = loader.loadClass(Probe.class.getName());
      // Proves the class came from the given location and not from the test classes.
      assertNotEquals(Probe.class, probe);
      return SoftwareVersionUtil.getVersion(ManifestFinder.getManifest(probe));
    }
  }

  @Test
  void findsManifestOfJar() throws Exception
  {
    assertEquals("1.0-jar", versionOfProbeIn(jar("1.0-jar").toUri().toURL()));
  }

  @Test
  void findsManifestBesideWebInf() throws Exception
  {
    Path war = folder.resolve("app");
    // The class lives under WEB-INF/classes while the manifest sits in META-INF at the war root,
    // so the finder has to climb out of the classes folder.
    Path classFile = war.resolve("WEB-INF/classes").resolve(PROBE_PATH);
    Files.createDirectories(classFile.getParent());
    Files.write(classFile, probeBytes());
    Files.createDirectories(war.resolve("META-INF"));
    try (OutputStream out = Files.newOutputStream(war.resolve(ManifestFinder.MANIFEST_MF)))
    {
      manifest("1.0-war").write(out);
    }
    assertEquals("1.0-war", versionOfProbeIn(war.resolve("WEB-INF/classes").toUri().toURL()));
  }

  @Test
  void findsManifestOfJarInVfs() throws Exception
  {
    Path jar = jar("1.0-vfs");
    ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
    // The mount point is the jar's absolute path inside the VFS namespace; the URL taken from it
    // has the vfs protocol, which the next lines check.
    VirtualFile mountPoint = VFS.getChild(jar.toAbsolutePath().toString());
    // The provider keeps temporary files on the executor; the mount and the provider close before
    // finally stops the executor.
    try (TempFileProvider provider = TempFileProvider.create("test", executor, true);
        Closeable mount = VFS.mountZip(jar.toFile(), mountPoint, provider))
    {
      URL url = mountPoint.toURL();
      assertEquals("vfs", url.getProtocol());
      assertEquals("1.0-vfs", versionOfProbeIn(url));
    }
    finally
    {
      executor.shutdownNow();
    }
  }

  @Test
  void generatesDevelopmentManifestForClassFolder()
  {
    // ManifestFinder is loaded from a class folder here, so it gets a generated manifest: the
    // development version, the title Developing, the vendor constant, local and UTC build times
    // and a build-from entry.
    Manifest manifest = ManifestFinder.getManifest(ManifestFinder.class);
    assertEquals(ManifestFinder.DEVELOPMENT_VERSION, SoftwareVersionUtil.getVersion(manifest));
    assertEquals("Developing", SoftwareVersionUtil.getTitle(manifest));
    assertEquals(ManifestFinder.IMPLEMENTATION_VENDOR, SoftwareVersionUtil.getVendor(manifest));
    assertTrue(SoftwareVersionUtil.getBuildOn(manifest).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
    assertTrue(SoftwareVersionUtil.getBuiltOnUtc(manifest).endsWith("Z"));
    assertTrue(manifest.getMainAttributes().containsKey(ManifestFinder.KEY_BUILD_FROM));
    // A nested class is looked up by its own class file, "VirtualFileWrapper$VirtualFile.class".
    Manifest nested = ManifestFinder.getManifest(VirtualFileWrapper.VirtualFile.class);
    assertEquals(ManifestFinder.DEVELOPMENT_VERSION, SoftwareVersionUtil.getVersion(nested));
  }

  @Test
  void sectionWinsOverMainAttributesWhateverTheCase()
  {
    // A named section's implementation-version, written in lower case, wins over the main value
    // 1.0; a missing title reads as null, and so does the version of a null manifest.
    Manifest manifest = manifest("1.0");
    Attributes section = new Attributes();
    section.putValue("implementation-version", "2.0");
    manifest.getEntries().put("nl/garrivan/", section);
    assertEquals("2.0", SoftwareVersionUtil.getVersion(manifest));
    assertNull(SoftwareVersionUtil.getTitle(manifest));
    assertNull(SoftwareVersionUtil.getVersion(null));
  }
}
