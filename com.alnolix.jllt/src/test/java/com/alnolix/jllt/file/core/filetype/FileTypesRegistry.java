package com.alnolix.jllt.file.core.filetype;

import java.io.FileInputStream;
import java.io.InputStream;

import org.eclipse.core.runtime.ContributorFactorySimple;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.RegistryFactory;
import org.eclipse.core.runtime.spi.RegistryStrategy;

/**
 * Test helper: the extension registry built from the plugin.xml files of the modules, as the
 * platform builds it from the bundles, made the default registry.
 */
public final class FileTypesRegistry {

	/**
	 * Set once per JVM; later calls, even with other bundles, change nothing.
	 */
	private static boolean installed;

	/**
	 * Installs the contributions of com.alnolix.jllt and of the four file type bundles.
	 */
	public static void installAll() throws Exception {
		install("com.alnolix.jllt", "com.alnolix.jllt.file.diagnostic.core", "com.alnolix.jllt.file.packagetetra.core",
				"com.alnolix.jllt.file.shortcut", "com.alnolix.jllt.file.signedcomponent.core");
	}

	/**
	 * @param bundles the bundle id of each plugin.xml, also the name of its module folder
	 */
	public static synchronized void install(String... bundles) throws Exception {
		if (installed) {
			return;
		}
		// The same token goes to createRegistry and to each addContribution, which must present
		// the registry's key.
		final Object token = new Object();
		final IExtensionRegistry registry = RegistryFactory.createRegistry(new RegistryStrategy(null, null), token, null);
		for (String bundle : bundles) {
			// Read from the sibling module folder, so the tests must run from a module folder.
			try (InputStream in = new FileInputStream("../" + bundle + "/plugin.xml")) {
				// false: the contributions are not persisted.
				registry.addContribution(in, ContributorFactorySimple.createContributor(bundle), false, bundle, null, token);
			}
		}
		// Eclipse accepts only one default registry provider per JVM, which is why the flag guards
		// this call.
		RegistryFactory.setDefaultRegistryProvider(() -> registry);
		// Set only after every contribution is read, so a failed read leaves the next call free to
		// try again.
		installed = true;
	}
}
