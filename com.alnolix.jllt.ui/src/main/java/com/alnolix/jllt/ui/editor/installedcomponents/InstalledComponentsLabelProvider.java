/*
 * Produces the text of each table cell for an installed component from per-column parameters.
 * Package type and the combined version and release column are formatted here, while every other
 * column reads the bean property named by its parameters and formats it with that column's
 * formatter. No images are supplied and listener registration is ignored.
 */
package com.alnolix.jllt.ui.editor.installedcomponents;

import com.alnolix.jllt.core.util.StringUtils;
import com.alnolix.jllt.core.util.bean.BeanProperty;
import com.alnolix.jllt.core.util.formatter.Format;
import com.alnolix.jllt.systeminfo.core.terminal.installed.InstalledLegacyComponent;
import com.alnolix.jllt.ui.Messages;
import com.alnolix.jllt.ui.common.ColumnParameters;

import java.text.MessageFormat;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.swt.graphics.Image;

/**
 * Installed packages label provider class
 * 
 */
public class InstalledComponentsLabelProvider extends ColumnLabelProvider implements ITableLabelProvider {

    private static Logger logger = LogManager.getLogger(InstalledComponentsLabelProvider.class);
    private final ColumnParameters[] columnDetailsParameters;

    public InstalledComponentsLabelProvider(ColumnParameters[] columnDetailsParameters) {
        this.columnDetailsParameters = columnDetailsParameters;
    }

    @Override
    public String getColumnText(Object element, int columnIndex) {
        // columnIndex indexes the parameter array directly, so it needs an entry for every table
        // column, or ArrayIndexOutOfBoundsException is thrown outside the try.
        ColumnParameters parameters = columnDetailsParameters[columnIndex];
        String propertyName = parameters.getPropertyName();

        try {
            String columnText = null;
            final String[] PROPERTIES = InstalledComponentsEditor.COLUMNS_PROPERTY;
            InstalledLegacyComponent installedComponent = (InstalledLegacyComponent)element;

            // Columns are recognised by property name against the editor's property list, so
            // entries 0 and 3 of that list decide which columns get the special formatting.
            if (PROPERTIES[0].equals(propertyName)) {
                columnText = StringUtils.toString(installedComponent.getPackageType());
            } else if (PROPERTIES[3].equals(propertyName)) {
                // Convert version and release into a single string
                if (installedComponent.getVersionNumber() != null && installedComponent.getReleaseNumber() != null) {
                    // When either version or release is missing the cell stays null rather than
                    // showing a partial value.
                    columnText = MessageFormat.format(Messages.InstalledPackages_VersionShortFormat,
                                    installedComponent.getVersionNumber(),
                                    installedComponent.getReleaseNumber());
                }
            } else {
                Format<Object> format = (Format<Object>)parameters.getColumnFormat();
                Object propertyValue = BeanProperty.getValue(element, propertyName);
                columnText = format.toString(propertyValue);
            }

            return columnText;
        } catch (Exception exception) {
            // Any failure in the cast, property lookup or formatting is logged with the property
            // name and gives the cell null text.
            logger.error("Unable to retieve " + propertyName, exception); //$NON-NLS-1$
            return null;
        }
    }

    @Override
    public Image getColumnImage(Object element, int columnIndex) {
        return null; // Nothing to do
    }

    @Override
    public boolean isLabelProperty(Object element, String property) {
        // Returning true means the viewer relabels on a change of any property.
        return true; // Nothing to do
    }

    @Override
    public void addListener(ILabelProviderListener listener) {
        // Nothing to do
    }

    @Override
    public void removeListener(ILabelProviderListener listener) {
        // Nothing to do
    }

    @Override
    public void dispose() {
        // Nothing to do
    }
}
