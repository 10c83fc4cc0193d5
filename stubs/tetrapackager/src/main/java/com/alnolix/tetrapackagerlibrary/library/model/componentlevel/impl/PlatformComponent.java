// Stands in for the maker's tetrapackagerlibrary, which can't be had; values come from a
// stand-in file (format: TetraPackager).
package com.alnolix.tetrapackagerlibrary.library.model.componentlevel.impl;

import com.alnolix.tetrapackagerlibrary.library.model.IPackageElement;

import java.util.List;

/**
 * A platform component (section [platform <name>]) and its schemes.
 */
public class PlatformComponent implements IPackageElement {
	private final String meaningfulName;
	private final PlatformComponentDescriptorV0101 descriptor;
	private final List<Scheme> schemes;

	public PlatformComponent(final String meaningfulName, final PlatformComponentDescriptorV0101 descriptor, final List<Scheme> schemes) {
		this.meaningfulName = meaningfulName;
		this.descriptor = descriptor;
		this.schemes = schemes;
	}

	@Override
	public String getMeaningfulName() {
		return meaningfulName;
	}

	public PlatformComponentDescriptorV0101 getDescriptor() {
		return descriptor;
	}

	public Scheme[] getSchemes() {
		return schemes.toArray(new Scheme[0]);
	}
}
