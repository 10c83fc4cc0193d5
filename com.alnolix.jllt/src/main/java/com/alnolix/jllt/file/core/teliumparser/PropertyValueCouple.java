package com.alnolix.jllt.file.core.teliumparser;

import com.alnolix.jllt.core.Messages;
import com.alnolix.jllt.core.util.StringUtils;
import com.alnolix.jllt.core.util.formatter.DateFormat;
import com.alnolix.jllt.core.util.formatter.FileSizeFormat;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * PropertyValueCouple define a key / value item to display in PropertyViewer.
 * 
 */
public class PropertyValueCouple {

	private static final ResourceBundle BUNDLE =
			ResourceBundle.getBundle(Messages.BUNDLE_NAME);

	private final ContentProperty parent;
	private String property;
	private String value;
	private ValueType type;
	private String[] possibleValues;

	/**
	 * Default constructor.
	 * 
	 * @param property
	 * @param value
	 * @param type the type of value
	 */
	public PropertyValueCouple(final String property, final String value,
			final ValueType type, final ContentProperty parent) {
		this.property = property;
		this.value = value;
		this.type = type;
		this.parent = parent;
	}

	/**
	 * Constructor for choice type.
	 * 
	 * @param property
	 * @param indexValue the index to set the value
	 * @param possibleValues
	 */
	public PropertyValueCouple(final String property, final String indexValue,
			final String[] possibleValues, final ContentProperty parent) {
		// Any couple created with a possibleValues array is typed CHOICE. Callers that want
		// another type must call setType afterwards.
		this(property, indexValue, ValueType.CHOICE, parent);
		this.possibleValues = possibleValues;
	}

	/**
	 * Constructor for link type. The value is the filename 
	 * and possibleValues contains the target filePath.
	 * 
	 * @param property
	 * @param value the file name
	 * @param targetPath the file path
	 */
	public PropertyValueCouple(final String property, final String value,
			final String targetPath, final ContentProperty parent) {
		this(property, value, ValueType.FILE_LINK, parent);
		possibleValues = new String[] {targetPath};
	}

	/**
	 * Constructor for file size type. The value is the original String value 
	 * and possibleValues contains the filesize in human readable format.
	 * 
	 * @param property
	 * @param value the file size as long
	 * @param originalValue the original String value
	 */
	public PropertyValueCouple(final String property, final long value, 
			final String originalValue, final ContentProperty parent) {
		this(property, originalValue, ValueType.FILE_SIZE, parent);
		possibleValues = new String[] {FileSizeFormat.getReadableFileSize(value)};
	}

	/**
	 * Constructor for progress type. The value is currentValue 
	 * and possibleValues contains totalValue.
	 * 
	 * @param property
	 * @param value the current value
	 * @param valueTotal the total value
	 */
	public PropertyValueCouple(final String property, final Integer value, 
			final Integer valueTotal, final ContentProperty parent) {
		// The current and total values are stored as strings and parsed back in
		// getProgressionValues. A null argument throws NullPointerException here.
		this(property, value.toString(), ValueType.PROGRESS, parent);
		possibleValues = new String[] {valueTotal.toString()};
	}

	/**
	 * @return the property
	 */
	public String getProperty() {
		return property;
	}

	/**
	 * @param property the property to set
	 */
	public void setProperty(String property) {
		this.property = property;
	}

	/**
	 * @return the value
	 */
	public String getValue() {
		return value;
	}

	/**
	 * @param value the value to set
	 */
	public void setValue(String value) {
		this.value = value;
	}

	/**
	 * @return the ValueType
	 */
	public ValueType getType() {
		return type;
	}

	/**
	 * @param type the ValueType to set
	 */
	public void setType(ValueType type) {
		this.type = type;
	}

	/**
	 * @return the ContentProperty parent
	 */
	public ContentProperty getParent() {
		return parent;
	}

	/**
	 * @return the possible String values
	 */
	public String[] getPossibleValues() {
		return possibleValues;
	}

	/**
	 * @return the first possible values for type not CHOICE
	 */
	public String getFirstPossibleValue() {
		if (possibleValues == null || possibleValues.length < 1) {
			return null;
		}
		return possibleValues[0];
	}

