// Stands in for the maker's tetrapackagerlibrary, which can't be had; values come from a
// stand-in file (format: TetraPackager).
package com.alnolix.tetrapackagerlibrary.library.model.packagelevel.impl;

import com.alnolix.tetrapackagerlibrary.library.model.componentlevel.impl.SoftwareContainer;

/**
 * A package: its signed descriptor and its software.
 */
public class SoftwarePackage {
	private final SignedPackageDescriptor signedDescriptor;
	private final SoftwareContainer softwareContainer;

	public SoftwarePackage(final SignedPackageDescriptor signedDescriptor, final SoftwareContainer softwareContainer) {
		this.signedDescriptor = signedDescriptor;
		this.softwareContainer = softwareContainer;
	}

	public SignedPackageDescriptor getSignedDescriptor() {
		return signedDescriptor;
	}

	public SoftwareContainer getSoftwareContainer() {
		return softwareContainer;
	}
}
