package com.alnolix.jllt.ui.common;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

/**
 * A composite shown as a pop-up: it fills its own borderless shell, which stays on top of its
 * parent shell. Sizing the composite sizes the pop-up.
 */
public class PopupComposite extends Composite {

	/** True to hide the pop-up when it loses the focus */
	private final boolean hideOnDeactivate;

	/**
	 * Constructor of a pop-up that stays until it is hidden
	 * 
	 * @param parent the parent shell
	 * @param style the style of the composite
	 */
	public PopupComposite(Shell parent, int style) {
		this(parent, style, false);
	}

	/**
	 * Constructor
	 * 
	 * @param parent the parent shell
	 * @param style the style of the composite
	 * @param hideOnDeactivate true to take the focus when shown and hide when losing it
	 */
	public PopupComposite(Shell parent, int style, boolean hideOnDeactivate) {
		// The pop-up shell is a child of the parent shell, so it is disposed with the parent and
		// stays on top of it.
		super(new Shell(parent, SWT.NO_TRIM | SWT.ON_TOP | SWT.TOOL), style);
		this.hideOnDeactivate = hideOnDeactivate;
		// FillLayout stretches the composite over the whole shell, which is what lets the size
		// overrides below size the pop-up.
		getShell().setLayout(new FillLayout());
		if (hideOnDeactivate) {
			getShell().addListener(SWT.Deactivate, event -> hide());
		}
	}

	/**
	 * Get the shell of the pop-up
	 * 
	 * @return the shell
	 */
	public Shell getPopupShell() {
		return getShell();
	}

	/**
	 * Show the pop-up
	 * 
	 * @param location the location of its top left corner on the display
	 */
	public void show(Point location) {
		getShell().setLocation(location);
		if (hideOnDeactivate) {
			// open() activates the shell and gives it the focus, which is needed for a later
			// Deactivate event to hide it. setVisible only shows the shell and does not take the
			// focus.
			getShell().open();
		} else {
			getShell().setVisible(true);
		}
	}

	/**
	 * Hide the pop-up
	 */
	public void hide() {
		// hide() can run after the shell has been disposed, for example when the parent closes,
		// and setVisible would then throw.
		if (!getShell().isDisposed()) {
			getShell().setVisible(false);
		}
	}

	@Override
	public void setBounds(int x, int y, int width, int height) {
		// The composite always sits at 0,0 of its own shell, so x and y are ignored. Only show()
		// places the pop-up on the display.
		super.setBounds(0, 0, width, height);
		getShell().setSize(width, height);
	}

	@Override
	public void setBounds(Rectangle rect) {
		// This goes through the int form so that x and y are ignored here too.
		setBounds(rect.x, rect.y, rect.width, rect.height);
	}

	@Override
	public void setSize(int width, int height) {
		super.setSize(width, height);
		getShell().setSize(width, height);
	}

	@Override
	public void setSize(Point size) {
		setSize(size.x, size.y);
	}
}
