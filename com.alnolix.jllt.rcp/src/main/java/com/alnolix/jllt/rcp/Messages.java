/*
 * Loads localized UI strings from a properties bundle named after this package plus ".messages"
 * into the public static String fields. NLS.initializeMessages runs once when the class is first
 * loaded and matches each bundle key to the static field of the same name, so a field name must
 * equal its key exactly. Callers then read the fields directly as display text.
 */
package com.alnolix.jllt.rcp;

import org.eclipse.osgi.util.NLS;

/**
 * Externalized messages manager
 */
public final class Messages extends NLS {
	/**
	 * This is not a compile-time constant, so it must be declared above the static block: Java
	 * runs static initializers in textual order, and the block needs this value already set.
	 */
	public static final String BUNDLE_NAME = Messages.class.getPackage().getName()+".messages"; //$NON-NLS-1$

	public static String Application_Title;

	public static String ApplicationWorkbenchAdvisor_DoReallyYouWantToQuit;

	public static String ApplicationWorkbenchWindowAdvisor_Title;

	public static String ShellAction_ChooseTerminal;

	public static String ShellAction_ChooseTerminal_OpenTerminalBrowser;

	public static String ShellAction_ChooseTerminal_CancelBtn;

	public static String ShellAction_ChooseTerminal_ContinueBtn;

	public static String ShellAction_ChooseTerminal_ValidateBtn;

	public static String ShellAction_ChooseTerminalForAction;

	public static String ShellAction_DOWNLOAD;

	public static String ShellAction_OPEN;

	public static String ShellAction_Error_DeviceNotFound;

	public static String ShellAction_Error_NoDeviceIsCurrentlyPlugged;

	public static String ShellAction_Error_NoPluggedDeviceMatchesTheContentToDownload;

	public static String ShellAction_Error_UnableToConnectTheTerminal;

	public static String ShellAction_Error_UnableToDownload;

	public static String ShellAction_Error_UnableToFindTheTerminalDestination;

	public static String ShellAction_Error_UnableToOpenThisFile;

	public static String ShellAction_ValidateFilesChanges;
	
	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	/**
	 * Private because the class only holds static fields and is never instantiated.
	 */
	private Messages() {
	}

}
