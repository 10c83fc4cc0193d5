package com.alnolix.jllt.file.core.teliumparser;

import com.alnolix.jllt.core.Messages;
import com.alnolix.jllt.core.util.StringUtils;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;

/**
 * Content Property define an element to display in PropertyViewer.
 * It can be a couple key / value (see {@link PropertyValueCouple}),
 * or a title and a list of ContentProperty (to create a list of items or a tree).
 * 
 */
public class ContentProperty {

	/**
	 * TREE renders the key/value couples and the child properties. Any other format makes
	 * getAllValues return only this object.
	 */
	public static final int TREE = 1;
	public static final int TEXT = 2;

	/**
	 * Orders by property name only. A couple with a null property name throws NullPointerException
	 * while sorting.
	 */
	private static final Comparator<PropertyValueCouple> COUPLE_COMPARATOR = 
			new Comparator<PropertyValueCouple>() {

		@Override
		public int compare(PropertyValueCouple c1, PropertyValueCouple c2) {
			return c1.getProperty().compareTo(c2.getProperty());
		}
	};

	private static final ResourceBundle BUNDLE = ResourceBundle.getBundle(Messages.BUNDLE_NAME);

	private String contentKey;
	private int format;
	/**
	 * Both deques stay null until the first putValue of their kind. Every reader here checks for
	 * null first, and getValues and getValuesStr can return null.
	 */
	private Deque<ContentProperty> values;
	private Deque<PropertyValueCouple> valuesStr;

	/**
	 * The parent is fixed at construction. The single-argument constructor always leaves it null.
	 */
	private final ContentProperty parent;

	/**
	 * Default constructor for a property with a text format
	 * and a key but no value.
	 * 
	 * @param stringContent the key content
	 */
	public ContentProperty(String stringContent) {
		parent = null;
		format = TEXT;
		contentKey = stringContent;
	}

	/**
	 * Default constructor with a tree format and a key.
	 * It automatically puts this property in the parent
	 * 
	 * @param contentKey the key / title
	 * @param parent the parent
	 */
	public ContentProperty(String contentKey, ContentProperty parent) {
		this.parent = parent;
		format = TREE;
		this.contentKey = contentKey;
		if (parent != null) {
			// This self-registration runs before the constructor returns, so the parent holds a
			// reference to an object still being built. A separate putValue call afterwards would
			// add it twice.
			parent.putValue(this);
		}
	}

	/**
	 * @return the contentKey
	 */
	public String getKey() {
		return contentKey;
	}

	/**
	 * @return the readable key from the messages bundle, null when the key is not a bundle key
	 */
	public String getKeyToDisplay() {
		return contentKey != null && BUNDLE.containsKey(contentKey) ? BUNDLE.getString(contentKey) : null;
	}

	/**
	 * @param key the contentKey to set
	 */
	public void setKey(String key) {
		contentKey = key;
	}

	/**
	 * Gets the first ContentProperty if a value has the given key
	 * is found.
	 * 
	 * @param key the key of the value to find
	 * @return the value found, null if not found
	 */
	public ContentProperty getValue(String key) {
		// Stops at the first match, so for duplicate keys only the earliest one added is returned.
		// A null key throws NullPointerException only when at least one child exists.
		if (values == null) {
			return null;
		}
		boolean found = false;
		ContentProperty contentProperty = null;
		Iterator<ContentProperty> itValues = values.iterator();
		while (itValues.hasNext() && !found) {
			contentProperty = itValues.next();
			if (key.equals(contentProperty.getKey())) {
				found = true;
			}
		}
		if (found) {
			return contentProperty;
		} else {
			return null;
		}
	}

	/**
	 * Gets the value of key / value property with the given key.
	 * 
	 * @param property the key of the value to find
	 * @return the String value found, null if not found
	 */
	public String getValueStr(String property) {
		// Same rule as getValue: the first couple with a matching property wins, and a null
		// argument throws once any couple exists.
		if (valuesStr == null) {
			return null;
		}
		boolean found = false;
		PropertyValueCouple propertyValueCouple = null;
		Iterator<PropertyValueCouple> itValues = valuesStr.iterator();
		while (itValues.hasNext() && !found) {
			propertyValueCouple = itValues.next();
			if (property.equals(propertyValueCouple.getProperty())) {
				found = true;
			}
		}
		if (found) {
			return propertyValueCouple.getValue();
		} else {
			return null;
		}
	}

