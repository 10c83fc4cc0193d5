package com.alnolix.jllt.file.core.dao.terminal;

import com.alnolix.jllt.core.exception.LLTException;
import com.alnolix.jllt.core.teminalcommand.CommandManager;
import com.alnolix.jllt.core.teminalcommand.TerminalManager;
import com.alnolix.jllt.file.core.dao.AbstractFile;
import com.alnolix.jllt.file.core.dao.IInternalFile;
import com.alnolix.jllt.file.core.util.FileProvider;
import com.alnolix.jllt.file.core.util.IFileUtils;
import com.alnolix.jllt.file.core.util.TerminalFileUtils;
import com.alnolix.jllt.transfer.core.teminalprotocol.ILLTCommandHandler;
import com.alnolix.jllt.transfer.core.teminalprotocol.ntpt3.NTPT3TerminalFile;

import java.util.ArrayDeque;
import java.util.Date;
import java.util.List;
import java.util.TreeSet;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.eclipse.core.runtime.Assert;

/**
 * A representation of a terminal file.
 */
public class TerminalFile extends AbstractFile implements IInternalFile {

	/**
	 * Logger
	 */
	private static Logger logger = LogManager.getLogger(TerminalFile.class);

	/**
	 * Constant of an empty array of TerminalFile
	 */
	public static final TerminalFile[] EMPTY_TERMINALFILE_ARRAY = new TerminalFile[0];

	// Files
	private final IInternalFile internalFile;

	// childs cache (a few seconds to increase the speed to the file browser
	private static final int CHILDS_CACHE_AGE = 5000;
	private AbstractFile[] childsCache;
	private long childsCacheTime;

	/**
	 * Command handler
	 */
	protected ILLTCommandHandler commandHandler;

	/**
	 * Create a TerminalFile for the root directory '/' of the device.
	 *
	 * @param deviceName
	 *            Device name
	 */
	public TerminalFile(String deviceName) {
		// Retrieve the "/" internal file
		final IInternalFile internalRoot = TerminalManager.getInstance(deviceName).getProtocolHandler().getInternalFileByName("/", null);
		// The check below on internalRoot is still kept even though this assertion runs first.
		Assert.isNotNull(internalRoot, "Unable to retrieve the root internal file");
		internalFile = internalRoot;
		this.deviceName = deviceName;
		setBrowserType(FileProvider.FileBrowserType.TYPE_TERMINAL);
		// The final field is already assigned, so isDirectory() reads it.
		if (isDirectory()) {
			setType(FileType.DIRECTORY);
		} else {
			setType(FileType.FILE);
		}
		if (internalRoot != null) {
			String name = internalRoot.getName();
			setName(name);
			setPathname(internalRoot.getPathname());
			setParent(TerminalFileUtils.INSTANCE.getParentFromPath(getPathname()));
		}

		// Every file keeps the device's protocol handler as its command handler.
		commandHandler = TerminalManager.getInstance(deviceName).getProtocolHandler();
	}

	/**
	 * Create a TerminalFile from an internal file.
	 *
	 * @param internalFile
	 *            internal file.
	 * @param deviceName
	 *            device name
	 */
	public TerminalFile(IInternalFile internalFile, String deviceName) {
		this(internalFile, deviceName, (TerminalFile) null);
	}

	/**
	 * Create a TerminalFile from an internal file.
	 *
	 * @param internalFile
	 *            internal file.
	 * @param deviceName
	 *            device name
	 * @param parentFile
	 *            parent file
	 */
	public TerminalFile(IInternalFile internalFile, String deviceName, TerminalFile parentFile) {
		super();
		// The field is final and required, so the null checks in the other methods do not apply to
		// files built this way.
		Assert.isNotNull(internalFile, "An internal file is required");
		this.internalFile = internalFile;
		this.deviceName = deviceName;
		setBrowserType(FileProvider.FileBrowserType.TYPE_TERMINAL);
		if (isDirectory()) {
			setType(FileType.DIRECTORY);
		} else {
			setType(FileType.FILE);
		}
		final String name = internalFile.getName();
		setName(name);
		setPathname(internalFile.getPathname());
		// With a parent given, the parent path comes from it and not from this file's own path.
		if (parentFile != null) {
			setParent(parentFile.getPathname());
		} else if (TerminalFileUtils.INSTANCE.getDirSeparator().equals(getPathname())) {
			// The root is a drive without parent, as a local root is.
			setType(FileType.DRIVE);
		} else {
			// Adapt parent to the fileseparator used
			setParent(TerminalFileUtils.INSTANCE.getParentFromPath(getPathname()));
		}

		commandHandler = TerminalManager.getInstance(deviceName).getProtocolHandler();
	}

