package nl.garrivan.core.facade;

/**
 * Marker interface for facades that can be registered in the {@link FacadeRegistry}.
 */
public interface IFacade
{
  // Marker interface
}
