/*
 * Shows a sortable, filterable table of the components installed on one terminal, with toolbar
 * actions to copy that list to the clipboard and to clean the terminal. init reads the device
 * name, information provider and protocol handler from the editor input. createPartControl then
 * builds a header row (label, filter bar, toolbar) above a TableViewer fed with the component
 * array read from the terminal information. Filter edits and the clear icon go through
 * refreshFilter, which pushes the text into the viewer filter on the UI thread. The editor listens
 * for device events and closes itself when its device disconnects, becomes unavailable or is
 * removed.
 */
package com.alnolix.jllt.ui.editor.installedcomponents;

import com.alnolix.jllt.core.device.DeviceManager;
import com.alnolix.jllt.core.device.DeviceState;
import com.alnolix.jllt.core.device.event.DeviceAddedEvent;
import com.alnolix.jllt.core.device.event.DeviceDescriptionChangeEvent;
import com.alnolix.jllt.core.device.event.DeviceRemovedEvent;
import com.alnolix.jllt.core.device.event.DeviceStateChangedEvent;
import com.alnolix.jllt.core.device.event.IDeviceListener;
import com.alnolix.jllt.core.teminalcommand.TerminalManager;
import com.alnolix.jllt.core.util.StringUtils;
import com.alnolix.jllt.core.util.formatter.StringFormat;
import com.alnolix.jllt.file.core.dao.AbstractFile;
import com.alnolix.jllt.file.core.util.FileProvider;
import com.alnolix.jllt.systeminfo.core.terminal.TerminalInformationProvider;
import com.alnolix.jllt.systeminfo.core.terminal.identifier.AbstractTerminalInformation;
import com.alnolix.jllt.systeminfo.core.terminal.installed.InstalledLegacyComponent;
import com.alnolix.jllt.transfer.core.manager.TransferManager;
import com.alnolix.jllt.transfer.core.teminalprotocol.ProtocolCommandHandler;
import com.alnolix.jllt.ui.Messages;
import com.alnolix.jllt.ui.common.ColumnParameters;
import com.alnolix.jllt.ui.common.DelayedText;
import com.alnolix.jllt.ui.common.IconProvider;
import com.alnolix.jllt.ui.common.UIUtil;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IStatusLineManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.accessibility.ACC;
import org.eclipse.swt.accessibility.AccessibleAdapter;
import org.eclipse.swt.accessibility.AccessibleControlAdapter;
import org.eclipse.swt.accessibility.AccessibleControlEvent;
import org.eclipse.swt.accessibility.AccessibleEvent;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.MouseTrackListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.part.EditorPart;
import org.eclipse.ui.progress.UIJob;

/**
 * Display the installed components in the terminal
 */
public class InstalledComponentsEditor extends EditorPart implements IDeviceListener {

	private static Logger logger = LogManager.getLogger(InstalledComponentsEditor.class);

	/**
	 * Editor identifier taken from the fully qualified class name, so it changes whenever the
	 * class is renamed or moved to another package.
	 */
	public static final String ID = InstalledComponentsEditor.class.getName();

	/**
	 * Property key per column, indexed by the COLUMN_* constants below; this array, those
	 * constants and PARAMETERS must keep the same column order.
	 */
	public static final String[] COLUMNS_PROPERTY = {
			"packageType", //$NON-NLS-1$
			"filename", //$NON-NLS-1$
			"componentNumber", //$NON-NLS-1$
			"versionNumber", //$NON-NLS-1$
			"crc" }; //$NON-NLS-1$

	public static final int COLUMN_PACKAGE_TYPE = 0;
	public static final int COLUMN_FILENAME = 1;
	public static final int COLUMN_COMPONENT_NUMBER = 2;
	public static final int COLUMN_VERSION = 3;
	public static final int COLUMN_CRC = 4;