	/**
	 * Create a TerminalFile from an internal file and a comment.
	 *
	 * @param internalFile
	 *            internal file.
	 * @param comment
	 *            comment
	 * @param deviceName
	 *            device name
	 */
	public TerminalFile(IInternalFile internalFile, String comment, String deviceName) {
		this(internalFile, deviceName);
		setComment(comment);
	}

	@Override
	protected void init() {

	}

	@Override
	public IFileUtils getUtils() {
		return TerminalFileUtils.INSTANCE;
	}

	@Override
	public boolean hasChild() {

		boolean hasChild;

		// A non-null childCount short-circuits the device query, so a count set once stays until
		// attributes are reset.
		if (childCount != null) {
			hasChild = childCount > 0;
		} else {
			// childs & childCount
			hasChild = getChildren(false);
		}

		return hasChild;
	}

	/**
	 * Get children (childsCache and childCount).
	 */
	private boolean getChildren(boolean doConvert) {

		if (!isDirectory()) {
			childCount = 0;
		} else {
			long currentTime = System.currentTimeMillis();
			// The device is queried again when there is no cache or the cache is older than
			// CHILDS_CACHE_AGE (5000 ms); a cache built at t=0 is reused up to t=5000.
			if (childsCache == null || (currentTime - childsCacheTime) > CHILDS_CACHE_AGE) {
				final IInternalFile[] files = CommandManager.getInstance(deviceName).listFiles(getPathname());
				if (files == null || files.length == 0) {
					childCount = 0;
					childsCache = EMPTY_TERMINALFILE_ARRAY;
					// An empty listing is cached with its time, so hasChild() after it does not
					// query the device again within the cache age.
					childsCacheTime = currentTime;
				} else {
					// Keep childs count
					childCount = files.length;
					// When doConvert is false with children present, neither the cache nor its
					// time is updated, so the next call queries the device again.
					if (doConvert) {
						childsCache = convert(files, deviceName);
						childsCacheTime = currentTime;
					}
				}
			}
		}

		boolean hasChild = childCount > 0;

		return hasChild;
	}

	@Override
	public AbstractFile[] listFiles() {
		if (isDirectory()) {
			// getChildren(true) may leave childsCache null if the listing is still within the
			// cache age of a nonempty count-only call, so this can return null.
			getChildren(true);
			return childsCache;
		} else {
			childCount = 0;
			return EMPTY_TERMINALFILE_ARRAY;
		}
	}

	@Override
	public byte[] getBinaryFileContent() {
		return getUtils().getBinaryFileContent(getPathname(), deviceName);
	}

	@Override
	public boolean isDirectory() {
		if (isDirectory == null) {
			// Drives are treated as directories, like terminal directories.
			isDirectory = internalFile != null
					&& (internalFile.getType() == FileType.DIRECTORY || internalFile.getType() == FileType.DRIVE);
		}
		return isDirectory;
	}

	@Override
	public boolean isContainer() {
		// A plain TerminalFile is not a container.
		return false;
	}

	@Override
	public boolean exists() {
		if (isExist == null) {
			if (internalFile == null) {
				isExist = false;
			} else {
				// Any terminal file with an internal file is reported as existing, without asking
				// the device.
				isExist = true;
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
				fileSize = internalFile.getFileSize();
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
				// Throws NullPointerException if the internal file has no modification date.
				lastModified = internalFile.getModifiedDate().getTime();
			}
		}
		return lastModified;
	}

	@Override
	public Boolean getReadable() {
		if (readable == null) {
			readable = isReadable();
		}
		return readable;
	}

	@Override
	public Boolean getWritable() {
		if (writable == null) {
			writable = isWritable();
		}
		return writable;
	}

	@Override
	public boolean delete() {
		return getUtils().deleteFile(this, deviceName);
	}

	@Override
	public boolean rename(String newFilename) {
		// The pathname and internal file are not updated after a rename, unlike LocalFile.
		return getUtils().renameFile(this, newFilename, deviceName);
	}

	/**
	 * Return the name of the internal file. fallsback on the super name if the name is null.
	 *
	 * @see com.alnolix.jllt.file.core.dao.AbstractFile#getName()
	 */
	@Override
	public String getName() {
		if (internalFile != null) {
			String name = internalFile.getName();
			if (name != null) {
				return name;
			}
		}
		return super.getName();
	}

