package com.alnolix.jllt.ui.editor.terminalbrowser;

import com.alnolix.jllt.core.device.Device;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IPersistableElement;

/**
 * Input of the {@link TerminalBrowserEditor}: the terminal to browse. Two inputs of the same
 * terminal are equal, so a terminal has one browser.
 */
public class TerminalBrowserEditorInput implements IEditorInput {

	private final Device device;

	/**
	 * Constructor
	 * 
	 * @param device the terminal to browse
	 */
	public TerminalBrowserEditorInput(Device device) {
		this.device = device;
	}

	/**
	 * Get the terminal
	 * 
	 * @return the terminal
	 */
	public Device getDevice() {
		return device;
	}

	@Override
	public <T> T getAdapter(Class<T> adapter) {
		return null;
	}

	@Override
	public boolean exists() {
		// Returning false keeps this input out of the workbench's recently opened editors list.
		return false;
	}

	@Override
	public ImageDescriptor getImageDescriptor() {
		return null;
	}

	@Override
	public String getName() {
		return device.getDeviceLabel();
	}

	@Override
	public IPersistableElement getPersistable() {
		// No persistable element, so the browser is not reopened when the workbench restarts.
		return null;
	}

	@Override
	public String getToolTipText() {
		return device.toString();
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof TerminalBrowserEditorInput && device.equals(((TerminalBrowserEditorInput) obj).device);
	}

	@Override
	public int hashCode() {
		// Hashes the terminal alone, which matches equals(); change both together.
		return device.hashCode();
	}
}
