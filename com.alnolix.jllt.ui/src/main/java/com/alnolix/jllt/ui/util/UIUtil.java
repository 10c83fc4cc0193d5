/*
 * Static helpers for an Eclipse workbench UI. They provide shared fonts and colours taken from the
 * current Display, property/value rows whose background alternates through one static odd-row
 * flag, status-line messages that clear themselves through one delayed job per status line
 * manager, icons and colours for message types, a cool bar around a toolbar manager's control, and
 * deferred editor closing. Because the static initialisers call Display.getCurrent(), the class
 * has to be loaded on the UI thread, where that call returns a display instead of null.
 */
package com.alnolix.jllt.ui.util;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.action.IStatusLineManager;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.resource.JFaceColors;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.CoolBar;
import org.eclipse.swt.widgets.CoolItem;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.progress.UIJob;

public class UIUtil {
	public final static Font FONT_DEFAULT = JFaceResources.getDefaultFont();
	public final static Font FONT_MONOSPACED;
	
	static {
		// The height comes from the first entry of the default font's data, or 9 when there is
		// none.
		FontData[] fontData = FONT_DEFAULT.getFontData();
		int height;
		if (fontData.length > 0)
			height = fontData[0].getHeight();
		else height = 9;
		
		String os = System.getProperty("os.name").toLowerCase();
		boolean isMac = (os.indexOf("mac") >= 0);
		// On macOS one point is added, so a default height of 10 gives an 11-point Courier New.
		if (isMac)
			height++;
		
		FONT_MONOSPACED = new Font(Display.getCurrent(), "Courier New", height, SWT.NORMAL);
	}

	/**
	 * Shared by every row built through this class, whatever its parent, so alternating colours
	 * carry on from one table to the next.
	 */
	private static boolean isOddRow = false;

	private static final Color COLOR_ODD_BACKGROUND = Display.getCurrent().getSystemColor(SWT.COLOR_INFO_BACKGROUND);
	private static final Color COLOR_EVEN_BACKGROUND = Display.getCurrent().getSystemColor(SWT.COLOR_LIST_BACKGROUND);
	private static final Color COLOR_HEADER_BACKGROUND = Display.getCurrent().getSystemColor(SWT.COLOR_WIDGET_LIGHT_SHADOW);
	private static final Color COLOR_ORANGE = new Color(Display.getCurrent(), 255, 128, 0);

	private static final String EMPTY_STRING = "";
	private static final String BROWSER_CONTEXT_ID = "com.alnolix.jllt.ui.browser.context"; //$NON-NLS-1$

	private static final int CLEAR_STATUS_DELAY = 80; // in ms per char
	/**
	 * Keyed by status line manager so each manager reuses one clearing job, and a new message can
	 * cancel that manager's pending clear.
	 */
	private static Map<IStatusLineManager, ClearStatusJob> clearStatusJobCache = new HashMap<IStatusLineManager, UIUtil.ClearStatusJob>();

	/**
	 * Resolves the active page through the workbench and its active window, with no null checks
	 * between the steps.
	 */
	public static IWorkbenchPage getActivePage() {
		IWorkbench workbench = PlatformUI.getWorkbench();
		IWorkbenchWindow workbenchWindow = workbench.getActiveWorkbenchWindow();
		IWorkbenchPage activePage = workbenchWindow.getActivePage();

		return activePage;
	}

	/**
	 * Overloads default isHeader to false, and a single value is wrapped in a one-element array.
	 */
	public static Control[] buildPropertyValueRow(Composite parent, Object layoutData, String property, String[] values,
			boolean isEditable) {
		return buildPropertyValueRow(parent, layoutData, property, values, isEditable, false);
	}

	public static Control[] buildPropertyValueRow(Composite parent, Object layoutData, String property, String value,
			boolean isEditable) {
		return buildPropertyValueRow(parent, layoutData, property, value, isEditable, false);
	}

	public static Control[] buildPropertyValueRow(Composite parent, Object layoutData, String property, String value,
			boolean isEditable, boolean isHeader) {
		return buildPropertyValueRow(parent, layoutData, property, new String[] { value }, isEditable, isHeader);
	}

