/*
 * Carries out one command-line request to either open local files in the editors that match their
 * type or download them to a terminal device. A caller sets the type, files and optional port,
 * then calls run and, when it returns false, polls isFinished until finished is set. A download
 * first resolves the device, either from the port, from the connected device or from the plugged
 * devices whose Telium range matches the files. It then connects if needed, checks catalogue files
 * against the device product code and queues the transfers. Two scheduled dialog jobs, for
 * choosing a device and for confirming substitute files, call back into doDownload through shared
 * instance fields. A transfer listener, registered through the static counter, records the result,
 * disconnects and sets finished.
 */
package com.alnolix.jllt.rcp.instance;

import com.alnolix.jllt.common.LLTExecutionManager;
import com.alnolix.jllt.core.device.Device;
import com.alnolix.jllt.core.device.DeviceManager;
import com.alnolix.jllt.core.device.TeliumRange;
import com.alnolix.jllt.core.exception.LLTException;
import com.alnolix.jllt.core.teminalcommand.TerminalManager;
import com.alnolix.jllt.core.util.StringUtils;
import com.alnolix.jllt.file.core.dao.AbstractFile;
import com.alnolix.jllt.file.core.dao.local.LocalFile;
import com.alnolix.jllt.file.core.dao.terminal.TerminalFile;
import com.alnolix.jllt.file.core.filetype.FileTypeManager;
import com.alnolix.jllt.file.core.teliumparser.impl.ProductCodeUtils;
import com.alnolix.jllt.file.core.util.FileProvider;
import com.alnolix.jllt.file.core.util.TerminalFileUtils;
import com.alnolix.jllt.rcp.Activator;
import com.alnolix.jllt.rcp.Messages;
import com.alnolix.jllt.transfer.core.event.ITransferTaskListener;
import com.alnolix.jllt.transfer.core.event.TransferTaskAddedEvent;
import com.alnolix.jllt.transfer.core.event.TransferTaskChangedEvent;
import com.alnolix.jllt.transfer.core.event.TransferTaskClearedEvent;
import com.alnolix.jllt.transfer.core.event.TransferTaskProgressEvent;
import com.alnolix.jllt.transfer.core.event.TransferTaskRemovedEvent;
import com.alnolix.jllt.transfer.core.manager.TransferManager;
import com.alnolix.jllt.transfer.core.manager.TransferTask;
import com.alnolix.jllt.transfer.core.manager.TransferTaskBatchResult;
import com.alnolix.jllt.ui.common.UIUtil;
import com.alnolix.jllt.ui.common.editor.EditorInputProvider;
import com.alnolix.jllt.ui.common.editor.IFileEditorInput;
import com.alnolix.jllt.ui.editor.terminalbrowser.TerminalBrowserEditor;
import com.alnolix.jllt.ui.editor.terminalbrowser.TerminalBrowserEditorInput;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.Set;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.progress.UIJob;

/**
 * Acts as its own transfer listener, so progress events from the terminal's TransferManager drive
 * the end of a download.
 */
public class ShellAction implements ITransferTaskListener {

	/**
	 * Each constant records whether the action must wait for the workbench to start: OPEN needs
	 * editors, DOWNLOAD does not.
	 */
	public enum ActionType {
		DOWNLOAD(false), OPEN(true);

		private static final ResourceBundle bundle = ResourceBundle.getBundle(Messages.BUNDLE_NAME);
		private static final String BUNDLE_PREFIX = "ShellAction_";

		private boolean waitWorkbenchStarted;

		private ActionType(boolean waitWorkbenchStarted) {
			this.waitWorkbenchStarted = waitWorkbenchStarted;
		}

		public boolean isWaitWorkbenchStarted() {
			return waitWorkbenchStarted;
		}

		/**
		 * Looks up the label under "ShellAction_" plus the constant name, e.g. key
		 * "ShellAction_DOWNLOAD". ResourceBundle.getString throws MissingResourceException when
		 * the key is absent.
		 */
		@Override
		public String toString() {
			StringBuilder actionLabel = new StringBuilder(BUNDLE_PREFIX);
			actionLabel.append(name());
			return bundle.getString(actionLabel.toString());
		}
	}

	private static Logger logger = LogManager.getLogger(ShellAction.class);

	private boolean allowMultiInstance = false;

	/**
	 * Shared by every instance. -1 means this listener is not registered. initTransfer registers
	 * it and sets 0, startDownload adds the queued tasks, each finished task subtracts one, and a
	 * finished batch unregisters and resets to -1.
	 */
	private static int countRemainingTransfer = -1;

	/**
	 * Modal list dialog run on the UI thread, either to pick one of several matching devices or to
	 * confirm the catalogue substitutions found for the files.
	 */
	class DisplayListDialogJob extends UIJob {
		private Display display;
		private DialogListType dialogListType;
		private java.util.Set<Device> matchDevices;
		private java.util.List<LocalFile> appropriateFiles;

		public DisplayListDialogJob(Display display, java.util.Set<Device> matchDevices) {
			super(display, Messages.ShellAction_ChooseTerminal);
			dialogListType = DialogListType.DEVICES;
			this.display = display;
			this.matchDevices = matchDevices;
		}

