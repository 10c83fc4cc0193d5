package com.alnolix.jllt.systeminfo.core.terminal.installed;

import com.alnolix.jllt.core.Messages;
import com.alnolix.jllt.core.util.StringUtils;

import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class InstalledLegacyComponent {

	/**
	 * Type of legacy component, identified by its file extension.
	 * 
	 */
	public enum ComponentType {
		APPLICATION("AGN"), PARAMETER("PGN"), LIBRARY("LGN"), KEY("KGN"), SYSTEM("DGN"), T1_COMPONENT("SGN"), MULTIMEDIA(
		"MGN"), APPLICATION_DESCRIPTOR("ADF"), SYSTEM_DESCRIPTOR("DDF"), LIBRARY_DESCRIPTOR("LDF"), PARAMETER_DESCRIPTOR(
		"PDF");

		private static final String BUNDLE_PREFIX_PACKAGE_TYPE = "PackageType_";

		private final static ResourceBundle bundle = ResourceBundle.getBundle(Messages.BUNDLE_NAME);

		/**
		 * Return the package type associate with the type parsed.
		 * 
		 * @param packageType
		 *            extension of the package, compared ignoring case.
		 * 
		 * @return Package type if it's actually registered, else null.
		 */
		public static ComponentType getPackageTypeByType(String packageType) {
			final ComponentType[] values = ComponentType.values();
			ComponentType found = null;
			// The loop stops at the first match, so if two types ever shared an extension the
			// earlier constant would win. A null argument finds nothing and returns null.
			for (int i = 0; i < values.length && found == null; i++) {
				final ComponentType pt = values[i];
				if (pt.getExtension().equalsIgnoreCase(packageType)) {
					found = pt;
				}
			}
			return found;
		}

		private final String extension;

		ComponentType(String extension) {
			this.extension = extension;
		}

		public String getExtension() {
			return extension;
		}

		@Override
		public String toString() {
			StringBuilder bundleKey = new StringBuilder(BUNDLE_PREFIX_PACKAGE_TYPE).append(this.name());
			// getString throws MissingResourceException for an absent key instead of returning
			// null, so every constant needs a "PackageType_" entry in the bundle.
			String typeString = bundle.getString(bundleKey.toString());

			if (typeString != null) {
				return typeString;
			}
			return this.name();
		}
	}

	/**
	 * Group 1 takes every leading non-digit, so the digits split from the right: the last four are
	 * version and release, and any six before them fill the 2- and 4-digit groups. For example,
	 * "APP12345601 02.AGN" without the space gives 12, 3456, 01, 02 and AGN.
	 */
	private final static Pattern CONVENTIONAL_PATTERN = Pattern.compile("(\\D*)(\\d{2})?(\\d{4})?(\\d{2})(\\d{2})\\.(\\w{3})");
	private final static Pattern UNCONVENTIONAL_PATTERN = Pattern.compile("(.*)\\.(\\w{3})");

	/**
	 * Splits a legacy component filename into its parts.
	 * <p>
	 * A name of at least 12 characters matching the conventional format gives five parts: two optional number groups (2 and 4
	 * digits), the version (2 digits), the release (2 digits) and the extension. Any other name with a 3-character extension
	 * gives the extension only.
	 * 
	 * @return the parts, or null if the name has no recognised format
	 */
	public static String[] parseFilename(String filename) {
		Matcher conventionalMatcher = CONVENTIONAL_PATTERN.matcher(filename); // conventional

		// The length check is applied on top of the pattern, so a shorter name that matches still
		// falls through to the extension-only format.
		if (filename.length() >= 12 && conventionalMatcher.matches()) {
			// groupCount() is 6 and the leading non-digit group 1 is dropped, so the array always
			// holds five entries starting from group 2. Optional groups that did not match are
			// left null.
			final String[] result = new String[conventionalMatcher.groupCount() - 1];
			for (int i = 0; i < result.length; i++) {
				String group = conventionalMatcher.group(i + 2);
				result[i] = group;
			}
			return result;
		} else {
			Matcher unconventionalMatcher = UNCONVENTIONAL_PATTERN.matcher(filename); // unconventional

			if (unconventionalMatcher.matches()) {
				String[] result = new String[1];
				result[0] = unconventionalMatcher.group(2);
				return result;
			} else {
				return null;
			}
		}
	}

	private String componentNumber = null;
	private Byte versionNumber = null;
	private Byte releaseNumber = null;
	private ComponentType packageType = null;
	private String crc = null;
	private String location = null;
	private String filename = null;

	public InstalledLegacyComponent(String location, String filename, String crc) {
		super();
		this.location = location;
		this.filename = filename;
		this.crc = crc;
		// A name of neither format leaves every parsed field null, and an unknown extension leaves
		// packageType null.
		final String[] parsedFilename = InstalledLegacyComponent.parseFilename(filename);
		if (parsedFilename != null) {
			if (parsedFilename.length == 5) {
				final StringBuilder componentNumberStr = new StringBuilder();
				if (parsedFilename[0] != null)
					componentNumberStr.append(parsedFilename[0]);
				if (parsedFilename[1] != null)
					componentNumberStr.append(parsedFilename[1]);
				componentNumber = componentNumberStr.toString();
				// Both groups are exactly two digits, 00 to 99, so Byte.valueOf never overflows
				// here.
				versionNumber = Byte.valueOf(parsedFilename[2]);
				releaseNumber = Byte.valueOf(parsedFilename[3]);
				packageType = ComponentType.getPackageTypeByType(parsedFilename[4]);
			} else if (parsedFilename.length == 1) {
				packageType = ComponentType.getPackageTypeByType(parsedFilename[0]);
			}
		}
	}

	public String getComponentNumber() {
		return componentNumber;
	}

	public Byte getVersionNumber() {
		return versionNumber;
	}

	public Byte getReleaseNumber() {
		return releaseNumber;
	}

	public ComponentType getPackageType() {
		return packageType;
	}

	public String getCrc() {
		return crc;
	}

	public String getLocation() {
		return location;
	}

	public String getFilename() {
		return filename;
	}

	public String[] toStringArray() {
		// packageType is null when the extension is not registered, in which case an empty string
		// stands in for it.
		final String[] stringArray = new String[] { packageType != null ? packageType.toString() : "", filename, StringUtils.toString(componentNumber), StringUtils.toString(versionNumber),
				StringUtils.toString(releaseNumber), StringUtils.toString(crc) };
		return stringArray;
	}

	@Override
	public int hashCode() {
		// Equality depends on the filename alone, so two components with the same name but
		// different locations or CRCs are equal.
		if (filename == null)
			return super.hashCode();
		return filename.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		InstalledLegacyComponent other = (InstalledLegacyComponent) obj;
		if (filename == null) {
			if (other.filename != null)
				return false;
		} else if (!filename.equals(other.filename))
			return false;
		return true;
	}

}
