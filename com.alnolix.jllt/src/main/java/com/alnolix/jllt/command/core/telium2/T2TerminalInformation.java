/*
 * Adds two property-name constants and a main method that builds a sample tree, looks up a nested
 * value and prints the application nodes.
 */
package com.alnolix.jllt.command.core.telium2;

import com.alnolix.jllt.command.core.TerminalInformation;

public class T2TerminalInformation extends TerminalInformation {
	public static final String SERIAL_NUMBER_COUNTER = "SERIAL_NUMBER_COUNTER"; //$NON-NLS-1$
	/** Application Size */
	public static final String APPLICATION_SIZE = "APPLICATION_SIZE"; //$NON-NLS-1$

	public static void main(String[] args) {
		T2TerminalInformation terminalInfo = new T2TerminalInformation();
		// The cast holds because getProperty creates each child with getClass(), which is
		// T2TerminalInformation here.
		T2TerminalInformation identification = (T2TerminalInformation) terminalInfo.getProperty(T2TerminalInformation.IDENTIFICATION);
		identification.getProperty(T2TerminalInformation.PRODUCT_CODE).setValue("123456"); //$NON-NLS-1$
		T2TerminalInformation product = (T2TerminalInformation) identification.getProperty("PRODUCT"); //$NON-NLS-1$
		product.getProperty("RANGE").setValue("M40"); //$NON-NLS-1$
		T2TerminalInformation appliList = (T2TerminalInformation) terminalInfo.getProperty(T2TerminalInformation.APPLICATION_LIST);
		// Creates nine application nodes, APPLI_NAME0 to APPLI_NAME8, each with a size child and a
		// CRC child.
		for (int i = 0; i < 9; i++) {
			T2TerminalInformation myAppli = (T2TerminalInformation) appliList.getProperty("APPLI_NAME" + i); //$NON-NLS-1$
			myAppli.getProperty(T2TerminalInformation.APPLICATION_SIZE).setValue("1024"); //$NON-NLS-1$
			myAppli.getProperty(T2TerminalInformation.APPLICATION_CRC).setValue("C2FF"); //$NON-NLS-1$
		}
		// RANGE sits two levels down under IDENTIFICATION and then PRODUCT, so findProperty
		// recurses and prints M40.
		System.out.println(terminalInfo.findProperty("RANGE").getValue()); //$NON-NLS-1$
		System.out.println("appliList = "); //$NON-NLS-1$
		// Applications print in HashSet order, not 0 to 8; the getProperty calls below find
		// existing children and create nothing.
		for (final TerminalInformation appli : appliList.childs) {
			System.out.println(appli.toString());// prints appli
			System.out.println(appli.getProperty(T2TerminalInformation.APPLICATION_SIZE).toString());
			System.out.println(appli.getProperty(T2TerminalInformation.APPLICATION_CRC).toString());
		}
	}

}
