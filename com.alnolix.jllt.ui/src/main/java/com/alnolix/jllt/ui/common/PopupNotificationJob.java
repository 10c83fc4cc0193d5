/*
 * Shows a short-lived notification window in the bottom-right corner of the primary monitor and
 * keeps this UI job running until that window is gone. The constructor chooses the icon and an
 * extra display time from the message type. runInUIThread builds the shell and its two labels and
 * opens it. It then hands the shell to UIUtil.disposeTemporaryShell for timed closing and spins a
 * nested event loop until the shell is disposed, either by the timer or by a click.
 */
package com.alnolix.jllt.ui.common;

import com.alnolix.jllt.common.LLTConfiguration;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.IconAndMessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.progress.UIJob;

class PopupNotificationJob extends UIJob {

	private String messageIconStyle;
	private String message;
	private UIUtil.MessageType messageType;
	/**
	 * Extra milliseconds added to the 2500 ms base display time: 0 for info and default messages,
	 * 1000 for warnings, 2000 for errors.
	 */
	private int delayShift;

	public PopupNotificationJob(Display display, String message, UIUtil.MessageType messageType) {
		super(display, "Popup notification");

		int delayShift = 0;
		// messageType must not be null, because a switch on a null enum throws
		// NullPointerException.
		switch (messageType) {
			case WARN_MESSAGE:
				delayShift = 1000;
				messageIconStyle = "dialog_messasge_warning_image";
				break;
			case ERROR_MESSAGE:
				delayShift = 2000;
				messageIconStyle = "dialog_message_error_image";
				break;
			// Covers INFO_MESSAGE and DEFAULT_MESSAGE, which keep delayShift at 0.
			default:
				messageIconStyle = "dialog_messasge_info_image";
				break;
		}
		this.delayShift = delayShift;
		this.message = message;
		this.messageType = messageType;
	}

	@Override
	public IStatus runInUIThread(IProgressMonitor monitor) {
		int mask = (SWT.BORDER | SWT.ON_TOP | SWT.SYSTEM_MODAL);
		final Shell shell = new Shell(getDisplay(), mask);

		// One listener is shared by the shell and both labels, so a click anywhere on the popup
		// has the same effect; the labels cover the shell and take their own mouse events.
		MouseAdapter mouseAdapter = new MouseAdapter() {

			@Override
			public void mouseUp(MouseEvent e) {
				// Raise the application main window over the popup
				if(PlatformUI.isWorkbenchRunning()){
					IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
					// When no window is active, the first open workbench window is used, so
					// clicking still brings the application forward.
					if (window == null && PlatformUI.getWorkbench().getWorkbenchWindowCount() > 0) {
						window = PlatformUI.getWorkbench().getWorkbenchWindows()[0];
					}
					if (window != null) {
						Shell workbenchShell = window.getShell();
						UIUtil.raiseToForeground(workbenchShell);
					}
				}
				// Disposing here ends the event loop below; the timed dispose that fires later
				// runs on a widget that is already disposed.
				shell.dispose();
			}
		};

		// Popups are actually very-light shells
		shell.addMouseListener(mouseAdapter);
		GridLayout layout = new GridLayout();
		layout.marginWidth = 5;
		layout.marginHeight = 0;
		shell.setLayout(layout);

		// Title band
		// Use a CLabel instead of a label because of alignment: use SWT.CENTER alignment
		final CLabel titleLbl = new CLabel(shell, SWT.CENTER);
		titleLbl.setImage(IconProvider.ICON_LLT_16);
		titleLbl.setText(Display.getAppName());
		titleLbl.setLayoutData(new GridData(SWT.FILL, SWT.NONE, true, false));
		UIUtil.changeFontAndStyle(titleLbl, +1, SWT.BOLD);
		titleLbl.setBackground(UIUtil.getSystemColor(SWT.COLOR_TITLE_BACKGROUND));
		titleLbl.addMouseListener(mouseAdapter);

		// The message is inside a label
		CLabel messageLbl = new CLabel(shell, SWT.LEFT);
		messageLbl.setImage(IconAndMessageDialog.getImage(messageIconStyle));
		messageLbl.setText(message);
		messageLbl.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		UIUtil.changeFontAndStyle(messageLbl, +1, SWT.NORMAL);
		messageLbl.setForeground(UIUtil.getForegroundColorFromMessageType(messageType));
		messageLbl.addMouseListener(mouseAdapter);

		// Open the window
		if (LLTConfiguration.verbose) {
			UIUtil.logger.debug("Open popup shell");
		}
		int posX, posY, width, height;
		Rectangle clientArea = getDisplay().getPrimaryMonitor().getClientArea();
		width = 300;
		height = 80;
		// Only the client area's size is used; for example, a 1920x1040 client area places the
		// 300x80 popup at (1620, 960).
		posX = (clientArea.width - width);
		posY = (clientArea.height - height);
		shell.setSize(width, height);
		shell.setLocation(posX, posY);

		shell.open();

		// Setup an execution time and necessary runnable objects to autoclose the temporary shell
		UIUtil.disposeTemporaryShell(getDisplay(), shell, 2500 + delayShift);

		// Runs a nested event loop so the job returns only after the popup is closed, while other
		// UI events keep being dispatched.
		while (!shell.isDisposed()) {
			if (!getDisplay().readAndDispatch()){
				getDisplay().sleep();
			}
		}
		return Status.OK_STATUS;
	}
}
