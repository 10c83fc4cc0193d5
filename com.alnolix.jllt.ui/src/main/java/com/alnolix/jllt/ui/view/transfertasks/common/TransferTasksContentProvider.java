/*
 * Supplies the manager's tasks to the table and keeps the rows in step with later changes. The
 * provider subscribes to the manager as soon as it is constructed. Each listener callback forwards
 * its event to a UIJob from TransferTaskJobFactory, so every widget change happens on the UI
 * thread, and dispose ends the subscription.
 */
package com.alnolix.jllt.ui.view.transfertasks.common;

import com.alnolix.jllt.transfer.core.event.ITransferTaskListener;
import com.alnolix.jllt.transfer.core.event.TransferTaskAddedEvent;
import com.alnolix.jllt.transfer.core.event.TransferTaskChangedEvent;
import com.alnolix.jllt.transfer.core.event.TransferTaskClearedEvent;
import com.alnolix.jllt.transfer.core.event.TransferTaskProgressEvent;
import com.alnolix.jllt.transfer.core.event.TransferTaskRemovedEvent;
import com.alnolix.jllt.transfer.core.manager.TransferManager;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;

public class TransferTasksContentProvider implements IStructuredContentProvider, ITransferTaskListener {

	private final TransferManager transferManager;
	private TableViewer tableViewer;

	public TransferTasksContentProvider(TableViewer tableViewer, TransferManager transferManager) {
		this.tableViewer = tableViewer;
		this.transferManager = transferManager;
		// Registering here rather than in inputChanged means events arrive from construction
		// onward, even before setInput.
		this.transferManager.addTransferTaskListener(this);
	}

	@Override
	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		// Keeps the job target in line with whichever viewer the provider is attached to.
		tableViewer = (TableViewer) viewer;
	}

	public Object[] getElements(Object inputElement) {
		// The input argument is ignored; the rows come from the manager's current task list at the
		// time of the call.
		return transferManager.getTasks().toArray();
	}

	@Override
	public void transferTaskAdded(TransferTaskAddedEvent event) {
		// Every callback below follows this pattern, and the job decides between add, update,
		// remove and clear from the event class.
		TransferTaskJobFactory.TransferTaskJob transferTaskJob = TransferTaskJobFactory.newTransferTaskJob(tableViewer, event);
		transferTaskJob.schedule();
	}

	@Override
	public void transferTaskChanged(TransferTaskChangedEvent event) {
		TransferTaskJobFactory.TransferTaskJob transferTaskJob = TransferTaskJobFactory.newTransferTaskJob(tableViewer, event);
		transferTaskJob.schedule();
	}

	@Override
	public void transferTaskProgressed(TransferTaskProgressEvent event) {
		TransferTaskJobFactory.TransferTaskJob transferTaskJob = TransferTaskJobFactory.newTransferTaskJob(tableViewer, event);
		transferTaskJob.schedule();
	}

	@Override
	public void transferTaskRemoved(TransferTaskRemovedEvent event) {
		TransferTaskJobFactory.TransferTaskJob transferTaskJob = TransferTaskJobFactory.newTransferTaskJob(tableViewer, event);
		transferTaskJob.schedule();
	}

	@Override
	public void transferTasksListCleared(TransferTaskClearedEvent event) {
		TransferTaskJobFactory.TransferTaskJob transferTaskJob = TransferTaskJobFactory.newTransferTaskJob(tableViewer, event);
		transferTaskJob.schedule();
	}

	@Override
	public void dispose() {
		// Without this call the manager would keep calling into the provider of a disposed viewer.
		transferManager.removeTransferTaskListener(this);
	}
}
