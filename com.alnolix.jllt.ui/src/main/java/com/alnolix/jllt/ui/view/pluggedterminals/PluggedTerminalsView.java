/*
 * Builds the view's device table. initTable creates one column per PARAMETERS entry, the content
 * provider adds rows from DeviceManager events, and the label provider fills cells from the same
 * PARAMETERS. Double-clicking a device opens its terminal browser editor and toggles its
 * connection through CommandManager. Selecting a device whose editor is already open schedules a
 * job that reopens that editor. A mouse listener swaps the state icon to its hover variant for the
 * row under the pointer and restores it when the pointer moves on. The closing setInput(null)
 * triggers the content provider's replay of devices that are already plugged in.
 */
package com.alnolix.jllt.ui.view.pluggedterminals;

import com.alnolix.jllt.core.device.Device;
import com.alnolix.jllt.core.teminalcommand.CommandManager;
import com.alnolix.jllt.core.util.formatter.BooleanFormat;
import com.alnolix.jllt.core.util.formatter.Format;
import com.alnolix.jllt.core.util.formatter.StringFormat;
import com.alnolix.jllt.core.util.formatter.custom.TeliumRangeFormat;
import com.alnolix.jllt.ui.Messages;
import com.alnolix.jllt.ui.editor.terminalbrowser.TerminalBrowserEditor;
import com.alnolix.jllt.ui.editor.terminalbrowser.TerminalBrowserEditorInput;
import com.alnolix.jllt.ui.common.ColumnParameters;
import com.alnolix.jllt.ui.common.IconProvider;
import com.alnolix.jllt.ui.common.UIUtil;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.MouseTrackListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.part.ViewPart;
import org.eclipse.ui.progress.UIJob;

/**
 * Display a list of connected devices.
 * 
 * @see com.alnolix.jllt.core.device.DeviceManager
 * 
 * 
 */
public class PluggedTerminalsView extends ViewPart {

	private static Logger logger = LogManager.getLogger(PluggedTerminalsView.class);

	/**
	 * The view identifier is the fully qualified class name.
	 */
	public static final String ID = PluggedTerminalsView.class.getName();

	/**
	 * Created in createPartControl; setFocus and the mouse listener both assume it already exists.
	 */
	private TableViewer deviceListViewer;

	/**
	 * Only the latest activation job is kept, and dispose cancels it.
	 */
	private DeviceEditorActivateJob deviceEditorActivateJob;

	/**
	 * Array order fixes both the column order and the indexes the label provider uses, so entry 0,
	 * "stateLabel", is also the column that gets the state image.
	 */
	private final static ColumnParameters[] PARAMETERS = {
        new ColumnParameters("stateLabel", Messages.PluggedTerminalsView_Header_ConnectedStatus, (Format) new StringFormat(), 27, SWT.LEFT, true, true), //$NON-NLS-1$
        new ColumnParameters("deviceLabel", Messages.PluggedTerminalsView_Header_Device, (Format) new StringFormat(), 80, SWT.LEFT, true, true), //$NON-NLS-1$
        new ColumnParameters("teliumRange", Messages.PluggedTerminalsView_Header_TeliumRange, (Format) new TeliumRangeFormat(), 90, SWT.LEFT, true, true), //$NON-NLS-1$
        new ColumnParameters("lastDeviceDescription", Messages.PluggedTerminalsView_Header_Description, (Format) new StringFormat(), 200, SWT.LEFT, true, true), //$NON-NLS-1$        
        new ColumnParameters("lastDeviceIdentifier", Messages.PluggedTerminalsView_Header_Identifier, (Format) new StringFormat(), 200, SWT.LEFT, true, true) //$NON-NLS-1$
    };

	/**
	 * Show the editor corresponding to the selected Device.
	 * 
	 * 
	 */
	class DeviceEditorActivateJob extends UIJob {
		/**
		 * The editor already open for the selected device.
		 */
		private final IEditorPart editor;