	/**
	 * One entry per table column in display order. initInstalledPackagesColumns creates a column
	 * for each entry and uses its position as the sort index, and the same array feeds the label
	 * provider. Adding a column therefore needs an entry here, a property key and an index
	 * constant. Each entry bundles the property key, header label, formatter and the display
	 * settings that the column setup reads back.
	 */
	private static final ColumnParameters[] PARAMETERS = {
			new ColumnParameters(
					COLUMNS_PROPERTY[COLUMN_PACKAGE_TYPE],
					Messages.InstalledPackages_Header_PackageType,
					new StringFormat(),
					120,
					SWT.LEFT,
					true,
					true),
			new ColumnParameters(
					COLUMNS_PROPERTY[COLUMN_FILENAME],
					Messages.InstalledPackages_Header_Filename,
					new StringFormat(),
					120,
					SWT.LEFT,
					true,
					true),
			new ColumnParameters(
					COLUMNS_PROPERTY[COLUMN_COMPONENT_NUMBER],
					Messages.InstalledPackages_Header_PackageIdentifier,
					new StringFormat(),
					70,
					SWT.RIGHT,
					true,
					true),
			new ColumnParameters(
					COLUMNS_PROPERTY[COLUMN_VERSION],
					Messages.InstalledPackages_Header_Version,
					new StringFormat(),
					55,
					SWT.LEFT,
					true,
					true),
			new ColumnParameters(
					COLUMNS_PROPERTY[COLUMN_CRC],
					Messages.InstalledPackages_Header_Crc,
					new StringFormat(),
					50,
					SWT.LEFT,
					true,
					true) };

	/**
	 * Appears only as text in the clean confirmation message; in this class it is never passed to
	 * the clean command itself.
	 */
	private static final String FOLDERS_TO_DELETE = "/HOST, /SWAP"; //$NON-NLS-1$

	/** The name of the device to analyze **/
	private String deviceName;
	/**
	 * The instance of {@link TerminalInformationProvider} corresponding to the device for which all
	 * the information are obtained
	 **/
	private TerminalInformationProvider informationProvider;
	/** The object {@link AbstractTerminalInformation} containing the information **/
	private AbstractTerminalInformation terminalInformation;

	/**
	 * Protocol handler for this terminal, resolved in init and used by the clean action.
	 */
	private ProtocolCommandHandler commandHandler;

	private InstalledComponentsComparator installedPackagesComparator;
	private IStatusLineManager statusLineManager;
	private ToolBar toolbar;
	/** The action to copy the content displayed in the clipboard **/
	private Action copyInformationAction;
	/** The action to launch the suppression of all the folder */
	private Action cleanTerminalAction;

	private TableViewer viewer;

	/**
	 * Components read when the controls are built; the same array is the viewer input and the only
	 * source of the clipboard copy.
	 */
	private InstalledLegacyComponent[] installedComponents;

	/**
	 * Viewer filter whose search string is replaced by refreshFilter each time it runs.
	 */
	private InstalledComponentsFilter filter;

	private Composite cpFilter;
	private Composite cpFilterText;
	private Label filterLabel;
	/**
	 * Text field that reaches refreshFilter through the runnable given at construction;
	 * package-visible, unlike the neighbouring fields.
	 */
	DelayedText filterText;
	Label clearFilterButton;
	/**
	 * Background of the filter field as first created, saved so focusGained can restore it after
	 * the field has been recoloured.
	 */
	private Color defaultTextBgColor;

	@Override
	public void init(IEditorSite site, IEditorInput input) throws PartInitException {

		// The cast ties this editor to InstalledComponentsEditorInput; any other input type fails
		// here with a ClassCastException before the site is set.
		InstalledComponentsEditorInput editorInput = (InstalledComponentsEditorInput) input;

		deviceName = editorInput.getDeviceName();
		informationProvider = editorInput.getInformationProvider();
		// Fetched here because createPartControl later reads both the device name and the
		// component list from it.
		terminalInformation = informationProvider.getTerminalIdentifier();
		// Looked up by device name; the clean action relies on this handler.
		commandHandler = TerminalManager.getInstance(deviceName).getProtocolHandler();

		setSite(site);
		setInput(input);
		setPartName(input.getName());
		setTitleToolTip(Messages.InstalledPackagesEditor_PartName);
		setTitleImage(IconProvider.PACKAGE);
	}

