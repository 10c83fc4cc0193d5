package com.alnolix.jllt.systeminfo.core.terminal;

import com.alnolix.jllt.systeminfo.core.IInformationProvider;
import com.alnolix.jllt.systeminfo.core.terminal.identifier.AbstractTerminalInformation;

/**
 * Adds terminal identification and package listing on top of the space queries, with optional
 * blocking until the terminal answers.
 */
public interface ITerminalInformationProvider extends IInformationProvider {

	/**
	 * Retrieve the terminal identifier. Creates it if necessary.
	 *
	 * @return an instance of an AbstractTerminalIdentifier
	 */
	AbstractTerminalInformation getTerminalIdentifier();

	/**
	 *
	 * Retrieves the terminal information
	 *
	 * @param isForce the data must be retrieved from terminal side
	 */
	void retrieveTerminalInformation(boolean isForce);

	/**
	 *
	 * Retrieves the terminal information
	 *
	 * @param isForce the data must be retrieved from terminal side
	 * @param isWait the thread must wait for the information to be retrieved
	 */
	void retrieveTerminalInformation(boolean isForce, boolean isWait);

	/**
	 *
	 * Retrieves the installed components
	 *
	 * @param isForce the data must be retreive from terminal side
	 * @param isWait the thread must wait for the information to be retrieved
	 */
	void retrieveInstalledPackages(boolean isForce, boolean isWait);

}
