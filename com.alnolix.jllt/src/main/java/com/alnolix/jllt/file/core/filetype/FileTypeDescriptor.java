package com.alnolix.jllt.file.core.filetype;

import com.alnolix.jllt.core.exception.LLTException;
import com.alnolix.jllt.file.core.dao.AbstractFile;
import com.alnolix.jllt.file.core.dao.IContainerFile;
import com.alnolix.jllt.file.core.teliumparser.ContentProperty;

import java.io.File;
import java.util.Arrays;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;

/**
 * A file type contributed to the {@link FileTypeManager#EXTENSION_POINT_ID} extension point, for
 * one of the extensions of the contribution. Its class (reader, container and/or writer) is
 * created on first use.
 */
public class FileTypeDescriptor {

	private static Logger logger = LogManager.getLogger(FileTypeDescriptor.class);

	/**
	 * One element is shared by the descriptors of all extensions of its contribution.
	 */
	private final IConfigurationElement element;

	/** The extension (upper case) */
	private final String extension;

	/** The instance of the class of the contribution, created on first use */
	private Object implementation;

	/**
	 * @param element The fileType element of the contribution
	 * @param extension One of the extensions of the element (upper case)
	 */
	public FileTypeDescriptor(IConfigurationElement element, String extension) {
		// Each descriptor creates its own instance of the class, so two extensions of one
		// contribution get separate instances.
		this.element = element;
		this.extension = extension;
	}

	/**
	 * @return the type id (catalogue, diagnostic, packagetetra...)
	 */
	public String getType() {
		return element.getAttribute("type"); //$NON-NLS-1$
	}

	public String getDescription() {
		final String description = element.getAttribute("description"); //$NON-NLS-1$
		// Falls back to the extension, e.g. "XYZ" when no description is given.
		return description == null ? extension : description;
	}

	/**
	 * @return the filter of the file dialogs, "*.EXT" by default
	 */
	public String getExtensionFilter() {
		final String filter = element.getAttribute("extensionFilter"); //$NON-NLS-1$
		// For example, extension "XYZ" gives "*.XYZ".
		return filter == null ? "*.".concat(extension) : filter; //$NON-NLS-1$
	}

	/**
	 * @return the comma list of the TeliumRange names the files are for, null for all ranges
	 */
	public String getExpectedTeliumRange() {
		return element.getAttribute("expectedTeliumRange"); //$NON-NLS-1$
	}

	/**
	 * @return the terminal directory the files are sent to, null for the generic rule
	 */
	public String getDefaultDestination() {
		return element.getAttribute("defaultDestination"); //$NON-NLS-1$
	}

	/**
	 * @return the path of the icon in the declaring plug-in, null when none
	 */
	public String getIcon() {
		return element.getAttribute("icon"); //$NON-NLS-1$
	}

	/**
	 * @return the id of the plug-in that declares the file type (where its icon is)
	 */
	public String getDeclaringExtensionIdentifier() {
		return element.getContributor().getName();
	}

	/**
	 * @return true when the files open in the properties viewer
	 */
	public boolean isUseStructuredEditor() {
		// parseBoolean gives false for a missing attribute and for any value other than "true"
		// (any case).
		return Boolean.parseBoolean(element.getAttribute("useStructuredEditor")); //$NON-NLS-1$
	}

	/**
	 * @return true when the files are containers of inner files
	 */
	public boolean canBrowse() {
		// This creates the implementation on the first call, so it can throw LLTException when the
		// class cannot be created.
		return getImplementation() instanceof IFileTypeContainer;
	}

	/**
	 * @param containerFile The container (an AbstractFile)
	 * @return the inner files of the container (kept until
	 *         {@link FileTypeManager#clearLastContainersCaches()})
	 */
	public AbstractFile[] executeBrowser(IContainerFile containerFile) {
		final AbstractFile file = (AbstractFile) containerFile;
		// Reuse depends on the file's equals and hashCode; a cached file gets the same array back
		// without calling the container.
		AbstractFile[] innerFiles = FileTypeManager.LAST_CONTAINERS_CACHE.get(file);
		if (innerFiles == null) {
			// Throws ClassCastException when the class is not a container; canBrowse() tells this
			// in advance.
			innerFiles = ((IFileTypeContainer) getImplementation()).listFiles(file, file.getBrowserType());
			// A null result is stored but reads back as "not cached", so the next call lists
			// again.
			FileTypeManager.LAST_CONTAINERS_CACHE.put(file, innerFiles);
		}
		return innerFiles;
	}

	/**
	 * @return the property tree of the content, null when the type has no reader
	 */
	public ContentProperty executeReader(AbstractFile file, byte[] content) {
		final Object reader = getImplementation();
		return reader instanceof IFileTypeReader ? ((IFileTypeReader) reader).read(file, content) : null;
	}

	/**
	 * @return the text of the file, null when the type has no reader
	 */
	public Object executeReader(File file) {
		final Object reader = getImplementation();
		return reader instanceof IFileTypeReader ? ((IFileTypeReader) reader).readFile(file) : null;
	}

	/**
	 * Writes the inner files (AbstractFile objects) into the target container file.
	 */
	public void executeWriter(Object[] innerFiles, File target) {
		((IFileTypeWriter) getImplementation()).write(Arrays.copyOf(innerFiles, innerFiles.length, AbstractFile[].class), target);
	}

	/**
	 * Synchronized so that concurrent first calls create one instance per descriptor.
	 */
	private synchronized Object getImplementation() {
		if (implementation == null) {
			try {
				implementation = element.createExecutableExtension("class"); //$NON-NLS-1$
			} catch (CoreException e) {
				logger.error("Unable to create the file type " + element.getAttribute("class"), e); //$NON-NLS-1$ //$NON-NLS-2$
				// The field stays null, so the next call tries to create the class again.
				throw new LLTException(e);
			}
		}
		return implementation;
	}
}