	@Override
	public void createPartControl(Composite parent) {
		// building layout
		GridLayout layout = new GridLayout(1, false);
		// Single column, so the header row sits above the table and both span the full width.
		parent.setLayout(layout);

		// toolbar (title + action button)
		Composite cpTitleToolbar = new Composite(parent, SWT.BORDER);
		// Three cells, filled in order by the instructions label, the filter bar and the action
		// toolbar.
		GridLayout titleToolbarLayout = new GridLayout(3, false);
		titleToolbarLayout.horizontalSpacing = 5;
		titleToolbarLayout.marginWidth = 5;
		titleToolbarLayout.verticalSpacing = 0;
		titleToolbarLayout.marginHeight = 0;
		cpTitleToolbar.setLayout(titleToolbarLayout);
		GridData titleToolbarData = new GridData(SWT.FILL, SWT.FILL, true, false);
		cpTitleToolbar.setLayoutData(titleToolbarData);

		// Instructions label
		Label instructionsLabel = new Label(cpTitleToolbar, SWT.READ_ONLY);
		instructionsLabel.setAlignment(SWT.LEFT);
		UIUtil.changeFontAndStyle(instructionsLabel, 1, SWT.NORMAL);
		GridData gdInstructionLabel = new GridData(SWT.LEFT, SWT.CENTER, true, false);
		instructionsLabel.setLayoutData(gdInstructionLabel);

		// filter
		createFilterBar(cpTitleToolbar);

		// action toolbar
		createToolbar(cpTitleToolbar);

		// table section
		viewer = new TableViewer(parent, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.FULL_SELECTION | SWT.BORDER);
		viewer.getTable().setLayoutData(new GridData(GridData.FILL_BOTH));

		// The content provider receives the viewer and the device name of the terminal being
		// shown.
		InstalledComponentsContentProvider installedPackagesContentProvider = new InstalledComponentsContentProvider(viewer, terminalInformation.getDeviceName());

		viewer.setContentProvider(installedPackagesContentProvider);
		// Kept in a field so the copy action works on the same array that is given to the viewer.
		this.installedComponents = terminalInformation.getAllInstalledComponents();
		viewer.setInput(installedComponents);

		// The comparator must exist before initInstalledPackagesColumns runs, because that method
		// asks it for the initial sort column.
		installedPackagesComparator = new InstalledComponentsComparator();
		viewer.setComparator(installedPackagesComparator);
		initInstalledPackagesColumns(viewer);
		viewer.setLabelProvider(new InstalledComponentsLabelProvider(PARAMETERS));
		viewer.getTable().setLayoutData(new GridData(GridData.FILL_BOTH));

		filter = new InstalledComponentsFilter();
		// After the filter is attached, the status line manager is fetched and the editor
		// registers as a device listener; dispose removes that registration.
		viewer.addFilter(filter);

		// Status bar
		statusLineManager = getEditorSite().getActionBars().getStatusLineManager();

		// Register as DeviceListener
		DeviceManager.addDeviceListener(this);
	}

	/**
	 * To fill the columns depending on all the informations needed.
	 *
	 * @param tableViewer
	 *            : the table containing the columns
	 */
	protected void initInstalledPackagesColumns(TableViewer tableViewer) {
		// Columns are created in PARAMETERS order, so a column's position equals its index in
		// PARAMETERS and in the COLUMN_* constants. Each header gets a sort listener bound to that
		// index.
		final Table table = tableViewer.getTable(); // get the associated table
		for (int colIndex = 0; colIndex < PARAMETERS.length; colIndex++) {
			ColumnParameters parameters = PARAMETERS[colIndex];
			final TableViewerColumn viewerColumn = new TableViewerColumn(tableViewer, SWT.NONE);
			final TableColumn column = viewerColumn.getColumn();

			column.setText(parameters.getColumnLabel());
			column.setWidth(parameters.getColumnWidth());
			column.setAlignment(parameters.getColumnAlignment());
			column.setMoveable(parameters.isColumnMovable());
			column.setResizable(parameters.isColumnResizable());
			column.addSelectionListener(getInstalledPackagesSelectionAdapter(column, colIndex));
			// Only the comparator's current column gets the sort indicator at first; no sort
			// direction is set here.
			if (colIndex == installedPackagesComparator.getPropertyIndex()) {
				table.setSortColumn(column);
			}
		}
		table.setHeaderVisible(true);
	}

