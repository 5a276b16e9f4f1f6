package nl.garrivan.core;

import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.util.Locale;

/**
 * Utility class which encapsulates commonly used settings and helper methods to convert from/to Dutch formatted/used
 * date/time and/or number values.
 *
 */
public final class Dutch {

	/** The Dutch date format. */
	public static final String DATE_FORMAT_STRING = "d-M-yyyy";

	/** The Dutch time format. */
	public static final String TIME_FORMAT_STRING = "H:mm";

	/** The Dutch locale. */
	public static final Locale LOCALE = new Locale("nl", "NL");

	/** The zone-id used for the Dutch locale. */
	public static final ZoneId ZONE_ID = ZoneId.of("Europe/Amsterdam");

	/**
	 * The Dutch date/time formatter. Formats date-times like this: 14-1-2019 9:00
	 */
	public static final DateTimeFormatter DATETIME_FORMAT;
	/**
	 * The Dutch date/time formatter, including seconds. Formats date-times like this: 14-1-2019 9:00:01
	 */
	public static final DateTimeFormatter DATETIMESECONDS_FORMAT;

	/**
	 * The Dutch date (only) formatter. Formats dates like this: 14-1-2019
	 */
	public static final DateTimeFormatter DATE_FORMAT;
	static {
		// One builder is shared: each toFormatter call takes the patterns appended so far, so the
		// order of these steps defines the three formatters.
		final DateTimeFormatterBuilder builder = new DateTimeFormatterBuilder();
		builder.appendPattern(DATE_FORMAT_STRING);
		DATE_FORMAT = builder.toFormatter(LOCALE);
		builder.appendPattern(" " + TIME_FORMAT_STRING);
		DATETIME_FORMAT = builder.toFormatter(LOCALE);
		// The seconds section is left open; toFormatter closes it, so ":ss" is optional when
		// parsing.
		DATETIMESECONDS_FORMAT = builder.optionalStart().appendPattern(":ss").toFormatter(LOCALE);
	}

	/** Utility class, private constructor. */
	private Dutch() {
		// Utility class, no public constructor.
	}
}
