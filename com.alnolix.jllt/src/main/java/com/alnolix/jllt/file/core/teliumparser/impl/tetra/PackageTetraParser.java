/*
 * Turns the bytes of a signed software package into a tree of ContentProperty nodes that holds
 * labelled values. read() parses the whole package through TetraPackager and fills a DESCRIPTOR
 * node from the signed package descriptor. It then walks the software's component list through
 * putComponent, which recurses into trusted components and picks a branch from each element's
 * runtime class. Platform and trusted sub-components get descriptor values and certificate groups.
 * Other components are files and folders, nested under earlier folder nodes by path through a map
 * shared across one walk.
 */
package com.alnolix.jllt.file.core.teliumparser.impl.tetra;

import com.alnolix.jllt.core.util.StringUtils;
import com.alnolix.jllt.file.core.teliumparser.ContentProperty;
import com.alnolix.jllt.file.core.teliumparser.ITeliumReader;
import com.alnolix.jllt.file.core.teliumparser.PropertyValueCouple;
import com.alnolix.jllt.file.core.teliumparser.ValueType;
import com.alnolix.jllt.file.core.util.TerminalFileUtils;
import com.alnolix.tetrapackagerlibrary.library.TetraPackager;
import com.alnolix.tetrapackagerlibrary.library.model.IPackageElement;
import com.alnolix.tetrapackagerlibrary.library.model.PackageElementEntry;
import com.alnolix.tetrapackagerlibrary.library.model.certificate.CertificateInformation;
import com.alnolix.tetrapackagerlibrary.library.model.componentlevel.IEsspDescriptor;
import com.alnolix.tetrapackagerlibrary.library.model.componentlevel.impl.EsspDescriptor;
import com.alnolix.tetrapackagerlibrary.library.model.componentlevel.impl.EsspDescriptorV0111FormatVersion;
import com.alnolix.tetrapackagerlibrary.library.model.componentlevel.impl.EsspDescriptorV01xxFileVersion;
import com.alnolix.tetrapackagerlibrary.library.model.componentlevel.impl.OtherComponent;
import com.alnolix.tetrapackagerlibrary.library.model.componentlevel.impl.PlatformComponent;
import com.alnolix.tetrapackagerlibrary.library.model.componentlevel.impl.PlatformComponentDescriptorV0101;
import com.alnolix.tetrapackagerlibrary.library.model.componentlevel.impl.Scheme;
import com.alnolix.tetrapackagerlibrary.library.model.componentlevel.impl.Software;
import com.alnolix.tetrapackagerlibrary.library.model.componentlevel.impl.SoftwareContainer;
import com.alnolix.tetrapackagerlibrary.library.model.componentlevel.impl.TrustedComponent;
import com.alnolix.tetrapackagerlibrary.library.model.componentlevel.impl.TrustedSubComponent;
import com.alnolix.tetrapackagerlibrary.library.model.componentlevel.impl.TrustedSubComponentDescriptorV0101;
import com.alnolix.tetrapackagerlibrary.library.model.packagelevel.impl.SignedPackageDescriptor;
import com.alnolix.tetrapackagerlibrary.library.model.packagelevel.impl.SignedPackageDescriptorV0101;
import com.alnolix.tetrapackagerlibrary.library.model.packagelevel.impl.SoftwarePackage;

