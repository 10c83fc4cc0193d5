package com.alnolix.jllt.file.core.event;

/**
 * The content of a directory changed and must be listed again.
 */
public class DirectoryToRefreshEvent {

	private final String directoryPathname;

	public DirectoryToRefreshEvent(final String directoryPathname) {
		// The path is stored as given, without any check.
		this.directoryPathname = directoryPathname;
	}

	public String getDirectoryPathname() {
		return directoryPathname;
	}

	/**
	 * @return true when the browsers also show the directory; no refresh asks for it yet
	 */
	public boolean isRevealDirectory() {
		return false;
	}
}
