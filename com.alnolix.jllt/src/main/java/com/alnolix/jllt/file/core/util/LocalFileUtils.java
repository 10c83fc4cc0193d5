package com.alnolix.jllt.file.core.util;

import com.alnolix.jllt.core.Messages;
import com.alnolix.jllt.core.exception.LLTException;
import com.alnolix.jllt.file.core.dao.AbstractFile;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Path;
import java.text.MessageFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.filechooser.FileSystemView;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.eclipse.core.runtime.Assert;

/**
 * Local file utility class. This class provides common file utility services
 * such as listing files, resolving paths, reading and writing file contents,
 * copying, renaming and deleting files on the local file system.
 * 
 */
public final class LocalFileUtils implements IFileUtils {
	private static Logger logger = LogManager.getLogger(LocalFileUtils.class);

	/** Global instance, in order to optimize resources */
	public static final LocalFileUtils INSTANCE = new LocalFileUtils();

	/** The drive letter separator. */
	public static final String DRIVE_LETTER_SEPARATOR = ":";

	/** The extension separator character. */
	public static final String EXTENSION_SEPARATOR = ".";

	/** The pattern used in order to cleanup comments. */
	public static final String LEADING_SEMICOLON_PATTERN = "^(\\s|;)+";

	public static final String GENERIC_CONTAINER_EXTENSION = "MXX";

	/** The start of a catalogue line that sets the terminal destination of the next files. */
	public static final String DESTINATION_DIRECTIVE = "-e";

	private LocalFileUtils() { }

	/**
	 * Lists all files inside a given directory.
	 * 
	 * @param dir
	 *            the pathname of the directory to list
	 * @return List of the files in the directory
	 * @throws Exception
	 */
	public List<File> getFilesFromDir(String dir) throws Exception {
		List<File> fileList = new ArrayList<File>();
		File directory = new File(dir);

		// Check to make sure the argument that was supplied is a directory
		Assert.isNotNull(directory, "Directory is null");
		Assert.isTrue(directory.isDirectory(), new StringBuilder()
				.append("Not a directory ").append(dir).toString());
		Assert.isTrue(directory.canRead(), new StringBuilder()
				.append("Cannot access to the directory ").append(dir)
				.toString());

		// Get a List of all the entries in the directory
		String[] dirList = directory.list();

		// Collect the entries of the directory
		if (dirList != null && dirList.length > 0) {
			for (String fileElmt : dirList) {
				File file = new File(directory, fileElmt);

				// add the file to the list
				fileList.add(file);
			}
		}

		return fileList;
	}

	/**
	 * Returns the extension of the given file name, not containing dot. <br />
	 * The returned extension can be empty.
	 * 
	 * @param filename
	 *            filename, can be :
	 *            <ul>
	 *            <li>C:\windows\project\winceap40\Cachemgr32.exe</li>
	 *            <li>/root/test.ldb</li>
	 *            <li>test.bmp</li>
	 *            <li>C:\windows\project\winceap40\</li>
	 *            </ul>
	 * @return the extension of the file or an empty string if none exists.
	 */
	@Override
	public String getExtension(String filename) {
		int posLastDirSeparator = 0;
		int posLastExtSeparator = 0;
		String extension;

		// The platform separator is used, so on Unix a Windows-style path like "C:\dir.x\file" has
		// no separator and gives "x\file".
		posLastDirSeparator = filename.lastIndexOf(getDirSeparator());
		posLastExtSeparator = filename.lastIndexOf(EXTENSION_SEPARATOR);

		// Only a dot after the last separator counts, so "/root/dir.d/file" gives "" while
		// "/root/test.ldb" gives "ldb". A name ending in a dot, such as "a.", gives "". A leading
		// dot counts too: ".profile" gives "profile".
		if (posLastDirSeparator < posLastExtSeparator && posLastExtSeparator >= 0) {
			extension = filename.substring(posLastExtSeparator + 1);
		} else {
			extension = "";
		}

		return extension;
	}

	/**
	 * Gets the Directory separator character (<code>'\'</code> on Windows,
	 * <code>'/'</code> on Unix).
	 * 
	 * @return the Directory separator character
	 */
	@Override
	public String getDirSeparator() {
		return File.separator;
	}