	/**
	 * @return the corresponding value for the Choice property.
	 */
	public String getChoiceValue() {
		// A length is never negative, so only a null array leads to the empty string.
		if (possibleValues == null || possibleValues.length < 0) {
			return "";
		}
		
		int index = 0;
		try {
			// A numeric value is used as an index first. A non-numeric value is looked up among
			// the possible values, which gives its own position. For example, "1" with {"a","b"}
			// gives "b", and "b" gives "b".
			index = Integer.parseInt(value);
		} catch (NumberFormatException e) {
			index = Arrays.asList(possibleValues).indexOf(value);
		}
		// An index out of range falls back to the raw value.
		if (index < 0 || possibleValues.length <= index) {
			return value;
		}
		
		return possibleValues[index];
	}

	/**
	 * @return the current value and the total value
	 * 			for the Progress value property.
	 */
	public int[] getProgressionValues() {
		// Throws NumberFormatException when either stored string is not an integer or the total is
		// missing.
		int currentValue = Integer.parseInt(getValue());
		int totalValue = Integer.parseInt(getFirstPossibleValue());
		
		return new int[] {currentValue, totalValue};
	}

	private String formatInteger(Integer value) {
		NumberFormat integerFormat = NumberFormat.getIntegerInstance(Locale.getDefault());
		return integerFormat.format(value);
	}

	/**
	 * Gets the value as a String and a readable value.
	 * Ex: HEXA type with value 5f will return "5f" and "95".
	 * 
	 * @return array with value as String and readable value as two separate items
	 */
	public String[] getValuesToDisplay() {
		String realValue = null;
		String valueToDisplay = null;
		switch (type) {
		// This case falls through into STRING on purpose. A single possible value then overrides
		// the value as the display text.
		case STRING_TO_DISPLAY:
			valueToDisplay = value;
		case STRING:
			if (possibleValues != null && possibleValues.length == 1) {
				valueToDisplay = possibleValues[0];
			}
			realValue = value;
			break;
		case FILE_LINK:
			realValue = value;
			break;
		case INTEGER:
			// INTEGER and DECIMAL set no realValue. A value that does not parse throws
			// NumberFormatException out of this method.
			valueToDisplay = formatInteger(Integer.valueOf(value));
			break;
		case DECIMAL:
			DecimalFormat decimalFormat = (DecimalFormat) NumberFormat.getNumberInstance(Locale.getDefault());
			valueToDisplay = decimalFormat.format(Long.valueOf(value));
			break;
		case FILE_SIZE:
			if (possibleValues != null && possibleValues.length == 1) {
				valueToDisplay = possibleValues[0];
			}
			realValue = value;
			break;
		case HEXA:
			// The finally only sets realValue. A value that is not hex still throws
			// NumberFormatException to the caller.
			try {
				NumberFormat integerFormat = NumberFormat.getIntegerInstance(Locale.getDefault());
				int intValue = Integer.parseInt(value, 16);
				valueToDisplay = integerFormat.format(intValue);
			} finally {
				realValue = value;
			}
			break;
		case HEXA_NO_CONVERSION:
			realValue = value;
			break;
		case HEXA_NO_CONVERSION_LONG:
			realValue = StringUtils.addSpaceStepTwoChars(value);
			break;
		case PROGRESS:
			int[] progression = getProgressionValues();
			// Widened to long so that current times 100 cannot overflow int. For example, 3 of 4
			// gives 75%. A total of 0 throws ArithmeticException.
			int percentage = (int)((long)progression[0] * 100 / progression[1]);
			StringBuilder progressStr = new StringBuilder();
			progressStr.append(percentage).append("%");

			valueToDisplay = progressStr.toString();
			realValue = formatInteger(progression[0]);
			break;
		case CHOICE:
			valueToDisplay = getChoiceValue();
			realValue = value;
			break;
		case VERSION:
			StringBuilder version = new StringBuilder();
			// The value is read as two-digit groups with leading zeros dropped. For example,
			// "010203" gives "1.2.3". A group that is not numeric throws NumberFormatException.
			if (value.length() >= 2) {
				version.append(Integer.valueOf(value.substring(0, 2)));
			}
			if (value.length() >= 4) {
				version.append('.');
				version.append(Integer.valueOf(value.substring(2, 4)));
			}
			if (value.length() >= 6) {
				version.append('.');
				version.append(Integer.valueOf(value.substring(4, 6)));
			}
			valueToDisplay = version.toString();
			realValue = value;
			break;
		case DURATION_JHMS:
			// The comma-separated parts become the binding arguments for the duration message, in
			// the order they appear.
			String[] durationFragments = value.split(",");
			valueToDisplay =
			Messages.bind(Messages.LifeCounterLegacy_0007_Duration, durationFragments);
			break;
		case DURATION_MONTHS:
			Integer months = Integer.parseInt(value);
			// For example, 27 months gives 2 years and 3 months. A value of 0 or below gives an
			// empty string.
			Integer years = Math.abs(months / 12);
			months = months % 12;

			StringBuilder duration = new StringBuilder();
			if (years > 0) {
				duration.append(Messages.bind(
						Messages.PropertiesViewer_ValueType_Year,
						years, (years == 1 ? "" : "s")));
				if (months > 0) {
					duration.append(", ");
				}
			}
			if (months > 0) {
				duration.append(Messages.bind(
						Messages.PropertiesViewer_ValueType_Month,
						months, (months == 1 ? "" : "s")));
			}

			valueToDisplay = duration.toString();
			break;
		case DATE_JJMMAAAA:
			try {
				// The three-letter "yyy" pattern still parses a four-digit year. The parse is
				// lenient by default, so impossible dates roll over instead of failing.
				SimpleDateFormat simpleDateFormat = new SimpleDateFormat("ddMMyyy");
				Date date = simpleDateFormat.parse(value);
				DateFormat dateFormat = new DateFormat(DateFormat.Style.LONG, null);
				valueToDisplay = dateFormat.toString(date);
			} catch (ParseException e) {
				valueToDisplay = value;
			}
			break;
		case DATE_JJMMAAAA_HHMM:
			try {
				// The pattern includes the brackets and the ", " separators literally. Input not
				// in that shape falls back to the raw value.
				SimpleDateFormat simpleDateFormat = new SimpleDateFormat("[d, M, y, H, m]");
				Date date = simpleDateFormat.parse(value);
				DateFormat dateFormat = new DateFormat(DateFormat.Style.LONG, DateFormat.Style.SHORT);
				valueToDisplay = dateFormat.toString(date);
			} catch (ParseException e) {
				valueToDisplay = value;
			}
			break;
		case DATE_FROM_LONG:
		case DATE_FROM_LONG_WITH_TIME:
		case DATE_FROM_LONG_WITH_SECONDS:
			// The value is read as milliseconds since the epoch. Input that is not numeric throws
			// NumberFormatException.
			long longValue = Long.valueOf(value);
			Date date = new Date(longValue);

			DateFormat dateFormat;
			switch (type) {
			case DATE_FROM_LONG_WITH_TIME:
				dateFormat = new DateFormat(DateFormat.Style.LONG, DateFormat.Style.SHORT);
				break;
			case DATE_FROM_LONG_WITH_SECONDS:
				dateFormat = new DateFormat(DateFormat.Style.LONG, DateFormat.Style.MEDIUM);
				break;
			default:
				dateFormat = new DateFormat(DateFormat.Style.LONG, null);
				break;
			}
			valueToDisplay = dateFormat.toString(date);
			break;
		// BOOLEAN, ERROR and INFORMATION fall here, and both returned entries stay null.
		default:
			break;
		}

		return new String[] {realValue, valueToDisplay};
	}

