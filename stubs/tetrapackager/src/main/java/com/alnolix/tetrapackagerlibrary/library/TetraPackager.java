// Stands in for the maker's tetrapackagerlibrary, which can't be had. The real package and
// component format can't be derived from its callers, so this reads a small stand-in format.
package com.alnolix.tetrapackagerlibrary.library;

import com.alnolix.tetrapackagerlibrary.library.model.Fields;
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

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads Tetra packages and components written in the stand-in format:
 * <ul>
 * <li>UTF-8 text. The first line is {@code TETRA-STANDIN 1}; blank lines and lines starting with
 * {@code #} are skipped.</li>
 * <li>A line {@code [kind argument]} opens a section; the {@code key=value} lines after it give the
 * section's values. Keys are the model's property names (the getter name without get/is, first
 * letter in lower case, e.g. {@code componentName}, {@code zippedFlag}); the ESSP corporate ID is
 * {@code corporateID}. Numbers are decimal, or hexadecimal after {@code 0x}; flags true/false;
 * dates ISO-8601 instants; byte values hexadecimal digits; lists comma-separated.</li>
 * <li>Sections: {@code [package]} the signed package descriptor; {@code [platform NAME]} a platform
 * component, followed by its {@code [scheme NAME]} sections; {@code [trusted NAME]} a trusted
 * component, followed by its {@code [sub NAME]} sub-components, each optionally followed by
 * {@code [essp VERSION]} (four digits, e.g. 0111: a minor version below 11 is a file-version
 * descriptor, else a format-version one); {@code [other]} an other component, one file entry;
 * {@code [certificate SLOT]} (SLOT firstEe, firstSubCa, secondEe or secondSubCa) a certificate of
 * the last package, scheme or sub-component.</li>
 * <li>A package file starts with {@code [package]}, then its components; a component file holds
 * one platform, trusted or other component.</li>
 * </ul>
 * A damaged file throws IllegalArgumentException (the callers allow no checked exception); a
 * missing or malformed value throws it when the value is read (see Fields).
 */
public final class TetraPackager {
	private static final String FIRST_LINE = "TETRA-STANDIN 1";
	private static final List<String> CERTIFICATE_SLOTS = List.of("firstEe", "firstSubCa", "secondEe", "secondSubCa");

	private TetraPackager() {
	}

	/** Reads a package. */
	public static SoftwarePackage readSoftwarePackage(final InputStream inputStream) {
		return (SoftwarePackage)read(inputStream, true);
	}

	/** Reads a component file. */
	public static IPackageElement readComponent(final File file) {
		try (InputStream inputStream = new FileInputStream(file)) {
			return (IPackageElement)read(inputStream, false);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private static Object read(final InputStream inputStream, final boolean isPackage) {
		final BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
		final List<IPackageElement> components = new ArrayList<>();
		SoftwarePackage softwarePackage = null;
		Fields section = null;
		Fields certificateHolder = null;
		List<Scheme> schemes = null;
		List<IPackageElement> subComponents = null;
		TrustedSubComponentDescriptorV0101 subDescriptor = null;
		try {
			String line = reader.readLine();
			if (!FIRST_LINE.equals(line)) {
				throw new IllegalArgumentException("Not a Tetra stand-in file");
			}
			for (int number = 2; (line = reader.readLine()) != null; number++) {
				line = line.trim();
				if (line.isEmpty() || line.startsWith("#")) {
					continue;
				}
				if (!line.startsWith("[") || !line.endsWith("]")) {
					final int equals = line.indexOf('=');
					if ((equals <= 0) || (section == null)) {
						throw damaged(number, "expected [kind argument] or key=value");
					}
					section.set(line.substring(0, equals).trim(), line.substring(equals + 1).trim());
					continue;
				}
				final String[] header = line.substring(1, line.length() - 1).trim().split("\\s+", 2);
				final String argument = (header.length > 1) ? header[1] : null;
				final boolean isComponent = "platform".equals(header[0]) || "trusted".equals(header[0]) || "other".equals(header[0]);
				if (isComponent) {
					if ((isPackage && (softwarePackage == null)) || (!isPackage && !components.isEmpty())) {
						throw damaged(number, isPackage ? "[package] must come first" : "a component file holds one component");
					}
					certificateHolder = null;
					schemes = null;
					subComponents = null;
					subDescriptor = null;
				}
				switch (header[0]) {
				case "package":
					if (!isPackage || (softwarePackage != null)) {
						throw damaged(number, "unexpected [package]");
					}
					final SignedPackageDescriptorV0101 packageDescriptor = new SignedPackageDescriptorV0101();
					final SignedPackageDescriptor signedDescriptor = new SignedPackageDescriptor(packageDescriptor);
					softwarePackage = new SoftwarePackage(signedDescriptor, new SoftwareContainer(new Software(components)));
					section = packageDescriptor;
					certificateHolder = signedDescriptor;
					break;
				case "platform":
					final PlatformComponentDescriptorV0101 platformDescriptor = new PlatformComponentDescriptorV0101();
					schemes = new ArrayList<>();
					components.add(new PlatformComponent(argument, platformDescriptor, schemes));
					section = platformDescriptor;
					break;
				case "scheme":
					if (schemes == null) {
						throw damaged(number, "[scheme] outside a platform component");
					}
					final Scheme scheme = new Scheme(argument);
					schemes.add(scheme);
					section = scheme;
					certificateHolder = scheme;
					break;
				case "trusted":
					subComponents = new ArrayList<>();
					components.add(new TrustedComponent(argument, subComponents));
					section = null;
					break;
				case "sub":
					if (subComponents == null) {
						throw damaged(number, "[sub] outside a trusted component");
					}
					subDescriptor = new TrustedSubComponentDescriptorV0101();
					final TrustedSubComponent subComponent = new TrustedSubComponent(argument, subDescriptor);
					subComponents.add(subComponent);
					section = subDescriptor;
					certificateHolder = subComponent;
					break;
				case "essp":
					if ((subDescriptor == null) || (argument == null) || !argument.matches("\\d{4}")) {
						throw damaged(number, "[essp VERSION] needs a sub-component and a four-digit version");
					}
					final EsspDescriptor essp = (Integer.parseInt(argument.substring(2)) < 11)
							? new EsspDescriptorV01xxFileVersion() : new EsspDescriptorV0111FormatVersion();
					essp.set("version", argument);
					subDescriptor.setEsspDescriptor((IEsspDescriptor)essp);
					section = essp;
					break;
				case "other":
					final PackageElementEntry entry = new PackageElementEntry();
					components.add(new OtherComponent(entry));
					section = entry;
					break;
				case "certificate":
					if ((certificateHolder == null) || !CERTIFICATE_SLOTS.contains(argument)) {
						throw damaged(number, "[certificate SLOT] needs a package, scheme or sub-component and one of " + CERTIFICATE_SLOTS);
					}
					final CertificateInformation certificate = new CertificateInformation();
					certificateHolder.setCertificate(argument, certificate);
					section = certificate;
					break;
				default:
					throw damaged(number, "unknown section " + header[0]);
				}
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		if (isPackage ? (softwarePackage == null) : components.isEmpty()) {
			throw new IllegalArgumentException(isPackage ? "No [package] section" : "No component");
		}
		return isPackage ? softwarePackage : components.get(0);
	}

	private static IllegalArgumentException damaged(final int lineNumber, final String reason) {
		return new IllegalArgumentException("Line " + lineNumber + ": " + reason);
	}
}
