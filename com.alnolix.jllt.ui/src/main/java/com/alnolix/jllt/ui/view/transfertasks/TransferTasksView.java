/*
 * Shows one device's transfer queue as a table and keeps the most recently started or finished
 * task scrolled into view. createPartControl looks up the TransferManager for whatever deviceName
 * holds at that moment. It then builds the viewer with a label provider, columns from PARAMETERS,
 * and a content provider that listens to the manager itself and updates the rows. The view also
 * registers as a listener, but only progress events do anything here, and each relevant one
 * schedules a UIJob to reveal the task. The clean-done action from TransferTasksHelper goes into
 * both the toolbar and the view menu, and dispose unregisters the view from the manager that
 * createPartControl stored.
 */
package com.alnolix.jllt.ui.view.transfertasks;

import com.alnolix.jllt.core.util.formatter.IntegerFormat;
import com.alnolix.jllt.core.util.formatter.StringFormat;
import com.alnolix.jllt.core.util.formatter.custom.TransferDirectionFormat;
import com.alnolix.jllt.transfer.core.event.ITransferTaskListener;
import com.alnolix.jllt.transfer.core.event.TransferTaskAddedEvent;
import com.alnolix.jllt.transfer.core.event.TransferTaskChangedEvent;
import com.alnolix.jllt.transfer.core.event.TransferTaskClearedEvent;
import com.alnolix.jllt.transfer.core.event.TransferTaskProgressEvent;
import com.alnolix.jllt.transfer.core.event.TransferTaskRemovedEvent;
import com.alnolix.jllt.transfer.core.manager.TransferManager;
import com.alnolix.jllt.ui.Messages;
import com.alnolix.jllt.ui.common.ColumnParameters;
import com.alnolix.jllt.ui.view.transfertasks.common.ProgressLabelProvider;
import com.alnolix.jllt.ui.view.transfertasks.common.TransferTasksContentProvider;
import com.alnolix.jllt.ui.view.transfertasks.common.TransferTasksHelper;
import com.alnolix.jllt.ui.view.transfertasks.common.TransferTasksLabelProvider;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.ColumnViewerToolTipSupport;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.window.ToolTip;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.part.ViewPart;
import org.eclipse.ui.progress.UIJob;

public class TransferTasksView extends ViewPart implements ITransferTaskListener {

	public static final String ID = TransferTasksView.class.getName();

	private String deviceName;
	private TransferManager transferManager;
	private TableViewer transferTaskListViewer;
	private IActionBars bars;

	private Action cleanDoneTransferTasksAction;

	/**
	 * Five property names whose order fixes the column indices, so PARAMETERS, COLUMN_PROGRESSION
	 * and the index constants used by TransferTasksLabelProvider all depend on it.
	 */
	static final String COL_PROPERTY[] = TransferTasksHelper.COLUMNS_PROPERTY_WITH_DEVICE;
	/**
	 * Index of the last of the five columns; initTable gives only this column an owner-drawn
	 * provider.
	 */
	static final int COLUMN_PROGRESSION = 4;

	/**
	 * One entry per column in table order: the property read by the label provider, the header,
	 * the formatter, the width in pixels, the alignment, and two flags that initTable passes to
	 * setResizable and setMoveable.
	 */
	private static final ColumnParameters PARAMETERS[] = {
		new ColumnParameters(COL_PROPERTY[0], Messages.TransferTasksView_Header_LocalFile, new StringFormat(), 200, SWT.LEFT,
				true, true),
		new ColumnParameters(COL_PROPERTY[1], TransferTasksHelper.HEADER_DIRECTION_LABEL, new TransferDirectionFormat(), 19,
				SWT.LEFT, true, true),
		new ColumnParameters(COL_PROPERTY[2], Messages.TransferTasksView_Header_TerminalFile, new StringFormat(), 200, SWT.LEFT,
				true, true),
		new ColumnParameters(COL_PROPERTY[3], Messages.TransferTasksView_Header_Device, new StringFormat(), 70, SWT.LEFT,
				true, true),
		new ColumnParameters(COL_PROPERTY[COLUMN_PROGRESSION], Messages.TransferTasksView_Header_Progress, new IntegerFormat("0"), 300, SWT.LEFT, true, true), //$NON-NLS-1$
	};

