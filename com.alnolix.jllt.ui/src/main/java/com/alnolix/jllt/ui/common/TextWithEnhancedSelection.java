package com.alnolix.jllt.ui.common;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;

/**
 * A text box that selects all its text when it gets the focus, runs a validator when the input is
 * done (focus lost or Enter), and gives the focus to a chosen control on TAB.
 */
public class TextWithEnhancedSelection extends Text {

	/** The control that gets the focus on TAB, null for the default order */
	private Control nextFocusControl;

	/**
	 * Constructor
	 * 
	 * @param parent the parent
	 * @param style the style of the text box
	 */
	public TextWithEnhancedSelection(Composite parent, int style) {
		this(parent, style, null);
	}

	/**
	 * Constructor
	 * 
	 * @param parent the parent
	 * @param style the style of the text box
	 * @param validator run on the UI thread when the input is done, may be null
	 */
	public TextWithEnhancedSelection(Composite parent, int style, Runnable validator) {
		super(parent, style);
		// selected after the mouse click that gave the focus
		addListener(SWT.FocusIn, event -> getDisplay().asyncExec(() -> {
			// The text box may have been disposed before the deferred runnable runs.
			if (!isDisposed()) {
				selectAll();
			}
		}));
		if (validator != null) {
			// Enter fires DefaultSelection and leaving the field afterwards fires FocusOut, so the
			// validator can run twice for one input and must tolerate that.
			addListener(SWT.FocusOut, event -> validator.run());
			addListener(SWT.DefaultSelection, event -> validator.run());
		}
		addListener(SWT.Traverse, event -> {
			if (event.detail == SWT.TRAVERSE_TAB_NEXT && nextFocusControl != null && !nextFocusControl.isDisposed()) {
				// Setting doit to false stops the default traversal, so the focus goes only to
				// nextFocusControl. Shift+TAB keeps the default order.
				event.doit = false;
				nextFocusControl.setFocus();
			}
		});
	}

	/**
	 * Set the control that gets the focus on TAB
	 * 
	 * @param nextFocusControl the control
	 */
	public void setNextFocusControl(Control nextFocusControl) {
		this.nextFocusControl = nextFocusControl;
	}

	/**
	 * SWT throws from checkSubclass for subclasses of Text. The empty override is what allows this
	 * class to be created.
	 */
	@Override
	protected void checkSubclass() {
		// subclassing Text is allowed here
	}
}
