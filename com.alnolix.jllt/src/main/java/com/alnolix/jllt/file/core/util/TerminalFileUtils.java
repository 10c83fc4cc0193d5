package com.alnolix.jllt.file.core.util;

import com.alnolix.jllt.core.device.TeliumRange;
import com.alnolix.jllt.core.teminalcommand.TerminalManager;
import com.alnolix.jllt.file.core.dao.AbstractFile;
import com.alnolix.jllt.file.core.dao.IInternalFile;
import com.alnolix.jllt.file.core.filetype.FileTypeManager;

/**
 * Terminal file utility class, which provides common file utility services.<br/>
 * Utility methods are available for tasks such as checking, deleting, renaming and creating files in a terminal, and
 * handling terminal paths.
 * 
 */
public class TerminalFileUtils implements IFileUtils {

	/** Global instance, in order to optimize resources */
	public static final TerminalFileUtils INSTANCE = new TerminalFileUtils();

	/** The Unix directory separator. */
	public static final String DRIVE_LETTER_SEPARATOR = "/";

	/** The extension separator character. */
	public static final String EXTENSION_SEPARATOR = LocalFileUtils.EXTENSION_SEPARATOR;

	/** Terminal /SWAP path. */
	public static final String PATH_SWAP = "/SWAP";

	/** Terminal /HOST path. */
	public static final String PATH_HOST = "/HOST";

	/** Terminal /SWAP/ path. */
	public static final String PATH_SWAP_WITH_SEPARATOR = PATH_SWAP + DRIVE_LETTER_SEPARATOR;

	/** Terminal /HOST/ path. */
	public static final String PATH_HOST_WITH_SEPARATOR = PATH_HOST + DRIVE_LETTER_SEPARATOR;

	/** Terminal /package path. */
	public static final String PATH_PACKAGE = "/package";

	/** Terminal /package/ path. */
	public static final String PATH_PACKAGE_WITH_SEPARATOR = PATH_PACKAGE + DRIVE_LETTER_SEPARATOR;

	/** Terminal /import/ path. */
	public static final String PATH_IMPORT_WITH_SEPARATOR = "/import" + DRIVE_LETTER_SEPARATOR;

	/** Terminal /export/ path. */
	public static final String PATH_EXPORT_WITH_SEPARATOR = "/export" + DRIVE_LETTER_SEPARATOR;

	/** The configuration file name for System. */
	private static final String FILENAME_SYSTEM_CFG = "SYSTEM.CFG";

	/** The printer configuration file name. */
	private static final String FILENAME_EXTPRN_CFG = "EXTPRN.CFG";

	private TerminalFileUtils() {
	}

	/**
	 * Returns an array containing the file content.
	 * 
	 * @param pathname
	 *            the path to file to read
	 * @return a byte array containing the content of the file
	 */
	@Override
	public byte[] getBinaryFileContent(String pathname, String deviceName) {
		return LocalFileUtils.INSTANCE.getBinaryFileContent(pathname, null);
	}

	/**
	 * Returns the extension of the given file name, not containing dot. <br/>
	 * <br/>
	 * The returned extension can be empty.
	 * 
	 * @param path
	 *            the path of the filename, can be only a filename like <i>test.txt</i>
	 * @return the extension of the file or an empty String if none exists.
	 */
	@Override
	public String getExtension(String path) {
		// This uses the local platform's separator, not "/", so on Windows a dot inside a terminal
		// folder name can be taken as the extension.
		return LocalFileUtils.INSTANCE.getExtension(path);
	}

	/**
	 * Test if a given path exists or not.
	 * 
	 * @param path
	 *            the path to test
	 * @param deviceName
	 *            the name of the concerned device
	 * @return true if a corresponding {@code IInternalFile} instance exists in terminal, false otherwise
	 */
	@Override
	public boolean isExist(String path, String deviceName) {
		boolean result = false;
		// Existence is judged by whether the device's protocol handler finds an internal file for
		// the path. No local file system check is made.
		IInternalFile internalFile = TerminalManager.getInstance(deviceName).getProtocolHandler()
				.getInternalFileByPathname(path);
		if (internalFile != null) {
			result = true;
		}
		return result;
	}

