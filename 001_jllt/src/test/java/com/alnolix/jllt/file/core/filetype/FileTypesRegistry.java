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

	private static boolean installed;

	/**
	 * Installs the contributions of 001_jllt and 005-008.
	 */
	public static void installAll() throws Exception {
		install("001_jllt=com.alnolix.jllt", "005_core=com.alnolix.jllt.file.diagnostic.core",
				"006_core=com.alnolix.jllt.file.packagetetra.core", "007_shortcut=com.alnolix.jllt.file.shortcut",
				"008_core=com.alnolix.jllt.file.signedcomponent.core");
	}

	/**
	 * @param contributions "module folder=bundle id" of each plugin.xml
	 */
	public static synchronized void install(String... contributions) throws Exception {
		if (installed) {
			return;
		}
		final Object token = new Object();
		final IExtensionRegistry registry = RegistryFactory.createRegistry(new RegistryStrategy(null, null), token, null);
		for (String contribution : contributions) {
			final String[] moduleAndId = contribution.split("=");
			try (InputStream in = new FileInputStream("../" + moduleAndId[0] + "/plugin.xml")) {
				registry.addContribution(in, ContributorFactorySimple.createContributor(moduleAndId[1]), false, moduleAndId[0], null, token);
			}
		}
		RegistryFactory.setDefaultRegistryProvider(() -> registry);
		installed = true;
	}
}
