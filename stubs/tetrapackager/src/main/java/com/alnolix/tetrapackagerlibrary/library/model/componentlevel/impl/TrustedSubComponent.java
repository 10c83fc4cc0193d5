// Stands in for the maker's tetrapackagerlibrary, which can't be had; values come from a
// stand-in file (format: TetraPackager).
package com.alnolix.tetrapackagerlibrary.library.model.componentlevel.impl;

import com.alnolix.tetrapackagerlibrary.library.model.Fields;
import com.alnolix.tetrapackagerlibrary.library.model.IPackageElement;

/**
 * A sub-component of a trusted component (section [sub <name>]) and its certificates.
 */
public class TrustedSubComponent extends Fields implements IPackageElement {

	/** Kinds of trusted sub-component (named after the signature usages of the same kind). */
	public enum TrustedComponentType {
		SECURE_OS, SECURE_APPLI, ESSP
	}

	private final String meaningfulName;
	private final TrustedSubComponentDescriptorV0101 descriptor;

	public TrustedSubComponent(final String meaningfulName, final TrustedSubComponentDescriptorV0101 descriptor) {
		this.meaningfulName = meaningfulName;
		this.descriptor = descriptor;
	}

	@Override
	public String getMeaningfulName() {
		return meaningfulName;
	}

	public TrustedSubComponentDescriptorV0101 getDescriptor() {
		return descriptor;
	}
}
