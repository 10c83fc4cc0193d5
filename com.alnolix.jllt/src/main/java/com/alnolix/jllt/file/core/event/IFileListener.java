package com.alnolix.jllt.file.core.event;

import com.alnolix.jllt.file.core.util.FileProvider;

/**
 * Listener of the file events fired by the FileProvider; it receives the events of its browser
 * type and device only.
 */
public interface IFileListener {

	/**
	 * The event carries the file under its new name, plus the old file.
	 */
	public void fileRenamed(FileRenamedEvent event);

	public void fileDeleted(FileDeletedEvent event);

	public void fileAdded(FileAddedEvent event);

	/**
	 * The event can be a MultipleFilesOpenedEvent. Then getFileContent() returns null and the
	 * contents are read by index.
	 */
	public void fileOpened(FileOpenedEvent event);

	public void directoryToRefresh(DirectoryToRefreshEvent event);

	/**
	 * @return the browser type of the files listened to
	 */
	public FileProvider.FileBrowserType getBrowserType();

	/**
	 * @return the device of the files listened to, null for the PC
	 */
	public String getDeviceName();
}
