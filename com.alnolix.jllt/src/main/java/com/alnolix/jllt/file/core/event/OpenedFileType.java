package com.alnolix.jllt.file.core.event;

/**
 * What an opened terminal file holds.
 */
public enum OpenedFileType {
	/**
	 * OTHER covers any content that is not one of the three named kinds.
	 */
	TERMINAL_CHARACTERISTICS, INSTALLED_COMPONENTS, INSTALLED_PACKAGES, OTHER
}