	/**
	 * @return value of deque valuesStr
	 */
	public Deque<PropertyValueCouple> getValuesStr() {
		return valuesStr;
	}

	/**
	 * Puts the given ContentProperty into the properties deque
	 * 
	 * @param value the ContentProperty to put in list
	 */
	public void putValue(ContentProperty value) {
		if (values == null) {
			values = new ArrayDeque<ContentProperty>();
		}
		values.add(value);
	}

	/**
	 * Puts the given PropertyValueCouple into the key / value properties deque
	 * 
	 * @param propertyValueCouple the PropertyValueCouple to put in list
	 */
	public void putValue(PropertyValueCouple propertyValueCouple) {
		if (valuesStr == null) {
			valuesStr = new ArrayDeque<PropertyValueCouple>();
		}
		valuesStr.add(propertyValueCouple);
	}

	/**
	 * Puts a key / value property with given type into deque valuesStr
	 * 
	 * @param key the property key
	 * @param value the value
	 * @param type the type
	 */
	public void putValue(String key, String value, ValueType type) {
		// This call is the only place where this object is passed to the couple as its parent.
		putValue(new PropertyValueCouple(key, value, type, this));
	}

	/**
	 * Puts a key / value property with String type into deque valuesStr
	 * 
	 * @param key the property key
	 * @param value the value
	 */
	public void putValue(String key, String value) {
		putValue(key, value, ValueType.STRING);
	}

	/**
	 * Puts a key / value property with String type into deque valuesStr
	 * only if value is not null.
	 * 
	 * @param key the property key
	 * @param value the value
	 */
	public void putValueIfIsNotNull(String key, String value) {
		if (value != null) {
			putValue(key, value, ValueType.STRING);
		}
	}

	/**
	 * Puts a key / value / values properties.
	 * The value is used to choose the corresponding element of possibleValues.
	 * 
	 * @param key the property key
	 * @param value the value, the index of possibleValues or one of them
	 * @param possibleValues the possible String values
	 */
	public void putValue(String key, String value, String[] possibleValues) {
		putValue(new PropertyValueCouple(key, value, possibleValues, this));
	}

	/**
	 * Puts a key / value / value to display properties.
	 * 
	 * @param key the property key
	 * @param value the value saved in ini for example
	 * @param valueToDisplay the value displayed in ContentPropertyViewer
	 */
	public void putValue(String key, String value, String valueToDisplay) {
		// This stores the couple with type STRING and the display text as its only possible value.
		// getValuesToDisplay then shows that text as the readable value.
		if (valuesStr == null) {
			valuesStr = new ArrayDeque<PropertyValueCouple>();
		}
		PropertyValueCouple propertyValueCouple = new PropertyValueCouple(
				key, value, new String[] {valueToDisplay}, this);
		propertyValueCouple.setType(ValueType.STRING);
		valuesStr.add(propertyValueCouple);
	}

