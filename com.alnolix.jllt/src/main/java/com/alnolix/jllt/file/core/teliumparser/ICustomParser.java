package com.alnolix.jllt.file.core.teliumparser;

/**
 * Interface for Telium file parser implementation.
 * Allows to create a specific parser for each file type.
 * 
 */
public interface ICustomParser {

	/**
	 * Gets the Couple Property / Value from section, key and value.
	 * 
	 * @param parent the content property parent
	 * @param section the section
	 * @param key the key
	 * @param value the value
	 * @return the PropertyValueCouple width content depending of the current line data.
	 * 			If the property couple can't be parsed, returns null.
	 */
	public abstract PropertyValueCouple getPropertyValueCoupleForIni(
			ContentProperty parent, String section,	String key, String value);
}
