// Stands in for the maker's tetrapackagerlibrary, which can't be had; values come from a
// stand-in file (format: TetraPackager).
package com.alnolix.tetrapackagerlibrary.library.model.componentlevel;

/**
 * The ESSP descriptor of an ESSP trusted sub-component.
 */
public interface IEsspDescriptor {

	/** Four digits: major then minor, e.g. "0111". */
	String getVersion();
}
