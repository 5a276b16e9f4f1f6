/**
 * Marks the software bus package with the core Documentation annotation.
 */
@Documentation
package nl.garrivan.core.softwarebus;

import nl.garrivan.core.Documentation;
