package nl.garrivan.core.resources;

/**
 * A class without dependencies, which ManifestFinderTest packs into a jar, a war folder and a VFS mount.
 */
public class Probe
{
}
