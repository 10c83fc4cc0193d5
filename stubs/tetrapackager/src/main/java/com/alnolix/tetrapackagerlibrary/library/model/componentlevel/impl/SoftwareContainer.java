// Stands in for the maker's tetrapackagerlibrary, which can't be had; values come from a
// stand-in file (format: TetraPackager).
package com.alnolix.tetrapackagerlibrary.library.model.componentlevel.impl;

/**
 * The software part of a package.
 */
public class SoftwareContainer {
	private final Software software;

	public SoftwareContainer(final Software software) {
		this.software = software;
	}

	public Software getSoftware() {
		return software;
	}
}
