/*
 * Turns a comma-separated component descriptor into a flat property tree. Each position in the
 * text maps to a fixed property. The component name becomes a link when a file of exactly that
 * name sits in the same folder as the descriptor file. read() does all the work on each call, from
 * the raw bytes and the descriptor's own file passed to the constructor.
 */
package com.alnolix.jllt.file.core.teliumparser.impl.legacy;

import com.alnolix.jllt.file.core.dao.AbstractFile;
import com.alnolix.jllt.file.core.teliumparser.ContentProperty;
import com.alnolix.jllt.file.core.teliumparser.ITeliumReader;
import com.alnolix.jllt.file.core.teliumparser.PropertyValueCouple;
import com.alnolix.jllt.file.core.teliumparser.ValueType;
import com.alnolix.jllt.file.core.util.FileProvider;

public class DescriptorLegacyParser implements ITeliumReader {

	private final byte[] content;

	private final AbstractFile file;

	public static final String[] T2_COMPONENT_TYPES = new String[] { "Parameter", "Application", "Library", "Driver", "Key" };

	public DescriptorLegacyParser(byte[] content, AbstractFile file) {
		super();
		this.content = content;
		this.file = file;
	}

	@Override
	public ContentProperty read() {
		ContentProperty root = new ContentProperty(null, null);
		// The bytes are decoded with the platform default charset before splitting.
		String descriptorStr = new String(content);
		// At least twelve fields are required, since indexes 0 to 11 are read unconditionally and
		// fewer throw ArrayIndexOutOfBoundsException. split without a limit drops trailing empty
		// fields, so "a,b,," yields only two. A thirteenth field is an optional comment, and
		// anything after it is ignored.
		String[] fragment = descriptorStr.split(",");
		int fragmentSize = fragment.length;
		root.putValue("Component Type", fragment[0], T2_COMPONENT_TYPES);

		String componentName = fragment[1];
		PropertyValueCouple componentLink = null;
		String parentPath = file.getParent();
		AbstractFile parentFile = FileProvider.createFile(parentPath, file.getBrowserType(), file.getDeviceName());

		if (parentFile.isDirectory() || parentFile.isContainer()) {
			AbstractFile[] filesInParent = parentFile.listFiles();
			if (filesInParent != null && filesInParent.length > 0) {
				// The search stops at the first sibling whose name equals the component name
				// exactly (case-sensitive), so if names repeat, the first one listed wins.
				for (int i = 0; i < filesInParent.length && componentLink == null; i++) {
					AbstractFile fileInParent = filesInParent[i];
					String filename = fileInParent.getName();
					if (componentName.equals(filename)) {
						componentLink = new PropertyValueCouple("Component Name", componentName, fileInParent.getPathname(), root);
					}
				}
			}
		}

		// This is the fallback when the parent is neither a directory nor a container, lists null
		// or nothing, or has no matching name; the name is then kept as a plain string.
		if (componentLink == null) {
			componentLink = new PropertyValueCouple("Component Name", componentName, ValueType.STRING, root);
		}

		root.putValue(componentLink);
		root.putValue("Application Type", fragment[2], ValueType.HEXA_NO_CONVERSION);
		root.putValue("Application Family", fragment[3]);
		root.putValue("Zipped", fragment[4], ValueType.BOOLEAN);
		root.putValue("CRC Check", fragment[5], ValueType.BOOLEAN);

		root.putValue("CRC", fragment[6], ValueType.HEXA_NO_CONVERSION);
		root.putValue("Unzipped Code Size", fragment[7], ValueType.HEXA);
		root.putValue("Zipped Code Size", fragment[8], ValueType.HEXA);
		root.putValue("Data Size", fragment[9], ValueType.HEXA);
		root.putValue("Code Address", fragment[10], ValueType.HEXA_NO_CONVERSION);
		root.putValue("Data Address", fragment[11], ValueType.HEXA_NO_CONVERSION);
		if (fragmentSize > 12) {
			root.putValue("Comment", fragment[12]);
		}

		return root;
	}
}
