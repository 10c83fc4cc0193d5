/*
 * Deletes the selected files after a confirmation dialog and reports failures to the actions
 * history. The dialog lists at most 20 names, adds an ellipsis beyond that, and picks singular or
 * plural wording from the count. Up to BIG_LIST_FILES_COUNT files, each successful deletion fires
 * its own deleted event; above it, one directory refresh and one summary history entry are issued
 * instead. Each failed deletion adds an ERROR entry, whatever the list size.
 */
package com.alnolix.jllt.ui.command.handler;

import com.alnolix.jllt.core.util.StringUtils;
import com.alnolix.jllt.file.core.dao.AbstractFile;
import com.alnolix.jllt.file.core.util.FileProvider;
import com.alnolix.jllt.transfer.core.actionshistory.ActionsHistory;
import com.alnolix.jllt.transfer.core.actionshistory.ActionsHistoryManager;
import com.alnolix.jllt.ui.Activator;
import com.alnolix.jllt.ui.Messages;

import java.text.MessageFormat;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.ui.handlers.HandlerUtil;

public class DeleteCommand extends AbstractHandler {

	public static final String ID = DeleteCommand.class.getName();
	private static Logger logger = LogManager.getLogger(DeleteCommand.class);

	// Above this count, deletions are reported in a single summary entry
	private static final int BIG_LIST_FILES_COUNT = 10;

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		ISelection selection = HandlerUtil.getCurrentSelection(event);

		if(!(selection instanceof IStructuredSelection)) {
			return null;
		}

		Object[] files = ((IStructuredSelection)selection).toArray();
		int fileCount = files.length;
		// Ends up holding the last file shown in the dialog. It stays null for an empty selection,
		// which later keeps the dialog from opening at all.
		AbstractFile file = null;

		if(logger.isDebugEnabled()) {
			final StringBuilder log = new StringBuilder();
			log.append("Files to delete #");
			log.append(fileCount);

			logger.debug(log);
		}

		// Display a confirmation of deletion
		MessageBox confirm = new MessageBox(Activator.getDefault().getWorkbench().getDisplay().getActiveShell(),
				SWT.ICON_QUESTION | SWT.OK | SWT.CANCEL);
		StringBuilder textConfirm = new StringBuilder();

		if(fileCount > 1) {
			textConfirm.append(Messages.Dialog_Text_TheFollowingFilesWillBeDeleted);
		} else {
			textConfirm.append(Messages.Dialog_Text_TheFollowingFileWillBeDeleted);
		}

		// With 25 selected files, names 1 to 20 are listed and the loop stops; the check below
		// then appends the ellipsis line.
		for(int fileIndex = 0; fileIndex < fileCount && fileIndex < 20; fileIndex++) {
			file = (AbstractFile)files[fileIndex];
			textConfirm.append(StringUtils.LINE_SEPARATOR);
			textConfirm.append(" - ");
			textConfirm.append(file.getName());
		}

		if(fileCount > 20) {
			textConfirm.append(StringUtils.LINE_SEPARATOR);
			textConfirm.append(" ...");
		}

		textConfirm.append(StringUtils.LINE_SEPARATOR).append(StringUtils.LINE_SEPARATOR);

		if(fileCount > 1) {
			confirm.setText(MessageFormat.format(Messages.Dialog_Message_DoYouWantToDeleteThem, fileCount));

			textConfirm.append(MessageFormat.format(Messages.Dialog_Message_DoYouWantToDeleteThem, fileCount));
		} else {

			confirm.setText(Messages.Dialog_Message_DoYouWantToDeleteIt);
			textConfirm.append(Messages.Dialog_Message_DoYouWantToDeleteIt);
		}

		confirm.setMessage(textConfirm.toString());

		// Because of short-circuit evaluation, an empty selection skips both the dialog and the
		// deletion; otherwise only SWT.OK goes on.
		if(file != null && confirm.open() == SWT.OK) {
			boolean isBigList = (fileCount > BIG_LIST_FILES_COUNT);
			int deletedCount = 0;
			// The device is taken from one file and used for every history entry and for the
			// refresh, so the whole selection is treated as coming from one device.
			String deviceName = file.getDeviceName();

			for(Object fileObj : files) {
				file = (AbstractFile)fileObj;
				boolean isDeleted = file.delete();

				if(isDeleted) {
					if(!isBigList) {
						FileProvider.fireFileDeleted(file);
					} else {
						deletedCount++;
					}
				} else {
					String errorMessage = Messages.bind(Messages.Error_UnableToDelete, file.getName());
					ActionsHistory actionsHistory = new ActionsHistory(errorMessage, deviceName,
							ActionsHistoryManager.ActionEntrySeverity.ERROR);

					ActionsHistoryManager.getInstance(deviceName).addActionEntry(actionsHistory);
				}
			}

			if(isBigList) {
				// Refreshes only the parent of the last file in the selection, once for the whole
				// batch, instead of firing an event per deleted file.
				FileProvider.fireDirectoryToRefresh(file.getParent(), deviceName);

				// For example, 15 files with 12 deleted give errorCount 3, so the summary gets the
				// error suffix and WARNING severity; with 0 errors the entry is NORMAL.
				int errorCount = fileCount - deletedCount;
				ActionsHistory actionsHistory;
				StringBuilder reportMessage = new StringBuilder(Messages.bind(Messages.Report_DeleteFilesCount,
						deletedCount));
				if(errorCount > 0) {
					reportMessage.append(Messages.bind(Messages.ErrorReport_DeleteErrorsCount, errorCount));

					actionsHistory = new ActionsHistory(reportMessage.toString(), deviceName,
							ActionsHistoryManager.ActionEntrySeverity.WARNING);
				} else {
					actionsHistory = new ActionsHistory(reportMessage.toString(), deviceName,
							ActionsHistoryManager.ActionEntrySeverity.NORMAL);
				}

				ActionsHistoryManager.getInstance(deviceName).addActionEntry(actionsHistory);
			}
		}

		return null;
	}
}
