package com.alnolix.jllt.ui.editor.installedpackages;

import com.alnolix.jllt.systeminfo.core.terminal.TerminalInformationProvider;
import com.alnolix.jllt.ui.Messages;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IPersistableElement;

/**
 * Input of the {@link InstalledPackagesEditor}: the installed packages of a terminal, read from the
 * content of the terminal's list file. Two inputs of the same kind and terminal are equal.
 */
public class InstalledPackagesEditorInput implements IEditorInput {

	private final String deviceName;

	private final String deviceLabel;

	private final TerminalInformationProvider informationProvider;

	/**
	 * Constructor: the list file content is read into the terminal's information
	 * 
	 * @param fileContent the content of the list file
	 * @param deviceName the terminal name
	 * @param deviceLabel the terminal label
	 */
	public InstalledPackagesEditorInput(byte[] fileContent, String deviceName, String deviceLabel) {
		this.deviceName = deviceName;
		this.deviceLabel = deviceLabel;
		// The provider is looked up by terminal name and the package list is loaded into it, so
		// this input never keeps the file content itself.
		this.informationProvider = TerminalInformationProvider.getInstance(deviceName);
		// An identifier that already exists is reused, so the packages go into it instead of a new
		// one.
		if (informationProvider.getTerminalIdentifier() == null) {
			informationProvider.createTerminalIdentifier();
		}
		informationProvider.getTerminalIdentifier().fetchInstalledPackages(fileContent);
	}

	/**
	 * Get the terminal name
	 * 
	 * @return the terminal name
	 */
	public String getDeviceName() {
		return deviceName;
	}

	/**
	 * Get the information of the terminal
	 * 
	 * @return the information provider
	 */
	public TerminalInformationProvider getInformationProvider() {
		return informationProvider;
	}

	@Override
	public <T> T getAdapter(Class<T> adapter) {
		return null;
	}

	@Override
	public boolean exists() {
		return false;
	}

	@Override
	public ImageDescriptor getImageDescriptor() {
		return null;
	}

	@Override
	public String getName() {
		return deviceLabel + " - " + Messages.InstalledPackagesEditor_PartName; //$NON-NLS-1$
	}

	@Override
	public IPersistableElement getPersistable() {
		return null;
	}

	@Override
	public String getToolTipText() {
		return getName();
	}

	@Override
	public boolean equals(Object obj) {
		// Only the terminal name counts, so an input with a new label or new file content matches
		// the editor already open for that terminal. A null name throws NullPointerException here
		// and in hashCode.
		return obj != null && obj.getClass() == getClass() && deviceName.equals(((InstalledPackagesEditorInput) obj).deviceName);
	}

	@Override
	public int hashCode() {
		return deviceName.hashCode();
	}
}
