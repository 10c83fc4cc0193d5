// Stands in for the maker's tetrapackagerlibrary, which can't be had; values come from a
// stand-in file (format: TetraPackager).
package com.alnolix.tetrapackagerlibrary.library.model.componentlevel.impl;

import com.alnolix.tetrapackagerlibrary.library.model.Fields;

/**
 * The descriptor of a platform component: the values of its [platform] section.
 */
public class PlatformComponentDescriptorV0101 extends Fields {

	public String getVarId() {
		return text("varId");
	}

	public String getCardSerialNumber() {
		return text("cardSerialNumber");
	}

	public int getSchemesCount() {
		return number("schemesCount");
	}

	public String getComponentType() {
		return text("componentType");
	}

	public String getComponentName() {
		return text("componentName");
	}

	public String getApplicationType() {
		return text("applicationType");
	}

	public String getApplicationFamily() {
		return text("applicationFamily");
	}

	public boolean isZippedFlag() {
		return flag("zippedFlag");
	}

	public boolean isCrcFlag() {
		return flag("crcFlag");
	}

	public String getCrc() {
		return text("crc");
	}

	public int getUnzippedCodeSize() {
		return number("unzippedCodeSize");
	}

	public int getZippedCodeSize() {
		return number("zippedCodeSize");
	}

	public boolean isCipheredCodeFlag() {
		return flag("cipheredCodeFlag");
	}

	public Integer getCipheredAlgo() {
		return number("cipheredAlgo");
	}

	public Integer getCipheredKeyIndex() {
		return number("cipheredKeyIndex");
	}

	public String getComment() {
		return text("comment");
	}

	public String getApplicationHash() {
		return text("applicationHash");
	}
}