		public DeviceEditorActivateJob(IEditorPart editor) {
			super("Activates the corresponding device editor");
			this.editor = editor;
		}

		public IStatus runInUIThread(IProgressMonitor monitor) {
			try {
				// Opening again with the editor's own input and ID brings that open editor forward
				// rather than creating a second one.
				editor.getEditorSite().getPage().openEditor(editor.getEditorInput(), TerminalBrowserEditor.ID);
			} catch (PartInitException e) {
				logger.error(e);
			}
			// Returns OK even when opening fails; the failure is only logged.
			return Status.OK_STATUS;
		}
	}

	private class MouseEventListener implements MouseMoveListener, MouseTrackListener {

		/**
		 * The row currently showing the hover icon, or null when no row is.
		 */
		TableItem previousItem = null;

        /**
         * Assumes each item's data is a Device. Returns false only for a null item, so the caller
         * knows whether to remember the item.
         */
        private boolean setIconDeviceState(TableItem item, boolean isMouseOver) {
            if (item != null){
                Device device = (Device) item.getData();
                Image iconDeviceState = IconProvider.getIconByDeviceState(device.getState(), isMouseOver);
                item.setImage(iconDeviceState);
                return true;
            } else {
                return false;
            }
        }

		public void mouseMove(MouseEvent e) {
			// getItem returns null when the pointer is over no row, for example the empty area
			// below the last row.
			TableItem item = deviceListViewer.getTable().getItem(new Point(e.x, e.y));
			if (item != null) {
			    // Acts only when the row changes, so moving within one row does not reset the
			    // image on every event.
			    if (!item.equals(previousItem)) {
			        // The disposal check matters because removing a device disposes its item while
			        // it may still be stored here.
			        if (previousItem != null && !previousItem.isDisposed()){
			            setIconDeviceState(previousItem, false);
			        }
			        // previousItem is updated only after the hover icon has been set.
			        if (!item.isDisposed() &&  setIconDeviceState(item, true)){
			            previousItem = item;
			        }
			    }
			} else {
			    if (previousItem != null && !previousItem.isDisposed()){
			        setIconDeviceState(previousItem, false);
			        previousItem = null;
			    }
			}
		}

		public void mouseEnter(MouseEvent e) {
		}

		public void mouseExit(MouseEvent e) {
		    // Leaving the table restores the normal icon; otherwise the last hovered row would
		    // keep its hover image.
		    if (previousItem != null && !previousItem.isDisposed()){
		        setIconDeviceState(previousItem, false);
		        previousItem = null;
		    }
		}

		public void mouseHover(MouseEvent e) {
		}
	}


	/**
	 * Listen to mouse over the image state and change it depending of the device's state.
	 * 
	 */
	private final MouseEventListener mouseEventListener = new MouseEventListener();

