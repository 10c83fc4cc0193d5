/*
 * Renders product-code rows in a three-column table of range, name and product code. Each cell's
 * text comes from reading, by reflection, the bean property named in that column's PARAMETERS
 * entry and passing it through that column's format, and the product code gets a leading dot. No
 * images are returned, listeners are ignored and no property change asks for a relabel.
 */
package com.alnolix.jllt.ui.editor.catalogue;

import com.alnolix.jllt.core.util.bean.BeanProperty;
import com.alnolix.jllt.core.util.formatter.Format;
import com.alnolix.jllt.core.util.formatter.StringFormat;
import com.alnolix.jllt.core.util.formatter.custom.TeliumRangeFormat;
import com.alnolix.jllt.ui.common.ColumnParameters;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;

public class ProductCodeLabelProvider implements ITableLabelProvider {
	/** /!\ attribute order must be the same as the declaration order */
	public static final String[] COLUMNS_PROPERTY = new String[] { "range", "name", "code" };
	public static final int COLUMN_RANGE = 0;
	public static final int COLUMN_NAME = 1;
	public static final int COLUMN_CODE = 2;

	public static final ColumnParameters[] PARAMETERS = new ColumnParameters[] {
			new ColumnParameters(COLUMNS_PROPERTY[COLUMN_RANGE], "Range", new TeliumRangeFormat(),
					80, SWT.LEFT, false, false), //
			new ColumnParameters(COLUMNS_PROPERTY[COLUMN_NAME], "Name", new StringFormat(),
					100, SWT.LEFT, false, false), //
			new ColumnParameters(COLUMNS_PROPERTY[COLUMN_CODE], "Product code", new StringFormat(),
					45, SWT.RIGHT, false, false), };

	
	@Override
	public String getColumnText(Object element, int columnIndex) {
		try {
			// A columnIndex outside 0 to 2 throws ArrayIndexOutOfBoundsException, which the catch
			// below does not handle.
			ColumnParameters colParam = PARAMETERS[columnIndex];
			Format<Object> format = (Format<Object>) colParam.getColumnFormat();
			String property = colParam.getPropertyName();
			Object value = BeanProperty.getValue(element, property);
			String render = format.toString(value);
			switch (columnIndex) {
			case COLUMN_RANGE:
			case COLUMN_NAME:
				return render;
			case COLUMN_CODE:
				// prefix the product code with a dot
				return ".".concat(render);
			default:
				return render;
			}
		} catch (IllegalArgumentException | IllegalAccessException
				| InvocationTargetException e) {
			// A reflection failure while reading the property yields null instead of text.
			return null;
		}
	}

	@Override
	public Image getColumnImage(Object element, int columnIndex) {
		return null;
	}

	@Override
	public void addListener(ILabelProviderListener listener) {
	}

	@Override
	public void dispose() {
	}

	@Override
	public boolean isLabelProperty(Object element, String property) {
		return false;
	}

	@Override
	public void removeListener(ILabelProviderListener listener) {
	}
}
