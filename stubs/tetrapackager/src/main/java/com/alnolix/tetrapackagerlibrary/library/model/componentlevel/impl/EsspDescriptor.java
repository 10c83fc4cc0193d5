// Stands in for the maker's tetrapackagerlibrary, which can't be had; values come from a
// stand-in file (format: TetraPackager).
package com.alnolix.tetrapackagerlibrary.library.model.componentlevel.impl;

import com.alnolix.tetrapackagerlibrary.library.model.Fields;

import java.util.List;

/**
 * ESSP descriptor values (section [essp <version>]).
 */
public abstract class EsspDescriptor extends Fields {

	public String getVersion() {
		return text("version");
	}

	public String getName() {
		return text("name");
	}

	public String getCountry() {
		return text("country");
	}

	public String getOwner() {
		return text("owner");
	}

	public String getEstateLabel() {
		return text("estateLabel");
	}

	public String getEstateOwnerID() {
		return text("estateOwnerID");
	}

	/** The maker's corporate ID (key corporateID). */
	public String getIngenicoCorporateID() {
		return text("corporateID");
	}

	public String getComment() {
		return text("comment");
	}

	public List<String> getApplicationProviderIDs() {
		return list("applicationProviderIDs");
	}
}
