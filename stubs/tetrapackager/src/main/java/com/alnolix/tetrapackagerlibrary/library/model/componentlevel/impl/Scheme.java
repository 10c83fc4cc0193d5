// Stands in for the maker's tetrapackagerlibrary, which can't be had; values come from a
// stand-in file (format: TetraPackager).
package com.alnolix.tetrapackagerlibrary.library.model.componentlevel.impl;

import com.alnolix.tetrapackagerlibrary.library.model.Fields;

/**
 * A scheme of a platform component (section [scheme <name>]); its values other than the names and
 * the size are read only when it has a componentId.
 */
public class Scheme extends Fields {
	private final String meaningfulName;

	public Scheme(final String meaningfulName) {
		this.meaningfulName = meaningfulName;
	}

	public String getMeaningfulName() {
		return meaningfulName;
	}

	public String getSchemeName() {
		return text("schemeName");
	}

	public String getComponentId() {
		return optionalText("componentId");
	}

	public String getFriendlyName() {
		return text("friendlyName");
	}

	public int getSchemeSize() {
		return number("schemeSize");
	}

	public int getComponentType() {
		return number("componentType");
	}

	public String getVersion() {
		return text("version");
	}

	public boolean isZippedFlag() {
		return flag("zippedFlag");
	}

	public int getUnzippedCodeSize() {
		return number("unzippedCodeSize");
	}

	public int getZippedCodeSize() {
		return number("zippedCodeSize");
	}

	public int getDataSize() {
		return number("dataSize");
	}

	public int getCodeAddress() {
		return number("codeAddress");
	}

	public int getDataAddress() {
		return number("dataAddress");
	}
}