	/**
	 * Creates one Label followed by one single-line Text per value, all sharing the same
	 * layoutData object. The returned array has values.length + 1 entries with the label first.
	 * For example, values {"a", null} gives the label, a Text showing "a" and a Text showing "". A
	 * null property or value becomes empty text, but values itself must not be null.
	 */
	public static Control[] buildPropertyValueRow(Composite parent, Object layoutData, String property, String[] values,
			boolean isEditable, boolean isHeader) {
		if (property == null)
			property = EMPTY_STRING;

		ArrayDeque<Control> controls = new ArrayDeque<>(values.length + 1);
		
		Label label = new Label(parent, SWT.NONE);

		if (layoutData != null)
			label.setLayoutData(layoutData);
		label.setText(property);
		// Colours are picked before the flag toggles at the end, so the label and its fields in
		// one row share a colour.
		setControlBackground(label, isHeader);
		controls.add(label);

		for (String value : values) {
			if (value == null)
				value = EMPTY_STRING;

			Text text = new Text(parent, SWT.SINGLE);
			if (layoutData != null)
				text.setLayoutData(layoutData);
			text.setText(value);
			text.setEditable(isEditable);
			setControlBackground(text, isHeader);
			controls.add(text);
		}

		// Header rows leave the parity unchanged, so the first data row after a header keeps the
		// colour that was due.
		if (!isHeader)
			isOddRow = !isOddRow;

		return controls.toArray(new Control[values.length + 1]);
	}

	private static void setControlBackground(Control control, boolean isHeader) {
		if (isHeader)
			control.setBackground(COLOR_HEADER_BACKGROUND);
		else if (isOddRow)
			control.setBackground(COLOR_ODD_BACKGROUND);
		else
			control.setBackground(COLOR_EVEN_BACKGROUND);
	}

	/**
	 * Replaces the style outright rather than adding to it, so passing SWT.BOLD drops an existing
	 * italic. The size shift is added to each height; for example, 10 with sizeShift 2 becomes 12.
	 */
	public static void changeFontAndStyle(Control control, int sizeShift, int style) {
		Font font = control.getFont();

		FontData[] fontDatas = font.getFontData();

		for (FontData fontData : fontDatas) {
			fontData.setStyle(style);
			fontData.setHeight(fontData.getHeight() + sizeShift);
		}
		final Font newFont = new Font(control.getDisplay(), fontDatas);
		control.setFont(newFont);
		// SWT fonts hold native resources, so the created font is disposed together with the
		// control that owns it.
		control.addDisposeListener(new DisposeListener() {
			@Override
			public void widgetDisposed(DisposeEvent e) {
				newFont.dispose();
			}
		});
	}

	/**
	 * Shows the message with the type's icon, then creates or reuses the manager's clearing job.
	 */
	public static void setWorkspaceStatusMessage(IStatusLineManager statusLineManager, String message,
			MessageType messageType) {
		Image image = getIconFromMessageType(messageType);

		statusLineManager.setMessage(image, message);
		ClearStatusJob clearStatusBarJob;

		if (clearStatusJobCache.containsKey(statusLineManager))
			clearStatusBarJob = clearStatusJobCache.get(statusLineManager);
		else {
			clearStatusBarJob = new ClearStatusJob(statusLineManager);
			clearStatusJobCache.put(statusLineManager, clearStatusBarJob);
		}

		// An empty message is how ClearStatusJob clears the line, so it must not reschedule;
		// otherwise clearing would repeat forever. The delay is 400 ms plus 80 ms per character,
		// so a 10-character message stays for 1200 ms.
		if (!message.isEmpty()) {
			// Cancelling first makes sure an earlier, shorter countdown does not wipe the new
			// message early.
			clearStatusBarJob.cancel();
			clearStatusBarJob.schedule(400 + message.length() * CLEAR_STATUS_DELAY);
		}
	}

	/**
	 * A null type, or one that is not matched, yields no icon.
	 */
	public static Image getIconFromMessageType(MessageType messageType) {
		if (messageType == null)
			messageType = MessageType.DEFAULT_MESSAGE;

		Image image;

		switch (messageType) {
		case DEFAULT_MESSAGE:
			image = null;
			break;

		case INFO_MESSAGE:
			image = IconProvider.INFO_MESSAGE;
			break;

		case WARN_MESSAGE:
			image = IconProvider.WARN_MESSAGE;
			break;

		case ERROR_MESSAGE:
			image = IconProvider.ERROR_MESSAGE;
			break;

		default:
			image = null;
			break;
		}
		return image;
	}

