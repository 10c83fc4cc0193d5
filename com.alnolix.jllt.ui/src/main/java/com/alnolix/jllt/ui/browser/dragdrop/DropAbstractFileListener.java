package com.alnolix.jllt.ui.browser.dragdrop;

import com.alnolix.jllt.file.core.dao.AbstractFile;
import com.alnolix.jllt.transfer.core.manager.TransferManager;
import com.alnolix.jllt.ui.Messages;

import java.util.Set;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.jface.viewers.ViewerDropAdapter;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.TransferData;

/**
 * Drop target of a browser or editor viewer: a copy or a move hands the drag sources to the
 * TransferManager of this viewer's device, towards the folder under the cursor (the folder of the
 * file under the cursor, or the folder the browser shows). A link drop only references the files, so
 * subclasses handle it alone.
 */
public class DropAbstractFileListener extends ViewerDropAdapter {

	private static Logger logger = LogManager.getLogger(DropAbstractFileListener.class);

	private final String deviceName;

	/**
	 * Constructor
	 * 
	 * @param viewer the viewer the files are dropped on
	 * @param deviceName the device name of the viewer, null for the local computer
	 */
	public DropAbstractFileListener(StructuredViewer viewer, String deviceName) {
		super(viewer);
		this.deviceName = deviceName;
	}

	@Override
	public void dragEnter(DropTargetEvent event) {
		// The operation is chosen before super runs, so super validates the drop against the
		// chosen operation.
		changeOperationForTransfer(event);
		super.dragEnter(event);
	}

	@Override
	public void dragOperationChanged(DropTargetEvent event) {
		changeOperationForTransfer(event);
		super.dragOperationChanged(event);
	}

	/**
	 * Choose the operation of the drop: a copy unless the user asked for a move.
	 * 
	 * @param event the drop event
	 */
	protected void changeOperationForTransfer(DropTargetEvent event) {
		// Any operation other than a move becomes a copy when the source allows copying. Otherwise
		// event.detail is left unchanged.
		if (event.detail != DND.DROP_MOVE && (event.operations & DND.DROP_COPY) != 0) {
			event.detail = DND.DROP_COPY;
		}
	}

	@Override
	public boolean validateDrop(Object target, int operation, TransferData transferType) {
		// The sources are read from the manager of the device the drag started on; a null device
		// name is the local computer.
		Set<AbstractFile> dragSources = TransferManager.getInstance(DragAbstractFileListener.getDragDeviceName())
				.getDragSources();
		// A link needs no destination folder, but a copy or a move is refused when getDestination
		// finds none.
		return AbstractFileTransfer.getInstance().isSupportedType(transferType) && dragSources != null
				&& !dragSources.isEmpty() && (operation == DND.DROP_LINK || getDestination(target) != null);
	}

	@Override
	public boolean performDrop(Object data) {
		// A link is accepted here without any transfer.
		if (getCurrentOperation() == DND.DROP_LINK) {
			return true;
		}
		AbstractFile destination = getDestination(getCurrentTarget());
		String dragDeviceName = DragAbstractFileListener.getDragDeviceName();
		try {
			// the transfers are the terminal's: the drop side's, or the drag side's for a drop on the computer
			TransferManager.getInstance(deviceName != null ? deviceName : dragDeviceName).dropToDestination(dragDeviceName,
					deviceName, destination, getCurrentOperation() == DND.DROP_MOVE);
			return true;
		} catch (RuntimeException e) {
			logger.error(Messages.FileBrowser_DragDrop_Error_UnablePerformCopy, e);
			MessageDialog.openError(getViewer().getControl().getShell(),
					Messages.FileBrowser_DragDrop_Error_UnablePerformCopy, e.getLocalizedMessage());
			return false;
		}
	}

	/**
	 * The folder a drop on the target goes to
	 * 
	 * @param target the element under the cursor, or null
	 * @return the folder, or null when there is none
	 */
	private AbstractFile getDestination(Object target) {
		// With no target, the folder the browser shows is used. A file target is replaced by its
		// parent.
		Object destination = target;
		if (destination == null) {
			destination = TransferManager.getInstance(deviceName).getDestination();
		} else if (destination instanceof AbstractFile && !((AbstractFile) destination).isDirectory()) {
			destination = ((AbstractFile) destination).getParentFile();
		}
		// Anything that is not a directory at this point gives null: a container, an element that
		// is not a file, or a missing parent.
		if (destination instanceof AbstractFile && ((AbstractFile) destination).isDirectory()) {
			return (AbstractFile) destination;
		}
		return null;
	}
}
