package nl.garrivan.core.facade;

/**
 * IFacadeRegistry represents a registry through which facades can be accessed.
 */
public interface IFacadeRegistry
{

  /**
   * Get a required facade by the given class
   * 
   * @param clazz - class of the facade to be found.
   * @return the required facade.
   */
  <T extends IFacade> T get(Class<T> clazz);
}
