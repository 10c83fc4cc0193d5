package com.alnolix.jllt.core.device;

import com.alnolix.jllt.core.Messages;

/**
 * Ranges of terminals. The legacy ranges (T1, T2, LANDI) are reached through PPP + FTP, the other
 * ones through NTPT3. ALL only stands for "any range" and is never the range of a device.
 */
public enum TeliumRange {

	LANDI(Messages.TeliumRange_LANDI, true),
	T1(Messages.TeliumRange_T1, true),
	T2(Messages.TeliumRange_T2, true),
	/**
	 * TETRA takes its label from the TeliumRange_T3 key.
	 */
	TETRA(Messages.TeliumRange_T3, false),
	// AXIUM and ALL have no label key: their name is shown
	AXIUM(null, false),
	ALL(null, false);

	/** Label shown to the user */
	private final String label;

	/** True for the ranges using the legacy (FTP) protocol */
	private final boolean teliumLegacy;

	private TeliumRange(final String label, final boolean teliumLegacy) {
		this.label = label;
		this.teliumLegacy = teliumLegacy;
	}

	/**
	 * @return the label of this range
	 */
	public String getTeliumRange() {
		// A range with no label shows its constant name, so AXIUM is shown as "AXIUM".
		return (label != null) ? label : name();
	}

	/**
	 * @return true if the terminals of this range use the legacy protocol
	 */
	public boolean isTeliumLegacy() {
		// Decides between the FTP path and NTPT3 for a device of this range.
		return teliumLegacy;
	}
}
