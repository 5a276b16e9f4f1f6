package nl.garrivan.core.softwarebus;

/** Used to filter out publishable objects before calling the subscriber. */
public interface IFilter {
    /**
     * Check type of the objects before casting.
     *
     * @param publishableObject
     *            Publishable object to check
     * @return true if object matches
     */
    boolean matches(IPublishable publishableObject);
}
