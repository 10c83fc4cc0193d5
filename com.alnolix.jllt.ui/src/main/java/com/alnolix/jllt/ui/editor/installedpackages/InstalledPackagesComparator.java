/*
 * Orders installed-package rows in a JFace viewer by the column the user last picked. sortColumn
 * records that column and flips or resets the direction. compare switches on the stored column
 * index to compare one package field, then negates the result when the direction is ascending.
 * getDirection turns the stored direction into an SWT arrow constant.
 */
package com.alnolix.jllt.ui.editor.installedpackages;

import com.alnolix.jllt.systeminfo.core.terminal.installed.InstalledTetraPackage;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.swt.SWT;

/**
 * Installed packages comparator
 * 
 * 
 */
public class InstalledPackagesComparator extends ViewerComparator {
	private static final int ASCENDING = 1;

	private int propertyIndex = 0;
	private int direction = 0;

	/**
	 * @return the direction
	 */
	public int getDirection() {
		if (direction == ASCENDING) {
			// Only the ascending state gives SWT.DOWN; the initial state (0) and the flipped state
			// give SWT.UP.
			return SWT.DOWN;
		} else {
			return SWT.UP;
		}
	}

	/**
	 * @param a_column
	 *            the columnIndex to sort
	 */
	public void sortColumn(final int a_column) {
		// Picking the same column again toggles 1 to 0 and back. A new column always starts at
		// ASCENDING, which means a negated comparison.
		if (a_column == propertyIndex) {
			// Same columnIndex, reverse direction
			direction = 1 - direction;
		} else {
			// Different columnIndex
			propertyIndex = a_column;
			direction = ASCENDING;
		}
	}

	/**
	 * @return the propertyIndex
	 */
	public int getPropertyIndex() {
		return propertyIndex;
	}

	@Override
	public int compare(Viewer viewer, Object e1, Object e2) {
		int rc = 0;
		InstalledTetraPackage p1 = (InstalledTetraPackage) e1;
		InstalledTetraPackage p2 = (InstalledTetraPackage) e2;
		switch (propertyIndex) {
			case 1:
				// Before the ascending negation, a package with no type sorts ahead of one that
				// has a type.
				if (p1.getPackageType() == null && p2.getPackageType() == null) {
					rc = 0;
				} else if (p1.getPackageType() == null) {
					rc = -1;
				} else if (p2.getPackageType() == null) {
					rc = 1;
				} else {
					rc = p1.getPackageType().compareTo(p2.getPackageType());
				}
				break;
			case 2:
				rc = p1.getFriendlyName().compareToIgnoreCase(p2.getFriendlyName());
				break;
			case 3:
				// If the major parts are equal, the minor parts decide, and then the maintenance
				// parts.
				rc = p1.getMajorVersion().compareTo(p2.getMajorVersion());
				if (rc == 0) {
					rc = p1.getMinorVersion().compareTo(p2.getMinorVersion());
					if (rc == 0) {
						rc = p1.getMaintenanceVersion().compareTo(p2.getMaintenanceVersion());
					}
				}
				break;
			case 4:
				rc = p1.getDomain().compareToIgnoreCase(p2.getDomain());
				break;
			case 5:
				rc = p1.getPackageRange().compareToIgnoreCase(p2.getPackageRange());
				break;
			case 6:
				rc = p1.getPackageIdentifier().compareToIgnoreCase(p2.getPackageIdentifier());
				break;
			case 7:
				rc = p1.getCrc().compareToIgnoreCase(p2.getCrc());
				break;
			case 8:
				rc = p1.getFilename().compareToIgnoreCase(p2.getFilename());
				break;
			// Column 0 and any unknown index compare as equal, so the viewer's existing order
			// stays unchanged.
			default:
				rc = 0;
		}
		// Invert the result when the direction is ascending
		if (direction == ASCENDING) {
			rc = -rc;
		}
		return rc;
	}
}
