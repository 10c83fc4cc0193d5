/*
 * Adds each selected file to the favorites of the active local browser view. It acts only when the
 * active part is a LocalBrowserView and the selection is structured; otherwise it returns null and
 * does nothing. Each file's pathname is passed to the view's addToFavorite. A summary line of the
 * count and pathnames is built as the files are added and is written only when debug logging is
 * on.
 */
package com.alnolix.jllt.ui.command.handler;

import com.alnolix.jllt.file.core.dao.AbstractFile;
import com.alnolix.jllt.ui.view.localbrowser.LocalBrowserView;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.handlers.HandlerUtil;

public class AddToFavoritesCommand extends AbstractHandler {

	public static final String ID = AddToFavoritesCommand.class.getName();
	private static Logger logger = LogManager.getLogger(AddToFavoritesCommand.class);

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {

		// For this action, we need a local browser.
		IWorkbenchPart part = HandlerUtil.getActivePart(event);
		if ((part != null) && (part instanceof LocalBrowserView)) {

			ISelection selection = HandlerUtil.getCurrentSelection(event);
			if (!(selection instanceof IStructuredSelection)) {
				return null;
			}

			LocalBrowserView view = (LocalBrowserView) part;
			Object[] files = ((IStructuredSelection) selection).toArray();
			final StringBuilder log = new StringBuilder();
			log.append("Files to add in favorites #");
			log.append(files.length);
			log.append("= ");

			// Files are added one by one in selection order, so a non-AbstractFile element throws
			// ClassCastException partway, after the earlier files were already added.
			for (Object fileObj : files) {
				AbstractFile file = (AbstractFile) fileObj;
				log.append(file.getPathname()).append(", ");
				view.addToFavorite(file.getPathname());
			}

			if (logger.isDebugEnabled()) {
				logger.debug(log);
			}
		}

		return null;
	}
}