	/**
	 * Gets the directory separator character of the terminal (<code>'/'</code>).
	 * 
	 * @return the directory separator character
	 */
	@Override
	public String getDirSeparator() {
		return DRIVE_LETTER_SEPARATOR;
	}

	/**
	 * Delete a file in terminal.
	 * 
	 * @param fileToDelete
	 *            the file to delete, can be either a file or a folder
	 * @param deviceName
	 *            the name of the concerned device
	 * @return True if the file has been deleted, otherwise false
	 */
	@Override
	public boolean deleteFile(AbstractFile fileToDelete, String deviceName) {
		boolean result;
		// Delete the file
		result = TerminalManager.getInstance(deviceName).getProtocolHandler()
				.delete(fileToDelete.getPathname(), fileToDelete.isDirectory(), false);

		return result;
	}

	/**
	 * Allows to rename a file or folder in terminal.
	 * 
	 * @param fileToRename
	 *            Source file to rename
	 * @param newFilename
	 *            New filename without the path
	 * @param deviceName
	 *            the name of the concerned device
	 * @return True if the file has been renamed, otherwise false
	 */
	@Override
	public boolean renameFile(AbstractFile fileToRename, String newFilename, String deviceName) {
		boolean result;
		result = TerminalManager.getInstance(deviceName).getProtocolHandler()
				.rename(fileToRename.getPathname(), newFilename);
		return result;
	}

	/**
	 * Creates a new folder in terminal.
	 * 
	 * @param parentPathname
	 *            Pathname of the folder which will be the parent of the new one
	 * @param newFoldername
	 *            Name of the new folder
	 * @param deviceName
	 *            the name of the concerned device
	 * @return A AbstractFile instance concerning the new folder created
	 */
	@Override
	public AbstractFile createFolder(String parentPathname, String newFoldername, String deviceName) {
		AbstractFile file = null;

		StringBuilder newFolderPathname = new StringBuilder();
		newFolderPathname.append(parentPathname);
		// An empty parentPathname makes substring(-1) throw StringIndexOutOfBoundsException.
		if (!getDirSeparator().equals(newFolderPathname.substring(newFolderPathname.length() - 1))
				&& !newFoldername.startsWith(getDirSeparator())) {
			newFolderPathname.append(getDirSeparator());
		}
		// The folder pathname sent to the terminal always ends with "/". For example "/HOST" +
		// "new" gives "/HOST/new/".
		newFolderPathname.append(INSTANCE.appendDirSeparatorIfNeeded(newFoldername));
		String newFolderPathnameStr = newFolderPathname.toString();

		Boolean result = TerminalManager.getInstance(deviceName).getProtocolHandler().createFolder(newFolderPathnameStr);

		// The handler returns a Boolean that may be null, and null is treated as failure, so the
		// method then returns null.
		if (result != null && result) {
			// Create file correspondent
			file = FileProvider.createTerminalFile(newFolderPathnameStr, deviceName);
		}

		return file;
	}

	/**
	 * Gets the <b>parent</b> path (does not include the filename). As the terminal passes most of the time the full file path, it is
	 * necessary to remove the filename.
	 * 
	 * @param path
	 *            the path in terminal
	 * @return the parent path in terminal
	 */
	public String getParentFromPath(String path) {
		return getParentFromPath(path, false);
	}