import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PackageTetraParser implements ITeliumReader {
	/**
	 * Wraps the constructor's array, which ByteArrayInputStream does not copy, so changing the
	 * array before read() changes what is parsed. read() never resets the stream, so a second call
	 * starts wherever the first parse stopped.
	 */
	protected final ByteArrayInputStream bais;
	// Labels matching, by position, the signature usage codes listed in putSignatureUsage
	private static final String[] SIGNATURE_USAGE = new String[] {
			"SUBCA_BOOT_CERTIFICATE",
			"SUBCA_COMPONENT_CERTIFICATES",
			"BOOT",
			"SECURE_OS", "INIT_SW_CONFIG", "LINUX_KERNEL_AND_DRV", "SECURITY_FILE",
			"ESSP_FILE", "FILE_MOCKUP", "SECURE_APPLI_DESACT", "SECURE_APPLI",
			"NESTED_SCHEME", "HTERM_FILE", "ESSP_WEB_FILE", "CUSTOM_SW_CONFIG",
			"SECURE_APPLI_ACT_DESACT", "TELIUM_PLATFORM", "WEB_PLATFORM",
			"INGENICO_SECRET_COMP", "TELIUM_USER_COMP", "WEB_USER_COMP",
			"SIGNATURE_SERVER",
			"MOCKUP_SECURE_OS",
			"MOCKUP_SECURE_APPLI", "MOCKUP_LINUX_KERNEL_AND_DRV",
			"MOCKUP_TELIUM_PLATFORM", "MOCKUP_WEB_PLATFORM"
	};

	public PackageTetraParser(final byte[] content) {
		bais = new ByteArrayInputStream(content);
	}

	@Override
	public ContentProperty read() {
		// The root has neither key nor parent; the DESCRIPTOR node and every top-level component
		// node hang from it.
		final ContentProperty root = new ContentProperty(null, null);
		final SoftwarePackage softwarePackage = TetraPackager.readSoftwarePackage(bais);
		// The descriptor node is filled before any component is walked.
		final ContentProperty descriptor = new ContentProperty("DESCRIPTOR", root);
		this.readSignedDescriptor(descriptor, softwarePackage.getSignedDescriptor());
		this.readSoftwareContainer(root, softwarePackage.getSoftwareContainer());
		return root;
	}

	/**
	 * Each top-level element goes through putComponent with the root as parent, so trusted
	 * components and their sub-components nest below it.
	 */
	private void readSoftwareContainer(final ContentProperty root, final SoftwareContainer softwareContainer) {
		final Software software = softwareContainer.getSoftware();
		final List<IPackageElement> components = software.getTeliumComponents();
		// Map to store the Other Component tree
		final Map<String, ContentProperty> cpOtherComponentsTree = new HashMap<>();
		// The one map serves every element of this walk, including recursive calls, so a folder
		// registered by an earlier element can become the parent of a file met later.
		for (final IPackageElement element : components) {
			this.putComponent(root, element, cpOtherComponentsTree);
		}
	}

	/**
	 * Only four element classes produce nodes; an element of any other class adds nothing to the
	 * tree.
	 */
	protected void putComponent(final ContentProperty parent, final IPackageElement elementComponent,
			final Map<String, ContentProperty> cpOtherComponentsTree)
	{
		if (elementComponent instanceof PlatformComponent) {
			final ContentProperty componentsCP = new ContentProperty(elementComponent.getMeaningfulName(), parent);
			final PlatformComponent component = (PlatformComponent)elementComponent;
			// The descriptor is cast to the V0101 type, so any other runtime descriptor type
			// throws ClassCastException.
			final PlatformComponentDescriptorV0101 componentDescriptor = (PlatformComponentDescriptorV0101)component.getDescriptor();
			componentsCP.setKey(componentDescriptor.getComponentName());
			componentsCP.putValue("Application Secret ID", componentDescriptor.getVarId(), ValueType.HEXA_NO_CONVERSION);
			componentsCP.putValue("Card Serial Number", componentDescriptor.getCardSerialNumber(), ValueType.HEXA_NO_CONVERSION);
			componentsCP.putValue("Scheme Count", Integer.toString(componentDescriptor.getSchemesCount()), ValueType.INTEGER);
			componentsCP.putValue("Component Type", componentDescriptor.getComponentType().toString());
			componentsCP.putValue("Component Name", componentDescriptor.getComponentName());
			componentsCP.putValue("Application Type", componentDescriptor.getApplicationType(), ValueType.HEXA_NO_CONVERSION);
			componentsCP.putValue("Application Family", componentDescriptor.getApplicationFamily());
			// Flags are stored as "1" or "0" with the BOOLEAN type.
			componentsCP.putValue("Zipped", componentDescriptor.isZippedFlag() ? "1" : "0", ValueType.BOOLEAN);
			componentsCP.putValue("Has CRC", componentDescriptor.isCrcFlag() ? "1" : "0", ValueType.BOOLEAN);
			componentsCP.putValue("CRC", componentDescriptor.getCrc(), ValueType.HEXA_NO_CONVERSION);
			// Sizes are stored as 8-digit hexadecimal with the HEXA type, which asks for the
			// decimal value to be shown as well.
			this.putIntToHexaValue(componentsCP, "Unzipped Code Size", componentDescriptor.getUnzippedCodeSize(), true);
			this.putIntToHexaValue(componentsCP, "Zipped Code Size", componentDescriptor.getZippedCodeSize(), true);
			componentsCP.putValue("Ciphered Code", componentDescriptor.isCipheredCodeFlag() ? "1" : "0", ValueType.BOOLEAN);
			// Algorithm and key index are Integer objects, and intValue() throws
			// NullPointerException if either is null.
			componentsCP.putValue("Ciphered Algo", Integer.toString(componentDescriptor.getCipheredAlgo().intValue()));
			componentsCP.putValue("Ciphered Key Index", Integer.toString(componentDescriptor.getCipheredKeyIndex().intValue()));
			componentsCP.putValue("Comment", componentDescriptor.getComment());
			componentsCP.putValue("Application Hash", componentDescriptor.getApplicationHash(), ValueType.HEXA_NO_CONVERSION_LONG);

			final Scheme[] schemes = component.getSchemes();
			// A null scheme array leaves the platform node with its values only and no scheme
			// children.
			if (schemes != null) {
				for (final Scheme scheme : schemes) {
					final ContentProperty schemeCP = new ContentProperty(scheme.getMeaningfulName(), componentsCP);
					// Add binary size to scheme node
					final int schemeSize = scheme.getSchemeSize();
					// Unlike most values, the size keeps the raw int beside its string form.
					final PropertyValueCouple size = new PropertyValueCouple("Size", schemeSize, String.valueOf(schemeSize), schemeCP);
					schemeCP.putValue(size);
					schemeCP.putValue("Component Name", scheme.getSchemeName());
					final String schemeComponentId = scheme.getComponentId();
					// Component Id maybe null
					if (schemeComponentId != null) {
						// Without a component id, the scheme node keeps only Size and Component
						// Name; all fields below are skipped.
						schemeCP.putValue("Component Type", Integer.toString(scheme.getComponentType()));
						schemeCP.putValue("Component ID", scheme.getComponentId());
						schemeCP.putValue("Version", scheme.getVersion().toString(), ValueType.VERSION);
						schemeCP.putValue("Zipped", scheme.isZippedFlag() ? "1" : "0", ValueType.BOOLEAN);
						this.putIntToHexaValue(schemeCP, "Unzipped Code Size", scheme.getUnzippedCodeSize(), true);
						this.putIntToHexaValue(schemeCP, "Zipped Code Size", scheme.getZippedCodeSize(), true);

						this.putIntToHexaValue(schemeCP, "Data Size", scheme.getDataSize(), true);
						// Addresses use HEXA_NO_CONVERSION because a decimal form of an address is
						// not wanted.
						this.putIntToHexaValue(schemeCP, "Code Address", scheme.getCodeAddress(), false);
						this.putIntToHexaValue(schemeCP, "Data Address", scheme.getDataAddress(), false);

						schemeCP.putValue("Friendly Name", scheme.getFriendlyName());
						// Both certificate groups are always created here, even when
						// putCertificatesCouple adds nothing to them.
						final ContentProperty firstCertificates = new ContentProperty("Trusted Component Certificates", schemeCP);
						this.putCertificatesCouple(firstCertificates, scheme.getCertificateFirstEe(), scheme.getCertificateFirstSubCa());
						final ContentProperty secondCertificates = new ContentProperty("Application Provider Certificates", schemeCP);
						this.putCertificatesCouple(secondCertificates, scheme.getCertificateSecondEe(), scheme.getCertificateSecondSubCa());
					}
				}
			}
		} else if (elementComponent instanceof TrustedComponent) {
			final ContentProperty componentsCP = new ContentProperty(elementComponent.getMeaningfulName(), parent);
			final TrustedComponent component = (TrustedComponent)elementComponent;
			final List<IPackageElement> trustedSubComponents = component.getTrustedSubComponents();
			// The trusted component node carries no values of its own; each sub-component is added
			// under it by recursion with the same folder map.
			if ((trustedSubComponents != null) && !trustedSubComponents.isEmpty()) {
				for (final IPackageElement trustedSubComponent : trustedSubComponents) {
					this.putComponent(componentsCP, trustedSubComponent, cpOtherComponentsTree);
				}
			}
		} else if (elementComponent instanceof OtherComponent) {
			// Other components are files or folders whose label is shortened when an ancestor
			// folder node already exists.
			final OtherComponent component = (OtherComponent)elementComponent;
			final PackageElementEntry file = component.getOtherComponentFile();
			ContentProperty parentCP = parent;
			String filename = file.getFilename();

			// Computing the component name for displaying in Tree
			// Example of component name :
			//     /AlgoWheels/ALGOWHEELS/Algos/6EFF261/6EFF261F0C401
			//     path of the previous present content property :
			//          /AlgoWheels/ALGOWHEELS/Algos/6EFF261
			// We should only display that component name is :
			//          /6EFF261F0C401

			// Search if filename is hierarchical
			final int position = filename.indexOf("/");

			// Only paths with a '/' somewhere before the last character count as hierarchical:
			// "a/b" has position 1, below 2, so it qualifies, while "dir/" has position 3, not
			// below 3, so it stays under the given parent.
			if ((position >= 0) && (position < (filename.length() - 1))) {
				// Filename contains '/' before its last character
				final String parentStr = TerminalFileUtils.INSTANCE.getParentFromPath(filename, true);
				// If a key exist in cpOtherComponentsTree for the previous existing content
				if (cpOtherComponentsTree.containsKey(parentStr)) {
					// The known parent prefix is cut from the label; with the example above the
					// node shows "/6EFF261F0C401".
					parentCP = cpOtherComponentsTree.get(parentStr);
					filename = filename.substring(parentStr.length());
				} else if (!parentStr.isEmpty() && !"/".equals(parentStr)) {
					// An unseen parent path gets a new node labelled with the whole parent path,
					// registered so later entries with the same parent reuse it.
					parentCP = new ContentProperty(parentStr, parent);
					cpOtherComponentsTree.put(parentStr, parentCP);
					filename = filename.substring(parentStr.length());
				}
			}

			// The label may be shortened, but "Name" below keeps the full path.
			final ContentProperty componentsCP = new ContentProperty(filename, parentCP);
			componentsCP.putValue("Name", file.getFilename());
			// The timestamp is kept as a long in text, typed for display as a date with time.
			componentsCP.putValue("Modified", Long.toString(file.getLastModified()), ValueType.DATE_FROM_LONG_WITH_TIME);

			// Nesting by this map works only when a folder entry comes before the entries inside
			// it in the component list.
			if (file.isDirectoryFlag()) {
				// Add a folder in cpOtherComponentsTree to :
				// - know if a folder contains another files in path
				// - search for an ancestor
				cpOtherComponentsTree.put(file.getFilename(), componentsCP);
			} else {
				// Only plain files get a Size value, kept as the raw long beside its string.
				final long sizeValue = file.getSize();
				final PropertyValueCouple size = new PropertyValueCouple("Size", sizeValue, String.valueOf(sizeValue), componentsCP);
				componentsCP.putValue(size);
			}
			componentsCP.putValue("User", file.getUserName());
		} else if (elementComponent instanceof TrustedSubComponent) {
			final ContentProperty componentsCP = new ContentProperty(elementComponent.getMeaningfulName(), parent);
			final TrustedSubComponent subComponent = (TrustedSubComponent)elementComponent;
			// The descriptor is cast to the V0101 sub-component type; another runtime type throws
			// ClassCastException.
			final TrustedSubComponentDescriptorV0101 componentDescriptor = (TrustedSubComponentDescriptorV0101)subComponent.getDescriptor();
			// setKey gives the node the descriptor's friendly name as key, in place of the
			// meaningful name used at creation.
			componentsCP.setKey(componentDescriptor.getFriendlyName());
			componentsCP.putValue("Name", componentDescriptor.getComponentName());
			final TrustedSubComponent.TrustedComponentType trustedComponentType = componentDescriptor.getTrustedComponentType();
			componentsCP.putValue("Component Type", trustedComponentType.toString());
			componentsCP.putValue("Component ID", componentDescriptor.getComponentId());
			componentsCP.putValue("Version", componentDescriptor.getVersion().toString(), ValueType.VERSION);
			componentsCP.putValue("Zipped", componentDescriptor.isZippedFlag() ? "1" : "0", ValueType.BOOLEAN);
			this.putIntToHexaValue(componentsCP, "Unzipped Code Size", componentDescriptor.getUnzippedCodeSize(), true);
			this.putIntToHexaValue(componentsCP, "Zipped Code Size", componentDescriptor.getZippedCodeSize(), true);
			componentsCP.putValue("Friendly-Name", componentDescriptor.getFriendlyName());
			componentsCP.putValue("Component Hash", componentDescriptor.getComponentHash(), ValueType.HEXA_NO_CONVERSION_LONG);

			// Only ESSP sub-components carry the extra descriptor node; other types go straight to
			// the certificates.
			if (trustedComponentType == TrustedSubComponent.TrustedComponentType.ESSP) {
				// We should have a descriptor
				final IEsspDescriptor esspInfo = componentDescriptor.getEsspDescriptor();
				if (esspInfo != null) {
					// The version string must hold at least four characters, and the minor part
					// must be decimal digits or parseInt throws. Example: "0110" gives major "01"
					// and minor 10, which is below 11 and selects the file-version type.
					final String descriptorVersionMajor = esspInfo.getVersion().substring(0, 2);
					final String descriptorVersionMinor = esspInfo.getVersion().substring(2, 4);
					final int descriptorVersionMinorInt = Integer.parseInt(descriptorVersionMinor);

					// The block is entered for major "01" only. Minor versions
					// below 11 are cast to the V01xx file-version type and all others to the V0111
					// format type. A descriptor whose runtime class differs from the chosen type
					// throws ClassCastException.
					if ("01".equals(descriptorVersionMajor)) {
						EsspDescriptor esspDescriptor;
						if (11 > descriptorVersionMinorInt) {
							esspDescriptor = (EsspDescriptorV01xxFileVersion)esspInfo;
						} else if ("11".equals(descriptorVersionMinor)) {
							esspDescriptor = (EsspDescriptorV0111FormatVersion)esspInfo;
						} else {
							esspDescriptor = (EsspDescriptorV0111FormatVersion)esspInfo;
						}
						// The ESSP node is a child of the sub-component node, labelled with the
						// descriptor's name.
						final ContentProperty essp = new ContentProperty(esspDescriptor.getName(), componentsCP);
						essp.putValue("Country", esspDescriptor.getCountry());
						essp.putValue("Owner", esspDescriptor.getOwner());
						essp.putValue("Estate label", esspDescriptor.getEstateLabel());
						essp.putValue("Estate Owner ID", esspDescriptor.getEstateOwnerID());
						essp.putValue("Ingenico Corporate ID", esspDescriptor.getIngenicoCorporateID());
						final List<String> apids = esspDescriptor.getApplicationProviderIDs();
						if (apids != null) {
							// Every provider ID is put under the same label, once per list entry.
							for (final String apid: apids) {
								essp.putValue("Application Provider ID", apid);
							}
						}
						essp.putValue("Comment", esspDescriptor.getComment());
					}
				}
			}
			final ContentProperty firstCertificates = new ContentProperty("Trusted Component Certificates", componentsCP);
			this.putCertificatesCouple(firstCertificates, subComponent.getCertificateFirstEe(), subComponent.getCertificateFirstSubCa());
			// The first certificate group is always created, but the second exists only when a
			// second EE certificate is present.
			if (subComponent.getCertificateSecondEe() != null) {
				final ContentProperty secondCertificates = new ContentProperty("Application Provider Certificates", componentsCP);
				this.putCertificatesCouple(secondCertificates, subComponent.getCertificateSecondEe(), subComponent.getCertificateSecondSubCa());
			}
		}
	}

	/**
	 * Put an integer value in a ContentProperty's property as an 8-digit hexadecimal string.
	 * When displayIntConversion is set, the value is typed so that its decimal value is also shown.
	 */
	private void putIntToHexaValue(final ContentProperty parent, final String keyLabel, final int intValue,
	                               final boolean displayIntConversion)
	{
		// Example: 4096 becomes hexadecimal "1000", which is then padded with '0' to 8 characters.
		final String hexa = StringUtils.parseIntToHexString(intValue);
		final String hexaValue = StringUtils.pad(hexa, 8, '0', false);
		if (displayIntConversion) {
			parent.putValue(keyLabel, hexaValue, ValueType.HEXA);
		} else {
			parent.putValue(keyLabel, hexaValue, ValueType.HEXA_NO_CONVERSION);
		}
	}

	/**
	 * Adds an EE node and, only after it, a SubCA node. A SubCA certificate without an EE
	 * certificate is not shown, and with both null the caller's group node stays empty.
	 */
	private void putCertificatesCouple(final ContentProperty parent, final CertificateInformation eeCertificate,
			final CertificateInformation subCaCertificate)
	{
		if (eeCertificate != null) {
			final ContentProperty eeCertif = new ContentProperty("EE Certificate", parent);
			this.putCertificate(eeCertif, eeCertificate);
			if (subCaCertificate != null) {
				final ContentProperty subCaCertif = new ContentProperty("SubCA Certificate", parent);
				this.putCertificate(subCaCertif, subCaCertificate);
			}
		}
	}

	/**
	 * Each field is added only when present, so a certificate missing some fields yields a shorter
	 * node.
	 */
	private void putCertificate(final ContentProperty certificateCP, final CertificateInformation information) {
		certificateCP.putValueIfIsNotNull("Subject", information.getSubject());
		certificateCP.putValueIfIsNotNull("Issuer", information.getIssuer());
		final Date validityStart = information.getValidityStart();
		if (validityStart != null) {
			certificateCP.putValue("Start of Validity", Long.toString(validityStart.getTime()), ValueType.DATE_FROM_LONG);
		}
		final Date validityEnd = information.getValidityEnd();
		if (validityEnd != null) {
			if (validityStart != null) {
				// Duration needs both dates; the millisecond difference is divided by 43800 and
				// then by 60000, which is milliseconds per month of 43800 minutes.
				final long differenceInMilliseconds = validityEnd.getTime() - validityStart.getTime();
				// One month ~= 43800L minutes
				final int durationInMonths = (int)((differenceInMilliseconds / 43800L) / 60000L);
				certificateCP.putValue("Duration of Validity", String.valueOf(durationInMonths), ValueType.DURATION_MONTHS);
			}
			// The end date is added after the duration, so a node lists start, duration, then end.
			certificateCP.putValue("End of Validity", Long.toString(validityEnd.getTime()), ValueType.DATE_FROM_LONG);
		}
		certificateCP.putValueIfIsNotNull("Public Key Algo", information.getPublicKeyAlgo());
		this.putByteArrayIfNotNull(certificateCP, "Fuse Bit Number", information.getFuseBitNumber());
		this.putSignatureUsage(certificateCP, information.getSignatureUsage());
		final byte[] apid = information.getApid();
		if (apid != null) {
			// The provider ID is stored as hexadecimal without an explicit value type, while the
			// secret ID below uses HEXA_NO_CONVERSION.
			certificateCP.putValue("Application Provider ID", StringUtils.parseByteToHexString(apid));
		}
		final byte[] asid = information.getAsid();
		if (asid != null) {
			certificateCP.putValue("Application Secret ID", StringUtils.parseByteToHexString(asid), ValueType.HEXA_NO_CONVERSION);
		}
		this.putByteArrayIfNotNull(certificateCP, "Access Rights", information.getAccessRights());
		this.putCrlDistributionUrl(certificateCP, information.getCrlDistributionUrl());
	}

	/**
	 * Splits the distribution string at its first space: the CRL location runs from the third
	 * character up to the space, and the OCSP location is everything after it.
	 */
	private void putCrlDistributionUrl(final ContentProperty certificateCP, final String crlDistributionUrl) {
		if (crlDistributionUrl != null) {
			final int spacePos = crlDistributionUrl.indexOf(' ');
			if ((spacePos > 0) && (crlDistributionUrl.length() > 2)) {
				// Example: "XYcrl-path ocsp-path" has its space at 10, so the CRL part is
				// "crl-path" and the OCSP part is "ocsp-path".
				final String crlUrl = crlDistributionUrl.substring(2, spacePos);
				final PropertyValueCouple crlLink = new PropertyValueCouple("CRL File URL", crlUrl, crlUrl, certificateCP);
				certificateCP.putValue(crlLink);
				final String ocspUrl = crlDistributionUrl.substring(spacePos + 1);
				final PropertyValueCouple ocspLink = new PropertyValueCouple("OCSP Responder URL", ocspUrl, ocspUrl, certificateCP);
				certificateCP.putValue(ocspLink);
			} else {
				// unexpected case
				certificateCP.putValueIfIsNotNull("CRL Distribution URL", crlDistributionUrl);
			}
		}
	}

	/**
	 * Translates the usage bytes into a label by position: the hex text is looked up in the code
	 * list, and the same index picks from SIGNATURE_USAGE.
	 */
	private void putSignatureUsage(final ContentProperty certificateCP, final byte[] signatureUsage) {
		if (signatureUsage != null) {
			final String signatureUsageHexa = StringUtils.parseByteToHexString(signatureUsage);
			final List<String> valueList = Arrays.asList("81", "82", "01", "02", "21", "22", "23", "24",
					"25", "26", "27", "28", "29", "2A", "2B", "2C", "41", "42", "43",
					"44", "45", "51", "61", "62", "63", "64", "65");
			// Example: "01" is at index 2, giving BOOT, and "21" is at index 4, giving
			// INIT_SW_CONFIG. Text that is not one of the 27 codes yields -1.
			final int indexValue = valueList.indexOf(signatureUsageHexa);

			if (indexValue >= 0) {
				certificateCP.putValue("Signature Usage", signatureUsageHexa, SIGNATURE_USAGE[indexValue]);
			} else {
				// For an unknown code, the whole label array is passed in place of a single label.
				certificateCP.putValue("Signature Usage", signatureUsageHexa, SIGNATURE_USAGE);
			}
		}
	}

	/**
	 * Convert a byte array in BCD format to a string and put the resulting value in the contentProperty if it is not null.
	 */
	private void putByteArrayIfNotNull(final ContentProperty contentProperty, final String property, final byte[] bytesValue) {
		// Null input adds nothing; otherwise the BCD text is added only when the conversion result
		// is not null.
		if (bytesValue != null) {
			// Value should be displayed as BCD number.
			final String valueStr = StringUtils.parseBCDFromByteArray(bytesValue);
			contentProperty.putValueIfIsNotNull(property, valueStr);
		}
	}

	private void readSignedDescriptor(final ContentProperty parent, final SignedPackageDescriptor signedDescriptor) {
		// The package descriptor is cast to the V0101 type, so any other runtime type throws
		// ClassCastException.
		final SignedPackageDescriptorV0101 descriptorV0101 = (SignedPackageDescriptorV0101)signedDescriptor.getDescriptor();
		parent.putValue("Country Code", descriptorV0101.getPackageCountryCode());
		parent.putValue("Range", descriptorV0101.getPackageRange());
		parent.putValue("Identifier", descriptorV0101.getPackageIdentifier());
		parent.putValue("Version", descriptorV0101.getVersion().toString(), ValueType.VERSION);
		parent.putValue("Family", descriptorV0101.getPackageFamily());
		parent.putValue("Type", descriptorV0101.getPackageType().toString());
		parent.putValue("CRC", descriptorV0101.getCrc(), ValueType.HEXA_NO_CONVERSION);
		parent.putValue("Package Hash", descriptorV0101.getPackageHash(), ValueType.HEXA_NO_CONVERSION_LONG);
		parent.putValue("Package-hashes Hash", descriptorV0101.getPkgHashesHash(), ValueType.HEXA_NO_CONVERSION_LONG);
		parent.putValue("Package-info-hashes Hash", descriptorV0101.getPkginfoHashesHash(), ValueType.HEXA_NO_CONVERSION_LONG);
		// At package level, the first certificate couple is grouped as application provider and
		// the second as server. Both groups are always created, even when empty.
		final ContentProperty firstCertificates = new ContentProperty("Application Provider Certificates", parent);
		this.putCertificatesCouple(firstCertificates, signedDescriptor.getCertificateFirstEe(), signedDescriptor.getCertificateFirstSubCa());
		final ContentProperty secondCertificates = new ContentProperty("Server Certificates", parent);
		this.putCertificatesCouple(secondCertificates, signedDescriptor.getCertificateSecondEe(), signedDescriptor.getCertificateSecondSubCa());
	}
}
