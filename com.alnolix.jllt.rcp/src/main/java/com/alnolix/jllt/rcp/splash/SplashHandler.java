/*
 * Fills the splash screen with a bold gray version label whose placement depends on the operating
 * system. init reads the os.name property and picks the macOS or the default setup. Both setups
 * hand applyConfiguration a layout, matching layout data and a font size. init then lays out the
 * shell again so the new label is positioned.
 */
package com.alnolix.jllt.rcp.splash;

import com.alnolix.jllt.common.CommonMessages;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Layout;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.splash.AbstractSplashHandler;

/**
 * Custom splash.
 */
public class SplashHandler extends AbstractSplashHandler {

	/**
	 * Used for both the horizontal and vertical margin in both layouts.
	 */
	private static final int MARGIN = 24;

	private Label versionLabel;

	@Override
	public void init(Shell splash) {
		super.init(splash);

		// Lowercased so that names such as "Mac OS X" match the "mac" test below.
		String os = System.getProperty("os.name").toLowerCase(); //$NON-NLS-1$
		// mac gets a GridLayout, other systems a FormLayout
		boolean isMac = os.indexOf("mac") >= 0; //$NON-NLS-1$
		if (isMac) {
			configureUISplashMac(splash);
		} else {
			configureUISplashDefault(splash);
		}
		// The true argument drops cached sizes so the label added after the shell existed is
		// measured and placed.
		splash.layout(true);
	}

	private void configureUISplashDefault(Shell splash) {
		FormLayout layout = new FormLayout();
		layout.marginWidth = MARGIN;
		layout.marginHeight = MARGIN;
		FormData versionData = new FormData();
		versionData.left = new FormAttachment(0);
		// Bottom edge at 99 percent of the available height plus a 1-pixel offset; for 400 pixels
		// that is 396 + 1 = 397.
		versionData.bottom = new FormAttachment(99, 1);
		applyConfiguration(splash, layout, versionData, 12);
	}

	private void configureUISplashMac(Shell splash) {
		GridLayout layout = new GridLayout();
		layout.marginWidth = MARGIN;
		layout.marginHeight = MARGIN;
		GridData versionData = new GridData();
		versionData.horizontalAlignment = SWT.FILL;
		versionData.verticalAlignment = SWT.BOTTOM;
		// Moves the label 3 pixels below where the bottom alignment alone would put it.
		versionData.verticalIndent = 3;
		versionData.grabExcessHorizontalSpace = true;
		applyConfiguration(splash, layout, versionData, 16);
	}

	private void applyConfiguration(Shell splash, Layout layout,
			Object layoutData, int versionSize) {
		splash.setLayout(layout);
		// Lets the label take the shell's background, such as the splash image, instead of
		// painting its own.
		splash.setBackgroundMode(SWT.INHERIT_DEFAULT);
		// version label
		versionLabel = new Label(splash, SWT.LEFT);
		versionLabel.setFont(new Font(splash.getDisplay(), "Arial", //$NON-NLS-1$
				versionSize, SWT.BOLD));
		final Color branding_gray = new Color(splash.getDisplay(), 74, 79, 85);
		versionLabel.setForeground(branding_gray);
		// The text comes from the shared CommonMessages bundle, not from this plug-in's Messages.
		versionLabel.setText(CommonMessages.LoadingTool_VersionLabel);
		versionLabel.setLayoutData(layoutData);
		versionLabel.pack();
	}

}
