package com.alnolix.jllt.rcp;

import com.alnolix.jllt.common.LLTExecutionManager;
import com.alnolix.jllt.rcp.instance.ApplicationInstanceManager;
import com.alnolix.jllt.rcp.instance.ShellAction;
import com.alnolix.jllt.rcp.instance.ShellActionProvider;

import java.util.Arrays;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.eclipse.core.runtime.Platform;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;

/**
 * The application: reads the arguments, hands them to the running instance if there is one,
 * then runs the workbench.
 */
public class Application implements IApplication {

	private static Logger logger = LogManager.getLogger(Application.class);

	@Override
	public Object start(IApplicationContext context) throws Exception {
		// Only the arguments the platform has not consumed for itself.
		String[] args = Platform.getApplicationArgs();

		// single instance, unless asked otherwise: a second instance gives its arguments to the first one
		boolean multiInstance = Arrays.asList(args).contains(ShellActionProvider.Argument.MULTI_INSTANCE.getArgumentStr());
		// Short-circuit: with the multi-instance argument no port is bound. registerInstance
		// returns false only when another instance holds the port and this one must quit.
		if (!multiInstance && !ApplicationInstanceManager.registerInstance()) {
			logger.info("Arguments handed to the running instance"); //$NON-NLS-1$
			return IApplication.EXIT_OK;
		}

		// also reads the configuration arguments (-safeMode, -verbose, -comLog, -progress)
		ShellAction shellAction = ShellActionProvider.parseArguments(args);
		if (shellAction != null) {
			// the wizard closes itself
			LLTExecutionManager.isStartedFromShellAction = true;
		}

		Display display = PlatformUI.createDisplay();
		// Set before the workbench runs so the first error dialog already has it; it is a system
		// image owned by the display and must not be disposed.
		Activator.ICON_DIALOG_ERROR = display.getSystemImage(SWT.ICON_ERROR);
		try {
			int returnCode = PlatformUI.createAndRunWorkbench(display, new ApplicationWorkbenchAdvisor(shellAction));
			if (returnCode == PlatformUI.RETURN_RESTART) {
				return IApplication.EXIT_RESTART;
			}
			return IApplication.EXIT_OK;
		} finally {
			// Runs even when the workbench fails to start or throws.
			display.dispose();
		}
	}

	@Override
	public void stop() {
		// stop can be called before the workbench started or after it closed.
		if (!PlatformUI.isWorkbenchRunning()) {
			return;
		}
		final IWorkbench workbench = PlatformUI.getWorkbench();
		final Display display = workbench.getDisplay();
		// The workbench must be closed on the UI thread; syncExec waits until it is done.
		display.syncExec(() -> {
			if (!display.isDisposed()) {
				workbench.close();
			}
		});
	}
}
