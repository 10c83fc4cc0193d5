package com.alnolix.jllt.file.core.teliumparser.impl.legacy;

import com.alnolix.jllt.file.core.dao.AbstractFile;
import com.alnolix.jllt.file.core.teliumparser.ContentProperty;
import com.alnolix.jllt.file.core.teliumparser.ITeliumReader;
import com.alnolix.jllt.file.core.teliumparser.ValueType;
import com.alnolix.jllt.systeminfo.core.terminal.installed.InstalledLegacyComponent;
import com.alnolix.jllt.systeminfo.core.terminal.installed.InstalledLegacyComponent.ComponentType;

/**
 * Parses a Telium legacy signed component (.AGN, .LGN, .SGN...) or its descriptor (.ADF, .LDF...).
 * A descriptor is read by the {@link DescriptorLegacyParser}; the signed binary itself is
 * described by what its name and size tell: component type, number, version and release.
 */
public class SignedComponentLegacyParser implements ITeliumReader {

	private final byte[] content;

	private final AbstractFile file;

	public SignedComponentLegacyParser(byte[] content, AbstractFile file) {
		this.content = content;
		this.file = file;
	}

	@Override
	public ContentProperty read() {
		final ComponentType componentType = ComponentType.getPackageTypeByType(file.getExtension());
		// Descriptor types are recognised by an enum constant name ending in "_DESCRIPTOR", so
		// renaming a constant changes which parser runs.
		if (componentType != null && componentType.name().endsWith("_DESCRIPTOR")) { //$NON-NLS-1$
			return new DescriptorLegacyParser(content, file).read();
		}
		// Non-descriptor files get a root with no key, so the tree starts directly with the
		// couples.
		final ContentProperty root = new ContentProperty(null, null);
		final InstalledLegacyComponent component = new InstalledLegacyComponent(file.getParent(), file.getName(), null);
		root.putValue("Component Name", file.getName()); //$NON-NLS-1$
		root.putValueIfIsNotNull("Component Type", componentType == null ? null : componentType.toString()); //$NON-NLS-1$
		root.putValueIfIsNotNull("Component Number", component.getComponentNumber()); //$NON-NLS-1$
		// Version and Release are added together, and only when a version number is known.
		if (component.getVersionNumber() != null) {
			root.putValue("Version", String.valueOf(component.getVersionNumber())); //$NON-NLS-1$
			root.putValue("Release", String.valueOf(component.getReleaseNumber())); //$NON-NLS-1$
		}
		// Size is the length of the content array in bytes.
		root.putValue("Size", String.valueOf(content.length), ValueType.INTEGER); //$NON-NLS-1$
		return root;
	}
}
