/*
 * Editing command that only inspects the current structured selection. When debug logging is on,
 * it logs the count and the pathname of each selected file. It returns null in every case without
 * changing anything.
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

public class EditCommand extends AbstractHandler {

	public static final String ID = EditCommand.class.getName();
	private static Logger logger = LogManager.getLogger(EditCommand.class);

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		ISelection selection = HandlerUtil.getCurrentSelection(event);

		if(!(selection instanceof IStructuredSelection)) {
			return null;
		}

		Object[] files = ((IStructuredSelection)selection).toArray();

		if(logger.isDebugEnabled()) {
			final StringBuilder log = new StringBuilder();
			log.append("Files to edit #");
			log.append(files.length);
			log.append("= ");

			// Each element is cast to AbstractFile, so another element type raises
			// ClassCastException only while debug logging is on.
			for(Object fileObj : files) {
				AbstractFile file = (AbstractFile)fileObj;
				log.append(file.getPathname()).append(", ");
			}

			logger.debug(log);
		}

		return null;
	}
}
