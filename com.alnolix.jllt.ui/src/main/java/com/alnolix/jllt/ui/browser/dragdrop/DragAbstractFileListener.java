package com.alnolix.jllt.ui.browser.dragdrop;

import com.alnolix.jllt.file.core.dao.AbstractFile;
import com.alnolix.jllt.transfer.core.manager.TransferManager;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.swt.dnd.DragSourceAdapter;
import org.eclipse.swt.dnd.DragSourceEvent;

/**
 * Drag source of a browser or editor viewer: the selected files become the drag sources of the
 * TransferManager of the viewer's device.
 */
public class DragAbstractFileListener extends DragSourceAdapter {

	private static Logger logger = LogManager.getLogger(DragAbstractFileListener.class);

	/** Device of the drag in progress (null for the local computer) */
	private static String dragDeviceName;

	private final StructuredViewer viewer;

	private final String deviceName;

	/**
	 * Constructor
	 * 
	 * @param viewer the viewer the files are dragged from
	 * @param deviceName the device name of the viewer, null for the local computer
	 */
	public DragAbstractFileListener(StructuredViewer viewer, String deviceName) {
		this.viewer = viewer;
		this.deviceName = deviceName;
	}

	/**
	 * Get the device of the drag in progress
	 * 
	 * @return the device name, null for the local computer
	 */
	public static String getDragDeviceName() {
		return dragDeviceName;
	}

	@Override
	public void dragStart(DragSourceEvent event) {
		List<AbstractFile> files = new ArrayList<>();
		for (Object element : ((IStructuredSelection) viewer.getSelection()).toList()) {
			if (element instanceof AbstractFile) {
				files.add((AbstractFile) element);
			}
		}
		// A selection with no AbstractFile cancels the drag, and the previous drag sources and
		// device stay as they were.
		event.doit = !files.isEmpty();
		if (event.doit) {
			// The sources go to the dragging device's manager. The device is kept in a static
			// field that every listener shares, so only the latest drag is tracked.
			TransferManager.getInstance(deviceName).setDragSources(files.toArray(new AbstractFile[files.size()]));
			dragDeviceName = deviceName;
			logger.debug("drag of " + files.size() + " file(s) from " + deviceName); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	@Override
	public void dragSetData(DragSourceEvent event) {
		if (AbstractFileTransfer.getInstance().isSupportedType(event.dataType)) {
			// The drop side reads the device from getDragDeviceName, not from this data.
			event.data = deviceName == null ? "-" : deviceName; //$NON-NLS-1$
		}
	}
}