	@Override
	public IInternalFile getFile() {
		return internalFile;
	}

	@Override
	public Long getFileSize() {
		return getSize();
	}

	@Override
	public Date getModifiedDate() {
		return new Date(lastModified());
	}

	@Override
	public boolean isReadable() {
		return internalFile.isReadable();
	}

	@Override
	public boolean isWritable() {
		return internalFile.isWritable();
	}

	@Override
	protected void resetOtherAttributes() {
		// Zero makes the cache time old enough that the next listing queries the device.
		childsCache = null;
		childsCacheTime = 0;
	}

	/**
	 * Convert an array of IInternalFile to an array of TerminalFile
	 *
	 * @param filesToConvert
	 *            Object list
	 * @param deviceName
	 *            Device Name
	 * @return Array of TerminalFile
	 */
	public static TerminalFile[] convert(IInternalFile[] filesToConvert, String deviceName) {
		return convert(filesToConvert, deviceName, null);
	}

	/**
	 * Convert an array of IInternalFile to an array of TerminalFile
	 *
	 * @param filesToConvert
	 *            Object list
	 * @param deviceName
	 *            Device Name
	 * @param rootFile
	 *            Root file
	 * @return Array of TerminalFile
	 */
	public static TerminalFile[] convert(IInternalFile[] filesToConvert, String deviceName, TerminalFile rootFile) {
		if (filesToConvert == null) {
			return EMPTY_TERMINALFILE_ARRAY;
		} else {

			final ArrayDeque<TerminalFile> convertedList = new ArrayDeque<TerminalFile>(filesToConvert.length);

			// Browse files to convert from objet list.
			for (IInternalFile file : filesToConvert) {

				// Order follows the input and duplicates are kept; no sorting is applied.
				convertedList.add(new TerminalFile(file, deviceName, rootFile));
			}

			return convertedList.toArray(new TerminalFile[convertedList.size()]);
		}
	}

	/**
	 * Convert a list of NTP-T3 TerminalFile to an array of TerminalFile
	 *
	 * @param filesToConvert
	 *            Object list
	 * @param deviceName
	 *            Device Name
	 * @return Array of TerminalFile
	 * @throws LLTException
	 */
	public static TerminalFile[] convert(List<NTPT3TerminalFile> filesToConvert, String deviceName) {
		if (filesToConvert == null) {
			return EMPTY_TERMINALFILE_ARRAY;
		} else if (filesToConvert instanceof List<?>){
			final ArrayDeque<TerminalFile> convertedList = new ArrayDeque<TerminalFile>(filesToConvert.size());

			// Browse files to convert from objet list.
			for (NTPT3TerminalFile file : filesToConvert) {

				convertedList.add(new TerminalFile(file,deviceName));
			}

			return convertedList.toArray(new TerminalFile[convertedList.size()]);
		} else {
			throw new LLTException("An List of NTP-T3-TerminalFile is expected");
		}
	}

	/**
	 * Convert a list of NTP-T3 session TerminalFile to a sorted array of TerminalFile. Each file is converted
	 * using the given distant parent directory.
	 *
	 * @param filesToConvert
	 *            Object list
	 * @param parentDir
	 *            Parent directory file path (distant directory).
	 * @param deviceName
	 *            Device Name
	 * @return Array of TerminalFile
	 * @throws LLTException
	 */
	public static TerminalFile[] convert(List<com.alnolix.ntpt3.session.TerminalFile> filesToConvert, String parentDir, String deviceName) {
		if (filesToConvert == null) {
			return EMPTY_TERMINALFILE_ARRAY;
		} else if (filesToConvert instanceof List<?>){
			// Keep sorted
			final TreeSet<TerminalFile> convertedSet = new TreeSet<TerminalFile>(FILE_COMPARATOR);

			// Browse files to convert from objet list.
			for (com.alnolix.ntpt3.session.TerminalFile file : filesToConvert) {
				final NTPT3TerminalFile terminalFile = NTPT3TerminalFile.convert(file, parentDir);
				convertedSet.add(new TerminalFile(terminalFile,deviceName));
			}

			return convertedSet.toArray(new TerminalFile[convertedSet.size()]);
		} else {
			throw new LLTException("An List of NTP-T3 TerminalFile is expected");
		}
	}

	@Override
	public String toString() {
		return super.getPathname();
	}

}
