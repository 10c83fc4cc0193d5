/*
 * Builds a property tree for a single component. read does not parse the byte content handed to
 * the superclass; it loads the component from the wrapped local file through TetraPackager and
 * fills an empty root with it using the inherited putComponent.
 */
package com.alnolix.jllt.file.core.teliumparser.impl.tetra;

import com.alnolix.jllt.file.core.dao.local.LocalFile;
import com.alnolix.jllt.file.core.teliumparser.ContentProperty;
import com.alnolix.tetrapackagerlibrary.library.TetraPackager;
import com.alnolix.tetrapackagerlibrary.library.model.IPackageElement;

import java.util.HashMap;
import java.util.Map;

public class ComponentTetraParser extends PackageTetraParser {

	private final LocalFile componentFile;

	public ComponentTetraParser(final LocalFile componentFile, final byte[] content) {
		super(content);
		this.componentFile = componentFile;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public ContentProperty read() {
		final ContentProperty root = new ContentProperty(null, null);
		final IPackageElement component = TetraPackager.readComponent(componentFile.getFile());
		// A new empty map is made on each call, so nothing carries over between reads.
		Map<String, ContentProperty> cpOtherComponentsTree = new HashMap<String, ContentProperty>();
		putComponent(root, component, cpOtherComponentsTree);
		return root;
	}

}
