/*
 * Builds one InstalledTetraPackage and a label provider with one column per entry of
 * InstalledPackagesEditor.COLUMNS_PROPERTY. It then reads cell texts through the editor's column
 * index constants.
 */
package com.alnolix.jllt.ui.editor.installedpackages;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alnolix.jllt.core.util.formatter.StringFormat;
import com.alnolix.jllt.systeminfo.core.terminal.installed.InstalledTetraPackage;
import com.alnolix.jllt.ui.common.ColumnParameters;

import org.eclipse.swt.SWT;
import org.junit.jupiter.api.Test;

class InstalledPackagesLabelProviderTest {

	/** A row of the installed packages table: its version from the three numbers, the other cells from the package. */
	@Test
	void showsTheVersionAndThePropertiesOfAPackage() {
		// The three byte arguments 1, 0 and 12 are the version numbers the version column joins.
		InstalledTetraPackage payment = new InstalledTetraPackage("TST01PAY01", (byte) 1, (byte) 0, (byte) 12, "Payment", //$NON-NLS-1$ //$NON-NLS-2$
				InstalledTetraPackage.PackageType.APPLICATION, "5A3C", "0000010102PAY.P3A", true); //$NON-NLS-1$ //$NON-NLS-2$
		String[] properties = InstalledPackagesEditor.COLUMNS_PROPERTY;
		ColumnParameters[] columns = new ColumnParameters[properties.length];
		for (int i = 0; i < columns.length; i++) {
			// Each column uses its property as both id and header, with a StringFormat, 50 pixels
			// of width and left alignment.
			columns[i] = new ColumnParameters(properties[i], properties[i], new StringFormat(), 50, SWT.LEFT, true, true);
		}
		InstalledPackagesLabelProvider provider = new InstalledPackagesLabelProvider(columns);

		// The three numbers are joined with dots: 1, 0, 12 gives "1.0.12".
		assertEquals("1.0.12", provider.getColumnText(payment, InstalledPackagesEditor.COLUMN_VERSION)); //$NON-NLS-1$
		assertEquals("Payment", provider.getColumnText(payment, InstalledPackagesEditor.COLUMN_FRIENDLY_NAME)); //$NON-NLS-1$
		// Only "PAY01" of the identifier "TST01PAY01" is shown.
		assertEquals("PAY01", provider.getColumnText(payment, InstalledPackagesEditor.COLUMN_PACKAGE_IDENTIFIER)); //$NON-NLS-1$
		// The file name cell shows the file name unchanged.
		assertEquals("0000010102PAY.P3A", provider.getColumnText(payment, InstalledPackagesEditor.COLUMN_FILENAME)); //$NON-NLS-1$
	}
}
