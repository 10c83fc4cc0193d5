// Stands in for the maker's tetrapackagerlibrary, which can't be had; values come from a
// stand-in file (format: TetraPackager).
package com.alnolix.tetrapackagerlibrary.library.model.componentlevel.impl;

import com.alnolix.tetrapackagerlibrary.library.model.IPackageElement;

import java.util.List;

/**
 * A trusted component (section [trusted <name>]) and its sub-components.
 */
public class TrustedComponent implements IPackageElement {
	private final String meaningfulName;
	private final List<IPackageElement> trustedSubComponents;

	public TrustedComponent(final String meaningfulName, final List<IPackageElement> trustedSubComponents) {
		this.meaningfulName = meaningfulName;
		this.trustedSubComponents = trustedSubComponents;
	}

	@Override
	public String getMeaningfulName() {
		return meaningfulName;
	}

	public List<IPackageElement> getTrustedSubComponents() {
		return trustedSubComponents;
	}
}
