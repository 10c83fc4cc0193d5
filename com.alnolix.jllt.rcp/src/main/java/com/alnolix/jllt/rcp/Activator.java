package com.alnolix.jllt.rcp;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The activator class controls the plug-in life cycle
 */
public class Activator extends AbstractUIPlugin {
	
	private static Logger logger = LogManager.getLogger(Activator.class);

	// The plug-in ID
	public static final String PLUGIN_ID = Activator.class.getPackage().getName();

	// The shared instance
	private static Activator plugin;

	/**
	 * The error icon of the error dialogs: the system's, set by {@link Application} once the
	 * display exists.
	 */
	public static Image ICON_DIALOG_ERROR;
	
	/**
	 * The constructor
	 */
	public Activator() {
	}

	@Override
	public void start(BundleContext context) throws Exception {
		// The base start must run before the shared instance is published, so getDefault never
		// returns a plug-in that has not started.
		super.start(context);
		plugin = this;
		logger.info("== jLLT is starting ==");
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		logger.info("== jLLT is stoping ==");
		// Cleared before the base stop so callers see null rather than a stopping plug-in.
		plugin = null;
		super.stop(context);
	}

	/**
	 * Returns the shared instance
	 *
	 * @return the shared instance
	 */
	public static Activator getDefault() {
		// Null before start and after stop; callers must check.
		return plugin;
	}

}
