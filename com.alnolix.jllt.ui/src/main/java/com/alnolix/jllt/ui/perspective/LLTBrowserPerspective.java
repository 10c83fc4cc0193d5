/*
 * Builds the initial layout of the browser window: the editor area stays visible, the local
 * browser view stands on its left, and a folder below it holds the plugged terminals and transfer
 * tasks views as tabs. None of the three views can be closed.
 */
package com.alnolix.jllt.ui.perspective;

import com.alnolix.jllt.ui.view.localbrowser.LocalBrowserView;
import com.alnolix.jllt.ui.view.pluggedterminals.PluggedTerminalsView;
import com.alnolix.jllt.ui.view.transfertasks.TransferTasksView;

import org.eclipse.ui.IFolderLayout;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;

/**
 * {@link IPerspectiveFactory} implementation for JLLT browser window.
 * 
 */
public class LLTBrowserPerspective implements IPerspectiveFactory {
	/**
	 * The fully qualified class name serves as the perspective ID and also prefixes the folder ID
	 * below.
	 */
	public static final String ID = LLTBrowserPerspective.class.getName();

	@Override
	public void createInitialLayout(IPageLayout pLayout) {
		pLayout.setEditorAreaVisible(true);

		String editorAreaId = pLayout.getEditorArea();

		// Local browser view
		pLayout.addStandaloneView(LocalBrowserView.ID, true, IPageLayout.LEFT,0.50F, editorAreaId);

		// Folder with the plugged terminals and transfer tasks views
		IFolderLayout folder = pLayout.createFolder( new StringBuilder(ID).append(".TransferPluggedFolder").toString(), IPageLayout.BOTTOM,0.80F, editorAreaId);
		folder.addView(PluggedTerminalsView.ID);
		folder.addView(TransferTasksView.ID);

		// Views can't be closed
		pLayout.getViewLayout(LocalBrowserView.ID).setCloseable(false);
		// getViewLayout looks views up by the IDs used when they were added, so each ID here must
		// match a view placed above.
		pLayout.getViewLayout(PluggedTerminalsView.ID).setCloseable(false);
		pLayout.getViewLayout(TransferTasksView.ID).setCloseable(false);
	}
}
