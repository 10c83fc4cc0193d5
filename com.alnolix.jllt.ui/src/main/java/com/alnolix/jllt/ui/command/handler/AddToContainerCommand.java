/*
 * Handles a command on the current workbench selection. When the selection is structured and debug
 * logging is on, it writes one debug line with the selection count and the pathname of each
 * selected file. It returns null in every case and changes no state.
 */
package com.alnolix.jllt.ui.command.handler;

import com.alnolix.jllt.file.core.dao.AbstractFile;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.handlers.HandlerUtil;

public class AddToContainerCommand extends AbstractHandler {

	public static final String ID = AddToContainerCommand.class.getName();
	private static Logger logger = LogManager.getLogger(AddToContainerCommand.class);

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		ISelection selection = HandlerUtil.getCurrentSelection(event);

		if(!(selection instanceof IStructuredSelection)) {
			return null;
		}

		// Each element is cast to AbstractFile below, so a selection holding another type raises
		// ClassCastException, but only while debug logging is on.
		Object[] files = ((IStructuredSelection)selection).toArray();

		if(logger.isDebugEnabled()) {
			final StringBuilder log = new StringBuilder();
			log.append("Files to add to container #");
			log.append(files.length);
			log.append("= ");

			for(Object fileObj : files) {
				AbstractFile file = (AbstractFile)fileObj;
				log.append(file.getPathname()).append(", ");
			}

			logger.debug(log);
		}

		return null;
	}
}
