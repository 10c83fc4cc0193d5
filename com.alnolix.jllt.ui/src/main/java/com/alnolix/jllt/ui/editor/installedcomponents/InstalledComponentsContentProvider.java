/*
 * Supplies the table with the array of installed components last given as viewer input.
 */
package com.alnolix.jllt.ui.editor.installedcomponents;

import com.alnolix.jllt.systeminfo.core.terminal.installed.InstalledLegacyComponent;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;

/**
 * Installed packages content provider
 * 
 */
class InstalledComponentsContentProvider implements IStructuredContentProvider {

    private static Logger logger = LogManager.getLogger(InstalledComponentsContentProvider.class);

    /**
     * Table viewer
     */
    private final TableViewer treeViewer;

    /**
     * Device name
     */
    private final String deviceName;

    private InstalledLegacyComponent[] installedComponentsArray;

    /**
     * @param viewer
     *            the table viewer
     * @param deviceName
     *            the device name
     */
    protected InstalledComponentsContentProvider(TableViewer viewer, String deviceName) {
        this.treeViewer = viewer;
        this.deviceName = deviceName;
    }

    @Override
    public void dispose() {
        // Ignored
    }

    @Override
    public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
        // A null or differently typed input is ignored, so the previously set array stays
        // displayed.
        if (!(newInput instanceof InstalledLegacyComponent[])) {
            // Not managed because no input
            return;
        }
        installedComponentsArray = (InstalledLegacyComponent[])newInput;
    }

    @Override
    public Object[] getElements(Object parent) {
        // Returns null until a component array has been set; the stored array is handed back as
        // is, not copied.
        return installedComponentsArray;
    }
}
