// Stands in for the maker's tetrapackagerlibrary, which can't be had; values come from a
// stand-in file (format: TetraPackager).
package com.alnolix.tetrapackagerlibrary.library.model.certificate;

import com.alnolix.tetrapackagerlibrary.library.model.Fields;

import java.util.Date;

/**
 * A certificate (section [certificate <slot>]); every value may be missing.
 */
public class CertificateInformation extends Fields {

	public String getSubject() {
		return optionalText("subject");
	}

	public String getIssuer() {
		return optionalText("issuer");
	}

	public String getPublicKeyAlgo() {
		return optionalText("publicKeyAlgo");
	}

	/** Two leading characters, the CRL URL, a space and the OCSP URL. */
	public String getCrlDistributionUrl() {
		return optionalText("crlDistributionUrl");
	}

	public Date getValidityStart() {
		return date("validityStart");
	}

	public Date getValidityEnd() {
		return date("validityEnd");
	}

	/** BCD. */
	public byte[] getFuseBitNumber() {
		return bytes("fuseBitNumber");
	}

	public byte[] getSignatureUsage() {
		return bytes("signatureUsage");
	}

	public byte[] getApid() {
		return bytes("apid");
	}

	public byte[] getAsid() {
		return bytes("asid");
	}

	/** BCD. */
	public byte[] getAccessRights() {
		return bytes("accessRights");
	}
}
