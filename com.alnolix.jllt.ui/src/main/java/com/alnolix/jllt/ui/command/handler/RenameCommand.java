/*
 * Renames the single selected file through an input dialog filled in with its current name. The
 * selection must hold exactly one item, and files from the terminal browser are silently ignored.
 * The new name is checked live with LocalFileUtils.isValidFilename, and an unchanged name does
 * nothing. On success a rename event carrying the renamed file and a snapshot of its former state
 * is fired; on failure an ERROR entry is added to the device's actions history.
 */
package com.alnolix.jllt.ui.command.handler;

import com.alnolix.jllt.core.exception.LLTException;
import com.alnolix.jllt.file.core.dao.AbstractFile;
import com.alnolix.jllt.file.core.util.FileProvider;
import com.alnolix.jllt.file.core.util.LocalFileUtils;
import com.alnolix.jllt.transfer.core.actionshistory.ActionsHistory;
import com.alnolix.jllt.transfer.core.actionshistory.ActionsHistoryManager;
import com.alnolix.jllt.ui.Messages;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.ui.handlers.HandlerUtil;

public class RenameCommand extends AbstractHandler {

	public static final String ID = RenameCommand.class.getName();
	private static Logger logger = LogManager.getLogger(RenameCommand.class);

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		ISelection selection = HandlerUtil.getCurrentSelection(event);

		if(!(selection instanceof IStructuredSelection)) {
			return null;
		}

		Object[] files = ((IStructuredSelection)selection).toArray();

		int fileCount = files.length;
		// Any count other than one, including an empty selection, fails with error code 1 before
		// any dialog opens.
		if(fileCount != 1) {
			throw new LLTException(Messages.Dialog_Error_InvalidCountOfFileToRename, 1);
		}

		final AbstractFile file = (AbstractFile)files[0];

		if(file.getBrowserType() == FileProvider.FileBrowserType.TYPE_TERMINAL) {
			// Renaming on the terminal side is not allowed
			return null;
		}

		if(logger.isDebugEnabled()) {
			final StringBuilder log = new StringBuilder();
			log.append("File to rename #");
			log.append(files.length);
			log.append("= ");
			log.append(file.getPathname());

			logger.debug(log);
		}

		final String oldFilename = file.getName();

		final IInputValidator validator = new IInputValidator() {
			@Override
			public String isValid(String newText) {
				boolean isValid = LocalFileUtils.INSTANCE.isValidFilename(newText);
				if(!isValid) {
					return Messages.Dialog_Error_InvalidFilename;
				}

				return null;
			}
		};

		// Because the field starts with the old name, pressing OK without editing reaches the
		// equality check below and renames nothing.
		InputDialog inputDialog = new InputDialog(HandlerUtil.getActiveShell(event),
				Messages.Dialog_Title_Rename, Messages.Dialog_Message_PleaseInputTheNewFileName, oldFilename,
				validator) {
			@Override
			protected int getShellStyle() {
				return super.getShellStyle() | SWT.RESIZE;
			}
		};

		int dialogResult = inputDialog.open();

		if(dialogResult == Window.OK) {
			String newFilename = inputDialog.getValue();

			// The comparison is exact and case-sensitive, so changing only the letter case, for
			// example readme.txt to README.txt, still attempts a rename.
			if(!newFilename.equals(oldFilename)) {
				// The snapshot is built from the current pathname, browser type and device before
				// rename is called, so fireFileRenamed receives the pre-rename identity alongside
				// file.
				AbstractFile oldFile = FileProvider.createFile(file.getPathname(), file.getBrowserType(),
						file.getDeviceName());

				if(file.rename(newFilename)) {
					FileProvider.fireFileRenamed(file, oldFile);
				} else {
					String errorMessage = Messages.bind(Messages.Error_UnableToRename, file.getName());
					String deviceName = file.getDeviceName();

					ActionsHistory actionsHistory = new ActionsHistory(errorMessage, deviceName,
							ActionsHistoryManager.ActionEntrySeverity.ERROR);
					ActionsHistoryManager.getInstance(deviceName).addActionEntry(actionsHistory);
				}
			}
		}

		return null;
	}
}