	@Override
	public void createPartControl(Composite parent) {
		parent.setLayout(new FillLayout());
		// Multiple selection is allowed, but both handlers below act only on the first selected
		// element.
		deviceListViewer = new TableViewer(parent, SWT.FULL_SELECTION | SWT.MULTI);
		initTable(deviceListViewer);

		// The content provider registers for device events when it is created, before setInput
		// below supplies its viewer.
		deviceListViewer.setContentProvider(new PluggedTerminalsContentProvider());
		deviceListViewer.setLabelProvider(new PluggedTerminalsLabelProvider(PARAMETERS));

		deviceListViewer.addDoubleClickListener(new IDoubleClickListener() {
			public void doubleClick(DoubleClickEvent event) {
				 if (logger.isDebugEnabled())
					 logger.debug("Toggling the device connection...");
				 // The cast assumes the viewer always delivers a StructuredSelection.
				 final StructuredSelection selection = (StructuredSelection) event.getSelection();
				 Object selectedObject = selection.getFirstElement();
				 
				 if (selectedObject instanceof Device) {
					 final Device selectedDevice = (Device) selection.getFirstElement();
					 
					 TerminalBrowserEditorInput input = new TerminalBrowserEditorInput(selectedDevice);
	
					 IWorkbenchPage page = UIUtil.getActivePage();
					 // The editor is opened before the toggle; if opening fails, the error is
					 // logged and the toggle still runs.
					 try {page.openEditor(input, TerminalBrowserEditor.ID);} 
					 catch (PartInitException e) { logger.error(e); }
					 
					 // showWhile runs the toggle synchronously on the UI thread behind a busy
					 // cursor, so the UI waits until connect or disconnect returns.
					 BusyIndicator.showWhile(Display.getCurrent(), new Runnable() {
						 public void run() {
							 
							 // The state is read at run time: a connected device is disconnected,
							 // and any other device is told to connect.
							 if (selectedDevice.isConnected()){
								CommandManager.getInstance(selectedDevice.getName()).disconnect();
							 }else{
								CommandManager.getInstance(selectedDevice.getName()).connect();
							 }
						 }
					 });
				 }
			}
		});

		deviceListViewer.addSelectionChangedListener(new ISelectionChangedListener() {
			public void selectionChanged(SelectionChangedEvent event) {
				if (event.getSource() != null) {
					IWorkbenchPage page = UIUtil.getActivePage();
					StructuredSelection selection = (StructuredSelection) event.getSelection();
					Object selectedObject = selection.getFirstElement();
					
					if (selectedObject instanceof Device) {
						Device selectedDevice = (Device) selectedObject;
						
						// Looks for an open editor whose input matches a fresh input for this
						// device; null means none is open, and nothing is scheduled.
						IEditorPart editor = page.findEditor(new TerminalBrowserEditorInput(selectedDevice));
						if (editor != null) {
							// Activation is deferred to a UIJob rather than done inside the
							// selection callback.
							deviceEditorActivateJob = new DeviceEditorActivateJob(editor);
							deviceEditorActivateJob.schedule();
						}
					}
				}
			}
		});

		deviceListViewer.getControl().addMouseMoveListener(mouseEventListener);
		deviceListViewer.getControl().addMouseTrackListener(mouseEventListener);
		// Setting the input calls inputChanged on the content provider, which schedules add jobs
		// for devices already present; getElements contributes no rows itself.
		deviceListViewer.setInput(null);
	}

	protected void initTable(TableViewer tableViewer){
	    final Table table = tableViewer.getTable();
	    table.setHeaderVisible(true);
	    // Columns are created in PARAMETERS order, which must match the indexes the label provider
	    // reads.
	    for (int i=0;i<PARAMETERS.length;i++) {
	        ColumnParameters parameters = PARAMETERS[i];
	        TableColumn column ;
	        Object columnFormat = parameters.getColumnFormat();
	        // Only BooleanFormat columns get the checkbox editing support; every other column is a
	        // plain TableColumn with no editing.
	        if (columnFormat instanceof BooleanFormat) {
	            TableViewerColumn viewerColumn = new TableViewerColumn(tableViewer, SWT.LEFT);	     
	            column = viewerColumn.getColumn();
	            viewerColumn.setEditingSupport(new ConnectedCheckboxSupport(tableViewer));
	        } else {
	            column = new TableColumn(table, SWT.LEFT);
	        }
	        column.setText(parameters.getColumnLabel());
	        column.setWidth(parameters.getColumnWidth());
	        column.setAlignment(parameters.getColumnAlignment());
	        column.setResizable(parameters.isColumnResizable());
	        column.setMoveable(parameters.isColumnMovable());
	    }
	}

	@Override
	public void setFocus() {
		deviceListViewer.getTable().setFocus();
	}

	@Override
	public void dispose() {
		// Only the most recent activation job can be cancelled here; earlier ones have already
		// been replaced in the field.
		if (deviceEditorActivateJob != null)
			deviceEditorActivateJob.cancel();
		super.dispose();
	}
}
