package com.alnolix.jllt.file.core.teliumparser;

/**
 * Define all accepted ValueType.
 * 
 */
public enum ValueType {

	/**
	 * Simple String, no process
	 */
	STRING,
	/**
	 * String displayed as readable value in a PropertyValueCouple object
	 */
	STRING_TO_DISPLAY,
	/**
	 * File link
	 */
	FILE_LINK,
	/**
	 * Integer formatted
	 */
	INTEGER,
	/**
	 * Decimal formatted
	 */
	DECIMAL,
	/**
	 * Long size of file formatted in a human readable form
	 */
	FILE_SIZE,
	/**
	 * Hexadecimal to decimal conversion
	 */
	HEXA,
	/**
	 * Simple String, not converted from hexa to decimal
	 */
	HEXA_NO_CONVERSION,
	/**
	 * Groups String per 2 chars separated by space, not converted from hexa to decimal
	 */
	HEXA_NO_CONVERSION_LONG,
	/**
	 * Boolean
	 */
	BOOLEAN,
	/**
	 * Percentage of the current value and the total value
	 */
	PROGRESS,
	/**
	 * A string chosen in an array of possibilities
	 */
	CHOICE,
	/**
	 * A string representing a version number with .
	 */
	VERSION,
	/**
	 * Comma separated string representing a duration in days, hours, minutes, seconds
	 */
	DURATION_JHMS,
	/**
	 * String representing a duration in months, displayed in years and months
	 */
	DURATION_MONTHS,
	/**
	 * String representing a date with the DDMMYYYY format
	 */
	DATE_JJMMAAAA,
	/**
	 * String representing a date and time with the [d, M, y, H, m] format
	 */
	DATE_JJMMAAAA_HHMM,
	/**
	 * String representing a long value which represents a date
	 */
	DATE_FROM_LONG,
	/**
	 * String representing a long value which represents a date and time
	 */
	DATE_FROM_LONG_WITH_TIME,
	/**
	 * String representing a long value which represents a date, time and seconds
	 */
	DATE_FROM_LONG_WITH_SECONDS,
	/**
	 * Error information
	 */
	ERROR,
	/**
	 * Information, not written in the property string tree
	 */
	INFORMATION
}
