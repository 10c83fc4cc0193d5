/*
 * Stand-in for the maker's NTPT3 session library (com.alnolix.ntpt3), which can't be had: only the
 * types and members the project calls, working on a local folder that acts as the terminal's file system.
 */
package com.alnolix.ntpt3.identification;

import java.io.Serializable;

/**
 * A three-part version, shown as major.minor.revision.
 */
public class Version implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String major;
	private final String minor;
	private final String revision;

	public Version(String major, String minor, String revision) {
		this.major = major;
		this.minor = minor;
		this.revision = revision;
	}

	/**
	 * @param version
	 *            "major.minor.revision"; missing parts are empty
	 * @return the version
	 */
	static Version parse(String version) {
		final String[] parts = (version + "..").split("\\.", -1);
		return new Version(parts[0], parts[1], parts[2]);
	}

	@Override
	public String toString() {
		return major + "." + minor + "." + revision; //$NON-NLS-1$ //$NON-NLS-2$
	}
}
