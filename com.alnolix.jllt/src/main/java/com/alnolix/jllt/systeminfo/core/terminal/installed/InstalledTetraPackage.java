package com.alnolix.jllt.systeminfo.core.terminal.installed;

import com.alnolix.jllt.core.Messages;
import com.alnolix.jllt.core.util.StringUtils;

import java.util.ResourceBundle;

public class InstalledTetraPackage {
	/**
	 * Type of Tetra package.
	 * 
	 */
	public enum PackageType {
		/** Generic application package type */
		APPLICATION('A', true),
		/** Generic parameter package type */
		PARAMETER('P', true),
		/** Generic library package type */
		LIBRARY('L', true),
		/** Trusted package */
		TRUSTED('T', false),
		/** Operating System */
		OS('O', false),
		/** Application Framework */
		FRAMEWORK('F', false),
		/** Generic custom packages */
		CUSTOM('C', false),
		/** Generic webapp package type */
		WEBAPP('W', false),
		/** Generic system package type */
		SYSTEM('S', false),
		/** Kernel package */
		KERNEL('K', false),
		/** Data package */
		DATA('D', false);

		private static final String BUNDLE_PREFIX_PACKAGE_TYPE = "PackageType_";

		private final static ResourceBundle bundle = ResourceBundle.getBundle(Messages.BUNDLE_NAME);

		public static PackageType getPackageTypeByType(char packageType) {
			final PackageType[] values = PackageType.values();
			PackageType found = null;
			for (int i = 0; i < values.length && found == null; i++) {
				final PackageType pt = values[i];
				// This returns null for a character that no constant uses. The match is
				// case-sensitive, unlike the extension lookup for legacy components.
				if (pt.getPackageType() == packageType) {
					found = pt;
				}
			}
			return found;
		}

		private final char packageType;

		private final boolean uninstallable;

		PackageType(char type, boolean uninstallable) {
			this.packageType = type;
			this.uninstallable = uninstallable;
		}

		public char getPackageType() {
			return packageType;
		}

		@Override
		public String toString() {
			StringBuilder bundleKey = new StringBuilder(BUNDLE_PREFIX_PACKAGE_TYPE).append(this.name());
			// An absent bundle key throws here instead of falling back to name(), so each constant
			// needs a "PackageType_" entry.
			String typeString = bundle.getString(bundleKey.toString());

			if (typeString != null) {
				return typeString;
			}
			return this.name();
		}
	}

	/**
	 * Domain of the package
	 */
	private String domain;

	/**
	 * Range of the package
	 */
	private String packageRange;

	/**
	 * Package identifier on 5 characters
	 */
	private String packageIdentifier;

	/**
	 * Major version of package *
	 */
	private Byte majorVersion;

	/**
	 * Minor version of package *
	 */
	private Byte minorVersion;

	/**
	 * Maintenance version of package *
	 */
	private Byte maintenanceVersion;

	/**
	 * Friendly name of the package
	 */
	private String friendlyName;

	/**
	 * Type of package : Application, parameter, etc ...
	 */
	private PackageType packageType;

	/**
	 * CRC of the installed package
	 */
	private String crc;

	/**
	 * Filename of the package
	 */
	private String filename;

	private Boolean uninstallable;

	public InstalledTetraPackage(String fullIdentifier, Byte majorVersion, Byte minorVersion, Byte maintenanceVersion, String friendlyName, PackageType packageType, String crc,
			String filename, Boolean uninstallable) {
		super();
		// An identifier that is not exactly 10 characters leaves domain, range and identifier
		// null. The identifier getters then append them as the text "null".
		this.setFullIdentifier(fullIdentifier);
		this.majorVersion = majorVersion;
		this.minorVersion = minorVersion;
		this.maintenanceVersion = maintenanceVersion;
		this.friendlyName = friendlyName;
		this.packageType = packageType;
		this.crc = crc;
		// A null filename is stored as "", but setFilename can still store null, which then makes
		// hashCode fall back to identity.
		if (filename == null)
			this.filename = "";
		else
			this.filename = filename;
		this.uninstallable = uninstallable;
	}

	/**
	 * Get full identifier of the package : Domain + Range + Package identifier
	 * 
	 * @return the package full identifier
	 */
	public String getIdentifier() {
		StringBuilder fullIdentifier = new StringBuilder();
		fullIdentifier.append(domain);
		fullIdentifier.append(packageRange);
		fullIdentifier.append(packageIdentifier);

		return fullIdentifier.toString();
	}

	/**
	 * Get domain of the package
	 * 
	 * @return domain
	 */
	public String getDomain() {
		return domain;
	}

	/**
	 * Set domain of the package
	 * 
	 * @param domain
	 *            to set
	 */
	public void setDomain(String domain) {
		this.domain = domain;
	}

	/**
	 * Get range of the package
	 * 
	 * @return package range
	 */
	public String getPackageRange() {
		return packageRange;
	}

	/**
	 * Set range of the package
	 * 
	 * @param packageRange
	 *            to set
	 */
	public void setPackageRange(String packageRange) {
		this.packageRange = packageRange;
	}

