/*
 * Writes each property value after a block of "# " documentation lines. For a method it writes a
 * dashed separator, then the doc lines or a "Property: name" line, then the default, minimum and
 * maximum values, then an example block, and last the key=value line or a commented-out key.
 * Interface, map and sub-interface docs are framed by starred separators. When a property's only
 * doc line is a fixed marker text, its documentation is left out, and the map and sub-interface
 * headers return that decision so the caller can pass it on.
 */
package nl.garrivan.core.config;

import java.io.PrintWriter;
import java.util.Map;

/**
 * Implementation of a Verbose writer.<br>
 * Writes the values together with their documentation.
 * <p>
 */
public final class VerbosePropertyWriter extends BasePropertyWriter {

	////////////////////////////////////////////////////////////////////////
	// Constants for documentation generation.
	////////////////////////////////////////////////////////////////////////

	private static final String DOC_DEFAULT_TEXT_PREFIX = "Property: "; //$NON-NLS-1$
	private static final String DOC_DEFAULT_PREFIX = "Default value: "; //$NON-NLS-1$
	private static final String DOC_MINVALUE_PREFIX = "Minimum value: "; //$NON-NLS-1$
	private static final String DOC_MAXVALUE_PREFIX = "Maximum value: "; //$NON-NLS-1$
	private static final String DOC_EXAMPLE_PREFIX = "Example: "; //$NON-NLS-1$

	/**
	 * Each separator is 78 characters, so with the "# " prefix the line is exactly 80 wide.
	 */
	private static final String DOC_CONFIG_SEPARATOR = repeat("*", MAX_DOC_LINE_LENGTH); //$NON-NLS-1$
	private static final String DOC_PROPERTY_SEPARATOR = repeat("-", MAX_DOC_LINE_LENGTH); //$NON-NLS-1$
	
	/**
	 * The base class keeps its writer private, so this copy is needed to print "#name=" without
	 * the space that writeDocLine adds.
	 */
	private final PrintWriter out;
	

	/**
	 * Creates a new verbose writer using the PrintWriter to write to.
	 */
	public VerbosePropertyWriter(PrintWriter out) {
		super(out);
		this.out = out;
	}

	@Override
	public void writeInterfaceHeader(PropertyInterfaceDoc interfaceDoc, boolean showDoc) {
		// interfaceDoc is null when the interface has no PropertyInterfaceDoc, and an empty array
		// writes nothing either.
		if (showDoc && interfaceDoc != null && interfaceDoc.value().length > 0) {
			writeDocLine(DOC_CONFIG_SEPARATOR);
			writeDocLines(interfaceDoc.value());
			writeDocLine(DOC_CONFIG_SEPARATOR);
			writeEmptyLine();
		}
	}

	@Override
	public void writeMethod(Property property, String name, String value, boolean showDoc) {
		boolean doShowDoc = (showDoc && !suppressDoc(property));
		if (doShowDoc) {
			writeDocLine(DOC_PROPERTY_SEPARATOR);

			// documentation
			if (property.doc().length > 0) {
				writeDocLines(property.doc());
			} else {
				writeDocLine(DOC_DEFAULT_TEXT_PREFIX + name);
			}

			// The flag passed along makes sure only one blank doc line comes before the
			// default/min/max group. With a default and a max set, the output is a blank line,
			// then "Default value", then "Maximum value".
			boolean defaultOrRangeSectionStarted = false;
			defaultOrRangeSectionStarted = writeDefaultValue(property, defaultOrRangeSectionStarted);
			defaultOrRangeSectionStarted = writeMinValue(property, defaultOrRangeSectionStarted);
			writeMaxValue(property, defaultOrRangeSectionStarted);
			writeTypicalValue(property, name);
			writeEmptyLine();
		}

		String resolved = getValue(property, value);
		if (!PropertyConfig.DEFAULT_NOT_SET.equals(resolved)) {
			writeKeyValue(name, resolved);
		} else {
			// When no value resolves, the key is still listed, but as a comment, so loading the
			// file leaves it unset.
			out.println("#" + name + "="); //$NON-NLS-1$ //$NON-NLS-2$
		}

		// The blank line after the key is only written after a doc block, so undocumented keys
		// stay on consecutive lines.
		if (doShowDoc) {
			writeEmptyLine();
		}
	}

