/*
 * Stand-in for the maker's NTPT3 session library (com.alnolix.ntpt3), which can't be had: only the
 * types and members the project calls, working on a local folder that acts as the terminal's file system.
 */
package com.alnolix.ntpt3.identification;

import java.io.Serializable;

/**
 * The client that identifies itself to the terminal.
 */
public class NTPT3Client implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String name;
	private final Version version;
	private final NTPT3ClientType type;
	private final String manufacturingCode;
	private final int echoDelay;

	/**
	 * @param echoDelay
	 *            the delay, in milliseconds, between two automatic keep-alive echoes
	 */
	public NTPT3Client(String name, Version version, NTPT3ClientType type, String manufacturingCode, int echoDelay) {
		this.name = name;
		this.version = version;
		this.type = type;
		this.manufacturingCode = manufacturingCode;
		this.echoDelay = echoDelay;
	}

	public String getName() {
		return name;
	}

	public int getEchoDelay() {
		return echoDelay;
	}

	@Override
	public String toString() {
		return name + " " + version + " " + type + " " + manufacturingCode; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}
}
