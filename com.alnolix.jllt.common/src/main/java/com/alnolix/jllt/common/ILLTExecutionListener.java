package com.alnolix.jllt.common;

/**
 * This interface specifies a object interested in knowing if a JLLT script execution has been
 * triggered from a shell context menu and when from.
 */
public interface ILLTExecutionListener {

	/**
	 * Method called when the JLLT execution has been triggered from a shell context menu.
	 * 
	 * @param arguments
	 *            the arguments received from the shell action.
	 */
	void shellActionReceived(String arguments);

}