	@Override
	public void createPartControl(Composite parent) {

		// layout
		parent.setLayout(new FillLayout());

		// The listener registration and dispose both depend on this manager instance, so the
		// lookup comes first.
		transferManager = TransferManager.getInstance(deviceName);
		transferManager.addTransferTaskListener(this);
		
		int style = SWT.FULL_SELECTION;
		
		transferTaskListViewer = new TableViewer(parent, style);
		// Set before initTable so that columns created without their own provider are labelled by
		// this ITableLabelProvider.
		transferTaskListViewer.setLabelProvider(new TransferTasksLabelProvider(PARAMETERS));
		initTable(transferTaskListViewer);
		
		// content provider
		transferTaskListViewer.setContentProvider(new TransferTasksContentProvider(transferTaskListViewer, transferManager));
		// The content provider must already be set, because setInput makes the viewer call
		// getElements; the input value itself is ignored there.
		transferTaskListViewer.setInput(transferManager.getTasks());
		
		// Needed for the progress column's getToolTipText to be shown; RECREATE builds a fresh
		// tooltip for each cell.
		ColumnViewerToolTipSupport.enableFor(transferTaskListViewer, ToolTip.RECREATE);
		
		contributeToActionBar();
	}

	private void initTable(TableViewer tableViewer) {

		Table table = tableViewer.getTable();
		table.setHeaderVisible(true);

		for (int colIndex = 0; colIndex < PARAMETERS.length; colIndex++) {
			ColumnParameters parameters = PARAMETERS[colIndex];
			TableColumn column;

			// Only the progress column goes through TableViewerColumn, which gives it
			// ProgressLabelProvider; plain TableColumns fall back to the viewer's label provider.
			if (colIndex == COLUMN_PROGRESSION) {
				TableViewerColumn progressColumn = new TableViewerColumn(tableViewer, SWT.CENTER);
				progressColumn.setLabelProvider(new ProgressLabelProvider());
				column = progressColumn.getColumn();
			} else {
				column = new TableColumn(table, SWT.LEFT);
			}

			column.setText(parameters.getColumnLabel());
			column.setWidth(parameters.getColumnWidth());
			// Overrides the style passed at construction, so the progress column ends up with the
			// alignment from PARAMETERS (left) rather than SWT.CENTER.
			column.setAlignment(parameters.getColumnAlignment());
			column.setResizable(parameters.isColumnResizable());
			column.setMoveable(parameters.isColumnMovable());
		}
	}

	@Override
	public void setFocus() {
		transferTaskListViewer.getTable().setFocus();
	}

	private void contributeToActionBar() {
		bars = getViewSite().getActionBars();
		cleanDoneTransferTasksAction = TransferTasksHelper.createActionCleanDoneTransferTasks(transferTaskListViewer, deviceName);
		bars.getToolBarManager().add(cleanDoneTransferTasksAction);
		bars.getMenuManager().add(cleanDoneTransferTasksAction);
	}

	/**
	 * Row additions, removals and changes are applied by TransferTasksContentProvider; the view
	 * reacts to progress only.
	 */
	public void transferTaskAdded(TransferTaskAddedEvent event) {}
	public void transferTaskRemoved(TransferTaskRemovedEvent event) {	}
	public void transferTasksListCleared(TransferTaskClearedEvent event) {}
	public void transferTaskChanged(TransferTaskChangedEvent event) {}

	public void transferTaskProgressed(final TransferTaskProgressEvent event) {

		// reveal the last task that is being transfered or finished
		if (event.isHasJustBegun() || event.isHasJustFinished()) {
			// The event may arrive outside the UI thread, so the viewer is touched only inside
			// this UIJob.
			UIJob revealTransferTaskJob = new UIJob(Messages.Job_RevealTransferTasks) {

				@Override
				public IStatus runInUIThread(IProgressMonitor monitor) {

					// The view can close between scheduling and running, and touching a disposed
					// table would throw.
					if (transferTaskListViewer.getTable().isDisposed()) {
						return Status.CANCEL_STATUS;
					}

					transferTaskListViewer.reveal(event.getTransferTask());

					return Status.OK_STATUS;
				}
			};
			revealTransferTaskJob.schedule();
		}
	}

	@Override
	public void dispose() {
		// Balances the addTransferTaskListener call made in createPartControl.
		transferManager.removeTransferTaskListener(this);
		super.dispose();
	}
}
