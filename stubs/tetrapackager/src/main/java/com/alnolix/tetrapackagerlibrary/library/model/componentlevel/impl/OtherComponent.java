// Stands in for the maker's tetrapackagerlibrary, which can't be had; values come from a
// stand-in file (format: TetraPackager).
package com.alnolix.tetrapackagerlibrary.library.model.componentlevel.impl;

import com.alnolix.tetrapackagerlibrary.library.model.IPackageElement;
import com.alnolix.tetrapackagerlibrary.library.model.PackageElementEntry;

/**
 * An "other" component: one file entry (section [other]).
 */
public class OtherComponent implements IPackageElement {
	private final PackageElementEntry otherComponentFile;

	public OtherComponent(final PackageElementEntry otherComponentFile) {
		this.otherComponentFile = otherComponentFile;
	}

	@Override
	public String getMeaningfulName() {
		return otherComponentFile.getFilename();
	}

	public PackageElementEntry getOtherComponentFile() {
		return otherComponentFile;
	}
}
