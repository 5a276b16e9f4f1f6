/**
 * Annotates the package as a whole rather than any single type.
 */
@Documentation
package nl.garrivan.core.security.tls;

import nl.garrivan.core.Documentation;
