package nl.garrivan.core.softwarebus;

/**
 * Marker interface for objects that may be pushed as data on the {@link SoftwareBus}.
 * <p>
 * Data objects may be POJOs as long as they carry enough type information to distinguish them from
 * other data objects as needed for correct function of the application.
 */
public interface IPublishable {
    // Marker interface
}
