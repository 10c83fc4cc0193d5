package com.alnolix.jllt.file.core.dao;

import com.alnolix.jllt.core.Messages;
import com.alnolix.jllt.file.core.util.FileProvider;
import com.alnolix.jllt.file.core.util.IFileUtils;

import java.util.Comparator;
import java.util.Objects;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * A file of the PC or of a terminal, as shown by the browsers: a plain file, a directory, a drive,
 * a container of inner files or a line of a container (comment, directive).
 * <p>
 * The attributes read from the file system are cached in the protected fields until
 * {@link #resetAttributes()} is called.
 */
public abstract class AbstractFile implements Comparable<AbstractFile> {

	/**
	 * The kinds of file; the declaration order is the sort order of the type column.
	 */
	public static enum FileType {
		DRIVE(Messages.FileType_DRIVE), DIRECTORY(Messages.FileType_DIRECTORY), CONTAINER(Messages.FileType_CONTAINER), SPECIAL(
				Messages.FileType_SPECIAL), FILE(Messages.FileType_FILE), COMMENT(Messages.FileType_COMMENT), DIRECTIVE(Messages.FileType_DIRECTIVE);

		private final String label;

		FileType(String label) {
			this.label = label;
		}

		/**
		 * @return the localized label of the type
		 */
		@Override
		public String toString() {
			return label;
		}
	}

	/**
	 * Order of the browsers: drives and directories first, then the name ignoring case, then the
	 * pathname (two distinct files never compare equal).
	 */
	public static final Comparator<AbstractFile> FILE_COMPARATOR = new Comparator<AbstractFile>() {
		@Override
		public int compare(AbstractFile file1, AbstractFile file2) {
			// Negated so directories sort first: a directory gives false, a file gives true, and
			// false sorts before true.
			int result = Boolean.compare(!file1.isDirectory(), !file2.isDirectory());
			if (result == 0) {
				result = compareStrings(file1.getName(), file2.getName(), String.CASE_INSENSITIVE_ORDER);
			}
			if (result == 0) {
				// Names equal ignoring case, such as "A.txt" and "a.txt", are then ordered by
				// pathname.
				result = compareStrings(file1.getPathname(), file2.getPathname(), Comparator.naturalOrder());
			}
			return result;
		}

		private int compareStrings(String string1, String string2, Comparator<String> comparator) {
			// A null name or pathname sorts before any non-null one instead of throwing.
			return Comparator.nullsFirst(comparator).compare(string1, string2);
		}
	};

	private static Logger logger = LogManager.getLogger(AbstractFile.class);

	// Caches of the attributes read from the file system
	protected Integer childCount;
	protected Long fileSize;
	protected Boolean isDirectory;
	protected Boolean isExist;
	protected Long lastModified;
	protected Boolean readable;
	protected Boolean writable;
	protected String deviceName;

	private String name;
	private String pathname;
	private String parent;
	private FileType type;
	private FileProvider.FileBrowserType browserType;
	private String comment;
	private String terminalDestination;
	private boolean fromRelativePath;

	/**
	 * Creates the file and lets the subclass initialize itself ({@link #init()}).
	 */
	public AbstractFile() {
		init();
	}

	/**
	 * Initialization done by the constructor, before the subclass constructor runs.
	 */
	protected abstract void init();

	public abstract IFileUtils getUtils();

	public abstract boolean hasChild();

	public abstract AbstractFile[] listFiles();

	public abstract byte[] getBinaryFileContent();

	public abstract boolean isDirectory();

	public abstract boolean isContainer();

	public abstract boolean exists();

	/**
	 * @return the size in bytes, 0 for a directory
	 */
	public abstract long getSize();

	public abstract long lastModified();

	public abstract Boolean getReadable();

	public abstract Boolean getWritable();

	public abstract boolean delete();

	public abstract boolean rename(String newName);

	/**
	 * @return the underlying file (a java.io.File for the PC, an IInternalFile for a terminal)
	 */
	public abstract Object getFile();

	/**
	 * Resets the caches of the subclass.
	 */
	protected abstract void resetOtherAttributes();

	@Override
	public int compareTo(AbstractFile other) {
		return FILE_COMPARATOR.compare(this, other);
	}

	/**
	 * Two files are equal when they are of the same browser, device, type and pathname and carry the
	 * same comment. A list of roots is never equal to one of its roots.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		// Both sides must be roots files or neither, which keeps equals symmetric.
		if (!(obj instanceof AbstractFile) || obj instanceof IRootsFile != this instanceof IRootsFile) {
			return false;
		}
		final AbstractFile other = (AbstractFile) obj;
		return browserType == other.browserType && type == other.type && Objects.equals(deviceName, other.deviceName)
				&& Objects.equals(pathname, other.pathname) && Objects.equals(comment, other.comment);
	}

	@Override
	public int hashCode() {
		// Uses only fields that equals also compares, so files differing only in type or comment
		// share a hash.
		return Objects.hash(browserType, deviceName, pathname);
	}

	/**
	 * @return the name given to the file, else the last segment of its pathname
	 */
	public String getName() {
		if (name == null && pathname != null) {
			// Derived once and cached; with "/" as separator, "/a/b.txt" gives "b.txt", and a
			// pathname without a separator is its own name.
			name = pathname.substring(pathname.lastIndexOf(getUtils().getDirSeparator()) + 1);
		}
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @return the name to display: the name, or the pathname when the name is empty (roots)
	 */
	public String getDisplableName() {
		final String displayName = getName();
		// An empty name, as a root has, falls back to the pathname.
		if (displayName == null || displayName.isEmpty()) {
			return pathname;
		}
		return displayName;
	}

	public String getPathname() {
		return pathname;
	}

	public void setPathname(String pathname) {
		this.pathname = pathname;
	}

	/**
	 * @return the pathname of the parent directory (of the container for an inner file)
	 */
	public String getParent() {
		return parent;
	}

	public void setParent(String parent) {
		this.parent = parent;
	}

	/**
	 * @return the parent directory (the container for an inner file), null for a root
	 */
	public AbstractFile getParentFile() {
		return FileProvider.getParentFile(this);
	}

	public FileType getType() {
		return type;
	}

	public void setType(FileType type) {
		this.type = type;
	}

	public FileProvider.FileBrowserType getBrowserType() {
		return browserType;
	}

	public void setBrowserType(FileProvider.FileBrowserType browserType) {
		this.browserType = browserType;
	}

	/**
	 * @return the terminal name, null for a PC file
	 */
	public String getDeviceName() {
		return deviceName;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public String getCommentWithoutSemicolon() {
		// A null comment stays null.
		return comment == null ? null : getUtils().removeLeadingSemicolon(comment);
	}

	public boolean hasComment() {
		// An empty comment counts as no comment.
		return comment != null && !comment.isEmpty();
	}

	/**
	 * @return true for a line of a container that names no file (comment, directive)
	 */
	public boolean isCommentOnly() {
		return false;
	}

	public void setDirectory(boolean isDirectory) {
		this.isDirectory = isDirectory;
	}

	/**
	 * Drops the cached attributes so that they are read again; a drive stays a directory.
	 */
	public void resetAttributes() {
		if (logger.isDebugEnabled()) {
			logger.debug(new StringBuilder("AbstractFile.resetAttributes() ").append(pathname).toString());
		}
		childCount = null;
		fileSize = null;
		if (type != FileType.DRIVE) {
			isDirectory = null;
		}
		isExist = null;
		lastModified = null;
		readable = null;
		writable = null;
		// A name given by setName is dropped too and derived again from the pathname.
		name = null;
		// Subclass caches are reset last, after the shared ones.
		resetOtherAttributes();
	}

	/**
	 * @return the extension of the name, "" for a directory or a name without extension
	 */
	public String getExtension() {
		final String fileName = getName();
		if (fileName == null || isDirectory()) {
			return "";
		}
		return getUtils().getExtension(fileName);
	}

	public String getDrive() {
		return getUtils().getDrive(getPathname());
	}

	/**
	 * @return the number of children (of files, not comments, for a container)
	 */
	public int getChildCount() {
		if (childCount == null) {
			// hasChild usually fills the count; a container may only fill it when listing its
			// inner files.
			hasChild();
		}
		if (childCount == null) {
			// a container counts its inner files when it lists them
			listFiles();
		}
		// A count still unknown after both tries counts as no children.
		return childCount == null ? 0 : childCount;
	}

	public void setChildCount(int childCount) {
		this.childCount = childCount;
	}

	/**
	 * @return where this catalogue line sends its file on the terminal, null for the default
	 */
	public String getTerminalDestination() {
		return terminalDestination;
	}

	public void setTerminalDestination(String terminalDestination) {
		this.terminalDestination = terminalDestination;
	}

	/**
	 * @return true when this catalogue line names its file relative to the catalogue's directory
	 */
	public boolean isFromRelativePath() {
		return fromRelativePath;
	}

	public void setFromRelativePath(boolean fromRelativePath) {
		this.fromRelativePath = fromRelativePath;
	}

	/**
	 * @return for a container, its first inner file (not a comment) that does not exist; null when all
	 *         exist or for a plain file
	 */
	public AbstractFile getFirstMissingFile() {
		if (this instanceof IContainerFile) {
			final AbstractFile[] innerFiles = ((IContainerFile) this).getInnerFiles();
			if (innerFiles != null) {
				for (AbstractFile innerFile : innerFiles) {
					// Comment and directive lines name no file, so they are never reported
					// missing.
					if (!innerFile.isCommentOnly() && !innerFile.exists()) {
						return innerFile;
					}
				}
			}
		}
		return null;
	}

}