	/**
	 * Returns the filename from a given path
	 * 
	 * @param path
	 *            The pathname as a String
	 * @return The filename without the dir path
	 */
	public String getFilenameFromPath(String path) {
		String filename = path;
		int posLastDirSeparator = 0;

		posLastDirSeparator = path.lastIndexOf(getDirSeparator());
		if (posLastDirSeparator >= 0) {
			filename = path.substring(posLastDirSeparator + 1);
		}

		return filename;
	}

	/**
	 * Returns the filename from a given java.io.File, either the java.io.File
	 * represents a file or a directory
	 * 
	 * @param file
	 *            The pathname as a java.io.File object
	 * @return The filename without the dir path
	 */
	public String getFilenameFromFile(File file) {
		String text = file.getName();
		if (text.length() == 0) {
			text = file.getPath();
		}
		return text;
	}

	/**
	 * Gets a full path from a parent File and a relative target path
	 * 
	 * @param parentFile
	 *            The parent java.io.File
	 * @param relativePath
	 *            The target pathname string
	 * @return The full pathname as a string
	 */
	public String getFullPathFromRelativePath(File parentFile, String relativePath) {
		return getFullPathFromRelativePath(parentFile.getPath(), relativePath);
	}

	/**
	 * Gets a full path from a parent path string and a relative target path
	 * 
	 * @param parentPath
	 *            The parent pathname string
	 * @param relativePath
	 *            The target pathname string
	 * @return The full pathname as a string
	 */
	public String getFullPathFromRelativePath(String parentPath, String relativePath) {
		Assert.isNotNull(parentPath, "The path of the parent is required");
		Assert.isNotNull(relativePath, "The path of the target is required");

		File parentFile = new File(parentPath);
		File targetFile = null;

		// Any colon makes the path count as absolute, so "C:\a" is taken as it stands. A relative
		// name that contains a colon is also treated as absolute.
		if (relativePath.contains(DRIVE_LETTER_SEPARATOR)) {
			// Nominal case: the relative path already is a full path
			targetFile = new File(relativePath);
		} else if (relativePath.startsWith(getDirSeparator())) {
			// Specific priority case:
			// the relative path is an absolute path to an entire folder, so add
			// /drive to this path

			String currentDrive = getDrive(parentFile.getPath());
			// getDrive returns null for a relative parent with no colon and no leading separator,
			// so the rooted path is then used alone.
			if (currentDrive == null) {
				currentDrive = "";
			}
			targetFile = new File(currentDrive.concat(relativePath));
		} else if (parentFile.isDirectory()) {
			// When the source file is a folder itself, use it as the parent
			targetFile = new File(parentFile, relativePath);
		} else {
			// Default case, get the parent folder of the source
			targetFile = new File(parentFile.getParentFile(), relativePath);
		}

		try {
			// Canonicalisation resolves "." and ".." and, for relative results, anchors them to
			// the process working directory. An I/O failure is logged and rethrown unchecked.
			return targetFile.getCanonicalPath();
		} catch (IOException e) {
			logger.error(e);
			throw new LLTException(e);
		}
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
		Assert.isNotNull(path, "The path of the target is required");
		// Only the first colon is used, so "C:\a:b" gives "C:". The result includes the colon.
		int posDriveSeparator = path.indexOf(DRIVE_LETTER_SEPARATOR);
		if (posDriveSeparator < 0) {
			// A colon-free path that is rooted has the separator itself as its drive, so "/root/x"
			// gives "/". Any other colon-free path gives null, which callers must handle.
			if (path.startsWith(getDirSeparator())) {
				return getDirSeparator();
			} else {
				return null;
			}
		} else {
			return path.substring(0, posDriveSeparator + DRIVE_LETTER_SEPARATOR.length());
		}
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
		return file.getDrive();
	}

	/**
	 * Gets the system display name of a file passed as a parameter
	 * 
	 * @param file
	 *            The java.io.File to get the system display name from
	 * @return system display name as a String
	 */
	public String getSystemDisplayName(File file) {
		return FileSystemView.getFileSystemView().getSystemDisplayName(file);
	}