		public DisplayListDialogJob(Display display, java.util.List<LocalFile> appropriateFiles) {
			super(display, Messages.ShellAction_ChooseTerminal);
			dialogListType = DialogListType.FILES;
			this.display = display;
			this.appropriateFiles = appropriateFiles;
		}

		/**
		 * Builds the shell in the outer chooseShell field so the button handlers of the outer
		 * class can close it, then runs a local event loop. The job therefore only completes once
		 * the dialog is disposed.
		 */
		@Override
		public IStatus runInUIThread(IProgressMonitor monitor) {
			// Renames the job held in the outer field, which letChooseDevice and
			// reportAppropriateFiles set to this job before scheduling it.
			displayListDialogJob.setName(Messages.ShellAction_ChooseTerminal);

			chooseShell = new Shell(display, SWT.TITLE | SWT.BORDER | SWT.APPLICATION_MODAL);
			chooseShell.setText(Display.getAppName());
			chooseShell.setSize(CHOOSE_WIDTH, CHOOSE_HEIGHT);
			// Centering uses the size set just above, since the shell is not packed.
			centerShellOnPrimaryMonitor(display, chooseShell);

			// Escape cancels. In FILES mode doDownload has already connected, so the connection is
			// dropped if this action opened it. In DEVICES mode no connection has been made yet.
			chooseShell.addTraverseListener(new TraverseListener() {
				@Override
				public void keyTraversed(TraverseEvent e) {
					if (e.detail == SWT.TRAVERSE_ESCAPE) {
						chooseShell.close();
						finished = true;
						if (dialogListType == DialogListType.FILES) {
							conditionalDisconnection();
						}
					}
				}
			});

			// Two columns: the label and the list span both, and the cancel button, created before
			// the validate button, takes the left cell of the last row.
			GridLayout layout = new GridLayout(2, false);
			layout.marginHeight = 5;
			layout.marginWidth = 5;
			chooseShell.setLayout(layout);

			Label chooseLabel = new Label(chooseShell, SWT.NONE);
			GridData labelData = new GridData(SWT.FILL, SWT.NONE, true, false, 2, 1);
			chooseLabel.setLayoutData(labelData);

			// Kept in an outer field because validDeviceSelection reads the selected row from it.
			devicesList = new List(chooseShell, SWT.V_SCROLL | SWT.SINGLE | SWT.BORDER);
			GridData listData = new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1);
			devicesList.setLayoutData(listData);

