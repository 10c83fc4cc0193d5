/*
 * Holds the installed-package array last set as the viewer input and returns it as the viewer's
 * rows. Any other kind of input is ignored.
 */
package com.alnolix.jllt.ui.editor.installedpackages;

import com.alnolix.jllt.systeminfo.core.terminal.installed.InstalledTetraPackage;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;

/**
 * Base content provider
 * 
 * 
 */
class InstalledPackagesContentProvider implements IStructuredContentProvider {
	/** Logger */
	private static Logger logger = LogManager.getLogger(InstalledPackagesContentProvider.class);

	/** Table viewer */
	private final TableViewer treeViewer;
	private final String deviceName;
	private InstalledTetraPackage[] installedPackagesArray;

	/**
	 * @param a_treeViewer
	 *            : the viewer which the content is provided to
	 */
	protected InstalledPackagesContentProvider(final TableViewer a_treeViewer, String deviceName) {
		this.treeViewer = a_treeViewer;
		this.deviceName = deviceName;
	}

	@Override
	public void inputChanged(final Viewer viewer, final Object oldInput, final Object newInput) {
		// When the input is not a package array, such as null, the previous array stays in place
		// and getElements keeps returning it.
		if (newInput instanceof InstalledTetraPackage[]) {
			installedPackagesArray = (InstalledTetraPackage[]) newInput;
		}
	}

	@Override
	public void dispose() {
		// Nothing to dispose
	}

	@Override
	public Object[] getElements(final Object element) {
		// Returns the stored array itself. It is null until an array input has arrived.
		return installedPackagesArray;
	}
}