	/**
	 * Test if a path exists or not.
	 * 
	 * @param path
	 *            Path to test, can be null or empty
	 * @return true if the path exists, otherwise false
	 */
	@Override
	public boolean isExist(String path, String deviceName) {
		boolean result = false;
		if (path != null && !path.isEmpty()) {
			File file = new File(path);
			result = file.exists();
		}
		return result;
	}

	/**
	 * Copies a file from its source file to its destination file.
	 * 
	 * @param sourceFile
	 *            the path of the source file
	 * @param destinationFile
	 *            the path of the destination file
	 * @param append
	 *            if append is true then bytes will be written to the end of the
	 *            destination file rather than the beginning, otherwise it is
	 *            not taken into account
	 */
	public void copyFile(String sourceFile, String destinationFile, boolean append) {
		try {
			File sourceFileObject = new File(sourceFile);
			File destinationFileObject = new File(destinationFile);
			InputStream fis = new FileInputStream(sourceFileObject);
			// When append is false the destination is truncated first. If the source is missing,
			// nothing is opened for writing and the destination is left untouched.
			OutputStream out = new FileOutputStream(destinationFileObject, append);
			byte[] buf = new byte[1024];
			int len;
			// read() returns -1 at end of file, and with a non-empty buffer it does not return 0.
			// So "> 0" and "!= -1" stop at the same point here.
			while ((len = fis.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
			// The streams are closed only on the success path. If an exception is raised between
			// opening and here, both stay open.
			fis.close();
			out.close();
		} catch (FileNotFoundException ex) {
			throw new LLTException(ex);
		} catch (IOException e) {
			throw new LLTException(e);
		}
	}

	/**
	 * Gets the file content as an array of strings.
	 * 
	 * @param file
	 *            the file to read
	 * @return the content of the file as a String array, at the rate of one
	 *         String per line of the file
	 */
	public String[] getFileContent(File file) {
		// The readability check is done before opening, so a missing or protected file gets a
		// message naming its absolute path rather than the reader's own exception.
		if (!file.canRead()) {
			StringBuilder errorMessage = new StringBuilder();
			errorMessage.append("The file \"").append(file.getAbsolutePath()).append("\" isn't readable");
			throw new LLTException(errorMessage.toString());
		}

		ArrayDeque<String> lines = getFileContentArray(file);
		return lines.toArray(new String[lines.size()]);
	}

	/**
	 * Reads the content of a file, line per line, and stores it into a queue.
	 * 
	 * @param file
	 *            the file to read
	 * @return the queue that contains the file's content
	 */
	public ArrayDeque<String> getFileContentArray(File file) {
		ArrayDeque<String> lines = new ArrayDeque<String>();
		BufferedReader reader = null;
		try {
			// FileReader decodes with the platform default charset. readLine strips the line
			// terminators, and an empty file yields an empty queue.
			reader = new BufferedReader(new FileReader(file));
			String line;
			while ((line = reader.readLine()) != null) {
				lines.add(line);
			}
		} catch (IOException e) {
			StringBuilder errorMessage = new StringBuilder();
			errorMessage.append("Exception occurred trying to read \"").append(file.getAbsolutePath()).append("\"");
			throw new LLTException(errorMessage.toString(), e);
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					// A failure while closing replaces any exception raised in the try block,
					// because a throw from finally discards the pending one.
					throw new LLTException(e);
				}
			}
		}
		return lines;
	}

	/**
	 * Writes a byte array to a file.
	 * 
	 * @param pathname
	 *            the path to the file to write
	 * @param fileContent
	 *            the content of the file to write
	 */
	public void setBinaryFileContent(String pathname, byte[] fileContent) {
		if (fileContent == null) {
			throw new LLTException("The file content to write is null");
		}
		File file = new File(pathname);
		BufferedOutputStream writer = null;
		try {
			// An existing file is truncated. An empty array produces an empty file.
			writer = new BufferedOutputStream(new FileOutputStream(file));
			writer.write(fileContent);
		} catch (IOException e) {
			StringBuilder errorMessage = new StringBuilder();
			errorMessage.append("Exception occurred trying to write \"").append(file.getAbsolutePath()).append("\"");
			throw new LLTException(errorMessage.toString(), e);
		} finally {
			if (writer != null) {
				try {
					writer.close();
				} catch (IOException e) {
					throw new LLTException(e);
				}
			}
		}
	}

