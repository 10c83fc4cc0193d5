/*
 * Holds the column property names, index constants and width constants shared by the transfer task
 * tables, and builds the toolbar action that drops finished tasks from a viewer. The action walks
 * the viewer's rows and removes each task that is done or fully progressed. It then asks the
 * device's TransferManager for the next transfer if any rows remain.
 */
package com.alnolix.jllt.ui.view.transfertasks.common;

import com.alnolix.jllt.transfer.core.manager.TransferManager;
import com.alnolix.jllt.transfer.core.manager.TransferTask;
import com.alnolix.jllt.ui.Messages;
import com.alnolix.jllt.ui.common.IconProvider;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.TableViewer;

public final class TransferTasksHelper {

	/**
	 * Property names for a table without a device column; the variant below inserts deviceLabel
	 * before progression.
	 */
	public static final String COLUMNS_PROPERTY[] = {
		"localPathname", //$NON-NLS-1$
		"direction", //$NON-NLS-1$
		"terminalPathname", //$NON-NLS-1$
		"progression" //$NON-NLS-1$
	};

	public static final String COLUMNS_PROPERTY_WITH_DEVICE[] = {
		"localPathname", //$NON-NLS-1$
		"direction", //$NON-NLS-1$
		"terminalPathname", //$NON-NLS-1$
		"deviceLabel", //$NON-NLS-1$
		"progression" //$NON-NLS-1$
	};

	// columns number
	public static final int COLUMN_LOCAL = 0;
	public static final int COLUMN_DIRECTION = 1;
	public static final int COLUMN_TERMINAL = 2;
	public static final int COLUMN_DEVICE = 3;
	public static final int COLUMN_PROGRESSION = 3;

	// columns widths
	public static final int WIDTH_LOCAL = 200;
	public static final int WIDTH_DIRECTION = 19;
	public static final int WIDTH_TERMINAL = 200;
	public static final int WIDTH_DEVICE = 70;
	public static final int WIDTH_PROGRESSION = 300;

	/**
	 * The direction header text is prefixed with a single space.
	 */
	public static final String HEADER_DIRECTION_LABEL = new StringBuilder(" ").append(Messages.TransferTasksView_Header_Direction).toString(); //$NON-NLS-1$


	
	
	public static Action createActionCleanDoneTransferTasks(final TableViewer transferTaskListViewer, final String deviceName) {

		Action cleanDoneTransferTasksAction = new Action(Messages.Toolbar_CleanDoneTransferTasksLabel, IAction.AS_PUSH_BUTTON) {
			@Override
			public void run() {

				boolean toClean = true;
				Object taskObj = null;
				int itemCount = transferTaskListViewer.getTable().getItemCount();
				int deletedCount = 0;

				// The bound shrinks and i steps back after each removal because the rows shift up:
				// with three rows and the first one done, the removal brings i back to 0 and the
				// bound down to 2.
				for (int i = 0; i < itemCount - deletedCount; i++) {

					taskObj = transferTaskListViewer.getElementAt(i);
					TransferTask task = (TransferTask) taskObj;

					// checking the transfer state and the progression
					toClean = (task.getState().getState() >= TransferTask.TransferState.DONE.getState()) || (task.getProgression().byteValue() == 100);

					if (toClean) {
						transferTaskListViewer.remove(taskObj);
						deletedCount++;
						i--;
					}
				}
				
				// after cleaning, starting to transfer the next file
				if(itemCount - deletedCount > 0) {
					TransferManager.getInstance(deviceName).nextTransferTask();
				}

			}
		};
		cleanDoneTransferTasksAction.setToolTipText(Messages.Toolbar_CleanDoneTransferTasksToolTip);
		cleanDoneTransferTasksAction.setImageDescriptor(IconProvider.CLEAN_DONE);
		cleanDoneTransferTasksAction.setDisabledImageDescriptor(IconProvider.CLEAN_DONE_DISABLED);
		return cleanDoneTransferTasksAction;
	}

}
