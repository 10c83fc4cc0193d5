// Stands in for the maker's tetrapackagerlibrary, which can't be had; values come from a
// stand-in file (format: TetraPackager).
package com.alnolix.tetrapackagerlibrary.library.model.componentlevel.impl;

import com.alnolix.tetrapackagerlibrary.library.model.Fields;
import com.alnolix.tetrapackagerlibrary.library.model.componentlevel.IEsspDescriptor;

/**
 * The descriptor of a trusted sub-component: the values of its [sub] section, and the ESSP
 * descriptor of the [essp] section that follows it, if any.
 */
public class TrustedSubComponentDescriptorV0101 extends Fields {
	private IEsspDescriptor esspDescriptor;

	public String getFriendlyName() {
		return text("friendlyName");
	}

	public String getComponentName() {
		return text("componentName");
	}

	public String getComponentId() {
		return text("componentId");
	}

	public String getComponentHash() {
		return text("componentHash");
	}

	public TrustedSubComponent.TrustedComponentType getTrustedComponentType() {
		return TrustedSubComponent.TrustedComponentType.valueOf(text("trustedComponentType"));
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

	public IEsspDescriptor getEsspDescriptor() {
		return esspDescriptor;
	}

	public void setEsspDescriptor(final IEsspDescriptor esspDescriptor) {
		this.esspDescriptor = esspDescriptor;
	}
}
