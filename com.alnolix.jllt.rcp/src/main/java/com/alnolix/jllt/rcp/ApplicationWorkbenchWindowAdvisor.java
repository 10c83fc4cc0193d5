package com.alnolix.jllt.rcp;

import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.application.IWorkbenchWindowConfigurer;
import org.eclipse.ui.application.WorkbenchWindowAdvisor;

/**
 * Customize application workbench.
 */
public class ApplicationWorkbenchWindowAdvisor extends WorkbenchWindowAdvisor {

	/**
	 * Constructor.
	 * 
	 * @param configurer the workbench window configurer
	 */
	public ApplicationWorkbenchWindowAdvisor(
			IWorkbenchWindowConfigurer configurer) {
		super(configurer);
	}

	@Override
	public void preWindowOpen() {
		IWorkbenchWindowConfigurer configurer = getWindowConfigurer();

		// use the whole area of the primary monitor
		Rectangle primaryMonitorRectangle = Display
				.getCurrent()
				.getPrimaryMonitor()
				.getClientArea();
		// Sized to the monitor's client area, so the window opens filling the usable screen
		// without covering areas outside it.
		configurer.setInitialSize(new Point(primaryMonitorRectangle.width,primaryMonitorRectangle.height));
		// The cool bar is hidden and the status line shown, which keeps room for the progress
		// indicator set below.
		configurer.setShowCoolBar(false);
		configurer.setShowStatusLine(true);

		// set the main window title
		configurer.setTitle(Messages.Application_Title);
		configurer.setShowProgressIndicator(true);
	}

}
