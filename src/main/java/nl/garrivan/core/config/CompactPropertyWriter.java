package nl.garrivan.core.config;

import java.io.PrintWriter;
import java.util.Map;

/**
 * Implementation of a Compact writer.<br>
 * <br>
 * This writer will not write documentation, it will write the value to the given writer.<br>
 * If no value is set, it will write a comment line with the key and an empty value.
 * <p>
 */
public final class CompactPropertyWriter extends BasePropertyWriter {

	/**
	 * Creates a new compact writer using the PrintWriter to write to.
	 */
	public CompactPropertyWriter(PrintWriter out) {
		super(out);
	}


	@Override
	public void writeInterfaceHeader(PropertyInterfaceDoc interfaceDoc, boolean showDoc) {
		// This writer does not write documentation, so nothing to do.
	}

	@Override
	public void writeMethod(Property property, String name, String value, boolean showDoc) {
		// A non-null value wins; otherwise the typical value is preferred over the default.
		String resolved = getValue(property, value);
		if (!PropertyConfig.DEFAULT_NOT_SET.equals(resolved)) {
			writeKeyValue(name, resolved);
		} else {
			writeDocLine(name + "="); //$NON-NLS-1$
		}
	}
	

	private static String getValue(Property property, String value) {
		// The marker string means no default was set in the annotation.
		String defValue = PropertyConfig.DEFAULT_NOT_SET;
		if (!PropertyConfig.DEFAULT_NOT_SET.equals(property.defaultValue())) {
			defValue = property.defaultValue();
		}
		if (!PropertyConfig.DEFAULT_NOT_SET.equals(property.typicalValue())) {
			defValue = property.typicalValue();
		}
		return value == null ? defValue : value;
	}

	@Override
	public boolean writeMap(Property property, String mapSubSectionName, Map<String, String> entries, boolean showDoc) {
		// No documentation, only the entries are written.
		for (Map.Entry<String, String> entry : entries.entrySet()) {
			writeKeyValue(entry.getKey(), entry.getValue());
		}
		// Returning false turns documentation off for nested map values and stops the caller
		// adding the blank line after the map.
		return false;
	}

	@Override
	public boolean writeSubInterfaceHeader(Property property, boolean showDoc) {
		// This writer does not write documentation, so nothing to do.
		return false;
	}

}