	/**
	 * Gets the <b>parent</b> path (does not include the filename). <br>
	 * As the terminal passes most of the time the full file path, it is necessary to remove the filename.
	 * 
	 * @param path
	 * 			   the path in terminal
	 * @param keepLastDirSeparator
	 *            true if the path must ended with a slash ("/"), false otherwise
	 * @return the parent path in terminal
	 */
	public String getParentFromPath(String path, boolean keepLastDirSeparator) {
		StringBuilder parentStringBuilder = new StringBuilder(path);
		int posLastDirSeparator = 0;
		String dirSeparator = getDirSeparator();
		int lastDirSeparatorShift;

		if (keepLastDirSeparator) {
			lastDirSeparatorShift = 1;
		} else {
			lastDirSeparatorShift = 0;
		}

		// The root is its own parent.
		if (dirSeparator.equals(path)) {
			// the encoded path is "/" and its parent is "/"
			return path;
		}

		if (path.endsWith(dirSeparator)) {
			// the encoded path is a folder which ends with a "/" characters
			// and we must remove it
			parentStringBuilder = parentStringBuilder.deleteCharAt(parentStringBuilder.length() - 1);
		}

		// lastIndexOf returns -1 when there is no separator, so with the shift the position ends
		// up at or below the shift, and the path is returned unchanged. For example "file" gives
		// "file".
		posLastDirSeparator = parentStringBuilder.lastIndexOf(dirSeparator) + lastDirSeparatorShift;
		// The only separator is at index 0, for example "/HOST" or "/HOST/", so the parent is "/".
		if (posLastDirSeparator == lastDirSeparatorShift) {
			// the encoded filename is a file / folder of the root
			// so its parent folder is the root
			return dirSeparator;
		} else if (posLastDirSeparator > lastDirSeparatorShift) {
			// With "/HOST/a.txt" the result is "/HOST" when the flag is false and "/HOST/" when it
			// is true.
			return (parentStringBuilder.substring(0, posLastDirSeparator));
		}
		return parentStringBuilder.toString();
	}

	/**
	 * Returns the filename from a given path.
	 * 
	 * @param path
	 *            The pathname as a String
	 * @return The filename without the dir path
	 */
	public String getFilenameFromPath(String path) {
		String filename;
		// A path ending in "/" names a folder and gives "", unlike LocalFileUtils, which would
		// also give "".
		if (path.endsWith(getDirSeparator())) {
			filename = "";
		} else {
			filename = path;
			int posLastDirSeparator = 0;

			posLastDirSeparator = path.lastIndexOf(getDirSeparator());
			if (posLastDirSeparator >= 0) {
				filename = path.substring(posLastDirSeparator + 1);
			}
		}

		return filename;
	}

	/**
	 * Split the pathname into an array of string, which is composed of the path as it is and the filename if it exists, empty String otherwise.
	 * 
	 * @param pathname
	 *            the path, absolute or relative, including the filename which can be a file or a folder
	 * @return a String array which is composed of the path and the filename if it exists, empty String otherwise
	 */
	public String[] splitPathAndFilename(String pathname) {
		String dirSeparator = getDirSeparator();
		// The +1 turns -1 (no separator) into 0, so "a.txt" gives {"", "a.txt"}. "/HOST/a" gives
		// {"/HOST/", "a"}, so the path part keeps its trailing separator.
		int posLastDirSeparator = pathname.lastIndexOf(dirSeparator) + 1;
		String[] result = null;
		if (posLastDirSeparator == pathname.length()) {
			// the pathname is a folder
			result = new String[] { pathname, "" };
		} else {
			// the pathname is a file
			result = new String[] { pathname.substring(0, posLastDirSeparator), pathname.substring(posLastDirSeparator) };
		}

		return result;
	}

	/**
	 * Gets the drive of a file path
	 * 
	 * @param path
	 *            The path as a String
	 * @return The drive of the path
	 */
	@Override
	public String getDrive(String path) {
		// The terminal has a single root, so every path has "/" as its drive.
		return DRIVE_LETTER_SEPARATOR;
	}

	/**
	 * Gets the drive enabling to get the available space on this drive
	 * 
	 * @param file
	 *            The file to get the correct drive from
	 * @return The drive concerned by this file
	 */
	@Override
	public String getDriveForAvailableSpace(AbstractFile file) {
		// Only a prefix match is done, so "/SWAPX" also maps to "/SWAP".
		if (file.getPathname().startsWith(PATH_SWAP)) {
			return PATH_SWAP;
		} else if (file.getPathname().startsWith(PATH_HOST)) {
			return PATH_HOST;
		} else {
			return file.getDrive();
		}
	}

