/**
 * Marks the config package with the project's Documentation annotation.
 */
@Documentation
package nl.garrivan.core.config;

import nl.garrivan.core.Documentation;
