package com.alnolix.jllt.ui.editor.installedcomponents;

import com.alnolix.jllt.ui.editor.installedpackages.InstalledPackagesEditorInput;

/**
 * Input of the {@link InstalledComponentsEditor}: the installed components of a terminal, read from the
 * content of the terminal's list file as the installed packages are. Two inputs of the same terminal are
 * equal.
 */
public class InstalledComponentsEditorInput extends InstalledPackagesEditorInput {

	/**
	 * Constructor: the list file content is read into the terminal's information
	 * 
	 * @param fileContent the content of the list file
	 * @param deviceName the terminal name
	 * @param deviceLabel the terminal label
	 */
	public InstalledComponentsEditorInput(byte[] fileContent, String deviceName, String deviceLabel) {
		// All behavior is inherited from InstalledPackagesEditorInput.
		// InstalledComponentsEditor.init casts its input to this subclass, so only this type can
		// open that editor.
		super(fileContent, deviceName, deviceLabel);
	}
}