	/**
	 * Default and null types return null, which leaves the control's normal foreground in place.
	 */
	public static Color getForegroundColorFromMessageType(MessageType messageType) {
		if (messageType == null)
			messageType = MessageType.DEFAULT_MESSAGE;

		switch (messageType) {
		case INFO_MESSAGE:
			return Display.getCurrent().getSystemColor(SWT.COLOR_BLUE);

		case WARN_MESSAGE:
			return COLOR_ORANGE;

		case ERROR_MESSAGE:
			return JFaceColors.getErrorText(Display.getCurrent());

		case DEFAULT_MESSAGE:
		default:
			return null;
		}
	}

	public static void createToolbarFromToolbarmgr(Composite composite, ToolBarManager toolBarManager, ToolBar toolbar,
			boolean isVertical) {
		// GridData is used as layout data, so the composite is expected to use a grid layout;
		// vertical bars align to the top and horizontal ones to the right.
		GridData gridData = new GridData();

		CoolBar coolBar;
		if (isVertical) {
			coolBar = new CoolBar(composite, SWT.FLAT | SWT.VERTICAL);
			gridData.verticalAlignment = SWT.TOP;
		} else {
			coolBar = new CoolBar(composite, SWT.FLAT | SWT.HORIZONTAL);
			gridData.horizontalAlignment = SWT.RIGHT;
		}

		coolBar.setLayoutData(gridData);

		int style = SWT.DROP_DOWN;
		CoolItem coolItem = new CoolItem(coolBar, style);

		// The manager creates its ToolBar as a child of the cool bar, which is required for
		// getControl to return a control the CoolItem can hold.
		toolBarManager.createControl(coolBar);

		toolbar = toolBarManager.getControl();
		coolItem.setControl(toolbar);

		Control innerControl = coolItem.getControl();
		// The toolbar's preferred size is passed through the CoolItem's computeSize, which adds
		// the item's own trim before the size is applied.
		Point size = innerControl.computeSize(SWT.DEFAULT, SWT.DEFAULT);
		size = coolItem.computeSize(size.x, size.y);
		coolItem.setSize(size);

		coolBar.pack();

		coolBar.setBackground(composite.getBackground());
	}

	public static final Color getSystemColor(int swtColorCode) {
		return Display.getCurrent().getSystemColor(swtColorCode);
	}

	/**
	 * The page is looked up now, but the close runs later on the UI thread through a UIJob.
	 * Passing false closes the editor without asking to save.
	 */
	public static void closeThisEditor(final IEditorPart editorPart) {
		final IEditorSite editorSite = editorPart.getEditorSite();
		final IWorkbenchPage page = editorSite.getPage();

		class CloseEditorJob extends UIJob {
			private final IEditorPart editorPart;

			public CloseEditorJob(IEditorPart editorPart) {
				super("Close the editor"); //$NON-NLS-1$

				this.editorPart = editorPart;
			}


			@Override
			public IStatus runInUIThread(IProgressMonitor monitor) {
				page.closeEditor(editorPart, false);

				return Status.OK_STATUS;
			}
		}

		CloseEditorJob deviceRemovedJob = new CloseEditorJob(editorPart);
		deviceRemovedJob.schedule();
	}

	/**
	 * Each constant carries a fixed number from 0 to 3, read through getTypeValue.
	 */
	public enum MessageType {
		DEFAULT_MESSAGE(0), // As default IDE
		INFO_MESSAGE(1), WARN_MESSAGE(2), ERROR_MESSAGE(3);

		private final int typeValue;

		MessageType(int typeValue) {
			this.typeValue = typeValue;
		}

		public int getTypeValue() {
			return typeValue;
		}
	}

	/**
	 * Runs on the UI thread once its scheduled delay has passed and blanks the status line with no
	 * icon.
	 */
	private static class ClearStatusJob extends UIJob {
		private final IStatusLineManager statusLineManager;

		public ClearStatusJob(IStatusLineManager statusLineManager) {
			super("Clear status-bar"); //$NON-NLS-1$

			this.statusLineManager = statusLineManager;
		}

		@Override
		public IStatus runInUIThread(IProgressMonitor monitor) {
			if (monitor.isCanceled())
				return Status.CANCEL_STATUS;

			// A null type maps to no image, and the empty text avoids rescheduling this job.
			UIUtil.setWorkspaceStatusMessage(statusLineManager, EMPTY_STRING, null);

			return Status.OK_STATUS;
		}
	}
}
