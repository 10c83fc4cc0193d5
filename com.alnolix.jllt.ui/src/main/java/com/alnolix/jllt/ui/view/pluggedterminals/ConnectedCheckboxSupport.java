/*
 * Shows a device's connected flag as a checkbox cell in a table column, but it never lets the user
 * edit it. getValue reports the flag, canEdit refuses every element, and setValue refreshes the
 * device's row instead of storing the value it is given.
 */
package com.alnolix.jllt.ui.view.pluggedterminals;

import com.alnolix.jllt.core.device.Device;
import com.alnolix.jllt.core.device.DeviceManager;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.CheckboxCellEditor;
import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.swt.SWT;

/**
 * Editing support for the DeviceListViewer. It renders the connected / disconnected state of a device in a checkbox
 * column.
 * 
 * 
 */
public class ConnectedCheckboxSupport extends EditingSupport {

    private final ColumnViewer viewer;

    public ConnectedCheckboxSupport(ColumnViewer viewer) {
        super(viewer);
        this.viewer = viewer;
    }

    protected CellEditor getCellEditor(Object element) {
        // A new checkbox editor is built on each call, with no parent composite.
        return new CheckboxCellEditor(null, SWT.CHECK | SWT.READ_ONLY);
    }

    protected boolean canEdit(Object element) {
        // Returning false for every element keeps the column display-only.
        return false;
    }

    protected Object getValue(Object element) {
        if (element instanceof Device) {
            Device device = (Device) element;
            // The flag is boxed to a Boolean for the checkbox editor; any non-Device element
            // yields null.
            return device.isConnected();
        }
        return null;
    }

    protected void setValue(Object element, Object value) {
        if (element instanceof Device) {
            boolean isDeviceManagerInput = viewer.getInput() instanceof DeviceManager;
            // A null property array makes the viewer refresh the whole row from its providers; the
            // value argument is never applied to the device.
            viewer.update(element, null);
        }
    }
}
