package com.alnolix.jllt.transfer.core.teminalprotocol.ftp;

import com.alnolix.jllt.comlayer.FTPListEntry;
import com.alnolix.jllt.core.exception.LLTException;
import com.alnolix.jllt.core.teminalcommand.TerminalManager;
import com.alnolix.jllt.file.core.dao.AbstractFile;
import com.alnolix.jllt.file.core.dao.IInternalFile;
import com.alnolix.jllt.file.core.util.TerminalFileUtils;

import java.util.Date;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * Representation of a file on the terminal in FTP.
 */
public class FTPTerminalFile extends FTPListEntry implements IInternalFile {

	/** The logger fo this class. */
	private static Logger logger = LogManager
			.getLogger(FTPTerminalFile.class);

	/** The path. */
	private String path;

	/**
	 * Instantiates a new ftp terminal file.
	 * <p>
	 * Creates an FTP representation of a file with the given path and
	 * description.
	 * 
	 * @param pathname
	 *            the file's pathname
	 * @param isDirectory
	 *            true if the file is a directory
	 */
	public FTPTerminalFile(final String pathname, final boolean isDirectory) {
		// Builds the file locally without asking the terminal; name stays unset, so getPathname
		// returns the path as given.
		this.path = pathname;

		if (isDirectory) {
			// A non-directory is given the file type, since getType reports an unset type as a directory.
			type = FTPFileType.TYPE_DIRECTORY;
		} else {
			type = FTPFileType.TYPE_FILE;
		}

		readPermission = true;
		writePermission = true;
	}

	/**
	 * Instantiates a new ftp terminal file.
	 * <p>
	 * The is the core constructor which initialize the attribute from remote
	 * information.
	 * 
	 * @param pathname
	 *            the pathname
	 * @param idDevice
	 *            the device name
	 */
	public FTPTerminalFile(final String pathname, final String idDevice) {
		logger.debug("new FTPTerminalFile " + pathname);

		final String dirSeparator = TerminalFileUtils.INSTANCE
				.getDirSeparator();

		// The root is only a path, so no terminal lookup is made and name stays null.
		if (dirSeparator.equals(pathname)) {
			/*
			 * if the terminal file is the root file we just set the path as
			 * present and do not search in the terminal for more details as the
			 * root file is just a path and not a real file on the terminal.
			 */
			this.path = pathname;
		} else {
			final String[] pathAndFilename = TerminalFileUtils.INSTANCE
					.splitPathAndFilename(pathname);

			final String parentDir = pathAndFilename[0];
			final String filename = pathAndFilename[1];

			// An empty filename means the pathname ends with the separator, so the parent of the
			// whole path is used as the path.
			if (filename.isEmpty()) {
				path = TerminalFileUtils.INSTANCE.getParentFromPath(pathname);
			} else {
				path = parentDir;
			}

			// Blocking query to the terminal; it needs a registered TerminalManager for the
			// device.
			final IInternalFile ftpFile = TerminalManager.getInstance(idDevice).getProtocolHandler()
					.getInternalFileByName(parentDir, filename);

			if (ftpFile == null) {
				final StringBuilder errorMessage = new StringBuilder();
				errorMessage.append(pathname);
				errorMessage.append(": File not found in the terminal");
				// A missing file throws instead of building a file with empty fields.
				throw new LLTException(errorMessage.toString());
			} else {
				name = ftpFile.getName();

				if (AbstractFile.FileType.DIRECTORY == ftpFile.getType()) {
					type = FTPFileType.TYPE_DIRECTORY;
				} else if (AbstractFile.FileType.FILE == ftpFile.getType()) {
					type = FTPFileType.TYPE_FILE;
				} else {
					// Note that getType reports a null type as a directory.
					type = null;
				}

				size = ftpFile.getFileSize();
				modifiedDate = ftpFile.getModifiedDate();

				readPermission = ftpFile.isReadable();
				writePermission = ftpFile.isWritable();
			}
		}
	}

	/**
	 * Instantiates a new ftp terminal file.
	 * <p>
	 * Creates an FTP representation of a file, with the same attributes as the
	 * given FTP file.
	 * 
	 * @param file
	 *            the file to create the representation from
	 * @param path
	 *            the path
	 */
	public FTPTerminalFile(final FTPListEntry file, final String path) {
		this.path = path;

		// A null entry leaves every field but the path at its default.
		if (file != null) {
			this.name = file.name;
			this.type = file.type;
			this.size = file.size;
			this.modifiedDate = file.modifiedDate;
			this.readPermission = file.readPermission;
			this.writePermission = file.writePermission;
		}
	}

	/**
	 * Return the path of the terminal file and create the pathname.
	 * 
	 * @return the path
	 */
	@Override
	public String getPathname() {
		final StringBuilder pathname = new StringBuilder();

		pathname.append(path);

		if (name != null) {
			final String dirSeparator = TerminalFileUtils.INSTANCE
					.getDirSeparator();

			// Adds a separator only if the path does not already end with one, for example "/dir"
			// plus "a" gives "/dir/a" and "/" plus "a" gives "/a". An empty path throws here.
			if (!dirSeparator.equals(pathname.substring(pathname.length() - 1))) {
				pathname.append(dirSeparator);
			}

			pathname.append(name);
		}

		return pathname.toString();
	}

	public void setPathname(String pathname) {
		this.path = pathname;
	}

	@Override
	public AbstractFile.FileType getType() {
		// An unset type is treated as a directory.
		if (type == null || type == FTPFileType.TYPE_DIRECTORY) {
			return AbstractFile.FileType.DIRECTORY;
		} else if (type == FTPFileType.TYPE_FILE) {
			return AbstractFile.FileType.FILE;
		} else {
			return null;
		}
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public Long getFileSize() {
		return size;
	}

	@Override
	public Date getModifiedDate() {
		return modifiedDate;
	}

	@Override
	public boolean isReadable() {
		return readPermission;
	}

	@Override
	public boolean isWritable() {
		return writePermission;
	}

	/**
	 * @return the path
	 */
	public String getPath() {
		return path;
	}

	/**
	 * @param path
	 *            the path to set
	 */
	public void setPath(String path) {
		this.path = path;
	}

}
