/*
 * Creates a new folder inside the selected directory, or beside the selected file, after asking
 * the user for its name. Exactly one item must be selected; a non-directory is replaced by its
 * parent, and inner files are refused. An InputDialog, checked live by
 * LocalFileUtils.isValidFilename, collects the name. The folder is then made through the parent
 * file's own utils on its device, and a null result from createFolder is recorded as an ERROR
 * entry in that device's actions history.
 */
package com.alnolix.jllt.ui.command.handler;

import com.alnolix.jllt.core.exception.LLTException;
import com.alnolix.jllt.file.core.dao.AbstractFile;
import com.alnolix.jllt.file.core.dao.IInnerFile;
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

public class CreateFolderCommand extends AbstractHandler {

	public static final String ID = CreateFolderCommand.class.getName();
	private static Logger logger = LogManager.getLogger(CreateFolderCommand.class);

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		ISelection selection = HandlerUtil.getCurrentSelection(event);

		if(!(selection instanceof IStructuredSelection)) {
			return null;
		}

		Object[] files = ((IStructuredSelection)selection).toArray();

		int fileCount = files.length;
		// Zero or several selected items both fail with error code 2, so the target directory is
		// never ambiguous.
		if(fileCount != 1) {
			throw new LLTException(Messages.Dialog_Error_InvalidCountOfFileToCreateFolder, 2);
		}

		AbstractFile parentFile = (AbstractFile)files[0];
		// Selecting a plain file means the folder is created beside it, in the directory returned
		// by FileProvider.getParentFile.
		if(!parentFile.isDirectory()) {
			parentFile = FileProvider.getParentFile(parentFile);
		}
		String parentPathname = parentFile.getPathname();

		if(logger.isDebugEnabled()) {
			final StringBuilder log = new StringBuilder();

			log.append("Create folder from #");
			log.append(files.length);
			log.append("= ");
			log.append(parentPathname);
			logger.debug(log);
		}

		// The check runs on the resolved parent, so it also covers a selected file whose parent is
		// an inner file. It happens before any dialog opens.
		if(parentFile instanceof IInnerFile) {
			throw new LLTException(Messages.Dialog_Error_InvalidFileTypeToCreateFolder, 3);
		}

		final IInputValidator validator = new IInputValidator() {
			@Override
			public String isValid(String newText) {
				// Under the JFace validator contract, null accepts the text and a message rejects
				// it, so OK stays disabled while the name is invalid.
				boolean isValid = LocalFileUtils.INSTANCE.isValidFilename(newText);
				if(!isValid) {
					return Messages.Dialog_Error_InvalidFilename;
				}

				return null;
			}
		};

		InputDialog inputDialog = new InputDialog(HandlerUtil.getActiveShell(event),
				Messages.Dialog_Title_CreateFolder, Messages.Dialog_Message_PleaseInputTheNewFolderName,
				Messages.Dialog_DefaultValue_NewFolder, validator) {
			@Override
			protected int getShellStyle() {
				return super.getShellStyle() | SWT.RESIZE;
			}
		};

		int dialogResult = inputDialog.open();

		if(dialogResult == Window.OK) {
			String newFoldername = inputDialog.getValue();
			final String deviceName = parentFile.getDeviceName();
			
			AbstractFile created = parentFile.getUtils().createFolder(parentPathname, newFoldername, deviceName);
			
			if (created == null) {
				String errorMessage = Messages.bind(Messages.Error_UnableToCreateFolder, newFoldername);
				ActionsHistory actionsHistory = new ActionsHistory(errorMessage, deviceName,
						ActionsHistoryManager.ActionEntrySeverity.ERROR);
				ActionsHistoryManager.getInstance(deviceName).addActionEntry(actionsHistory);
			}
		}

		return null;
	}
}
