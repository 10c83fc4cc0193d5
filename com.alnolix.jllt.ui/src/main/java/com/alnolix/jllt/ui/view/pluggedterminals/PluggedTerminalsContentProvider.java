/*
 * Keeps a TableViewer in step with the device list by listening to DeviceManager events and
 * turning each one into a UIJob that adds, updates or removes a row on the UI thread. getElements
 * always returns an empty array, so rows appear only through deviceAdded, which inputChanged
 * replays for each device already in DeviceManager.getList(). All jobs share the tableViewer field
 * and recheck it, and the control's disposal, when they run. This matters because dispose may
 * clear the field and unregister the listener between scheduling and execution.
 */
package com.alnolix.jllt.ui.view.pluggedterminals;

import com.alnolix.jllt.core.device.Device;
import com.alnolix.jllt.core.device.DeviceManager;
import com.alnolix.jllt.core.device.event.DeviceAddedEvent;
import com.alnolix.jllt.core.device.event.DeviceDescriptionChangeEvent;
import com.alnolix.jllt.core.device.event.DeviceRemovedEvent;
import com.alnolix.jllt.core.device.event.DeviceStateChangedEvent;
import com.alnolix.jllt.core.device.event.IDeviceListener;
import com.alnolix.jllt.ui.Messages;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.progress.UIJob;

/**
 * Content provider for the DeviceListViewer.
 * 
 * 
 */
public class PluggedTerminalsContentProvider implements IStructuredContentProvider,
        IDeviceListener {

	private static Logger logger = LogManager.getLogger(PluggedTerminalsContentProvider.class);

    /**
     * Set by inputChanged and cleared by dispose; while it is null, device events schedule no
     * jobs.
     */
    private TableViewer tableViewer;

    /**
     * Holds only the most recently scheduled refresh job, which is the only one dispose can
     * cancel.
     */
    private DeviceListViewerRefreshJob refreshTableViewerJob;


    public PluggedTerminalsContentProvider() {
    	// The listener is live from construction, but events arriving before inputChanged are
    	// dropped because tableViewer is still null; those devices are picked up by the replay in
    	// inputChanged.
    	DeviceManager.addDeviceListener(this);
    }

    /**
     * Refreshes one device's row; the run check uses the outer tableViewer field rather than its
     * own viewer, so a job that runs after dispose returns CANCEL_STATUS.
     */
    class DeviceListViewerRefreshJob extends UIJob {
        private final TableViewer viewer;
        private final Device device;

        public DeviceListViewerRefreshJob(TableViewer viewer, Device device) {
            super("Refreshing devices list");
            this.viewer = viewer;
            this.device = device;
        }

        public IStatus runInUIThread(IProgressMonitor monitor) {
            if (tableViewer == null)
                return Status.CANCEL_STATUS;

            Control control = tableViewer.getControl();
            if (control != null && !control.isDisposed()) {
                // Null properties make the viewer redraw the entire row, so both the label text
                // and the state icon are updated.
                viewer.update(device, null);
                if (logger.isDebugEnabled())
                	logger.debug("PluggedTerminalsContentProvider.deviceStateChanged");
                return Status.OK_STATUS;
            }
            return Status.CANCEL_STATUS;
        }
    }

    public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
        if (logger.isDebugEnabled())
        	logger.debug("PluggedTerminalsContentProvider.inputChanged");

        // The cast requires a TableViewer; any other viewer type throws ClassCastException here.
        tableViewer = (TableViewer) viewer;
        // the devices plugged before this provider got its viewer
        for (Device device : DeviceManager.getList()) {
            // Each replayed device gets its own add job. If inputChanged runs again, the duplicate
            // check inside that job keeps rows from being doubled.
            deviceAdded(new DeviceAddedEvent(device));
        }
    }

    public Object[] getElements(Object input) {
        // Always empty, so setInput adds no rows; the table holds only what the add and remove
        // jobs put in or take out.
        return new Device[0];
    }

    public void deviceAdded(DeviceAddedEvent event) {
        if (logger.isDebugEnabled())
        	logger.debug("PluggedTerminalsContentProvider.deviceAdded");

        if (tableViewer != null) {
            // Declared final so that the anonymous job can capture it.
            final Device device = event.getDevice();
            
            UIJob addedJob = new UIJob(Messages.Job_DeviceAdded) {
                public IStatus runInUIThread(IProgressMonitor monitor) {
                    if (tableViewer == null)
                        return Status.CANCEL_STATUS;

                    Control control = tableViewer.getControl();
                    // a device plugged early may be both replayed by inputChanged and announced by its event
                    if (control != null && !control.isDisposed() && tableViewer.testFindItem(device) == null) {
                        tableViewer.add(device);
                        return Status.OK_STATUS;
                    }
                    return Status.CANCEL_STATUS;
                }
            };
            // Scheduling moves the add onto the UI thread, so the event may arrive on any thread.
            addedJob.schedule();
        }
    }



    public void deviceStateChanged(DeviceStateChangedEvent event) {
        if (logger.isDebugEnabled())
        	logger.debug("PluggedTerminalsContentProvider.deviceStateChanged()");

        if (tableViewer != null) {
            Device device = event.getDevice();
            
            // Each event builds a new job and overwrites the field, so an earlier pending refresh
            // can no longer be cancelled by dispose.
            refreshTableViewerJob = new DeviceListViewerRefreshJob(tableViewer, device);
            refreshTableViewerJob.schedule();
        }
    }
    
    /**
     * Follows the same refresh path as a state change, so new description text reaches the row.
     */
    public void deviceDescriptionChange(DeviceDescriptionChangeEvent event) {
        if (tableViewer != null) {
            Device device = event.getDevice();
            
            refreshTableViewerJob = new DeviceListViewerRefreshJob(tableViewer, device);
            refreshTableViewerJob.schedule();
        }
    }

    public void deviceRemoved(DeviceRemovedEvent event) {
        if (logger.isDebugEnabled())
        	logger.debug("PluggedTerminalsContentProvider.deviceRemoved");

        if (tableViewer != null) {
            final Device device = event.getDevice();
            
            UIJob removedJob = new UIJob(Messages.Job_RemoveDevice) {
                public IStatus runInUIThread(IProgressMonitor monitor) {
                    if (tableViewer == null)
                        return Status.CANCEL_STATUS;

                    Control control = tableViewer.getControl();
                    if (control != null && !control.isDisposed()) {
                        // Unlike the add job, there is no presence check before removing.
                        tableViewer.remove(device);
                        return Status.OK_STATUS;
                    }
                    return Status.CANCEL_STATUS;
                }
            };

            removedJob.schedule();
        }
    }

    public void dispose() {
        if (refreshTableViewerJob != null) {
            // Cancelling stops the latest refresh if it has not run yet; other pending jobs are
            // stopped by the null viewer check.
            refreshTableViewerJob.cancel();
            refreshTableViewerJob = null;
        }

        // Removing the listener before clearing the viewer means no new events arrive; jobs
        // already scheduled see null and return CANCEL_STATUS.
        DeviceManager.removeDeviceListener(this);
        tableViewer = null;
    }
}