	/**
	 * Get package identifier of the package
	 * 
	 * @return package identifier
	 */
	public String getPackageIdentifier() {
		return packageIdentifier;
	}

	/**
	 * Set package identifier of the package
	 * 
	 * @param packageIdentifier
	 *            to set
	 */
	public void setPackageIdentifier(String packageIdentifier) {
		this.packageIdentifier = packageIdentifier;
	}

	/**
	 * Get major version of the package
	 * 
	 * @return major version
	 */
	public Byte getMajorVersion() {
		return majorVersion;
	}

	/**
	 * Set major version of the package
	 * 
	 * @param majorVersion
	 *            to set
	 */
	public void setMajorVersion(Byte majorVersion) {
		this.majorVersion = majorVersion;
	}

	/**
	 * Get minor version of the package
	 * 
	 * @return minor version
	 */
	public Byte getMinorVersion() {
		return minorVersion;
	}

	/**
	 * Set minor version of the package
	 * 
	 * @param minorVersion
	 *            to set
	 */
	public void setMinorVersion(Byte minorVersion) {
		this.minorVersion = minorVersion;
	}

	/**
	 * Get maintenance version of the package
	 * 
	 * @return maintenance version
	 */
	public Byte getMaintenanceVersion() {
		return maintenanceVersion;
	}

	/**
	 * Set maintenance version of the package
	 *
	 * @param maintenanceVersion
	 *            to set
	 */
	public void setMaintenanceVersion(Byte maintenanceVersion) {
		this.maintenanceVersion = maintenanceVersion;
	}

	/**
	 * Get friendly name of the package
	 * 
	 * @return friendly name
	 */
	public String getFriendlyName() {
		return friendlyName;
	}

	/**
	 * Set friendly name of the package
	 * 
	 * @param friendlyName
	 *            to set
	 */
	public void setFriendlyName(String friendlyName) {
		this.friendlyName = friendlyName;
	}

	/**
	 * Get type of the package
	 * 
	 * @return package type
	 */
	public PackageType getPackageType() {
		return packageType;
	}

	/**
	 * Set type of the package
	 * 
	 * @param packageType
	 *            to set
	 */
	public void setPackageType(PackageType packageType) {
		this.packageType = packageType;
	}

	/**
	 * Get CRC of the package
	 * 
	 * @return crc
	 */
	public String getCrc() {
		return crc;
	}

	/**
	 * Set crc of the package
	 * 
	 * @param crc
	 *            to set
	 */
	public void setCrc(String crc) {
		this.crc = crc;
	}

	/**
	 * Get filename of the package
	 * 
	 * @return filename
	 */
	public String getFilename() {
		return filename;
	}

	/**
	 * Set filename of the package
	 * 
	 * @param filename
	 *            to set
	 */
	public void setFilename(String filename) {
		this.filename = filename;
	}

	/**
	 * Get full identifier of the package : Domain + Range + Package identifier
	 * 
	 * @return full identifier
	 */
	public String getFullIdentifier() {
		final StringBuilder fullIdentifier = new StringBuilder();
		fullIdentifier.append(domain).append(packageRange).append(packageIdentifier);

		return fullIdentifier.toString();
	}

	/**
	 * Set domain, range and package identifier from the full identifier
	 * 
	 * @param fullIdentifier
	 *            to set
	 */
	public void setFullIdentifier(String fullIdentifier) {
		// The identifier splits as 3 + 2 + 5 characters. For example, "ABC12XYZ99" gives domain
		// "ABC", range "12" and identifier "XYZ99". Any other length leaves the previous values
		// unchanged.
		if (fullIdentifier != null && fullIdentifier.length() == 10) {
			domain = fullIdentifier.substring(0, 3);
			packageRange = fullIdentifier.substring(3, 5);
			packageIdentifier = fullIdentifier.substring(5, 10);
		}
	}

	/**
	 * Indicate whether the package can be uninstalled. When not given explicitly, it is derived from the package type,
	 * and is false without a package type or filename.
	 * 
	 * @return true if the package can be uninstalled.
	 */
	public boolean isUninstallable() {
		// The derived value is cached on the first call. Later changes to packageType or filename
		// through the setters do not change it.
		if (uninstallable == null) {
			if (packageType == null || filename == null || filename.isEmpty()) {
				uninstallable = Boolean.FALSE;
			} else {
				uninstallable = packageType.uninstallable;
			}
		}
		return uninstallable;
	}

	public String[] toStringArray() {
		final String[] stringArray = new String[] { domain, packageRange, packageIdentifier, StringUtils.toString(majorVersion), StringUtils.toString(minorVersion),
				StringUtils.toString(maintenanceVersion), friendlyName, StringUtils.toString(packageType), crc, filename };
		return stringArray;
	}

	@Override
	public int hashCode() {
		// The hash follows equals, which compares only the filename. Changing the filename while
		// the object is in a hash collection makes it unreachable there.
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
		InstalledTetraPackage other = (InstalledTetraPackage) obj;
		if (filename == null) {
			if (other.filename != null)
				return false;
		} else if (!filename.equals(other.filename))
			return false;
		return true;
	}
}
