// Stands in for the maker's tetrapackagerlibrary, which can't be had; values come from a
// stand-in file (format: TetraPackager).
package com.alnolix.tetrapackagerlibrary.library.model;

/**
 * A component of a package, or a trusted sub-component.
 */
public interface IPackageElement {

	/** The name given in the element's section header. */
	String getMeaningfulName();
}
