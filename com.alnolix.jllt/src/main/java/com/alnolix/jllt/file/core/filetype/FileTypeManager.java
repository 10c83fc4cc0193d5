package com.alnolix.jllt.file.core.filetype;

import com.alnolix.jllt.core.device.TeliumRange;
import com.alnolix.jllt.file.core.dao.AbstractFile;
import com.alnolix.jllt.systeminfo.core.terminal.installed.InstalledLegacyComponent;

import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;

/**
 * The file types known by extension, read on first use from the contributions to the
 * {@link #EXTENSION_POINT_ID} extension point (see the schema of the com.alnolix.jllt plug-in).
 */
public final class FileTypeManager {

	/** The extension point of the file types */
	public static final String EXTENSION_POINT_ID = "com.alnolix.jllt.fileTypes"; //$NON-NLS-1$

	/** The type of the Tetra packages */
	private static final String TYPE_PACKAGE_TETRA = "packagetetra"; //$NON-NLS-1$

	private static Logger logger = LogManager.getLogger(FileTypeManager.class);

	/** The inner files of the containers browsed since the last clear */
	static final Map<AbstractFile, AbstractFile[]> LAST_CONTAINERS_CACHE = Collections.synchronizedMap(new HashMap<AbstractFile, AbstractFile[]>());

	/** The file types by upper case extension, read on first use */
	private static SortedMap<String, FileTypeDescriptor> extensionToFileType;

	private FileTypeManager() {
		// static only
	}

	/**
	 * @return the file types by upper case extension
	 */
	public static synchronized SortedMap<String, FileTypeDescriptor> getExtensionToFileType() {
		// Built lazily under the class lock, so concurrent first calls read the registry only
		// once.
		if (extensionToFileType == null) {
			final IExtensionRegistry registry = Platform.getExtensionRegistry();
			if (registry == null) {
				// Not cached: the file types are read once a registry is there
				logger.error("No extension registry: no file type is known"); //$NON-NLS-1$
				return Collections.emptySortedMap();
			}
			final SortedMap<String, FileTypeDescriptor> fileTypes = new TreeMap<String, FileTypeDescriptor>();
			for (IConfigurationElement element : registry.getConfigurationElementsFor(EXTENSION_POINT_ID)) {
				// For example, "xyz, Abc" gives keys XYZ and ABC; empty parts such as those in
				// ",," are skipped.
				for (String extension : element.getAttribute("extensions").split(",")) { //$NON-NLS-1$ //$NON-NLS-2$
					final String key = extension.trim().toUpperCase();
					if (!key.isEmpty()) {
						// When two contributions declare the same extension, the one read later
						// replaces the earlier.
						fileTypes.put(key, new FileTypeDescriptor(element, key));
					}
				}
			}
			// Wrapped as unmodifiable so callers cannot change the shared map.
			extensionToFileType = Collections.unmodifiableSortedMap(fileTypes);
		}
		return extensionToFileType;
	}

	/**
	 * @param extension An extension, whatever its case
	 * @return the file type of the extension, null when unknown
	 */
	public static FileTypeDescriptor getFileTypeDescriptorByExtension(String extension) {
		// Upper-cased like the keys, so "xyz" and "XYZ" find the same type.
		return extension == null ? null : getExtensionToFileType().get(extension.toUpperCase());
	}

	/**
	 * @return true when the files of the extension are containers of inner files
	 */
	public static boolean isContainer(String extension) {
		final FileTypeDescriptor descriptor = getFileTypeDescriptorByExtension(extension);
		// canBrowse() may create the type's implementation on this call.
		return descriptor != null && descriptor.canBrowse();
	}

	/**
	 * @return true when the extension is the one of a Tetra package
	 */
	public static boolean isPackageTetraFile(String extension) {
		final FileTypeDescriptor descriptor = getFileTypeDescriptorByExtension(extension);
		return descriptor != null && TYPE_PACKAGE_TETRA.equals(descriptor.getType());
	}

	/**
	 * @return true when the extension is the one of a Telium legacy signed component or descriptor
	 */
	public static boolean isSignedOrDescriptorLegacyFile(String extension) {
		// Decided by the legacy component types, not by the contributed file types.
		return InstalledLegacyComponent.ComponentType.getPackageTypeByType(extension) != null;
	}

	/**
	 * @return the terminal directory the files of the extension are sent to, null for the generic
	 *         rule
	 */
	public static String getDefaultDestinationByExtension(String extension) {
		final FileTypeDescriptor descriptor = getFileTypeDescriptorByExtension(extension);
		return descriptor == null ? null : descriptor.getDefaultDestination();
	}

	/**
	 * @return the ranges of terminals the files of the extension are for, null for any range
	 */
	public static Set<TeliumRange> getExpectedTeliumRangesByExtension(String extension) {
		final FileTypeDescriptor descriptor = getFileTypeDescriptorByExtension(extension);
		if (descriptor == null || descriptor.getExpectedTeliumRange() == null) {
			return null;
		}
		final Set<TeliumRange> ranges = EnumSet.noneOf(TeliumRange.class);
		for (String range : descriptor.getExpectedTeliumRange().split(",")) { //$NON-NLS-1$
			// valueOf is case-sensitive and throws IllegalArgumentException for a name that is not
			// a TeliumRange.
			ranges.add(TeliumRange.valueOf(range.trim()));
		}
		// For example, "ALL" or "X, ALL" gives null, meaning any range.
		return ranges.contains(TeliumRange.ALL) ? null : ranges;
	}

	/**
	 * Forgets the inner files of the containers browsed so far.
	 */
	public static void clearLastContainersCaches() {
		// After this, executeBrowser lists every container again.
		LAST_CONTAINERS_CACHE.clear();
	}
}
