/*
 * Turns a device into table cells using the ColumnParameters array given at construction.
 * getColumnText reads the bean property named for the column and formats it with that column's
 * Format. getColumnImage puts a state icon only in the first column. The listener methods do
 * nothing, and isLabelProperty treats every property as one that affects labels.
 */
package com.alnolix.jllt.ui.view.pluggedterminals;

import com.alnolix.jllt.core.device.Device;
import com.alnolix.jllt.core.util.bean.BeanProperty;
import com.alnolix.jllt.core.util.formatter.Format;
import com.alnolix.jllt.ui.common.ColumnParameters;
import com.alnolix.jllt.ui.common.IconProvider;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.swt.graphics.Image;

/**
 * Display properties of devices given using {@link ColumnParameters} properties.
 * 
 * 
 */
public class PluggedTerminalsLabelProvider implements ITableLabelProvider {

	private static Logger logger = LogManager.getLogger(PluggedTerminalsLabelProvider.class);

	/**
	 * Indexed by column index, so the array order must match the order of the table's columns.
	 */
	private final ColumnParameters[] columnParameters;
	
    public PluggedTerminalsLabelProvider(ColumnParameters[] columnParameters) {
    	this.columnParameters = columnParameters;
    }

    /**
     * Provides devices label from properties defined in the {@link ColumnParameters}.
     */
    public String getColumnText(Object element, int columnIndex) {
        try {
            // An out-of-range index throws ArrayIndexOutOfBoundsException, which the catch below
            // turns into a null label.
            ColumnParameters parameters = columnParameters[columnIndex];
            String propertyName = parameters.getPropertyName();
            // An unchecked cast: a format that does not suit the property's type fails only inside
            // toString, where the exception is caught.
            Format<Object> format = (Format<Object>) parameters.getColumnFormat();

            // Reads the property named for the column, for example "deviceLabel" in the plugged
            // terminals view, from the element.
            Object propertyValue = BeanProperty.getValue(element, propertyName);
            String propertyString = format.toString(propertyValue);

            return propertyString;
        } catch (Exception exception) {
			// Any failure in lookup, reading or formatting is logged, and the method then returns
			// null for that cell.
			logger.error(exception);
        }
        return null;
    }

    /**
     * Image for the device depending on its state.
     */
    public Image getColumnImage(Object element, int columnIndex) {
        if (columnIndex == 0 && element instanceof Device) {
            Device device = (Device) element;
            // False selects the non-hover icon; the view's mouse listener swaps in the hover
            // variant for the row under the pointer.
            Image iconDeviceState = IconProvider.getIconByDeviceState(device.getState(), false);

            return iconDeviceState;
        }
        return null;
    }

    public boolean isLabelProperty(Object element, String property) {
        // True for any property, so a property-based viewer update always refreshes labels.
        return true;
    }
    
    public void addListener(ILabelProviderListener listener) {
    }

    public void removeListener(ILabelProviderListener listener) {
    }

    public void dispose() {
    }
}
