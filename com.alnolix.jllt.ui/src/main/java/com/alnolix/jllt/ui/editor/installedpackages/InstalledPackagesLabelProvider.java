/*
 * Builds the text for each cell of the installed-packages table. The column's parameters give a
 * property name, which is matched against InstalledPackagesEditor.COLUMNS_PROPERTY. The first
 * property gets no text, the second is the package type, and the fourth is a version string built
 * from three parts. Every other property is read from the package by name and rendered with the
 * column's own Format. Any failure is logged and yields null text. There are no images, and
 * listener calls are ignored.
 */
package com.alnolix.jllt.ui.editor.installedpackages;

import com.alnolix.jllt.core.util.StringUtils;
import com.alnolix.jllt.core.util.bean.BeanProperty;
import com.alnolix.jllt.core.util.formatter.Format;
import com.alnolix.jllt.systeminfo.core.terminal.installed.InstalledTetraPackage;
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
 * label provider
 * 
 * 
 */
public class InstalledPackagesLabelProvider extends ColumnLabelProvider implements ITableLabelProvider {

	/** Logger */
	private static Logger logger = LogManager.getLogger(InstalledPackagesLabelProvider.class);

	/** Variable columnDetailsParameters */
	private final ColumnParameters[] columnDetailsParameters;

	/**
	 * @param a_columnParameters
	 */
	public InstalledPackagesLabelProvider(final ColumnParameters[] a_columnParameters) {
		super();
		this.columnDetailsParameters = a_columnParameters;
	}

	@Override
	public String getColumnText(final Object a_element, final int a_columnIndex) {
		try {
			// An index outside the parameters array throws here, and the catch below turns that
			// into null text.
			final ColumnParameters parameters = this.columnDetailsParameters[a_columnIndex];
			final String propertyName = parameters.getPropertyName();
			final String text;
			final String[] PROPERTIES = InstalledPackagesEditor.COLUMNS_PROPERTY;
			final InstalledTetraPackage installedPackage = (InstalledTetraPackage) a_element;
			// Matching is by property name, not by column index, so the parameters array can order
			// columns differently from COLUMNS_PROPERTY.
			if (PROPERTIES[0].equals(propertyName)) {
				text = null;
			} else if (PROPERTIES[1].equals(propertyName)) {
				text = StringUtils.toString(installedPackage.getPackageType());
			} else if (PROPERTIES[3].equals(propertyName)) {
				// The major, minor and maintenance parts are passed in that order as the pattern's
				// arguments 0, 1 and 2.
				text = MessageFormat.format(Messages.InstalledPackages_VersionFormat, installedPackage.getMajorVersion(),
						installedPackage.getMinorVersion(), installedPackage.getMaintenanceVersion());
			} else {// default format
				@SuppressWarnings("unchecked")
				final Format<Object> format = (Format<Object>) parameters.getColumnFormat();
				// The generic path works for any column whose property name is a readable property
				// of the element.
				final Object propertyValue = BeanProperty.getValue(a_element, propertyName);
				text = format.toString(propertyValue);
			}

			return text;
		} catch (final Exception exc) {
			// This also catches a ClassCastException from an element that is not a package, so a
			// bad row shows as empty instead of breaking the table.
			logger.error(exc);
			return null;
		}
	}

	@Override
	public Image getColumnImage(final Object a_element, final int a_columnIndex) {
		return null;
	}

	@Override
	public boolean isLabelProperty(final Object a_element, final String a_property) {
		// Returning true tells the viewer that a change to any property may change the label, so
		// it refreshes the text.
		return true;
	}

	@Override
	public void addListener(final ILabelProviderListener a_listener) {
	}

	@Override
	public void removeListener(final ILabelProviderListener a_listener) {
	}

	@Override
	public void dispose() {
	}

}
