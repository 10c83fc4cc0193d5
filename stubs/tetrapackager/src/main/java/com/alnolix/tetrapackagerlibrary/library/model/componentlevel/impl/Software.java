// Stands in for the maker's tetrapackagerlibrary, which can't be had; values come from a
// stand-in file (format: TetraPackager).
package com.alnolix.tetrapackagerlibrary.library.model.componentlevel.impl;

import com.alnolix.tetrapackagerlibrary.library.model.IPackageElement;

import java.util.List;

/**
 * The components of a package, in file order.
 */
public class Software {
	private final List<IPackageElement> teliumComponents;

	public Software(final List<IPackageElement> teliumComponents) {
		this.teliumComponents = teliumComponents;
	}

	public List<IPackageElement> getTeliumComponents() {
		return teliumComponents;
	}
}
