/*
 * Stand-in for the maker's NTPT3 session library (com.alnolix.ntpt3), which can't be had: only the
 * types and members the project calls, working on a local folder that acts as the terminal's file system.
 */
package com.alnolix.ntpt3.identification;

import java.io.Serializable;
import java.util.Properties;

/**
 * What the terminal tells about itself when it answers an identification. The values come from the
 * stand-in terminal's properties file: productCode, manufacturingCode, contractNumber,
 * locationAndVersion, productNumber, serialNumberCounter, protocolVersion and
 * callingApplicationVersion (major.minor.revision), callMedium, callingApplicationId, and the
 * authorisations downloadAuthorized, diagnosticAuthorized, parameterAuthorized,
 * remoteKeyInjectionAuthorized (true/false).
 */
public class NTPT3SessionInformation implements Serializable {
	private static final long serialVersionUID = 1L;

	private final IdentificationResult identificationResult;
	private final Properties terminal;

	public NTPT3SessionInformation(IdentificationResult identificationResult, Properties terminal) {
		this.identificationResult = identificationResult;
		this.terminal = terminal;
	}

	public IdentificationResult getIdentificationResult() {
		return identificationResult;
	}

	public String getProductCode() {
		return terminal.getProperty("productCode", ""); //$NON-NLS-1$ //$NON-NLS-2$
	}

	public String getManufacturingCode() {
		return terminal.getProperty("manufacturingCode", ""); //$NON-NLS-1$ //$NON-NLS-2$
	}

	public String getContractNumber() {
		return terminal.getProperty("contractNumber", ""); //$NON-NLS-1$ //$NON-NLS-2$
	}

	public String getLocationAndVersion() {
		return terminal.getProperty("locationAndVersion", ""); //$NON-NLS-1$ //$NON-NLS-2$
	}

	public String getProductNumber() {
		return terminal.getProperty("productNumber", ""); //$NON-NLS-1$ //$NON-NLS-2$
	}

	public String getSerialNumberCounter() {
		return terminal.getProperty("serialNumberCounter", ""); //$NON-NLS-1$ //$NON-NLS-2$
	}

	public String getCallingApplicationId() {
		return terminal.getProperty("callingApplicationId", ""); //$NON-NLS-1$ //$NON-NLS-2$
	}

	public Version getProtocolVersion() {
		return Version.parse(terminal.getProperty("protocolVersion", "")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	public String getCallMedium() {
		return terminal.getProperty("callMedium", ""); //$NON-NLS-1$ //$NON-NLS-2$
	}

	public Version getCallingApplicationVersion() {
		return Version.parse(terminal.getProperty("callingApplicationVersion", "")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	public boolean isDownloadAuthorized() {
		return Boolean.parseBoolean(terminal.getProperty("downloadAuthorized")); //$NON-NLS-1$
	}

	public boolean isDiagnosticAuthorized() {
		return Boolean.parseBoolean(terminal.getProperty("diagnosticAuthorized")); //$NON-NLS-1$
	}

	public boolean isParameterAuthorized() {
		return Boolean.parseBoolean(terminal.getProperty("parameterAuthorized")); //$NON-NLS-1$
	}

	public boolean isRemoteKeyInjectionAuthorized() {
		return Boolean.parseBoolean(terminal.getProperty("remoteKeyInjectionAuthorized")); //$NON-NLS-1$
	}
}