	/**
	 * Removes the leading semicolon space, tab et cet (default behaviour of a Unix-like text field).
	 * 
	 * @param comment
	 *            the comment to clean
	 * @return the cleaned comment
	 */
	@Override
	public String removeLeadingSemicolon(String comment) {
		return LocalFileUtils.INSTANCE.removeLeadingSemicolon(comment);
	}

	/**
	 * Append directory separator at the end of the given pathname if needed.
	 * 
	 * @param pathname
	 *            the pathname without guarantee that it ends with directory separator
	 * @return the pathname with directory separator
	 */
	@Override
	public String appendDirSeparatorIfNeeded(String pathname) {
		if (pathname == null) {
			return null;
		}

		StringBuilder pathnameWithDirSep = new StringBuilder(pathname);
		if (!pathname.endsWith(getDirSeparator())) {
			pathnameWithDirSep.append(getDirSeparator());
		}

		return pathnameWithDirSep.toString();
	}
	
	/**
	 * Indicates if the specified path represents a generic container.
	 * @param pathname the source path
	 * @return true if the specified pathname represents a container file, false otherwise
	 */
	public boolean isContainer(String pathname){
		return FileTypeManager.isContainer(getExtension(pathname));
	}
	
	/**
	 * Indicates whether the extension refers to a signed file or a descriptor legacy.
	 * @param terminalFileExtension the terminal file extension
	 * @return true if the terminal file extension of a signed file or a descriptor legacy, false otherwise.
	 */
	public boolean isSignedOrDescriptorLegacyFile(String terminalFileExtension){
		return FileTypeManager.isSignedOrDescriptorLegacyFile(terminalFileExtension);
	}
	
	/**
	 * Indicates if the specified path represents a package tetra file.
	 * @param pathname the pathname of a file
	 * @return true if the specified pathname represents a package file, false otherwise
	 */
	public boolean isPackageTetraFile(String pathname){
		return FileTypeManager.isPackageTetraFile(getExtension(pathname));
	}
	
	/**
	 * Gets the full destination path of a file based on its extension.
	 * 
	 * @param teliumRange
	 *            Terminal range
	 * @param localSourcePathname
	 *            Local source pathname of the file to send
	 * @param isHandleContainer
	 *            true if container files get the container destination
	 * @return The full destination path without the filename
	 */
	public String getDestinationFromSource(TeliumRange teliumRange, String localSourcePathname, boolean isHandleContainer) {
		String destination = null;

		if(localSourcePathname != null) {
			// Container files bypass extension-based routing: they go to /SWAP/ on Telium legacy
			// terminals and to /package/ on other ranges.
			if(isHandleContainer && this.isContainer(localSourcePathname)){
				// Container file
				if(teliumRange.isTeliumLegacy()){
					destination = PATH_SWAP_WITH_SEPARATOR;
				} else {
					destination = PATH_PACKAGE_WITH_SEPARATOR;
				}
			} else {
				destination = this.getExtension(localSourcePathname);
				// Check if the extension is a special one
				destination = FileTypeManager.getDefaultDestinationByExtension(destination);
				if(destination == null) {
					// Generic destination
					if(teliumRange.isTeliumLegacy()) {
						// The name comparison is case-sensitive, so "system.cfg" goes to /HOST/.
						String filename = LocalFileUtils.INSTANCE.getFilenameFromPath(localSourcePathname);
						if(FILENAME_SYSTEM_CFG.equals(filename) || FILENAME_EXTPRN_CFG.equals(filename)) {
							destination = PATH_SWAP_WITH_SEPARATOR;
						} else {
							destination = PATH_HOST_WITH_SEPARATOR;
						}
					} else {
						destination = PATH_IMPORT_WITH_SEPARATOR;
					}
				}
			}
		}
		// This is null only when localSourcePathname is null.
		return destination;
	}
}
