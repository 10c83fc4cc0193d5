/*
 * Static helpers shared by the UI plug-in. They build striped property/value rows, resize fonts,
 * show status-line messages that clear themselves after a delay and open popup notifications
 * through PopupNotificationJob. Timed disposal of the popup shell is done by
 * disposeTemporaryShell, and the logger is shared with that job. Other helpers build
 * coolbar-wrapped toolbars, hide widgets in grid layouts and ask the user where to save a zip
 * export. Static colours and fonts are created from Display.getDefault() when the class loads.
 */
package com.alnolix.jllt.ui.common;

import com.alnolix.jllt.common.LLTConfiguration;
import com.alnolix.jllt.core.device.Device;
import com.alnolix.jllt.file.core.util.LocalFileUtils;
import com.alnolix.jllt.ui.browser.FileBrowser;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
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
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.CoolBar;
import org.eclipse.swt.widgets.CoolItem;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Layout;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TaskBar;
import org.eclipse.swt.widgets.TaskItem;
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

	/**
	 * Package-visible so PopupNotificationJob logs through the same logger.
	 */
	static Logger logger = LogManager.getLogger(UIUtil.class);
	public static final Font FONT_DEFAULT = JFaceResources.getDefaultFont();
	public static final Font FONT_MONOSPACED;
	static {
		// Custom monospaced font
		FontData[] fontData = FONT_DEFAULT.getFontData();
		int height;
		if (fontData.length > 0) {
			// Takes the height of the default font's first entry, falling back to 9 points when
			// the font has none; on macOS one point is added, so 9 becomes 10.
			height = fontData[0].getHeight();
		} else {
			height = 9;
		}

		String os = System.getProperty("os.name").toLowerCase();
		boolean isMac = (os.indexOf("mac") >= 0);
		if (isMac) {
			height += 1;
		}
		FONT_MONOSPACED = new Font(Display.getDefault(), "Courier New", height, SWT.NORMAL);
	}

	/**
	 * Stripe state shared by every call in the process, whatever the parent: each non-header row
	 * flips it, so a row's colour depends on how many rows were built before it anywhere.
	 */
	private static boolean isOddRow = false;
	private static final Color COLOR_ODD_BACKGROUND = Display.getDefault().getSystemColor(SWT.COLOR_INFO_BACKGROUND);
	private static final Color COLOR_EVEN_BACKGROUND = Display.getDefault().getSystemColor(SWT.COLOR_LIST_BACKGROUND);
	private static final Color COLOR_HEADER_BACKGROUND = Display.getDefault().getSystemColor(SWT.COLOR_WIDGET_LIGHT_SHADOW);
	private static final Color COLOR_ORANGE = new Color(Display.getDefault(), 255, 128, 0);

	private static final String EMPTY_STRING = "";

	public static IWorkbenchPage getActivePage() {
		IWorkbench workbench = PlatformUI.getWorkbench();
		IWorkbenchWindow window = workbench.getActiveWorkbenchWindow();
		// window is null when no workbench window is active, in which case this line throws
		// NullPointerException.
		IWorkbenchPage page = window.getActivePage();
		return page;
	}

	//------ Property-Value data display stuff ------//

	public static Control[] buildPropertyValueRow(Composite parent, Object layoutData, String property, String[] values, boolean isEditable) {
		return buildPropertyValueRow(parent, layoutData, property, values, isEditable, false);
	}

	public static Control[] buildPropertyValueRow(Composite parent, Object layoutData, String property, String value, boolean isEditable) {
		return buildPropertyValueRow(parent, layoutData, property, value, isEditable, false);
	}

	public static Control[] buildPropertyValueRow(Composite parent, Object layoutData, String property, String value, boolean isEditable, boolean isHeader) {
		return buildPropertyValueRow(parent, layoutData, property, new String[] {value}, isEditable, isHeader);
	}

	/**
	 * Returns the property label followed by one text box per value, values.length + 1 controls in
	 * order. Null property or value entries are shown as empty text, while values itself must not
	 * be null.
	 */
	public static Control[] buildPropertyValueRow(Composite parent, Object layoutData, String property, String[] values, boolean isEditable, boolean isHeader) {
		property = (property != null ? property : EMPTY_STRING);

		ArrayDeque<Control> controls = new ArrayDeque<>(values.length + 1);

		Label propertyLabel = new Label(parent, SWT.NONE);
		if (layoutData != null) {
			propertyLabel.setLayoutData(layoutData);
		}
		propertyLabel.setText(property);
		// Colour is chosen before the flip below, so the label and all its value boxes share one
		// stripe colour.
		setControlBackground(propertyLabel, isHeader);
		controls.add(propertyLabel);

		// One single-line text-box per value
		for (String value : values) {
			value = (value != null ? value: EMPTY_STRING);
			Text valueText = new Text(parent, SWT.SINGLE);
			if (layoutData != null) {
				valueText.setLayoutData(layoutData);
			}
			valueText.setText(value);
			valueText.setEditable(isEditable);
			setControlBackground(valueText, isHeader);
			controls.add(valueText);
		}

		// Header rows leave the stripe unchanged, so the first data row after a header keeps the
		// current stripe colour.
		if (!isHeader) {
			isOddRow = !isOddRow;
		}

		return controls.toArray(new Control[values.length + 1]);
	}

	private static void setControlBackground(Control control, boolean isHeader) {
		if (isHeader) {
			control.setBackground(COLOR_HEADER_BACKGROUND);
		} else if (isOddRow) {
			control.setBackground(COLOR_ODD_BACKGROUND);
		} else {
			control.setBackground(COLOR_EVEN_BACKGROUND);
		}
	}

	/**
	 * An index outside the array, such as -1, leaves every button deselected.
	 */
	public static void setRadioSelection(Button[] radioButtonGroup, int selectedIndex) {
		for (int i = 0; i < radioButtonGroup.length; i++) {
			Button radio = radioButtonGroup[i];
			boolean isSelected = (i == selectedIndex);
			radio.setSelection(isSelected);
		}
	}

	/**
	 * Retrieve the font associated to control, shift its height by value sizeShift, and set the font style to style.
	 * Sets the control's font to the created one.
	 * <p>The new font is created from the control's display.</p>
	 * @param control The GUI Control whose font is to shift
	 * @param sizeShift Shift of the font height
	 * @param style New style of this font
	 */
	public static void changeFontAndStyle(Control control, int sizeShift, int style) {
		// Reads the control's current font, so repeated calls add up: two calls with +1 give +2
		// over the original size.
		Font font = control.getFont();
		FontData[] fontDatas = font.getFontData();
		for (FontData fontData : fontDatas) {
			fontData.setStyle(style);
			fontData.setHeight(fontData.getHeight() + sizeShift);
		}
		final Font newFont = new Font(control.getDisplay(), fontDatas);
		control.setFont(newFont);
		// The created font belongs to this control and is released only when the control is
		// disposed; fonts from earlier calls stay allocated until then.
		control.addDisposeListener(new DisposeListener() {
			@Override
			public void widgetDisposed(DisposeEvent e) {
				newFont.dispose();
			}
		});
	}


	//------ Widget tool-bar stuff ------//

	private static final String BROWSER_CONTEXT_ID = "com.alnolix.jllt.ui.browser.context";

	//------ Status-bar stuff ------//

	public enum MessageType {DEFAULT_MESSAGE(0), INFO_MESSAGE(1), WARN_MESSAGE(2), ERROR_MESSAGE(3);

		/**
		 * Numeric code matching declaration order, from 0 for DEFAULT_MESSAGE to 3 for
		 * ERROR_MESSAGE.
		 */
		private final int typeValue;

		private MessageType(int typeValue) {
			this.typeValue = typeValue;
		}

		public int getTypeValue() {
			return typeValue;
		}
	}

	/**
	 * Milliseconds of display time added per character of a status message.
	 */
	private static final int CLEAR_STATUS_DELAY = 80;

	private static class ClearStatusJob extends UIJob {

		private final IStatusLineManager statusLineManager;

		public ClearStatusJob(IStatusLineManager statusLineManager) {
			super("Clear status-bar");
			this.statusLineManager = statusLineManager;
		}

		@Override
		public IStatus runInUIThread(IProgressMonitor monitor) {
			if (monitor.isCanceled()) {
				return Status.CANCEL_STATUS;
			}
			// Clearing passes an empty message, which setWorkspaceStatusMessage does not
			// reschedule, so the job does not repeat itself.
			setWorkspaceStatusMessage(statusLineManager, EMPTY_STRING, null);
			return Status.OK_STATUS;
		}
	}

	/**
	 * Keeps one clear job per status-line manager so a new message can cancel the pending clear of
	 * the previous one; entries are never removed.
	 */
	private static Map<IStatusLineManager, ClearStatusJob> clearStatusJobCache = new HashMap<IStatusLineManager, ClearStatusJob>();

	/**
	 * message must not be null. A non-empty message is cleared after 400 ms plus 80 ms per
	 * character, for example 1200 ms for 10 characters.
	 */
	public static void setWorkspaceStatusMessage(IStatusLineManager statusLineManager, String message, MessageType messageType) {

		Image image = getIconFromMessageType(messageType);
		statusLineManager.setMessage(image, message);

		ClearStatusJob clearStatusBarJob;
		if (clearStatusJobCache.containsKey(statusLineManager)) {
			clearStatusBarJob = clearStatusJobCache.get(statusLineManager);
		}
		else {
			clearStatusBarJob = new ClearStatusJob(statusLineManager);
			clearStatusJobCache.put(statusLineManager, clearStatusBarJob);
		}
		if (!message.isEmpty()) {
			// Cancelling first restarts the countdown, so an older pending clear cannot wipe a
			// newer message early.
			clearStatusBarJob.cancel();
			clearStatusBarJob.schedule(400 + message.length() * CLEAR_STATUS_DELAY);
		}

	}

	public static Image getIconFromMessageType(MessageType messageType) {
		Image image;
		// A null type is treated as DEFAULT_MESSAGE, which maps to a null image, so the message
		// shows without an icon.
		messageType = (messageType != null ? messageType : MessageType.DEFAULT_MESSAGE);
		switch (messageType) {
			case INFO_MESSAGE:
				image = SharedIconProvider.INFO_MESSAGE;
				break;
			case WARN_MESSAGE:
				image = SharedIconProvider.WARN_MESSAGE;
				break;
			case ERROR_MESSAGE:
				image = SharedIconProvider.ERROR_MESSAGE;
				break;
			default:
				image = null;
		}
		return image;
	}

	public static Color getForegroundColorFromMessageType(MessageType messageType) {
		Display display = Display.getDefault();
		// Null or DEFAULT_MESSAGE gives null, which SWT's setForeground treats as a reset to the
		// default colour.
		messageType = (messageType != null ? messageType : MessageType.DEFAULT_MESSAGE);
		switch (messageType) {
			case INFO_MESSAGE:
				int colorNumber = SWT.COLOR_BLUE;
				return display.getSystemColor(colorNumber);
			case WARN_MESSAGE:
				return COLOR_ORANGE;
			case ERROR_MESSAGE:
				return JFaceColors.getErrorText(display);
			default: // DEFAULT_MESSAGE
				return null;
		}
	}

	/**
	 * Wraps the manager's toolbar in a single drop-down CoolItem inside a new coolbar, aligned to
	 * the top when vertical or to the right when horizontal.
	 */
	public static CoolBar createToolbarFromToolbarmgr(Composite parent, ToolBarManager toolBarManager, boolean isVertical) {
		GridData coolbarData = new GridData();
		CoolBar coolbar;
		if (isVertical) {
			coolbar = new CoolBar(parent, SWT.FLAT | SWT.VERTICAL);
			coolbarData.verticalAlignment = SWT.TOP;
		} else {
			coolbar = new CoolBar(parent, SWT.FLAT | SWT.HORIZONTAL);
			coolbarData.horizontalAlignment = SWT.RIGHT;
		}
		coolbar.setLayoutData(coolbarData);

		CoolItem coolItem = new CoolItem(coolbar, SWT.DROP_DOWN);

		ToolBar toolbar;

		// Use toolBarManager to create the control
		toolBarManager.createControl(coolbar);
		toolbar = toolBarManager.getControl();

		// The control must be attached before sizing, since the item size is derived from it.
		coolItem.setControl(toolbar);

		// The coolbar must set its size
		Control innerControl = coolItem.getControl();
		// -1 is SWT.DEFAULT, so this is the toolbar's preferred size; the item then converts it to
		// its own size including trim.
		Point point = innerControl.computeSize(-1, -1);
		point = coolItem.computeSize(point.x, point.y);

		coolItem.setSize(point);

		coolbar.pack();
		coolbar.setBackground(parent.getBackground());
		return coolbar;
	}

	/**
	 * Older form kept for its callers: the toolbar parameter is not used.
	 */
	public static CoolBar createToolbarFromToolbarmgr(Composite parent, ToolBarManager toolBarManager, ToolBar toolbar,
			boolean isVertical) {
		return createToolbarFromToolbarmgr(parent, toolBarManager, isVertical);
	}

	public static final Color getSystemColor(int swtColorCode) {
		return Display.getDefault().getSystemColor(swtColorCode);
	}

	/**
	 * Closing is deferred to a UI job, so this returns before the editor is closed; false closes
	 * it without asking to save.
	 */
	public static void closeThisEditor(IEditorPart editorPart) {
		IEditorSite site = editorPart.getEditorSite();
		IWorkbenchPage page = site.getPage();

		class CloseEditorJob extends UIJob {
			private final IEditorPart editorPart;

			public CloseEditorJob(IEditorPart editorPart) {
				super("Close the editor");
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
	 * Visibility changes before the layout check, so a parent with a non-grid layout still hides
	 * or shows the control and then throws UnsupportedOperationException. With no layout only
	 * visibility changes. The exclude flag takes effect on the parent's next layout pass.
	 */
	public static void hideShowWidget(Control control, boolean hide) {
		// Hide /show the control
		control.setVisible(!hide);
		Layout parentLayout = control.getParent().getLayout();
		if (parentLayout != null) {
			if (!(parentLayout instanceof GridLayout)) {
				throw new UnsupportedOperationException();
			}
			// when the control is hidden: do not count its size in grid layout
			GridData layoutData = (GridData) control.getLayoutData();
			if (layoutData == null) {
				layoutData = new GridData();
			}
			layoutData.exclude = hide;
			control.setLayoutData(layoutData);
		}
	}

	//------ Popup notifications stuff ------//

	public static void popupNotification(Display display, String message, MessageType messageType) {
		// Null or empty messages show no popup.
		if (message == null || message.isEmpty()) {
			return;
		}

		PopupNotificationJob popupJob = new PopupNotificationJob(display, message, messageType);
		popupJob.schedule();
	}

	public static void raiseToForeground(Shell shell) {
		shell.forceActive();
		shell.setFocus();
		shell.setMinimized(false);
	}


	/**
	 * The closing timer is set from inside asyncExec because Display.timerExec must run on the UI
	 * thread; the delay therefore counts from when the UI thread runs that runnable.
	 */
	static void disposeTemporaryShell(Display display, Shell shell, int delay) {
		class DestroyShellRunnable implements Runnable {

			private Shell shellToDestroy;

			protected DestroyShellRunnable(Shell shellToDestroy) {
				this.shellToDestroy = shellToDestroy;
			}

			@Override
			public void run() {
				if (LLTConfiguration.verbose) {
					logger.debug("Close popup shell");
				}
				// Disposing a shell that was already closed by a click does nothing in SWT.
				shellToDestroy.dispose();
			}
		}

		// Prepare a timed runnable in the UI thread
		final DestroyShellRunnable destroyShellRunnable = new DestroyShellRunnable(shell);
		// Asynchronous execution has not necessarily been invoked when leaving the method
		display.asyncExec(new Runnable() {

			@Override
			public void run() {
				display.timerExec(delay, destroyShellRunnable);
			}

		});
	}


	/**
	 * Returns null when the platform has no task bar. Otherwise it returns the active shell's
	 * item, or the application-wide item when that shell has none, and that item may itself be
	 * null.
	 */
	public static TaskItem getTaskBarItem(Display display) {
		TaskBar bar = display.getSystemTaskBar();
		if (bar == null) {
			return null;
		}
		TaskItem item = bar.getItem(display.getActiveShell());
		if (item == null) {
			item = bar.getItem(null);
		}
		return item;
	}

	//------ File dialog stuff ------//
	private static final String EXPORT_DATEFORMAT = "yyMMdd-HHmm";
	private static final String EXPORT_FILENAME_SEPARATOR = "_";
	private static final String EXPORT_FILE_EXTENSION_ZIP = "zip";
	private static final String[] EXPORT_FILTER_EXTENSIONS = {"*.zip", "*"};

	/**
	 * A new dialog needs Display.getCurrent(), so this must run on the UI thread;
	 * setOverwrite(true) makes the dialog ask before replacing an existing file.
	 */
	public static FileDialog buildSaveDialog(FileDialog initialFileDialog, String filterPath, String filename) {
		if (initialFileDialog == null) {
			initialFileDialog = new FileDialog(Display.getCurrent().getActiveShell(), SWT.SAVE);
		}
		initialFileDialog.setFilterPath(filterPath);
		initialFileDialog.setFileName(filename);
		initialFileDialog.setOverwrite(true);

		return initialFileDialog;
	}

	/**
	 * Proposes "description_identifier_yyMMdd-HHmm.zip" in the file browser's current directory,
	 * for example "Phone_A1_" then the date and time and ".zip". It returns null when the dialog
	 * is cancelled.
	 */
	public static File selectZipExportDestinationFile(Device device) {
		File destinationFile = null;
		StringBuilder exportFilename = new StringBuilder();
		String datetime = new SimpleDateFormat(EXPORT_DATEFORMAT).format(new Date());
		exportFilename.append(device.getLastDeviceDescription()).append(EXPORT_FILENAME_SEPARATOR);
		exportFilename.append(device.getLastDeviceIdentifier()).append(EXPORT_FILENAME_SEPARATOR);
		exportFilename.append(datetime).append(".").append(EXPORT_FILE_EXTENSION_ZIP);

		// Path separators are not allowed in the file name
		final String exportFilenameStr = exportFilename.toString().replaceAll("\\\\|/", "-");
		String exportDirectory = FileBrowser.getLocalInstance().getCurrentDirectoryFile().getPathname();

		FileDialog saveAsDialog = buildSaveDialog(null, exportDirectory, exportFilenameStr);
		saveAsDialog.setFilterExtensions(EXPORT_FILTER_EXTENSIONS);
		saveAsDialog.setFilterIndex(0);
		String selected = saveAsDialog.open();
		if (selected != null) {
			String[] selectedFiles = saveAsDialog.getFileNames();
			// Only the first selected name is used; for example "report" becomes "report.zip",
			// "data.txt" becomes "data.txt.zip" and "backup.ZIP" is kept as is.
			exportFilename = new StringBuilder(selectedFiles[0]);
			String extension = LocalFileUtils.INSTANCE.getExtension(exportFilename.toString());
			if (extension.isEmpty() || !EXPORT_FILE_EXTENSION_ZIP.equalsIgnoreCase(extension)) {
				exportFilename.append(".").append(EXPORT_FILE_EXTENSION_ZIP);
			}
			// After the dialog closes, the filter path holds the directory the user chose, so the
			// result combines it with the adjusted file name.
			exportDirectory = saveAsDialog.getFilterPath();
			destinationFile = new File(exportDirectory, exportFilename.toString());
		}
		return destinationFile;
	}
}
