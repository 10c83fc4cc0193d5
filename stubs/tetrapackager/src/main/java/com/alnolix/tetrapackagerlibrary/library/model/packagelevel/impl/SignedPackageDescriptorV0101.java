// Stands in for the maker's tetrapackagerlibrary, which can't be had; values come from a
// stand-in file (format: TetraPackager).
package com.alnolix.tetrapackagerlibrary.library.model.packagelevel.impl;

import com.alnolix.tetrapackagerlibrary.library.model.Fields;

/**
 * The values of the [package] section.
 */
public class SignedPackageDescriptorV0101 extends Fields {

	public String getPackageCountryCode() {
		return text("packageCountryCode");
	}

	public String getPackageRange() {
		return text("packageRange");
	}

	public String getPackageIdentifier() {
		return text("packageIdentifier");
	}

	public String getVersion() {
		return text("version");
	}

	public String getPackageFamily() {
		return text("packageFamily");
	}

	public String getPackageType() {
		return text("packageType");
	}

	public String getCrc() {
		return text("crc");
	}

	public String getPackageHash() {
		return text("packageHash");
	}

	public String getPkgHashesHash() {
		return text("pkgHashesHash");
	}

	public String getPkginfoHashesHash() {
		return text("pkginfoHashesHash");
	}
}
