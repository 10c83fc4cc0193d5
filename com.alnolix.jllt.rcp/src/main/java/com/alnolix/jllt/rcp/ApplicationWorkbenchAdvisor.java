package com.alnolix.jllt.rcp;

import com.alnolix.jllt.rcp.instance.ShellAction;
import com.alnolix.jllt.ui.common.FileSpyWorker;
import com.alnolix.jllt.ui.common.UIUtil;
import com.alnolix.jllt.ui.perspective.LLTBrowserPerspective;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.ui.application.IWorkbenchConfigurer;
import org.eclipse.ui.application.IWorkbenchWindowConfigurer;
import org.eclipse.ui.application.WorkbenchAdvisor;
import org.eclipse.ui.application.WorkbenchWindowAdvisor;

/**
 * Workbench life cycle: the browser perspective, the views' state saved and restored, the action
 * given on the command line, and a confirmation before quitting.
 */
public class ApplicationWorkbenchAdvisor extends WorkbenchAdvisor {

	private static Logger logger = LogManager.getLogger(ApplicationWorkbenchAdvisor.class);

	/** The action given on the command line, null if none */
	private final ShellAction shellAction;

	/**
	 * Constructor
	 * 
	 * @param shellAction the action given on the command line, null if none
	 */
	public ApplicationWorkbenchAdvisor(ShellAction shellAction) {
		this.shellAction = shellAction;
	}

	@Override
	public void initialize(IWorkbenchConfigurer configurer) {
		super.initialize(configurer);
		// the local browser keeps its state in saveState
		configurer.setSaveAndRestore(true);
	}

	@Override
	public WorkbenchWindowAdvisor createWorkbenchWindowAdvisor(IWorkbenchWindowConfigurer configurer) {
		return new ApplicationWorkbenchWindowAdvisor(configurer);
	}

	@Override
	public String getInitialWindowPerspectiveId() {
		return LLTBrowserPerspective.ID;
	}

	@Override
	public void preStartup() {
		super.preStartup();
		// Exactly one of preStartup and postStartup runs the action: before the windows open
		// unless its type waits for the started workbench.
		if (shellAction != null && !shellAction.getType().isWaitWorkbenchStarted()) {
			runShellAction();
		}
	}

	@Override
	public void postStartup() {
		super.postStartup();
		if (shellAction != null && shellAction.getType().isWaitWorkbenchStarted()) {
			runShellAction();
		}
	}

	private void runShellAction() {
		try {
			// A failing action is logged and shown as a notification; startup goes on.
			shellAction.run();
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			UIUtil.popupNotification(getWorkbenchConfigurer().getWorkbench().getDisplay(), e.getLocalizedMessage(),
					UIUtil.MessageType.ERROR_MESSAGE);
		}
	}

	@Override
	public boolean preShutdown() {
		// Returning false keeps the workbench open; the file watcher is stopped only once quitting
		// is confirmed.
		boolean quit = MessageDialog.openQuestion(getWorkbenchConfigurer().getWorkbench().getDisplay().getActiveShell(),
				Messages.Application_Title, Messages.ApplicationWorkbenchAdvisor_DoReallyYouWantToQuit);
		if (quit) {
			FileSpyWorker.stopSpyWorker();
		}
		return quit;
	}
}