	/**
	 * @return true if has any values
	 */
	public boolean hasValues() {
		int count = 0;
		if (values != null) {
			count += values.size();
		}
		if (valuesStr != null) {
			count += valuesStr.size();
		}
		if (count > 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Gets all values (title and key / value groups)
	 * 
	 * @return the Object array of all values
	 */
	public Object[] getAllValues() {
		Object[] returnValues;
		int countValues;
		int countValuesStr;
		// The order is fixed: key/value couples first, then child properties. For example, 2
		// couples and 3 children give a 5-element array with the couples at indexes 0 and 1.
		switch (format) {
		case TREE:
			countValues = 0;
			countValuesStr = 0;
			if (valuesStr != null) {
				countValuesStr += valuesStr.size();
			}
			if (values != null) {
				countValues += values.size();
			}
			returnValues = new Object[countValues + countValuesStr];
			if (countValuesStr > 0) {
				// Copies a snapshot of the deque, so later changes to the deque do not affect the
				// returned array.
				System.arraycopy(valuesStr.toArray(), 0, returnValues, 0, countValuesStr);
			}
			if (countValues > 0) {
				System.arraycopy(values.toArray(), 0, returnValues, countValuesStr, countValues);
			}
			break;
		default:
			returnValues = new Object[1];
			returnValues[0] = this;
		}

		return returnValues;
	}

	/**
	 * @return the deque values
	 */
	public Deque<ContentProperty> getValues() {
		return values;
	}

	/**
	 * @param values the values to set
	 */
	public void setValues(Deque<ContentProperty> values) {
		this.values = values;
	}

	/**
	 * @return the parent property
	 */
	public ContentProperty getParent() {
		return parent;
	}

	/**
	 * @return the format type
	 */
	public int getFormat() {
		return format;
	}

	/**
	 * @param format the format to set
	 */
	public void setFormat(int format) {
		this.format = format;
	}

	/**
	 * Sorts the items of deque valuesStr by key / property.
	 */
	public void sortValuesStrByKeys() {
		if (valuesStr == null || valuesStr.isEmpty()) {
			return;
		}

		List<PropertyValueCouple> couplesList = 
				new ArrayList<PropertyValueCouple>(valuesStr);
		Collections.sort(couplesList, COUPLE_COMPARATOR);
		// Replaces the deque object, so any reference obtained earlier from getValuesStr still
		// sees the old order.
		valuesStr = new ArrayDeque<PropertyValueCouple>(couplesList);
	}

	/**
	 * Reverses the order of the elements of deque values.
	 */
	public void reverseValuesOrder() {
		if (values == null || values.isEmpty()) {
			return;
		}

		List<ContentProperty> valuesList = new ArrayList<ContentProperty>(values);
		Collections.reverse(valuesList);
		// Replaces the deque object, so any reference obtained earlier from getValues still sees
		// the old order.
		values = new ArrayDeque<ContentProperty>(valuesList);
	}

	/**
	 * Transforms the current ContentProperty (and it children 
	 * if required) in a String tree with the following structure :  <br/>
	 * parent level01 <br/>
	 * 	 child level01 key / value <br/>
	 * 	     child level02 key / value <br/>
	 * 	     child level03 key / value <br/> <br/>
	 *          etc...
	 * 
	 * @param level the first level (for the children of the current parent)
	 * @param usePropertyId if true, we only use the property id;
	 * 			if false, we use the human readable property when possible
	 * 			(look into the messages bundle)
	 * @param addReadableValue if true, add to string the provided readable value
	 * @return the StringBuilder representing the tree
	 */
	public StringBuilder getContentPropertyString(int level, boolean usePropertyId, boolean addReadableValue) {
		StringBuilder propertyValueRows = new StringBuilder();

		String key = getKey();
		// A null key prints no title row, but its children are still indented one level deeper.
		if (key != null) {
			for (int i = 0; i < level; i++) {
				propertyValueRows.append("\t");
			}
			propertyValueRows.append(key);
			propertyValueRows.append(StringUtils.LINE_SEPARATOR);
		}

		if (hasValues()) {
			// Recursion adds one tab per depth. Couples and children of the same node share the
			// same indent.
			level++;
			for (Object value : getAllValues()) {
				if (value instanceof PropertyValueCouple) {
					PropertyValueCouple propertyValueCouple = (PropertyValueCouple) value;
					// INFORMATION couples are left out of the text tree only. getAllValues still
					// returns them.
					if (propertyValueCouple.getType() != ValueType.INFORMATION) {
						propertyValueRows.append(propertyValueCouple
								.getPropertyValueCoupleString(level, usePropertyId, addReadableValue));
					}
				} else if (value instanceof ContentProperty) {
					ContentProperty contentProperty = (ContentProperty) value;
					propertyValueRows.append(contentProperty.
							getContentPropertyString(level, usePropertyId, addReadableValue));
				}
			}
		}

		return propertyValueRows;
	}
}
