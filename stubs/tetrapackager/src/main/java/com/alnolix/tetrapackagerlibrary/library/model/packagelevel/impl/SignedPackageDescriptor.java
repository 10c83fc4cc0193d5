// Stands in for the maker's tetrapackagerlibrary, which can't be had; values come from a
// stand-in file (format: TetraPackager).
package com.alnolix.tetrapackagerlibrary.library.model.packagelevel.impl;

import com.alnolix.tetrapackagerlibrary.library.model.Fields;

/**
 * The package descriptor (section [package]) with its certificates.
 */
public class SignedPackageDescriptor extends Fields {
	private final SignedPackageDescriptorV0101 descriptor;

	public SignedPackageDescriptor(final SignedPackageDescriptorV0101 descriptor) {
		this.descriptor = descriptor;
	}

	public SignedPackageDescriptorV0101 getDescriptor() {
		return descriptor;
	}
}