			Button cancelButton = new Button(chooseShell, SWT.PUSH);
			cancelButton.setText(Messages.ShellAction_ChooseTerminal_CancelBtn);
			GridData cancelData = new GridData(SWT.RIGHT, SWT.NONE, true, false);
			cancelButton.setLayoutData(cancelData);
			cancelButton.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					chooseShell.close();
					finished = true;
					if (dialogListType == DialogListType.FILES) {
						conditionalDisconnection();
					}
				}
			});

			// Adds the validate button after cancel so it fills the right-hand cell, and fills the
			// list for the current mode.
			buildListAndValidateBtn(chooseLabel);

			chooseShell.open();
			UIUtil.raiseToForeground(chooseShell);

			while (!chooseShell.isDisposed()) {
				if (!display.readAndDispatch()) {
					display.sleep();
				}
			}
			return Status.OK_STATUS;
		}

		/**
		 * Sets the validate button text and the label for the mode, fills the list and wires the
		 * validate action. With a null set or list, the list stays empty and validate has no
		 * handler.
		 */
		private void buildListAndValidateBtn(Label chooseLabel) {
			Button validateButton = new Button(chooseShell, SWT.PUSH);
			GridData validateData = new GridData(SWT.RIGHT, SWT.NONE, false, false);
			validateButton.setLayoutData(validateData);

			if (dialogListType == DialogListType.DEVICES) {
				validateButton.setText(Messages.ShellAction_ChooseTerminal_ValidateBtn);
				chooseLabel.setText(Messages.bind(Messages.ShellAction_ChooseTerminalForAction, getType().toString()));
				if (matchDevices != null) {
					Iterator<Device> itDevice = matchDevices.iterator();
					while (itDevice.hasNext()) {
						Device device = itDevice.next();
						StringBuilder deviceLabel = getDeviceLabel(device);
						devicesList.add(deviceLabel.toString());
					}
					// Preselects the first row so validDeviceSelection always finds a selection
					// index when validate is pressed at once.
					devicesList.select(0);
					// Double-clicking a row validates it directly, like the validate button.
					devicesList.addMouseListener(new MouseAdapter() {
						@Override
						public void mouseDoubleClick(MouseEvent e) {
							super.mouseDoubleClick(e);
							validDeviceSelection();
						}
					});

					validateButton.addSelectionListener(new SelectionAdapter() {
						@Override
						public void widgetSelected(SelectionEvent e) {
							validDeviceSelection();
						}
					});
				}
			} else if (dialogListType == DialogListType.FILES) {
				validateButton.setText(Messages.ShellAction_ChooseTerminal_ContinueBtn);
				chooseLabel.setText(Messages.bind(Messages.ShellAction_ValidateFilesChanges,
						terminalManager.getDevice().getLastDeviceDescription()));

				if (appropriateFiles != null) {
					// index walks filesToDownload in step with appropriateFiles, because
					// validateFilesToDownload appends to both together. With filesToDownload [a,
					// b] and appropriateFiles [null, c], the only row shown is "b  ->  c".
					int index = 0;
					for (LocalFile changedFile : appropriateFiles) {
						if (changedFile != null) {
							StringBuilder label = new StringBuilder();
							label.append(filesToDownload.get(index).getDisplableName());
							label.append("  ->  ");
							label.append(changedFile.getDisplableName());
							devicesList.add(label.toString());
						}
						index++;
					}

					validateButton.addSelectionListener(new SelectionAdapter() {
						@Override
						public void widgetSelected(SelectionEvent e) {
							validFilesChange();
						}
					});
				}

			}
			// As default button, validate is also triggered by Enter.
			validateButton.setFocus();
			chooseShell.setDefaultButton(validateButton);
		}

		/**
		 * Builds "name - range description - identifier", leaving out the description or
		 * identifier when null. The name comes first so validDeviceSelection can take it back from
		 * the text before the first " - ".
		 */
		private StringBuilder getDeviceLabel(Device device) {
			StringBuilder deviceLabel = new StringBuilder();
			deviceLabel.append(device.getName()).append(" - ");
			deviceLabel.append(device.getTeliumRange().getTeliumRange()).append(" ");

			String lastDeviceDescription = device.getLastDeviceDescription();
			String lastDeviceIdentifier = device.getLastDeviceIdentifier();
			if (lastDeviceDescription != null || lastDeviceIdentifier != null) {
				if (lastDeviceDescription != null) {
					deviceLabel.append(lastDeviceDescription).append(" - ");
				}
				if (lastDeviceIdentifier != null) {
					deviceLabel.append(lastDeviceIdentifier);
				}
			}
			return deviceLabel;
		}

	}

	/**
	 * Brings up the terminal browser editor for deviceToUse, but only when a page exists and the
	 * device is still connected.
	 */
	class OpenTerminalBrowserJob extends UIJob {

		public OpenTerminalBrowserJob() {
			super(Messages.ShellAction_ChooseTerminal_OpenTerminalBrowser);
		}

		@Override
		public IStatus runInUIThread(IProgressMonitor monitor) {
			IWorkbenchPage page = getActivePage();
			if (page != null && deviceToUse.isConnected()) {
				TerminalBrowserEditorInput input = new TerminalBrowserEditorInput(deviceToUse);
				IEditorPart editor = page.findEditor(input);
				try {
					// An editor already open for this device is re-opened through its own input to
					// activate it. A new editor also triggers a refresh of the device's root
					// directory "/".
					if (editor != null) {
						editor.getEditorSite().getPage().openEditor(editor.getEditorInput(), TerminalBrowserEditor.ID);
					} else {
						editor = page.openEditor(input, TerminalBrowserEditor.ID);
						FileProvider.fireDirectoryToRefresh("/", deviceToUse.getName());
					}
					if (editor != null) {
						// Bring the focus to the terminal browser editor
						editor.getEditorSite().getShell().forceActive();
					}
				} catch (PartInitException pie) {
					// Opening failed, so the action ends here and the caller's polling stops.
					logger.error(pie);
					finished = true;
				}
			}
			return Status.OK_STATUS;
		}
	}

	/**
	 * Fixed size of the chooser dialog in pixels.
	 */
	private static final int CHOOSE_WIDTH = 500;
	private static final int CHOOSE_HEIGHT = 150;

	/**
	 * Shared between the dialog job and the handlers that close it.
	 */
	private Shell chooseShell;
	private List devicesList;
	/**
	 * Set by doDownload once a device is known; conditionalDisconnection and the transfer listener
	 * rely on it.
	 */
	private TerminalManager terminalManager;
	private Device deviceToUse;
	/**
	 * Connection state before this action connected, so conditionalDisconnection only undoes a
	 * connection it made itself.
	 */
	private boolean initiallyConnected;
	/**
	 * Polled by the caller through isFinished; set on completion, on error and on cancel.
	 */
	private boolean finished = false;

	private ActionType type;
	private String port = null;
	private java.util.List<String> files = new ArrayList<String>();

	/**
	 * Null until the first pass of doDownload, then used as the sign that connection and
	 * validation are done, so a re-entry goes straight to startDownload.
	 */
	private java.util.List<LocalFile> filesToDownload = null;
	/**
	 * Same length as filesToDownload; each entry is the substitute for the file at that index, or
	 * null to keep it.
	 */
	private java.util.List<LocalFile> appropriateFiles = null;
	private DisplayListDialogJob displayListDialogJob;
	private String resultString = null;
	private TransferTaskBatchResult transferTaskResult;
	/**
	 * Combined with && at each disconnect and at the end of the batch, so one failure keeps it
	 * false.
	 */
	private boolean success = true;

	public boolean isAllowMultiInstance() {
		return allowMultiInstance;
	}

	public void setAllowMultiInstance(boolean allowMultiInstance) {
		this.allowMultiInstance = allowMultiInstance;
	}

	public boolean isDownload() {
		if (type == ActionType.DOWNLOAD) {
			return true;
		} else {
			return false;
		}
	}

	public boolean isOpen() {
		if (type == ActionType.OPEN) {
			return true;
		} else {
			return false;
		}
	}

	public ActionType getType() {
		return type;
	}

	public void setType(ActionType type) {
		this.type = type;
	}

	public String getPort() {
		return port;
	}

	public void setPort(String port) {
		this.port = port;
	}

	public java.util.List<String> getFiles() {
		return files;
	}

	public void setFiles(java.util.List<String> files) {
		this.files = files;
	}
	

	/**
	 * Perform asked action
	 * 
	 * @return true if action is finished
	 * @throws LLTException
	 */
	public boolean run() {
		// Any exception sets finished before it is rethrown, so a polling caller stops waiting
		// even though the error propagates.
		try {
			if (isDownload()) {
				doDownload();
			} else if (isOpen()) {
				doOpen();
			}
		} catch (Exception e) {
			finished = true;
			throw e;
		}

		// False when a dialog was scheduled or transfers are still running; the caller then waits
		// on isFinished.
		return isFinished();
	}

	public boolean isFinished() {
		return finished;
	}

	/**
	 * Do the open action on parameters : open listed files in the good editor according to the file type
	 * 
	 * @throws LLTException
	 */
	private void doOpen() throws LLTException {
		// Opens each path with the editor chosen from its content. raiseError throws after its
		// dialog, so a file that fails to open stops the remaining ones.
		logger.debug("Run open");
		IWorkbenchPage page = getActivePage();
		IEditorPart editor = null;
		for (String filePath : files) {
			LocalFile localFile = FileProvider.createLocalFile(filePath);
			try {
				IFileEditorInput editorInput = EditorInputProvider.getEditorInput(null, null, localFile,
						localFile.getBinaryFileContent());
				editor = page.openEditor(editorInput, editorInput.getEditorId());
			} catch (PartInitException e) {
				raiseError(Messages.ShellAction_OPEN,
						Messages.bind(Messages.ShellAction_Error_UnableToOpenThisFile, filePath), e);
			}
		}
		// editor holds the last file opened, whose window is brought to the front.
		if (editor != null) {
			Shell shell = editor.getEditorSite().getShell();
			UIUtil.raiseToForeground(shell);
		}
		finished = true;
	}

	/**
	 * @return the active page of the active (or first) workbench window
	 */
	private IWorkbenchPage getActivePage() {
		// Falls back to the first workbench window when none is active.
		IWorkbench workbench = PlatformUI.getWorkbench();
		IWorkbenchWindow activeWorkbenchWindow = workbench.getActiveWorkbenchWindow();
		if (activeWorkbenchWindow == null) {
			activeWorkbenchWindow = workbench.getWorkbenchWindows()[0];
		}
		IWorkbenchPage page = activeWorkbenchWindow.getActivePage();
		return page;
	}

	/**
	 * Do the download action on parameters
	 * 
	 * @throws LLTException
	 */
	private void doDownload() throws LLTException {
		// Runs again from validDeviceSelection and validFilesChange after their dialogs close,
		// continuing where the previous pass stopped.
		logger.debug("Run download");
		// getDeviceToUse returns null only when the chooser dialog was scheduled. Its other
		// failures throw from raiseError.
		if (deviceToUse == null) {
			if (getDeviceToUse() == null) {
				return;
			}
		}

		terminalManager = TerminalManager.getInstance(deviceToUse);
		// First pass only: connect when needed, then validate the files. After a confirmed
		// substitution the list already exists and the download starts directly.
		if (filesToDownload == null) {
			initiallyConnected = deviceToUse.isConnected();
			if (!initiallyConnected) {
				// A failed connect throws from raiseError, so no validation or transfer follows.
				if (!terminalManager.getProtocolHandler().connect()) {
					raiseError(Messages.ShellAction_DOWNLOAD,
							Messages.bind(Messages.ShellAction_Error_UnableToConnectTheTerminal, deviceToUse
									.toString()), null);
				}
			}

			filesToDownload = new ArrayList<LocalFile>();
			// True means substitutes were found and the confirmation dialog is scheduled. Its
			// continue button calls validFilesChange, which calls this method again.
			if (validateFilesToDownload(terminalManager)) {
				return;
			}
		}
		startDownload();
	}

	/**
	 * If the terminal was not previously connected, disconnect it
	 */
	private void conditionalDisconnection() {
		if (!initiallyConnected) {
			if (deviceToUse.isConnected()) {
				// Keeps a failure already stored in success even when the disconnect itself
				// succeeds.
				success = terminalManager.getProtocolHandler().disconnect(false) && success;
			}
		}
	}

	 /**
	 * Check if provided files are appropriated for the provided connected terminal manager
	 * @param terminalManager connected terminal manager
	 * @return true if some files have been replaced by appropriate ones
	 * @throws LLTException
	 */
	private boolean validateFilesToDownload(TerminalManager terminalManager) throws LLTException {
		// Fills filesToDownload with the given paths and appropriateFiles with a substitute per
		// index. Only containers whose extension the transfer manager rejects as a catalogue are
		// checked. The method either returns normally or ends in raiseError, which throws.
		boolean hasMoreAppropriateFiles = false;

		try {
			LocalFile[] siblingFiles = null;
			AbstractFile parent = null;
			String deviceProductCodeStr = TerminalManager.getInstance(deviceToUse).getTerminalInformationProvider().getProductCode();
			String initialRawFilename = null;

			appropriateFiles = new ArrayList<LocalFile>(files.size());
			int index = 0;
			for (String filePath : files) {
				LocalFile initialLocalFile = FileProvider.createLocalFile(filePath);
				filesToDownload.add(initialLocalFile);
				appropriateFiles.add(null);
				if (initialLocalFile.isContainer()) {
					if (!terminalManager.getTransferManager().isValidCatalogExtension(initialLocalFile)) {
						LocalFile appropriateFile = null;

						// The sibling listing is reused for consecutive files while the parent and
						// drive are the same objects as for the previous file. Otherwise the new
						// parent is listed.
						if (initialLocalFile.getParentFile() != parent || siblingFiles == null
								|| initialLocalFile.getDrive() != parent.getDrive()) {
							parent = initialLocalFile.getParentFile();
							siblingFiles = (LocalFile[]) parent.listFiles();
						}

						initialRawFilename = getRawFilename(initialLocalFile);
						// Stops at the first sibling with the same raw name whose extension is
						// either the device product code or "MXX", in listing order.
						for (int i = 0; i < siblingFiles.length && appropriateFile == null; i++) {
							LocalFile otherFile = siblingFiles[i];
							String otherExtension = otherFile.getExtension();
							if (deviceProductCodeStr.equals(otherExtension)) {
								if (isSameCatalogueFilename(initialRawFilename, otherFile)) {
									appropriateFile = otherFile;
								}
							} else if ("MXX".equalsIgnoreCase(otherExtension)) {
								if (isSameCatalogueFilename(initialRawFilename, otherFile)) {
									appropriateFile = otherFile;
								}
							}
						}

						// With no sibling to fall back on, the catalogue cannot be sent to this
						// device, and the whole validation is abandoned through the catch below.
						if (appropriateFile == null) {
							StringBuilder catalogueFilename = new StringBuilder();
							catalogueFilename.append(" ").append('"').append(initialLocalFile.getDisplableName())
									.append('"');

							String errorMessage = Messages.bind(
									com.alnolix.jllt.core.Messages.TransferManager_Error_CatalogueDoesntMatchProductCode,
									deviceProductCodeStr, catalogueFilename.toString());
							throw new LLTException(errorMessage);
						} else {
							hasMoreAppropriateFiles = true;
							appropriateFiles.set(index, appropriateFile);
						}
					}
				}
				index++;
			}
			if (hasMoreAppropriateFiles) {
				reportAppropriateFiles();
			}
		} catch (LLTException e) {
			// Disconnects before the error dialog so the terminal is left as it was found, then
			// raiseError rethrows.
			conditionalDisconnection();
			raiseError(Messages.ShellAction_DOWNLOAD, Messages.ShellAction_Error_UnableToDownload, e);
		}
		return hasMoreAppropriateFiles;
	}

	/**
	 * Registers the listener only while the shared counter shows it is not registered, so repeated
	 * downloads do not add it twice.
	 */
	private void initTransfer(TransferManager transferManager) {
		if (countRemainingTransfer == -1) {
			transferManager.addTransferTaskListener(this);
		}
		// Force that an initialisation of transfer computing is needed
		countRemainingTransfer = 0;
	}

	/**
	 * Queues one local-to-terminal task per file in a single batch, whose count is the number of
	 * files. The destination path is derived from the source path and the terminal's Telium range.
	 */
	private void startDownload() throws LLTException {
		TerminalFile terminalFile;
		TransferManager transferManager = terminalManager.getTransferManager();
		initTransfer(transferManager);

		transferTaskResult = new TransferTaskBatchResult(TransferTask.TransferDirection.LOCAL_TO_TERMINAL);
		transferTaskResult.setTransferTaskCount(filesToDownload.size());
		try {
			for (LocalFile localFile : filesToDownload) {
				String destinationPathname = TerminalFileUtils.INSTANCE.getDestinationFromSource(terminalManager.getTeliumRange(),
						localFile.getPathname(), true);

				terminalFile = null;
				terminalFile = FileProvider.createTerminalFile(destinationPathname, deviceToUse.getName());
				if (terminalFile != null) {
					transferTaskResult = transferManager.addTransferTasks(TransferTask.TransferDirection.LOCAL_TO_TERMINAL,
							localFile, terminalFile, localFile.getName(), transferTaskResult);
				} else {
					// raiseError throws an LLTException, which the catch just below handles like
					// any other queueing failure.
					raiseError(Messages.ShellAction_DOWNLOAD,
							Messages.bind(Messages.ShellAction_Error_UnableToFindTheTerminalDestination,
									destinationPathname), null);
				}
			}
		} catch (LLTException e) {
			// When this action connected the terminal and it is still connected, the terminal
			// browser is opened instead of ending the action. Otherwise the action ends. Either
			// way the error is then shown and thrown.
			if (!initiallyConnected && deviceToUse.isConnected()) {
				OpenTerminalBrowserJob deviceEditorActivateJob = new OpenTerminalBrowserJob();
				deviceEditorActivateJob.schedule();
			} else {
				finished = true;
			}
			raiseError(Messages.ShellAction_DOWNLOAD, Messages.ShellAction_Error_UnableToDownload, e);
		}

		// Only reached when queueing succeeded. For example, three queued tasks with none done
		// move the shared counter from 0 to 3.
		countRemainingTransfer += transferTaskResult.getRemainingTransferTask();
	}

	/**
	 * Raw names are compared case-insensitively, so the prefix and extension differences between
	 * product variants are ignored.
	 */
	private boolean isSameCatalogueFilename(String initialRawFilename, LocalFile otherFile) {
		boolean isSame;
		String otherRawFilename = getRawFilename(otherFile);

		isSame = initialRawFilename.equalsIgnoreCase(otherRawFilename);
		return isSame;
	}

	/**
	 * Drops as many trailing characters as the extension has, then strips the product's prefix
	 * label from the front when the upper-cased name starts with it. For a 10-character name with
	 * a 3-character extension, the first 7 characters are kept before the prefix check.
	 */
	private String getRawFilename(LocalFile localFile) {
		String localFilename = localFile.getName();
		StringBuilder rawFilename = new StringBuilder(localFilename);
		String extension = localFile.getExtension();
		rawFilename.setLength(rawFilename.length() - extension.length());
		ProductCodeUtils.TeliumProduct teliumProduct = ProductCodeUtils.getProductFromCode(extension);
		String prefixLabel = teliumProduct.getPrefixLabel();
		if (localFilename.toUpperCase().startsWith(prefixLabel)) {
			rawFilename.delete(0, prefixLabel.length());
		}
		return rawFilename.toString();
	}

	/**
	 * Get the terminal to use
	 * 
	 * @return terminal to use for performing action
	 * @throws LLTException
	 */
	public Device getDeviceToUse() {
		// An explicit port wins, and an unknown port ends in raiseError. Without a port the
		// connected device is used, and only when none is connected is a device guessed from the
		// files.
		if (port != null) {
			deviceToUse = DeviceManager.getDevice(port);
			if (deviceToUse == null) {
				raiseError(Messages.ShellAction_DOWNLOAD,
						Messages.bind(Messages.ShellAction_Error_DeviceNotFound, port), null);
			}
		} else {
			deviceToUse = DeviceManager.getConnectedDevice();
			if (deviceToUse == null) {
				// True means the chooser was scheduled; null tells doDownload to stop until the
				// user picks a device.
				if (gessTheBestDeviceToUse()) {
					return null;
				}
			}
		}
		return deviceToUse;
	}

	/**
	 * Search the best available device to use by using files to download
	 * 
	 * @return true if a terminal have to be helped to choose
	 * @throws LLTException
	 */
	private boolean gessTheBestDeviceToUse() throws LLTException {
		// Collects the Telium ranges the files need, then keeps the plugged devices in any of
		// those ranges. Exactly one match is used directly, several open the chooser, and none
		// ends in raiseError.
		java.util.Set<Device> availableDevices = DeviceManager.getList();

		// raiseError throws, so nothing below runs when no device is plugged.
		if (availableDevices.size() == 0) {
			deviceToUse = null;
			raiseError(Messages.ShellAction_DOWNLOAD, Messages.ShellAction_Error_NoDeviceIsCurrentlyPlugged, null);
		}

		java.util.Set<TeliumRange> expectedTeliumRanges = new java.util.HashSet<TeliumRange>();
		for (String filePathname : files) {
			LocalFile localFile = FileProvider.createLocalFile(filePathname);
			String extension = localFile.getExtension();
			if (localFile.isContainer()) {
				if ("MXX".equalsIgnoreCase(localFile.getExtension())) {
					// Descends through nested MXX containers to find a file whose extension tells
					// the range, e.g. an MXX inside an MXX leads to the first real file of the
					// inner one.
					while (localFile.isContainer() && "MXX".equalsIgnoreCase(localFile.getExtension())) {
						int i = 0;
						AbstractFile[] subFiles = localFile.listFiles();
						if (subFiles.length > 0) {
							// Takes the first sub-file that is not comment-only, or the last
							// sub-file when all of them are.
							do {
								localFile = (LocalFile) subFiles[i++];
							} while (i < subFiles.length && localFile.isCommentOnly());
						} else {
							// An empty container stops the descent, and the range is looked up by
							// that container's own extension.
							break;
						}
					}
					java.util.Set<TeliumRange> rangeForFile = FileTypeManager
							.getExpectedTeliumRangesByExtension(localFile.getExtension());
					if (rangeForFile != null) {
						expectedTeliumRanges.addAll(rangeForFile);
					}
				} else {
					// A non-MXX container's extension is read as a product code, and its product
					// gives the range.
					ProductCodeUtils.TeliumProduct product = ProductCodeUtils.getProductFromCode(extension);
					TeliumRange range = product.getRange();
					expectedTeliumRanges.add(range);
				}
			} else {
				java.util.Set<TeliumRange> rangeForFile = FileTypeManager.getExpectedTeliumRangesByExtension(extension);
				if (rangeForFile != null) {
					expectedTeliumRanges.addAll(rangeForFile);
				}
			}
		}

		java.util.Set<Device> matchDevices = new java.util.HashSet<Device>();
		StringBuilder expectedRanges = new StringBuilder();

		// Any device matches when no range was collected or when the first range the set yields is
		// ALL.
		if (expectedTeliumRanges.size() == 0 || expectedTeliumRanges.iterator().next() == TeliumRange.ALL) {
			// No file has a specific telium range: any available device matches
			matchDevices = availableDevices;
			expectedRanges.append(TeliumRange.ALL.getTeliumRange());
		} else {
			// Builds the text of expected ranges for the error message, e.g. "R1, R2", while
			// gathering the devices in each range.
			for (TeliumRange teliumRange : expectedTeliumRanges) {
				if (expectedRanges.length() > 0) {
					expectedRanges.append(", ");
				}
				expectedRanges.append(teliumRange.getTeliumRange());
				for (Device availableDevice : availableDevices) {
					if (availableDevice.getTeliumRange().equals(teliumRange)) {
						matchDevices.add(availableDevice);
					}
				}
			}
		}

		int foundCount = matchDevices.size();
		if (foundCount == 1) {
			deviceToUse = matchDevices.iterator().next();
		} else if (foundCount > 1) {
			letChooseDevice(matchDevices);
			return true;
		} else {
			raiseError(Messages.ShellAction_DOWNLOAD, Messages.bind(
					Messages.ShellAction_Error_NoPluggedDeviceMatchesTheContentToDownload, expectedRanges.toString()),
					null);
		}
		return false;
	}

	/**
	 * Open a dialog box to allow user to choose the terminal to use
	 * 
	 * @param matchDevices the device set to use for constructing the list from one to choose.
	 */
	private void letChooseDevice(java.util.Set<Device> matchDevices) {
		// Only schedules the job and returns, so run returns false and the caller keeps polling.
		Display display = Display.getDefault();
		displayListDialogJob = new DisplayListDialogJob(display, matchDevices);
		displayListDialogJob.schedule();
	}

	/**
	 * Get the chosen device from the dialog list
	 */
	private void validDeviceSelection() {
		// Takes the device name back from the label, which getDeviceLabel starts with the name
		// followed by " - ".
		String selectedTerminal = devicesList.getItem(devicesList.getSelectionIndex());
		int position = selectedTerminal.indexOf(" - ");
		deviceToUse = DeviceManager.getDevice(selectedTerminal.substring(0, position));
		chooseShell.close();
		displayListDialogJob.setName(Messages.ShellAction_DOWNLOAD);
		// Continues the download now that deviceToUse is set. An LLTException ends the action;
		// errors raised through raiseError have already been shown.
		try {
			doDownload();
		} catch (LLTException e) {
			finished = true;
		}
	}

	/**
	 * Report to user that appropriate files have been replaced by some others.
	 */
	private void reportAppropriateFiles() {
		// Shows the original and substitute names and waits for the user to continue or cancel.
		Display display = Display.getDefault();
		displayListDialogJob = new DisplayListDialogJob(display, appropriateFiles);
		displayListDialogJob.schedule();
	}

	/**
	 * Change files to download by the appropriate ones as reported to the user
	 */
	private void validFilesChange() {
		// Only indexes with a substitute are replaced. The others keep the file that was given.
		for (int index = 0; index < filesToDownload.size(); index++) {
			LocalFile changedFile = appropriateFiles.get(index);
			if (changedFile != null) {
				filesToDownload.set(index, changedFile);
			}
		}
		chooseShell.close();
		// filesToDownload is now set, so doDownload skips validation and starts the transfer.
		try {
			doDownload();
		} catch (LLTException e) {
			finished = true;
		}
	}

	/**
	 * Logs, shows a system-modal error dialog and blocks in its own event loop until the dialog is
	 * closed. It then always throws an LLTException carrying the message and cause, so every call
	 * ends the calling method.
	 */
	private void raiseError(String title, String errorMessage, final Exception exception) throws LLTException {
		logger.error(errorMessage, exception);
		Display display = Display.getDefault();
		final Shell dialogShell = new Shell(display, SWT.TITLE | SWT.CLOSE | SWT.BORDER | SWT.SYSTEM_MODAL);
		dialogShell.setText(title);

		dialogShell.addTraverseListener(new TraverseListener() {
			@Override
			public void keyTraversed(TraverseEvent e) {
				if (e.detail == SWT.TRAVERSE_ESCAPE) {
					dialogShell.close();
				}
			}
		});

		GridLayout layout = new GridLayout(1, true);
		layout.marginWidth = 10;
		layout.marginHeight = 10;
		layout.verticalSpacing = 10;
		dialogShell.setLayout(layout);

		StringBuilder dialogMessage = new StringBuilder();
		dialogMessage.append(errorMessage);
		// The exception's localized message, when present, is added on a new line after the main
		// message.
		if (exception != null) {
			String localizedMessage = exception.getLocalizedMessage();
			if (localizedMessage != null) {
				dialogMessage.append(StringUtils.LINE_SEPARATOR);
				dialogMessage.append(localizedMessage);
			}
		}
		CLabel messageLabel = new CLabel(dialogShell, SWT.NONE);
		messageLabel.setLayoutData(new GridData(SWT.FILL));
		messageLabel.setText(dialogMessage.toString());
		messageLabel.setImage(Activator.ICON_DIALOG_ERROR);

		Button button = new Button(dialogShell, SWT.PUSH);
		button.setText("OK"); //$NON-NLS-1$
		GridData gridData = new GridData(90, 30);
		gridData.horizontalAlignment = SWT.CENTER;
		button.setLayoutData(gridData);
		button.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				dialogShell.close();
			}
		});

		// Packing first gives the shell its real size, which the centering uses.
		dialogShell.pack();
		centerShellOnPrimaryMonitor(display, dialogShell);
		dialogShell.open();
		UIUtil.raiseToForeground(dialogShell);

		while (!dialogShell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}

		throw new LLTException(errorMessage, exception);
	}

	/**
	 * Places the shell in the middle of the primary monitor's client area. For a 1920x1040 area
	 * and a 500x150 shell, left is 960 - 250 = 710 and top is 520 - 75 = 445.
	 */
	private void centerShellOnPrimaryMonitor(Display display, Shell shell) {
		Rectangle clientArea = display.getPrimaryMonitor().getClientArea();
		Point size = shell.getSize();
		int left = clientArea.width / 2 - size.x / 2;
		int top = clientArea.height / 2 - size.y / 2;
		shell.setLocation(left, top);
	}

	@Override
	public void transferTaskAdded(TransferTaskAddedEvent event) {
		// Nothing to do
	}

	@Override
	public void transferTaskRemoved(TransferTaskRemovedEvent event) {
		// Nothing to do
	}

	@Override
	public void transferTaskChanged(TransferTaskChangedEvent event) {
		// Nothing to do
	}

	/**
	 * Counts down each task that has just finished. When this action's batch reports finished, it
	 * handles the end of the download once.
	 */
	@Override
	public void transferTaskProgressed(TransferTaskProgressEvent event) {
		if (event.isHasJustFinished()) {
			countRemainingTransfer--;
			if (transferTaskResult.isFinished()) {
				// Skips removal when the counter already holds -1, the value meaning the listener
				// is not registered.
				if (countRemainingTransfer != -1) {
					terminalManager.getTransferManager().removeTransferTaskListener(this);
					countRemainingTransfer = -1;
				}
				// Disconnects before building the message so a disconnect failure also turns
				// success false.
				conditionalDisconnection();

				StringBuilder message = new StringBuilder();
				success = transferTaskResult.isAllDoneWithoutError() && success;
				if (success) {
					// For example, a batch of 3 yields "3 files have been successfully
					// downloaded"; a count of 0 leaves the result empty.
					int transferTaskCount = transferTaskResult.getTransferTaskCount();
					if (transferTaskCount > 0) {
						message.append(transferTaskCount);
						message.append(" ");
						message.append("files have been successfully downloaded");
					}
					resultString = message.toString();
				} else {
					message.append("Download file problem.");
					String errorMessage = transferTaskResult.getErrorMessage();
					if (errorMessage != null && !errorMessage.isEmpty()) {
						message.append(StringUtils.LINE_SEPARATOR).append(errorMessage);
					}

					resultString = message.toString();

					// The popup is only scheduled when
					// LLTExecutionManager.isStartedFromShellAction is false; otherwise only the
					// logged result string carries the error.
					if (!LLTExecutionManager.isStartedFromShellAction) {
						UIJob popErrorJob = new UIJob("Popup error") {//$NON-NLS-1$
							@Override
							public IStatus runInUIThread(IProgressMonitor monitor) {
								UIUtil.popupNotification(Display.getDefault(), resultString,
										UIUtil.MessageType.ERROR_MESSAGE);
								return Status.OK_STATUS;
							}
						};
						popErrorJob.schedule();
					}
				}
				logger.info(resultString);

				// Set last so a polling caller sees resultString and success already filled in.
				finished = true;
			}
		}
	}

	@Override
	public void transferTasksListCleared(TransferTaskClearedEvent event) {
		// Nothing to do
	}

	/**
	 * Ignores the end of transfers on other devices. A positive counter here means tasks were
	 * still counted as pending; it is reset to 0 either way.
	 */
	@Override
	public void fireAllTransferEnded(String deviceName) {
		if (!deviceToUse.getName().equals(deviceName)) {
			return;
		}

		if (countRemainingTransfer > 0) {
			logger.warn("Not all transfer tasks have been completed");
		}
		countRemainingTransfer = 0;
	}

	public String getResultString() {
		return resultString;
	}

	public void setResultString(String resultString) {
		this.resultString = resultString;
	}

	/**
	 * Stays true until a disconnect or a transfer in the batch fails.
	 */
	public boolean isSuccess() {
		return success;
	}

	/**
	 * Selects which collection the dialog lists and which handler its validate button runs.
	 */
	private enum DialogListType {
		DEVICES, FILES
	}

}
