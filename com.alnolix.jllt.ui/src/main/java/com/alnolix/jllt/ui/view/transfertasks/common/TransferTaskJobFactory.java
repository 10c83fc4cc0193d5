/*
 * Turns a transfer task event into a UIJob that applies the matching change to a TableViewer on
 * the UI thread. The content provider creates one job per event through newTransferTaskJob and
 * schedules it, and the job picks the viewer operation from the event's runtime class.
 */
package com.alnolix.jllt.ui.view.transfertasks.common;

import com.alnolix.jllt.transfer.core.event.TransferTaskAddedEvent;
import com.alnolix.jllt.transfer.core.event.TransferTaskChangedEvent;
import com.alnolix.jllt.transfer.core.event.TransferTaskClearedEvent;
import com.alnolix.jllt.transfer.core.event.TransferTaskEvent;
import com.alnolix.jllt.transfer.core.event.TransferTaskProgressEvent;
import com.alnolix.jllt.transfer.core.event.TransferTaskRemovedEvent;
import com.alnolix.jllt.transfer.core.manager.TransferTask;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.ui.progress.UIJob;

public class TransferTaskJobFactory {

	static class TransferTaskJob extends UIJob {

		
		private final TableViewer tableViewer;
		private final TransferTaskEvent transferEvent;

		private TransferTaskJob(final TableViewer viewer, final TransferTaskEvent transferEvent) {

			// The same job name is used for every event type.
			super("Adding a transfer task");

			tableViewer = viewer;
			this.transferEvent = transferEvent;
		}
		
		@Override
		public IStatus runInUIThread(IProgressMonitor monitor) {

			// Jobs can still be queued after the view has closed; they then stop without touching
			// the widget.
			if (tableViewer.getControl().isDisposed()) {
				return Status.CANCEL_STATUS;
			}

			final TransferTask task = transferEvent.getTransferTask();
			if(transferEvent instanceof TransferTaskAddedEvent) { 
				tableViewer.add(task);
			} else 	if(transferEvent instanceof TransferTaskProgressEvent) {
				// A null property list makes the viewer relabel every column of the row.
				tableViewer.update(task, null);
			} else 	if(transferEvent instanceof TransferTaskChangedEvent) {
				tableViewer.update(task, null);
			} else 	if(transferEvent instanceof TransferTaskRemovedEvent) {
				tableViewer.remove(task);
			} else 	if(transferEvent instanceof TransferTaskClearedEvent) {
				// Any other event type matches no branch, and the job still reports OK.
				tableViewer.getTable().removeAll();
			}
			
			return Status.OK_STATUS;
		}
	}
	
	public static TransferTaskJob newTransferTaskJob(TableViewer viewer, TransferTaskEvent transferEvent) {
		TransferTaskJob transferTaskJob = new TransferTaskJob(viewer, transferEvent);
		return transferTaskJob;
	}
}
