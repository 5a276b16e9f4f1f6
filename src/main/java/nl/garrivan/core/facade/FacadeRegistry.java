package nl.garrivan.core.facade;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * FacadeRegistry gives access to facade objects, either registered here or resolved through an optional fallback
 * {@link IFacadeRegistry}.
 */
public final class FacadeRegistry
{
  /**
   * Keyed by the facade interface, so setting the same interface again replaces the earlier
   * facade. The synchronized map guards itself; LOCK guards only fallbackRegistry.
   */
  private static Map<Class<? extends IFacade>, IFacade> facades = Collections.synchronizedMap(new HashMap<>());

  // Alternative registry consulted when a facade is not registered here
  private static IFacadeRegistry fallbackRegistry = null;

  private static final Object LOCK = new Object();

  private FacadeRegistry()
  {
    // Utility
  }

  public static void setFallbackRegistry(IFacadeRegistry facadeRegistry)
  {
    synchronized (LOCK)
    {
      fallbackRegistry = facadeRegistry;
    }
  }

  public static <I extends IFacade, T extends I> void set(Class<I> facadeInterface, T facade)
  {
    facades.put(facadeInterface, facade);

  }

  public static <T extends IFacade> T get(Class<T> facadeInterface)
  {
    /**
     * Priority is given to facades registered here, so they override facades of the fallback registry.
     */
    T result = (T) facades.get(facadeInterface);
    if (result != null)
    {
      return result;
    }
    // The fallback is read under LOCK so that a concurrent setFallbackRegistry or clear is seen
    // consistently.
    synchronized (LOCK)
    {
      if (fallbackRegistry != null)
      {
        /**
         * Use the fallback registry if it is available
         */
        result = fallbackRegistry.get(facadeInterface);
      }
    }
    if (result != null)
    {
      return result;
    }
    // get never returns null; a facade missing from both registries is an error.
    throw new IllegalStateException("Uninitialized facade " + facadeInterface.getSimpleName());
  }

  /**
   * Clears all the facades from registry and removes the fallback registry.
   */
  public static void clear()
  {
    facades.clear();
    // Goes through setFallbackRegistry so the reset also takes LOCK.
    setFallbackRegistry(null);
  }
}
