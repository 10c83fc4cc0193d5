package com.alnolix.jllt.ui.editor.propertiesviewer;

import com.alnolix.jllt.file.core.dao.AbstractFile;
import com.alnolix.jllt.file.core.teliumparser.ContentProperty;
import com.alnolix.jllt.ui.common.editor.IFileEditorInput;
import com.alnolix.jllt.ui.common.IconProvider;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.IPersistableElement;

/**
 * This class represents a properties viewer into Editor panel.
 * 
 * 
 */
public class PropertiesViewerEditorInput implements IFileEditorInput {
	// mandatory fields

	/** file descriptor */
	private final AbstractFile file;

	/** true when this input is attached to a new file */
	private boolean newFile;

	/** editor's icon */
	private final Image editorIcon;

	/** device name */
	private final String deviceName;
	/** device label */
	private final String deviceLabel;

	/** title of the editors panel */
	private final String title;

	// dependent fields

	/** file tree which actually was parsed */
	private final ContentProperty contentProperty;

	/** default expand Level */
	private int defaultExpandLevel = 3;

	/**
	 * Create an editor input for the given file; the title and the device name are taken from the file.
	 * 
	 * @param file
	 * @param contentProperty
	 * @param deviceLabel
	 */
	public PropertiesViewerEditorInput(final AbstractFile file, final ContentProperty contentProperty, String deviceLabel) {
		// mandatory fields
		this.file = file;
		// The file must not be null here. The device name and the title both come from it.
		this.deviceName = file.getDeviceName();
		this.deviceLabel = deviceLabel;
		this.title = file.getName();
		// dependent fields
		this.contentProperty = contentProperty;
		// The icon is chosen from the file rather than passed in.
		this.editorIcon = IconProvider.getIconByFile(file);
	}

	/**
	 * Create an editor input without file, using the given title and icon.
	 * 
	 * @param a_deviceName
	 * @param a_deviceLabel
	 * @param a_title
	 * @param a_contentProperty
	 * @param icon
	 */
	public PropertiesViewerEditorInput(final String a_deviceName, final String a_deviceLabel, final String a_title, final ContentProperty a_contentProperty, Image icon) {
		// mandatory fields
		this.file = null;
		// Inputs built without a file are told apart only by their name in equals.
		this.deviceName = a_deviceName;
		this.deviceLabel = a_deviceLabel;
		this.title = a_title;
		// dependent fields
		this.contentProperty = a_contentProperty;
		this.editorIcon = icon;
	}

	@Override
	public Object getAdapter(final Class a_adapter) {
		return null;
	}

	@Override
	public boolean exists() {
		// Returning false keeps this input out of the workbench list of recently opened editors.
		return false;
	}

	@Override
	public ImageDescriptor getImageDescriptor() {
		return null;
	}

	@Override
	public String getToolTipText() {
		// Gives an empty tooltip instead of null when there is no device name.
		return this.deviceName == null ? "" : this.deviceName; //$NON-NLS-1$
	}

	/**
	 * Title displayed as label in the editor.
	 */
	@Override
	public String getName() {
		// For example, title "a.cfg" with label "T1" gives "a.cfg - T1". Without a label, the name
		// is just the title.
		StringBuilder sb = new StringBuilder();
		sb.append(this.title);
		if (this.deviceLabel != null) {
			sb.append(" - ").append(deviceLabel);
		}
		return sb.toString();
	}

	/**
	 * @return the root
	 */
	public ContentProperty getContentProperty() {
		return this.contentProperty;
	}

	/**
	 * Icon displayed in the editor's tab.
	 * 
	 * @return the editor icon
	 */
	public Image getEditorIcon() {
		return this.editorIcon;
	}

	/**
	 * @return the expandLevel
	 */
	public int getDefaultExpandLevel() {
		// The expand level can change after creation and plays no part in equality.
		return this.defaultExpandLevel;
	}

	/**
	 * @param defaultExpandLevel
	 *            the defaultExpandLevel to set
	 */
	public void setDefaultExpandLevel(int defaultExpandLevel) {
		this.defaultExpandLevel = defaultExpandLevel;
	}

	/**
	 * @return the device
	 */
	public String getDeviceName() {
		return this.deviceName;
	}

	/**
	 * @return the device label
	 */
	public String getDeviceLabel() {
		return this.deviceLabel;
	}

	@Override
	public IPersistableElement getPersistable() {
		// Null means this input is not saved and restored across workbench sessions.
		return null;
	}

	@Override
	public String getEditorId() {
		return PropertiesViewerEditor.ID;
	}

	@Override
	public void setNewFile(boolean isNewFile) {
		this.newFile = isNewFile;
	}

	@Override
	public boolean isNewFile() {
		return newFile;
	}

	@Override
	public int hashCode() {
		final String name = getName();
		// getName never returns null, so the hash always comes from the name, in line with equals.
		return (name == null) ? super.hashCode() : name.hashCode();
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		final PropertiesViewerEditorInput other = (PropertiesViewerEditorInput) obj;
		// as title is use to generate the editor's title, it is needless to compare it
		if (!getName().equals(other.getName())) {
			return false;
		}
		if (file == null) {
			if (other.file != null) {
				return false;
			}
		} else if (!file.equals(other.file)) {
			return false;
		}
		return true;
	}

}