	private SelectionAdapter getInstalledPackagesSelectionAdapter(final TableColumn column, final int colIndex) {
		SelectionAdapter selectionAdapter = new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Each header click goes to the comparator, which decides the column and
				// direction; the table's header arrow is then synced to that direction.
				// refresh(false) re-sorts the rows without recomputing their labels, since their
				// text has not changed.
				installedPackagesComparator.sortColumn(colIndex);
				int dir = installedPackagesComparator.getDirection();
				viewer.getTable().setSortDirection(dir);
				viewer.getTable().setSortColumn(column);
				viewer.refresh(false);
				super.widgetSelected(e);
			}
		};
		return selectionAdapter;
	}

	private void createFilterBar(Composite parent) {
		// Composite widget wrapping first a filter text in a filter bar.
		cpFilter = new Composite(parent, SWT.NONE);
		// Two cells: the filter label and a bordered box that holds the text field and the clear
		// icon.
		GridLayout filterLayout = new GridLayout(2, false);
		filterLayout.marginWidth = 0;
		filterLayout.marginHeight = 0;
		cpFilter.setLayout(filterLayout);
		GridData filterData = new GridData();
		filterData.grabExcessHorizontalSpace = true;
		filterData.horizontalAlignment = GridData.FILL;
		cpFilter.setLayoutData(filterData);
		// Label widget as filter label
		filterLabel = new Label(cpFilter, SWT.NONE);
		filterLabel.setText(Messages.InstalledPackages_FilterBar_Label);
		// CompositeText widget wrapping the filter text and the filter clear button
		cpFilterText = new Composite(cpFilter, SWT.BORDER);
		GridLayout filterTextLayout = new GridLayout(2, false);
		filterTextLayout.marginWidth = 0;
		filterTextLayout.marginHeight = 0;
		cpFilterText.setLayout(filterTextLayout);
		GridData filterTextData = new GridData();
		filterTextData.grabExcessHorizontalSpace = true;
		filterTextData.horizontalAlignment = GridData.FILL;
		cpFilterText.setLayoutData(filterTextData);

		// Build a filter text
		Runnable refreshFilterRunnable = new Runnable() {
			@Override
			public void run() {
				refreshFilter();
			}
		};
		// The runnable passed here is how typed text reaches refreshFilter.
		filterText = new DelayedText(cpFilterText, SWT.NONE, refreshFilterRunnable);
		filterText.setToolTipText(Messages.InstalledPackages_FilterBar_TextToolTip);
		GridData textData = new GridData();
		textData.grabExcessHorizontalSpace = true;
		textData.horizontalAlignment = GridData.FILL;
		textData.verticalAlignment = GridData.FILL;
		filterText.setLayoutData(textData);
		// Must be read before the recolouring below; after it, getBackground would return the
		// label's colour.
		defaultTextBgColor = filterText.getBackground();
		cpFilterText.setBackground(filterLabel.getBackground());
		// While it is empty and unfocused, the field takes the label's background so it blends
		// into the header.
		filterText.setBackground(filterLabel.getBackground());

		addListenersToFilter();

		createClearFilter(cpFilterText);

		// Runs after the clear icon is added so the surrounding box matches the field's current
		// colour.
		cpFilterText.setBackground(filterText.getBackground());
	}

	private void addListenersToFilter() {
		// Background follows the focus
		filterText.addFocusListener(new FocusListener() {
			public void focusGained(final FocusEvent ev) {
				// On focus, the box and the field get back their original background so the field
				// looks editable.
				cpFilterText.setBackground(defaultTextBgColor);
				filterText.setBackground(defaultTextBgColor);
			}

			public void focusLost(final FocusEvent ev) {
				// Only an empty field fades back on focus loss; with text in it, the default
				// background stays so an active filter remains visible.
				if (filterText.getText().isEmpty()) {
					cpFilterText.setBackground(filterLabel.getBackground());
					filterText.setBackground(filterLabel.getBackground());
				}
			}
		});
		// Clear filter text on escape
		filterText.setFilteredKey(SWT.ESC);
		filterText.addKeyListener(new KeyAdapter() {
			@Override
			public void keyReleased(final KeyEvent event) {
				// Escape empties the field and reapplies the filter at once, which also hides the
				// clear icon because the text is now empty.
				if (event.character == SWT.ESC) {
					filterText.setText("");
					refreshFilter();
				}
			}
		});
	}

	private void createClearFilter(Composite parent) {
		final Image inactiveImage = IconProvider.DISABLED_CLEAR_ICON;
		final Image activeImage = IconProvider.CLEAR_ICON;
		final Image pressedImage = IconProvider.PRESSED_CLEAR_ICON;

		// Clear icon (the x like icon)
		clearFilterButton = new Label(parent, SWT.NONE);
		clearFilterButton.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		clearFilterButton.setImage(inactiveImage);
		clearFilterButton.setBackground(parent.getDisplay().getSystemColor(SWT.COLOR_LIST_BACKGROUND));
		clearFilterButton.setToolTipText(Messages.FileBrowser_FilterBar_ClearToolTip);

		// Hidden until refreshFilter finds non-empty text.
		clearFilterButton.setVisible(false);

		// MouseListener to manage button image
		clearFilterButton.addMouseListener(new MouseAdapter() {
			private MouseMoveListener fMoveListener;

			@Override
			public void mouseDown(MouseEvent evDown) {
				// The pressed look starts on mouse down; the move listener created here exists
				// only until the matching mouseUp.
				clearFilterButton.setImage(pressedImage);
				// track the mouse: as long as it stays down, set/clear the
				// pressed image
				fMoveListener = new MouseMoveListener() {
					private boolean fMouseInButton = true;

					@Override
					public void mouseMove(MouseEvent evMove) {
						boolean mouseInButton = isMouseInButton(evMove);
						// The image changes only when the pointer crosses the icon's edge, not on
						// every move event.
						if (mouseInButton != fMouseInButton) {
							fMouseInButton = mouseInButton;
							clearFilterButton.setImage(mouseInButton ? pressedImage : inactiveImage);
						}
					}
				};
				clearFilterButton.addMouseMoveListener(fMoveListener);
			}

			@Override
			public void mouseUp(MouseEvent evUp) {
				// A null listener means no mouseDown started on the icon, so this release is
				// ignored.
				if (fMoveListener != null) {
					clearFilterButton.removeMouseMoveListener(fMoveListener);
					fMoveListener = null;
					boolean mouseInButton = isMouseInButton(evUp);
					clearFilterButton.setImage(mouseInButton ? activeImage : inactiveImage);
					// Releasing outside the icon cancels the click, as with a push button;
					// releasing inside clears the filter and returns focus to the field.
					if (mouseInButton) {
						clearFilterText();
						filterText.setFocus();
					}
				}
			}

			final boolean isMouseInButton(MouseEvent evOver) {
				// Event coordinates are relative to the label, so inside means 0 <= x < width and
				// 0 <= y < height; for a 16 by 16 icon, x = 16 is already outside.
				Point buttonSize = clearFilterButton.getSize();
				if (evOver.x >= 0 && evOver.x < buttonSize.x && evOver.y >= 0 && evOver.y < buttonSize.y)
					return true;
				else
					return false;
			}
		});

		// MouseTrackListener to manage button image
		clearFilterButton.addMouseTrackListener(new MouseTrackListener() {
			@Override
			public void mouseEnter(MouseEvent evEnter) {
				// Hover shows the active image and leaving shows the inactive one, independent of
				// the press tracking above.
				clearFilterButton.setImage(activeImage);
			}

			@Override
			public void mouseExit(MouseEvent evExit) {
				clearFilterButton.setImage(inactiveImage);
			}

			@Override
			public void mouseHover(MouseEvent evHover) {
				// do nothing
			}
		});

		// Gives screen readers a name and a push-button role, because a plain Label has neither.
		clearFilterButton.getAccessible().addAccessibleListener(new AccessibleAdapter() {
			@Override
			public void getName(AccessibleEvent e) {
				e.result = Messages.FileBrowser_FilterBar_ClearToolTip;
			}
		});

		clearFilterButton.getAccessible().addAccessibleControlListener(new AccessibleControlAdapter() {
			@Override
			public void getRole(AccessibleControlEvent e) {
				e.detail = ACC.ROLE_PUSHBUTTON;
			}
		});
	}

	/**
	 * Convenient method to clear the filter text
	 */
	protected void clearFilterText() {
		// Setting the text alone does not refresh, so the filter is reapplied explicitly.
		filterText.setText("");
		refreshFilter();
	}

	/**
	 * Refresh filter service : it is launched by the filterTextField and the clear filter button
	 */
	private void refreshFilter() {
		final UIJob refreshFilterJob = new UIJob(Messages.Job_RefreshFilter) {
			@Override
			public IStatus runInUIThread(final IProgressMonitor monitor) {
				// The job runs later on the UI thread. If the editor was closed in the meantime
				// the field is disposed, so the job cancels without touching any widgets.
				if (filterText.isDisposed()) {
					return Status.CANCEL_STATUS;
				}

				// The filter gets the raw text; refresh(true) re-filters and also updates row
				// labels.
				filter.setSearchString(filterText.getText());
				viewer.refresh(true);
				// The clear icon is shown exactly when the field holds text.
				clearFilterButton.setVisible(!filterText.getText().isEmpty());

				return Status.OK_STATUS;
			}
		};
		// Marked as a system job, so it is kept out of the progress views.
		refreshFilterJob.setSystem(true);
		// Display.getCurrent() is non-null only on the UI thread, so callers must be on it. The
		// busy cursor covers only the scheduling call; the filtering runs when the job executes.
		BusyIndicator.showWhile(Display.getCurrent(), new Runnable() {
			@Override
			public void run() {
				refreshFilterJob.schedule();
			}
		});
	}

	private void createToolbar(Composite parent) {
		// Toolbar order: copy, a separator, then clean.
		ToolBarManager toolBarManager = new ToolBarManager();

		createActionCopyInformation();
		toolBarManager.add(copyInformationAction);
		toolBarManager.add(new Separator());
		createActionCleanTerminal();
		toolBarManager.add(cleanTerminalAction);

		UIUtil.createToolbarFromToolbarmgr(parent, toolBarManager, toolbar, false);
	}

	private void createActionCleanTerminal() {
		cleanTerminalAction = new Action(Messages.InstalledPackages_CleanLabel) {
			@Override
			public void run() {
				// Confirmation is modal; nothing is sent to the terminal unless the user presses
				// OK.
				MessageBox confirm = new MessageBox(getSite().getShell(), SWT.ICON_QUESTION | SWT.OK | SWT.CANCEL);

				// Ask the user to confirm the delete operation
				confirm.setText(Messages.Dialog_Text_ThisTerminalWillBeCleaned);
				// The message is bound with an empty first argument and the folder list as the
				// second.
				String message = Messages.bind(Messages.Dialog_Message_AreYouSureToRemoveAllItsDeletableContent, "", FOLDERS_TO_DELETE);
				confirm.setMessage(message);
				if (confirm.open() == SWT.OK) {
					// We check if the terminal has been properly cleaned
					if (commandHandler.clean(true)) {
						// We refresh the panel "installed components"
						refreshFilter();
						// Reached only when clean returned true; the filter refresh runs first,
						// then the status line reports success.
						UIUtil.setWorkspaceStatusMessage(statusLineManager, Messages.InstalledPackages_StatusBar_CleanInformationDone, UIUtil.MessageType.INFO_MESSAGE);
						// Force a refresh of the remote file-system if the transfer manager is well launched
						AbstractFile terminalDestination = TransferManager.getInstance(deviceName).getTerminalDestination();
						// A null destination means the transfer manager has no terminal
						// destination for this device, so no remote directory refresh is
						// requested.
						if (terminalDestination != null) {
							FileProvider.fireDirectoryToRefresh(terminalDestination.getPathname(), deviceName);
						}
						// Otherwise we display an error
					} else {
						// A false result from clean only produces an error in the status line; the
						// table is not refreshed.
						UIUtil.setWorkspaceStatusMessage(statusLineManager, Messages.InstalledPackages_StatusBar_CleanError, UIUtil.MessageType.ERROR_MESSAGE);
					}
				}
			}
		};

		cleanTerminalAction.setToolTipText(Messages.InstalledPackages_CleanToolTip);

		cleanTerminalAction.setImageDescriptor(IconProvider.CLEAN);
	}

	private void createActionCopyInformation() {
		copyInformationAction = new Action(Messages.InstalledPackages_CopyLabel) {
			@Override
			public void run() {
				copyInformationAction();
			}
		};

		copyInformationAction.setToolTipText(Messages.InstalledPackages_CopyToolTip);
		copyInformationAction.setImageDescriptor(IconProvider.COPY_COMMAND);
		copyInformationAction.setDisabledImageDescriptor(IconProvider.COPY_COMMAND_DISABLED);
	}

	private void copyInformationAction() {
		// An empty list only produces a warning in the status line, and the clipboard is left
		// unchanged.
		if (installedComponents.length < 1) {
			UIUtil.setWorkspaceStatusMessage(statusLineManager, Messages.InstalledPackages_StatusBar_CopyInformationEmpty, UIUtil.MessageType.WARN_MESSAGE);
			return;
		}

		StringBuilder clipboardData = new StringBuilder();
		StringBuilder packageRow;
		// Every component in the array is copied in array order, regardless of the current filter
		// text or column sort.
		for (InstalledLegacyComponent installedComponent : installedComponents) {
			packageRow = new StringBuilder();

			// First we build the row
			for (String property : installedComponent.toStringArray()) {
				// A tab is added before a field only when the row already holds text. Fields a, b
				// and c therefore become a, tab, b, tab, c, followed by the line separator.
				if (packageRow.length() > 0) {
					packageRow.append("\t"); //$NON-NLS-1$
				}
				packageRow.append(property);
			}

			packageRow.append(StringUtils.LINE_SEPARATOR);

			// Then we add the row to a bigger text
			clipboardData.append(packageRow);
		}

		// Needs the UI thread for Display.getCurrent(), which holds because the action runs from
		// the toolbar.
		Clipboard clipboard = new Clipboard(Display.getCurrent());
		clipboard.setContents(new Object[] { clipboardData.toString() }, new Transfer[] { TextTransfer.getInstance() });

		// The Clipboard wraps system resources, so it is disposed right after its contents are
		// set.
		clipboard.dispose();

		UIUtil.setWorkspaceStatusMessage(statusLineManager, Messages.InstalledPackages_StatusBar_CopyInformationDone, UIUtil.MessageType.INFO_MESSAGE);
	}

	@Override
	public void deviceAdded(DeviceAddedEvent event) {
		// Nothing to do
	}

	@Override
	public void deviceStateChanged(DeviceStateChangedEvent event) {
		// If concerning the current device
		if (terminalInformation.getDeviceName().equals(event.getDevice().getName())) {
			// The device disconnects => the editor closes
			if ((event.getNewStateValue() == DeviceState.DISCONNECTED) || (event.getNewStateValue() == DeviceState.UNAVAILABLE)) {
				// Only DISCONNECTED and UNAVAILABLE close the editor. Other state changes of this
				// device, and events for other devices (matched by name), are ignored.
				UIUtil.closeThisEditor(this);
				return;
			}
		}
	}

	@Override
	public void deviceDescriptionChange(DeviceDescriptionChangeEvent event) {
		// Nothing to do
	}

	@Override
	public void deviceRemoved(DeviceRemovedEvent event) {
		// If not concerning the current device
		if (!terminalInformation.getDeviceName().equals(event.getDevice().getName())) {
			// Events for any other device are ignored; the match is by device name.
			return;
		}
		// Removing this device closes its editor, in the same way as a disconnect does.
		UIUtil.closeThisEditor(this);
	}

	@Override
	public void setFocus() {
		// Focus goes to the table rather than the filter field.
		viewer.getTable().setFocus();
	}

	@Override
	public boolean isDirty() {
		// The view is read-only, so it never reports unsaved changes and the save methods below do
		// nothing.
		return false;
	}

	@Override
	public boolean isSaveAsAllowed() {
		return false;
	}

	@Override
	public void doSave(IProgressMonitor monitor) {
		// Nothing to do
	}

	@Override
	public void doSaveAs() {
		// Nothing to do
	}

	@Override
	public void dispose() {
		// UnRegister as DeviceListener
		DeviceManager.removeDeviceListener(this);
		// Unregistering here matches the listener registration in createPartControl, so device
		// events stop reaching this editor once it is disposed.
		super.dispose();
	}
}
