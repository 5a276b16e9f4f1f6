package nl.garrivan.core.config;

import java.io.PrintWriter;

import nl.garrivan.core.Hex;

/**
 * Base class for converting Java Property entities to meta-readable text.
 */
public abstract class BasePropertyWriter implements IPropertyWriter {
	
	/**
	 * The maximum line length for documentation comment line.
	 */
	protected static final int MAX_DOC_LINE_LENGTH = 80 - "# ".length(); //$NON-NLS-1$

	
	/**
	 * A bare "#" with no space, as opposed to DOC_PREFIX used for documentation lines.
	 */
	private static final String COMMENT_PREFIX = "#"; //$NON-NLS-1$
	private static final String DOC_PREFIX = "# "; //$NON-NLS-1$

	
	private final PrintWriter out;


	/**
	 * Creates a new default write using the PrintWriter to write to.
	 */
	protected BasePropertyWriter(PrintWriter out) {
		this.out = out;
	}


	//////////////////////////////////////////////////////////////////////
	// IPropertyWriter Class
	//////////////////////////////////////////////////////////////////////


	@Override
	public final void close() {
		// Closing the PrintWriter also closes the stream it wraps, so the OutputStream overloads
		// of PropertyFileWriter close the caller's stream.
		out.close();
	}

	/**
	 * Write the KeyValue pair to the properties writer.
	 * 
	 * @param key
	 *            - the key
	 * @param value
	 *            - the value
	 */
	protected final void writeKeyValue(String key, String value) {
		// Only the value is escaped here; the key is written exactly as given.
		this.out.println(key + "=" + saveConvert(value)); //$NON-NLS-1$
	}
	
	/**
	 * Write a single documentation line to the properties writer.
	 * 
	 * @param line
	 *            - the single line
	 */
	protected final void writeDocLine(String line) {
		out.println(DOC_PREFIX + line);
	}
	
	/**
	 * Write an empty line.
	 */
	@Override
	public void writeEmptyLine() {
		out.println();
	}

	/**
	 * Wraps the text into lines with a specified maximum line length. The lines are syntactically correct property
	 * comments. Each entry of the array starts on a new line.
	 * 
	 * @param lines
	 *            - the text lines that need to be written as property comment
	 */
	protected final void writeDocLines(String[] lines) {
		// Each array entry starts on a new line, even when the previous one was short.
		for (String totalLine : lines) {
			String line = totalLine;
			// The do-while makes an empty entry still produce one blank "# " line, so paragraph
			// breaks in the documentation survive.
			do {
				if (line.length() > MAX_DOC_LINE_LENGTH) {
	
					// search for last space char
					int pos = line.lastIndexOf(' ', MAX_DOC_LINE_LENGTH);
					// No space at or before index 78, so the line is cut at exactly 78 characters.
					if (pos == -1) { // if not found
						pos = Math.min(MAX_DOC_LINE_LENGTH, line.length());
					}
					writeDocLine(line.substring(0, pos));
					// At a found space, pos points at that space, and stepping past it keeps the
					// next line from starting with a blank; after a cut without a space nothing is
					// skipped.
					if (line.charAt(pos) == ' ') {
						pos++; // skip space
					}
					line = line.substring(pos);
				} else {
					writeDocLine(line);
					line = ""; //$NON-NLS-1$
				}
			} while (line.length() > 0);
		}
	}

	

	/**
	 * Converts unicodes to encoded &#92;uxxxx and escapes special characters with a preceding slash
	 */
	static String saveConvert(String theString, boolean escapeSpace, boolean escapeUnicode) {
		int len = theString.length();
		StringBuilder outBuffer = new StringBuilder(computeBufLen(len));
	
		for (int x = 0; x < len; x++) {
			char aChar = theString.charAt(x);
			// Handle common case first, selecting largest block that
			// avoids the specials below
			if ((aChar > 61) && (aChar < 0177)) {
				if (aChar == '\\') {
					outBuffer.append('\\');
				}
				outBuffer.append(aChar);
				continue;
			}
			switch (aChar) {
			case ' ':
				// A leading space is always escaped because the properties loader skips leading
				// whitespace before a value. With escapeSpace set, every space is escaped, as keys
				// need.
				if (x == 0 || escapeSpace)
					outBuffer.append('\\');
				outBuffer.append(' ');
				break;
			case '\t':
				outBuffer.append("\\t"); //$NON-NLS-1$
				break;
			case '\n':
				outBuffer.append("\\n"); //$NON-NLS-1$
				break;
			case '\r':
				outBuffer.append("\\r"); //$NON-NLS-1$
				break;
			case '\f':
				outBuffer.append("\\f"); //$NON-NLS-1$
				break;
			// '=' and ':' separate key from value, and '#' and '!' start a comment line, so all
			// four get a backslash.
			case '=': // Fall through
			case ':': // Fall through
			case '#': // Fall through
			case '!':
				outBuffer.append('\\');
				outBuffer.append(aChar);
				break;
			default:
				if (((aChar < 0x0020) || (aChar > 0x007e)) & escapeUnicode) {
					outBuffer.append(escapeUnicode(aChar));
				} else {
					outBuffer.append(aChar);
				}
			}
		}
		return outBuffer.toString();
	}

	/**
	 * Converts unicodes to encoded &#92;uxxxx.
	 */
	protected static final String saveConvert(String theString) {
		return saveConvert(theString, false, true);
	}
	
	private static String escapeUnicode(char aChar) {
		// One hex digit for each 4-bit group of the char, highest group first.
		return "\\u" + Hex.fromNibble(aChar >> 12) + Hex.fromNibble(aChar >> 8) + Hex.fromNibble(aChar >> 4) //$NON-NLS-1$
				+ Hex.fromNibble(aChar);
	}

	private static int computeBufLen(int len) {
		int bufLen = len * 2;
		// If doubling overflows int, the result is negative, so the hint is clamped to
		// Integer.MAX_VALUE.
		if (bufLen < 0) {
			bufLen = Integer.MAX_VALUE;
		}
		return bufLen;
	}

}
