// Stands in for the maker's tetrapackagerlibrary, which can't be had; values come from a
// stand-in file (format: TetraPackager).
package com.alnolix.tetrapackagerlibrary.library.model;

/**
 * A file entry of an "other" component (section [other]).
 */
public class PackageElementEntry extends Fields {

	public String getFilename() {
		return text("filename");
	}

	/** Milliseconds since 1970. */
	public long getLastModified() {
		return longNumber("lastModified");
	}

	public boolean isDirectoryFlag() {
		return flag("directoryFlag");
	}

	public long getSize() {
		return longNumber("size");
	}

	public String getUserName() {
		return text("userName");
	}
}
