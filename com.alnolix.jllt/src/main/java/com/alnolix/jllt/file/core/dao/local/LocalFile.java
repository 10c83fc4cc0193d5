/*
 * Wraps a java.io.File as an AbstractFile for the local browser. Directory, existence, size, date,
 * permission and child-count values are worked out on first call and kept in inherited fields.
 * Listing turns the raw children into LocalFile instances through FileProvider.createLocalFile,
 * sorted by the inherited FILE_COMPARATOR. Deletion and renaming go through the shared
 * LocalFileUtils instance, and a successful rename swaps the wrapped File.
 */
package com.alnolix.jllt.file.core.dao.local;

import com.alnolix.jllt.core.exception.LLTException;
import com.alnolix.jllt.file.core.dao.AbstractFile;
import com.alnolix.jllt.file.core.util.FileProvider;
import com.alnolix.jllt.file.core.util.IFileUtils;
import com.alnolix.jllt.file.core.util.LocalFileUtils;

import java.io.File;
import java.util.TreeSet;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * A representation of a local PC file
 */
public class LocalFile extends AbstractFile {

	private static Logger logger = LogManager.getLogger(LocalFile.class);

	/**
	 * Constant of an empty array of LocalFile
	 */
	public static final LocalFile[] EMPTY_LOCALFILE_ARRAY = new LocalFile[0];

	private File internalFile;

	public LocalFile(File internalFile) {
		this.internalFile = internalFile;
		setBrowserType(FileProvider.FileBrowserType.TYPE_LOCAL);
		if (isDirectory()) {
			// A directory with no parent path, such as a file-system root, is typed DRIVE; any
			// other directory is DIRECTORY.
			if (internalFile == null || internalFile.getParent() == null) {
				setType(AbstractFile.FileType.DRIVE);
			} else {
				setType(AbstractFile.FileType.DIRECTORY);
			}
		} else {
			setType(AbstractFile.FileType.FILE);
		}
		// With a null File, as subclasses pass, isDirectory gave false and the type is FILE, while
		// pathname and parent are left unset.
		if (internalFile != null) {
			setPathname(internalFile.getAbsolutePath());
			setParent(internalFile.getParent());
		}
	}

	public LocalFile(File internalFile, String comment) {
		this(internalFile);
		setComment(comment);
	}

	@Override
	protected void init() {

	}

	@Override
	public IFileUtils getUtils() {
		return LocalFileUtils.INSTANCE;
	}

	@Override
	public boolean hasChild() {
		boolean hasChild;
		// Once childCount is set, later calls reuse it without reading the disk, so a directory
		// that gains or loses entries keeps its first answer until the field is cleared.
		if (childCount != null) {
			hasChild = childCount > 0;
		} else if (isDirectory()) {
			final File[] files = internalFile.listFiles();
			// File.listFiles gives null when the directory cannot be read, so an unreadable
			// directory counts as having no children.
			if (files == null || files.length == 0) {
				childCount = 0;
				hasChild = false;
			} else {
				// Keep childs count
				childCount = files.length;
				hasChild = true;
			}
		} else {
			// No child
			childCount = 0;
			hasChild = false;
		}
		return hasChild;
	}

	@Override
	public AbstractFile[] listFiles() {
		// hasChild may read the directory only to fill childCount; the entries themselves are read
		// again here and converted.
		if (hasChild()) {
			// childCount is set by hasChild()
			final File[] files = internalFile.listFiles();
			return convert(files);
		} else {
			return EMPTY_LOCALFILE_ARRAY;
		}
	}

	@Override
	public byte[] getBinaryFileContent() {
		return getUtils().getBinaryFileContent(getPathname(), null);
	}

	@Override
	public boolean isDirectory() {
		if (isDirectory == null) {
			// Computed once; a null File counts as not a directory.
			isDirectory = internalFile != null && internalFile.isDirectory();
		}
		return isDirectory;
	}

	@Override
	public boolean isContainer() {
		// A plain LocalFile is not a container.
		return false;
	}

	@Override
	public boolean exists() {
		if (isExist == null) {
			if (internalFile == null) {
				isExist = false;
			} else {
				isExist = internalFile.exists();
			}
		}
		return isExist;
	}

	@Override
	public long getSize() {
		if (fileSize == null) {
			if (internalFile == null || isDirectory()) {
				fileSize = 0L;
			} else {
				fileSize = internalFile.length();
			}
		}
		return fileSize;
	}

	@Override
	public long lastModified() {
		if (lastModified == null) {
			if (internalFile == null) {
				lastModified = 0L;
			} else {
				lastModified = internalFile.lastModified();
			}
		}
		return lastModified;
	}

	@Override
	public Boolean getReadable() {
		if (readable == null) {
			readable = internalFile != null && internalFile.canRead();
		}
		return readable;
	}

	@Override
	public Boolean getWritable() {
		if (writable == null) {
			writable = internalFile != null && internalFile.canWrite();
		}
		return writable;
	}

	@Override
	public boolean delete() {
		return getUtils().deleteFile(this, null);
	}

	@Override
	public boolean rename(String newFilename) {
		boolean result = getUtils().renameFile(this, newFilename, null);
		if (result) {
			// The new File is built from the old parent directory and the new name, so the file
			// stays in the same folder; the pathname is updated before resetAttributes is called.
			internalFile = new File(getFile().getParent(), newFilename);
			setPathname(internalFile.getAbsolutePath());
			resetAttributes();
		}
		return result;
	}

	@Override
	public File getFile() {
		return internalFile;
	}

	@Override
	protected void resetOtherAttributes() {
		// Nothing to do here
	}

	/**
	 * Convert an array of File to an array of LocalFile
	 *
	 * @param objects
	 *            Object[]
	 * @return Array of LocalFile
	 * @throws LLTException
	 */
	public static LocalFile[] convert(Object[] objects) {
		// A null input gives the shared empty array rather than null.
		if (objects == null) {
			return EMPTY_LOCALFILE_ARRAY;
		} else if (objects instanceof File[]) {
			final File[] filesToConvert = (File[]) objects;
			// Keep sorted
			final TreeSet<LocalFile> convertedSet = new TreeSet<LocalFile>(FILE_COMPARATOR);

			// Browse files to convert from objet list.
			for (File file : filesToConvert) {
				final LocalFile newFile = FileProvider.createLocalFile(file);
				convertedSet.add(newFile);
			}

			return convertedSet.toArray(new LocalFile[convertedSet.size()]);
		} else {
			// Any input that is not a File array is rejected with an LLTException.
			throw new LLTException("An array of File is expected");
		}
	}

	/**
	 * @param parentFile The catalogue the file is now listed in, null for none: the parent that
	 *            {@link #getParentFile()} gives
	 */
	public void setParentFile(LocalFile parentFile) {
		// Only the parent's pathname is kept, and a null parent clears it.
		setParent(parentFile == null ? null : parentFile.getPathname());
	}

	@Override
	public String toString() {
		return super.getPathname();
	}

}