	/**
	 * Returns an array containing the file content
	 * 
	 * @param pathname
	 *            the path to file to read
	 * @return a byte array containing the content of the file
	 */
	@Override
	public byte[] getBinaryFileContent(String pathname, String deviceName) {
		byte[] fileContent;
		BufferedInputStream bufferedInputStream = null;
		ByteArrayOutputStream bs = null;
		BufferedOutputStream out = null;
		try {
			try {
				bufferedInputStream = new BufferedInputStream(new FileInputStream(pathname));

				bs = new ByteArrayOutputStream();
				out = new BufferedOutputStream(bs);
				int bytesRead;
				byte ioBuf[] = new byte[4096];
				while ((bytesRead = bufferedInputStream.read(ioBuf)) != -1) {
					out.write(ioBuf, 0, bytesRead);
				}
				// The buffered wrapper must be flushed before toByteArray, or up to its buffer's
				// worth of trailing bytes would be missing from the result.
				out.flush();
				bs.flush();

				fileContent = bs.toByteArray();
			} finally {
				if (out != null) {
					out.close();
				}

				if (bs != null) {
					bs.close();
				}

				if (bufferedInputStream != null) {
					bufferedInputStream.close();
				}
			}

		} catch (Throwable e) {
			throw new LLTException(MessageFormat.format(Messages.FileUtil_ExceptionOccuredWhenReading, pathname), e);
		}
		return fileContent;
	}

	/**
	 * Returns the content of a stream (a resource of a plug-in), and closes it.
	 * 
	 * @param inputStream
	 *            the stream to read
	 * @param name
	 *            the name of what is read, for the error message (may be null)
	 * @return a byte array containing the content of the stream
	 */
	public byte[] getBinaryFileContent(InputStream inputStream, String name) {
		try (InputStream in = inputStream) {
			return in.readAllBytes();
		} catch (IOException e) {
			throw new LLTException(MessageFormat.format(Messages.FileUtil_ExceptionOccuredWhenReading, name), e);
		}
	}

	/**
	 * Converts the path of a catalogue line between its relative and absolute forms.
	 * 
	 * @param baseDirectory
	 *            the directory of the catalogue
	 * @param path
	 *            the path, absolute or relative to baseDirectory
	 * @param toRelativePath
	 *            true for the path relative to baseDirectory, false for the absolute path
	 * @return the converted path (absolute when the file is on another drive)
	 */
	public static String convertPath(File baseDirectory, String path, boolean toRelativePath) {
		final Path base = baseDirectory.getAbsoluteFile().toPath();
		final Path absolutePath = base.resolve(path).normalize();
		if (!toRelativePath || !base.getRoot().equals(absolutePath.getRoot())) {
			return absolutePath.toString();
		}
		return base.relativize(absolutePath).toString();
	}

	/**
	 * Test if a filename is valid
	 * 
	 * @param filename
	 *            The filename to test
	 * @return True if it is valid, otherwise false
	 */
	public boolean isValidFilename(String filename) {
		// The name is 1 to 260 characters long. No character may be one of < > : " / \ | ? * or a
		// control code 0x00-0x1F. The last character also may not be a space or a dot, so "a." and
		// "a " fail while "a.b" passes. An empty string fails.
		Pattern pattern = Pattern.compile("^[^<>:\"/\\\\|?*\\x00-\\x1F]{0,259}[^<>:\"/\\\\|?*\\x00-\\x1F\\ .]$",
				Pattern.UNICODE_CASE);

		Matcher matcher = pattern.matcher(filename);
		boolean isMatch = matcher.matches();

		return isMatch;
	}

	/**
	 * Deletes a file.
	 * 
	 * @param fileToDelete
	 *            the file to delete, can be either a file or a folder
	 * @return true if the file has been deleted, otherwise false
	 */
	@Override
	public boolean deleteFile(AbstractFile fileToDelete, String deviceName) {
		boolean result;
		File file = (File) fileToDelete.getFile();
		result = deleteFile(file);
		return result;
	}

