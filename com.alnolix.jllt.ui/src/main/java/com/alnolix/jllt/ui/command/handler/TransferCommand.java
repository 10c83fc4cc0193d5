/*
 * Queues transfers for the selected files, choosing the direction for each file from its browser
 * type. Local files are uploaded to a terminal whose device comes from the active editor's input.
 * Their destination is either computed from the source path and the terminal range (download mode
 * 1) or taken from the transfer manager. All other files are queued for download to the shared
 * local destination on their own device. terminalDest and autoDestWanted carry over across loop
 * iterations, so a computed destination is reused.
 */
package com.alnolix.jllt.ui.command.handler;

import com.alnolix.jllt.core.teminalcommand.TerminalManager;
import com.alnolix.jllt.file.core.dao.AbstractFile;
import com.alnolix.jllt.file.core.util.FileProvider;
import com.alnolix.jllt.file.core.util.TerminalFileUtils;
import com.alnolix.jllt.transfer.core.manager.TransferManager;
import com.alnolix.jllt.transfer.core.manager.TransferTask;
import com.alnolix.jllt.ui.browser.FileBrowser;
import com.alnolix.jllt.ui.editor.terminalbrowser.TerminalBrowserEditorInput;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.handlers.HandlerUtil;

public class TransferCommand extends AbstractHandler {

	public static final String ID = TransferCommand.class.getName();
	private static Logger logger = LogManager.getLogger(TransferCommand.class);

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		ISelection selection = HandlerUtil.getCurrentSelection(event);

		if(!(selection instanceof IStructuredSelection)) {
			return null;
		}

		Object[] files = ((IStructuredSelection)selection).toArray();

		if(files.length > 0) {
			TransferTask transferTask = null;
			AbstractFile terminalDest = null;
			AbstractFile file = (AbstractFile)files[0];
			// Download mode 1 computes the terminal destination automatically
			boolean isAutomaticDestination = (FileBrowser.getCurrentDownloadMode() == 1);
			String autoDestWanted = null;

			if(logger.isDebugEnabled()) {
				logger.debug(new StringBuilder("Files to transfer #").append(files.length).toString());
			}

			for(Object fileObj : files) {
				file = (AbstractFile)fileObj;
				if(logger.isDebugEnabled()) {
					logger.debug(new StringBuilder(" Transfer of ").append(file.getPathname()).append("...").toString());
				}

				if(file.getBrowserType() == FileProvider.FileBrowserType.TYPE_LOCAL) {
					IEditorInput editorInput = HandlerUtil.getActiveEditor(event).getEditorInput();
					String deviceName;

					// A terminal browser editor supplies its device's name; for any other editor
					// input, the input's own name is used as the device name.
					if(editorInput instanceof TerminalBrowserEditorInput) {
						deviceName = ((TerminalBrowserEditorInput)editorInput).getDevice().getName();
					} else {
						deviceName = editorInput.getName();
					}

					TransferManager transferManager = TransferManager.getInstance(deviceName);
					AbstractFile localFile = file;

					// Destination derived from the source path and the terminal range
					if(isAutomaticDestination) {
						String destFoundAuto = TerminalFileUtils.INSTANCE.getDestinationFromSource(
								TerminalManager.getInstance(deviceName).getTeliumRange(), localFile.getPathname(), true);

						// When no destination is computed, terminalDest keeps the value from an
						// earlier file, or stays null if none was found yet.
						if(destFoundAuto != null) {
							// Consecutive files that map to the same destination reuse the
							// existing terminal file object; only the first one builds it through
							// createTerminalFile.
							if(!destFoundAuto.equals(autoDestWanted)) {
								terminalDest = FileProvider.createTerminalFile(destFoundAuto, deviceName, true);
								autoDestWanted = destFoundAuto;
							}
						}
					} else {
						terminalDest = transferManager.getTerminalDestination();
						autoDestWanted = terminalDest.getPathname();
					}

					// A file with no destination so far is skipped without queuing anything.
					if(terminalDest == null) {
						continue;
					}

					transferManager.addTransferTasks(TransferTask.TransferDirection.LOCAL_TO_TERMINAL, localFile,
							terminalDest, localFile.getName());
				} else {
					TransferManager transferManager = TransferManager.getInstance(file.getDeviceName());
					AbstractFile terminalSource = file;

					// Downloads build an explicit task for each file, while uploads pass the
					// source, destination and name to addTransferTasks.
					transferTask = new TransferTask(TransferTask.TransferDirection.TERMINAL_TO_LOCAL,
							TransferManager.getLocalDestination(), terminalSource, terminalSource.getName());

					transferManager.addTransferTask(transferTask);
				}
			}
		}

		return null;
	}
}
