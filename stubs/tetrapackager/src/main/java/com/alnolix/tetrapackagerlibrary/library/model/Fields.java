// Stands in for the maker's tetrapackagerlibrary, which can't be had: holds the values of one
// section of a stand-in file (format: TetraPackager), read by the model's getters.
package com.alnolix.tetrapackagerlibrary.library.model;

import com.alnolix.tetrapackagerlibrary.library.model.certificate.CertificateInformation;

import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;

/**
 * The key=value lines of one section of a stand-in file, and the certificates given to it.
 * A value must be present and well formed, or its getter throws IllegalArgumentException; only
 * the values the parsers allow to be missing (certificate values, a scheme's component ID, the
 * application provider IDs) read as null when missing.
 */
public abstract class Fields {
	private final Map<String, String> values = new HashMap<>();
	private final Map<String, CertificateInformation> certificates = new HashMap<>();

	/** Sets a value read from the file. */
	public void set(final String key, final String value) {
		values.put(key, value);
	}

	/** Sets the certificate read from the file for a slot (firstEe, firstSubCa, secondEe, secondSubCa). */
	public void setCertificate(final String slot, final CertificateInformation certificate) {
		certificates.put(slot, certificate);
	}

	public CertificateInformation getCertificateFirstEe() {
		return certificates.get("firstEe");
	}

	public CertificateInformation getCertificateFirstSubCa() {
		return certificates.get("firstSubCa");
	}

	public CertificateInformation getCertificateSecondEe() {
		return certificates.get("secondEe");
	}

	public CertificateInformation getCertificateSecondSubCa() {
		return certificates.get("secondSubCa");
	}

	/** A value that may be missing (null). */
	protected String optionalText(final String key) {
		return values.get(key);
	}

	/** A value that must be present. */
	protected String text(final String key) {
		final String value = values.get(key);
		if (value == null) {
			throw new IllegalArgumentException("Missing value: " + key);
		}
		return value;
	}

	/** Decimal, or hexadecimal after "0x" (up to 32 bits, as addresses are). */
	protected int number(final String key) {
		final String value = text(key);
		return value.startsWith("0x") ? Integer.parseUnsignedInt(value.substring(2), 16) : Integer.parseInt(value);
	}

	protected long longNumber(final String key) {
		return Long.parseLong(text(key));
	}

	protected boolean flag(final String key) {
		return Boolean.parseBoolean(text(key));
	}

	/** Hexadecimal digits, two per byte. */
	protected byte[] bytes(final String key) {
		final String value = values.get(key);
		return value == null ? null : HexFormat.of().parseHex(value);
	}

	/** An ISO-8601 instant, e.g. 2024-01-31T00:00:00Z. */
	protected Date date(final String key) {
		final String value = values.get(key);
		try {
			return value == null ? null : Date.from(Instant.parse(value));
		} catch (DateTimeParseException e) {
			throw new IllegalArgumentException("Malformed date: " + key, e);
		}
	}

	/** Comma-separated values. */
	protected List<String> list(final String key) {
		final String value = values.get(key);
		return value == null ? null : Arrays.asList(value.split(","));
	}
}