	/**
	 * Deletes a file.
	 * 
	 * @param file
	 *            the file to delete, can be either a file or a folder
	 * @return true if the file has been deleted, otherwise false
	 */
	public boolean deleteFile(File file) {
		boolean result;
		// Children are deleted first because File.delete() fails on a non-empty directory.
		// Failures on children are ignored, and in that case only the final delete's false reports
		// them.
		if (file.isDirectory()) {
			File[] files = file.listFiles();
			if (files != null) {
				for (File subFile : files) {
					deleteFile(subFile);
				}
			}
		}
		result = file.delete();
		return result;
	}

	/**
	 * Allows to rename a file
	 * 
	 * @param fileToRename
	 *            Source file to rename
	 * @param newFilename
	 *            New filename without the path
	 * @return True if the file has been renamed, otherwise false
	 */
	@Override
	public boolean renameFile(AbstractFile fileToRename, String newFilename, String deviceName) {
		boolean result;
		File oldFile = (File) fileToRename.getFile();
		StringBuilder newFilepath = new StringBuilder();
		// getParentFile() is null for a File that has no parent component. The new name is placed
		// in the same directory as the old one, so this rename never moves the file elsewhere.
		newFilepath.append(oldFile.getParentFile().getAbsolutePath());
		// A separator is added only if neither side already supplies one, so "dir" + "x" gives
		// "dir/x" and "dir/" + "/x" gives "dir//x".
		if (!getDirSeparator().equals(newFilepath.substring(newFilepath.length() - 1))
				&& !newFilename.startsWith(getDirSeparator())) {
			newFilepath.append(getDirSeparator());
		}
		newFilepath.append(newFilename);
		File newFile = new File(newFilepath.toString());

		result = oldFile.renameTo(newFile);
		return result;
	}

	/**
	 * Creates a new folder
	 * 
	 * @param parentPathname
	 *            Pathname of the folder which will be the parent of the new one
	 * @param newFoldername
	 *            Name of the new folder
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
		newFolderPathname.append(newFoldername);
		File originFile = new File(newFolderPathname.toString());

		boolean result = false;
		// An existing directory leaves result false, so null is returned, exactly as when mkdir
		// fails. mkdir does not create missing parents.
		if (!originFile.exists() || !originFile.isDirectory()) {
			result = originFile.mkdir();
		}

		if (result) {
			// Create file correspondent
			file = FileProvider.createLocalFile(originFile);
		}

		return file;
	}

	/**
	 * Gets the terminal destination set by a catalogue directive.
	 * 
	 * @param comment
	 *            the comment of a catalogue line, such as "-e HOST" or "-eHOST"
	 * @return the terminal directory, such as "/HOST/", or null when the comment is not a directive
	 */
	public static String getNewDestinationPathFromComment(String comment) {
		if (comment == null || !comment.startsWith(DESTINATION_DIRECTIVE)) {
			return null;
		}
		final String directory = comment.substring(DESTINATION_DIRECTIVE.length()).trim();
		return directory.endsWith("/") ? "/".concat(directory) : "/".concat(directory).concat("/");
	}

	/**
	 * Splits a line of arguments on spaces, an argument between double quotes keeping its spaces
	 * (the form in which a second instance forwards its arguments).
	 * 
	 * @param inlineString
	 *            the line of arguments
	 * @return the arguments
	 */
	public static String[] getFilesArrayFromInlineString(String inlineString) {
		final List<String> files = new ArrayList<String>();
		final Matcher matcher = Pattern.compile("\"([^\"]*)\"|(\\S+)").matcher(inlineString);
		while (matcher.find()) {
			files.add(matcher.group(1) != null ? matcher.group(1) : matcher.group(2));
		}
		return files.toArray(new String[files.size()]);
	}

	/**
	 * Removes the leading semicolon space, tab et cet (default behaviour of a
	 * Unix-like text field).
	 * 
	 * @param comment
	 *            the comment to clean
	 * @return the cleaned comment
	 */
	@Override
	public String removeLeadingSemicolon(String comment) {
		// Only the leading run of whitespace and semicolons is removed, so ";; ;a;" gives "a;".
		comment = comment.replaceFirst(LEADING_SEMICOLON_PATTERN, "");
		return comment;
	}

	/**
	 * Append directory separator at the end of the given pathname if needed.
	 * 
	 * @param pathname
	 *            the pathname without guarantee that it ends with directory
	 *            separator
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
}
