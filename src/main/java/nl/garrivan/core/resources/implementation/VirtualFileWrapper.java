/*
 * Wraps JBoss VFS files in a small type. A vfs URL is turned into a URI, resolved with
 * VFS.getChild and wrapped. The wrapper offers parent, name, child lookup and a content stream.
 * hasSupportedProtocol lets a caller test a URL before calling loadVirtualFile.
 */
package nl.garrivan.core.resources.implementation;

import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;

import org.jboss.vfs.VFS;

/**
 * Wraps JBoss VFS, which the application server that serves vfs: URLs provides. No other class uses JBoss VFS, so
 * only {@link #loadVirtualFile(URL)} needs it to be present.
 */
public final class VirtualFileWrapper
{
  private static final String VFS_PROTOCOL = "vfs";

  private VirtualFileWrapper()
  {

  }

  /**
   * Checks if a URL is one of JBoss VFS.
   * 
   * @param url the URL.
   * @return true for a "vfs" URL.
   */
  public static boolean hasSupportedProtocol(URL url)
  {
    // An exact, case-sensitive match on the protocol name.
    return VFS_PROTOCOL.equals(url.getProtocol());
  }

  /**
   * Gets the virtual file behind a URL.
   * 
   * @param url a "vfs" URL.
   * @return the virtual file.
   * @throws IOException when the URL is no valid URI.
   */
  public static VirtualFile loadVirtualFile(URL url) throws IOException
  {
    try
    {
      // A URL that is not a valid URI raises URISyntaxException. It is rethrown as IOException
      // with the URL in the message, so callers handle only IOException.
      return new VirtualFile(VFS.getChild(url.toURI()));
    }
    catch (URISyntaxException ex)
    {
      throw new IOException("Invalid virtual file URL " + url, ex);
    }
  }

  /**
   * A file in JBoss VFS.
   */
  public static final class VirtualFile
  {
    private final org.jboss.vfs.VirtualFile file;

    /**
     * Private, so wrappers come only from loadVirtualFile and the navigation methods of this
     * class.
     */
    private VirtualFile(org.jboss.vfs.VirtualFile file)
    {
      this.file = file;
    }

    /**
     * @return the parent, or null at the root.
     */
    public VirtualFile getParent()
    {
      org.jboss.vfs.VirtualFile parent = file.getParent();
      // Null at the root is passed on rather than wrapped.
      return parent == null ? null : new VirtualFile(parent);
    }

    /**
     * @return the name of the file.
     */
    public String getName()
    {
      return file.getName();
    }

    /**
     * @param relativePath the path relative to this file.
     * @return the child, or null when it doesn't exist.
     */
    public VirtualFile getChild(String relativePath)
    {
      org.jboss.vfs.VirtualFile child = file.getChild(relativePath);
      // A path that does not exist yields null instead of a wrapper.
      return child.exists() ? new VirtualFile(child) : null;
    }

    /**
     * @return a stream of the contents of the file.
     * @throws IOException when the file can't be read.
     */
    public InputStream openStream() throws IOException
    {
      return file.openStream();
    }
  }
}