	private boolean writeDefaultValue(Property property, boolean defaultOrRangeSectionStarted) {
		boolean result = defaultOrRangeSectionStarted;
		if (!PropertyConfig.DEFAULT_NOT_SET.equals(property.defaultValue())) {
			if (!result) {
				writeDocLine(""); //$NON-NLS-1$
				result = true;
			}
			writeDocLine(DOC_DEFAULT_PREFIX + saveConvert(property.defaultValue()));
		}
		return result;
	}

	private boolean writeMinValue(Property property, boolean defaultOrRangeSectionStarted) {
		boolean result = defaultOrRangeSectionStarted;
		if (!property.min().isEmpty()) {
			if (!defaultOrRangeSectionStarted) {
				writeDocLine(""); //$NON-NLS-1$
				result = true;
			}
			writeDocLine(DOC_MINVALUE_PREFIX + saveConvert(property.min()));
		}
		return result;
	}

	private void writeMaxValue(Property property, boolean defaultOrRangeSectionStarted) {
		if (!property.max().isEmpty()) {
			if (!defaultOrRangeSectionStarted) {
				writeDocLine(""); //$NON-NLS-1$
			}
			writeDocLine(DOC_MAXVALUE_PREFIX + saveConvert(property.max()));
		}
	}

	private void writeTypicalValue(Property property, String name) {
		// The example always gets its own blank doc line, whatever the range flag says.
		if (!PropertyConfig.DEFAULT_NOT_SET.equals(property.typicalValue())) {
			writeDocLine(""); //$NON-NLS-1$
			writeDocLine(DOC_EXAMPLE_PREFIX);
			writeDocLine(name + "=" + saveConvert(property.typicalValue())); //$NON-NLS-1$
		}
	}

	/**
	 * An explicit value wins, and otherwise typicalValue beats defaultValue. With default "10",
	 * typical "20" and a null value the result is "20". With neither set the result is
	 * DEFAULT_NOT_SET.
	 */
	private static String getValue(Property property, String value) {
		if (value != null) {
			return value;
		}

		String defValue = PropertyConfig.DEFAULT_NOT_SET;
		if (!PropertyConfig.DEFAULT_NOT_SET.equals(property.defaultValue())) {
			defValue = property.defaultValue();
		}
		if (!PropertyConfig.DEFAULT_NOT_SET.equals(property.typicalValue())) {
			defValue = property.typicalValue();
		}
		return defValue;
	}

	@Override
	public boolean writeMap(Property property, String mapSubSectionName, Map<String, String> entries, boolean showDoc) {
		boolean doShowDoc = (showDoc && !suppressDoc(property));
		if (doShowDoc) {
			// documentation
			if (property.doc().length > 0) {
				writeDocLine(DOC_CONFIG_SEPARATOR);
				writeDocLines(property.doc());
				writeDocLine(DOC_CONFIG_SEPARATOR);
			} else {
				// A map without doc lines is labelled only by its subsection name, with no
				// separators.
				writeDocLine(mapSubSectionName);
			}
		}
		// Entries are written even when documentation is off, in the map's iteration order.
		for (Map.Entry<String, String> entry : entries.entrySet()) {
			writeKeyValue(entry.getKey(), entry.getValue());
		}
		return doShowDoc;
	}

	@Override
	public boolean writeSubInterfaceHeader(Property property, boolean showDoc) {
		boolean doShowDoc = (showDoc && !suppressDoc(property));
		// A sub-interface without doc lines writes nothing here, but it still passes on a true
		// flag for its members.
		if (doShowDoc && property.doc().length > 0) {
			writeDocLine(DOC_CONFIG_SEPARATOR);
			writeDocLines(property.doc());
			writeDocLine(DOC_CONFIG_SEPARATOR);
		}
		return doShowDoc;
	}
	
	private static boolean suppressDoc(Property property) {
		// Only an exact match as the single doc line turns documentation off.
		return property.doc().length == 1 && property.doc()[0].equals(">>> no documentation for this property <<<");
	}

	/**
	 * Creates a new String with the same string repeatedly.
	 * 
	 * @param string
	 *            String to repeatedly
	 * @param count
	 *            the number of times to repeat
	 * @return new String instance with the same string repeated
	 */
	private static String repeat(String string, int count) {
		// The new char array is filled with '\0', and each '\0' is replaced by the string, so
		// repeat("*", 3) gives "***".
		return new String(new char[count]).replace("\0", string); //$NON-NLS-1$
	}

}