	/**
	 * Transforms the current PropertyValueCouple in a String
	 * with the following structure : level \t property \t value
	 * 
	 * @param level the level
	 * @param usePropertyId if true, we only use the property id;
	 * 			if false, we use the human readable property when possible
	 * 			(look into the messages bundle)
	 * @param addReadableValue if true, add to string the provided readable value
	 * @return the StringBuilder representing this property
	 */
	public StringBuilder getPropertyValueCoupleString(int level, boolean usePropertyId, boolean addReadableValue) {
		StringBuilder propertyValueRows = new StringBuilder();
		for (int i = 0; i < level; i++) {
			propertyValueRows.append("\t");
		}

		boolean usePropertyFromMessagesBundle = !usePropertyId
				&& BUNDLE.containsKey(property);
		if (usePropertyFromMessagesBundle) {
			propertyValueRows.append(BUNDLE.getString(property));
		} else {
			propertyValueRows.append(property);
		}
		propertyValueRows.append("\t");

		propertyValueRows.append(value); 
		if (addReadableValue) {
			propertyValueRows.append("\t");
			// With readable values on, a type that produces no display text prints "null".
			String valueToDisplay = getValuesToDisplay()[1];
			propertyValueRows.append(valueToDisplay);
		}
		propertyValueRows.append(StringUtils.LINE_SEPARATOR);

		return propertyValueRows;
	}
}
