/*
 * Edits a terminal's installed packages in a checkbox table, so the user can pick the
 * uninstallable ones; when the editor is closed through its button, the picked set goes back to
 * the information provider as the pending uninstall list. init takes the device name and
 * information provider from the editor input, and createPartControl builds the title bar
 * (instructions, filter bar, toolbar), the table and the uninstall button, then restores earlier
 * pending choices. Two deques hold the state: the user's selection and the grayed packages that
 * cannot be removed, and restoreCheckedAndGrayed re-applies both to the viewer after each refresh
 * or filter change. The editor also listens for device events and closes itself when its device
 * disconnects, becomes unavailable or is removed.
 */
package com.alnolix.jllt.ui.editor.installedpackages;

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
import com.alnolix.jllt.systeminfo.core.terminal.installed.InstalledTetraPackage;
import com.alnolix.jllt.transfer.core.manager.TransferManager;
import com.alnolix.jllt.transfer.core.teminalprotocol.ProtocolCommandHandler;
import com.alnolix.jllt.ui.Messages;
import com.alnolix.jllt.ui.common.ColumnParameters;
import com.alnolix.jllt.ui.common.DelayedText;
import com.alnolix.jllt.ui.common.IconProvider;
import com.alnolix.jllt.ui.common.UIUtil;
import com.alnolix.jllt.ui.common.UIUtil.MessageType;

import java.text.MessageFormat;
import java.util.ArrayDeque;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IStatusLineManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.ICheckStateListener;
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
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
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

public class InstalledPackagesEditor extends EditorPart implements IDeviceListener
{
	private static Logger logger = LogManager.getLogger(InstalledPackagesEditor.class);

	/**
	 * Editor id, equal to the fully qualified class name.
	 */
	public static final String ID = InstalledPackagesEditor.class.getName();

	/** Minimal installed component file version for the protocol function to uninstall TETRA packages. */
	public static final int MINIMAL_VERSION_FOR_UNINSTALL = 0x0066;

	/** The columns property. */
	public static final String[] COLUMNS_PROPERTY =
	{
			"selected", "packageType", "friendlyName", "version", "domain", "packageRange", "packageIdentifier", "crc",
			"filename" };

	/** Constant for the installed packages table columns position. */
	public static final int COLUMN_SELECTED = 0;
	/**
	 * Each index must match the position of its entry in COLUMNS_PROPERTY and PARAMETERS, because
	 * columns are built by walking PARAMETERS in order and colIndex 0 is treated as the checkbox
	 * column.
	 */
	public static final int COLUMN_PACKAGE_TYPE = 1;
	public static final int COLUMN_FRIENDLY_NAME = 2;
	public static final int COLUMN_VERSION = 3;
	public static final int COLUMN_DOMAIN = 4;
	public static final int COLUMN_PACKAGE_RANGE = 5;
	public static final int COLUMN_PACKAGE_IDENTIFIER = 6;
	public static final int COLUMN_CRC = 7;
	public static final int COLUMN_FILENAME = 8;

	/** The columns parameters. */
	private static final ColumnParameters[] PARAMETERS =
	{
			new ColumnParameters(
				COLUMNS_PROPERTY[COLUMN_SELECTED],
				"",
				new StringFormat(),
				27,
				SWT.LEFT,
				false,
				false),
			new ColumnParameters(
				COLUMNS_PROPERTY[COLUMN_PACKAGE_TYPE],
				Messages.InstalledPackages_Header_PackageType,
				new StringFormat(),
				90,
				SWT.LEFT,
				true,
				true),
			new ColumnParameters(
				COLUMNS_PROPERTY[COLUMN_FRIENDLY_NAME],
				Messages.InstalledPackages_Header_FriendlyName,
				new StringFormat(),
				170,
				SWT.LEFT,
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
				COLUMNS_PROPERTY[COLUMN_DOMAIN],
				Messages.InstalledPackages_Header_Domain,
				new StringFormat(),
				50,
				SWT.RIGHT,
				true,
				true),
			new ColumnParameters(
				COLUMNS_PROPERTY[COLUMN_PACKAGE_RANGE],
				Messages.InstalledPackages_Header_PackageRange,
				new StringFormat(),
				30,
				SWT.CENTER,
				true,
				true),
			new ColumnParameters(
				COLUMNS_PROPERTY[COLUMN_PACKAGE_IDENTIFIER],
				Messages.InstalledPackages_Header_PackageIdentifier,
				new StringFormat(),
				70,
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
				true),
			new ColumnParameters(
				COLUMNS_PROPERTY[COLUMN_FILENAME],
				Messages.InstalledPackages_Header_Filename,
				new StringFormat(),
				220,
				SWT.LEFT,
				true,
				true) };

	/** The folders that will be removed when 'Clean Terminal' is executed successfully. */
	private static final String FOLDERS_TO_DELETE = "/import, /export, /package";

	/**
	 * Set once in init from the editor input; the device name keys the TerminalManager and
	 * TransferManager lookups.
	 */
	private String deviceName;
	/**
	 * Source of the terminal information and owner of the pending uninstall list that this editor
	 * reads on open and writes on close.
	 */
	private TerminalInformationProvider informationProvider;
	/**
	 * Supplies the package list, the device name used to filter device events, and the installed
	 * component file version checked against MINIMAL_VERSION_FOR_UNINSTALL.
	 */
	private AbstractTerminalInformation terminalInformation;
	/**
	 * Looked up once in init, so Clean Terminal uses the handler the terminal had when the editor
	 * opened.
	 */
	private ProtocolCommandHandler commandHandler;
	/** The comparator sorting the installed packages table. */
	private InstalledPackagesComparator installedPackagesComparator;

	/** The status line manager. */
	private IStatusLineManager statusLineManager;

	private ToolBar toolbar;

	/** Action to copy information to clipboard. */
	private Action copyInformationAction;

	/** Action to clean terminal. */
	private Action cleanTerminalAction;

	/** The installed packages check list viewer. */
	private CheckboxTableViewer viewer;

	/** All the installed packages of the terminal. */
	private InstalledTetraPackage[] installedPackages;
	/** The installed packages selected for uninstallation. */
	private final ArrayDeque<InstalledTetraPackage> installedPackagesSelection = new ArrayDeque<InstalledTetraPackage>();
	/** The installed packages that cannot be uninstalled (shown grayed). */
	private final ArrayDeque<InstalledTetraPackage> installedPackagesGrayed = new ArrayDeque<InstalledTetraPackage>();

	/** The InstalledPackagesFilter */
	private InstalledPackagesFilter filter;

	/** The filter composite. */
	private Composite cpFilter;

	/** The filter text composite. */
	private Composite cpFilterText;

	/**
	 * Its background color is reused as the inactive look of the empty filter text, so the field
	 * blends into the bar until it gains focus.
	 */
	private Label filterLabel;

	/** The filter text. */
	DelayedText filterText;

	/** The clear filter button. */
	Label clearFilterButton;

	/** The default filter text background color. */
	private Color defaultTextBgColor;

	/** The Uninstall button */
	private Button uninstallBtn;

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void init(IEditorSite site, IEditorInput input) throws PartInitException
	{
		// The cast assumes the editor is only opened with InstalledPackagesEditorInput; any other
		// input type throws ClassCastException before the site is set.
		InstalledPackagesEditorInput editorInput = (InstalledPackagesEditorInput) input;
		deviceName = editorInput.getDeviceName();
		informationProvider = editorInput.getInformationProvider();
		terminalInformation = informationProvider.getTerminalIdentifier();
		// setSite and setInput below are required by the EditorPart contract before the workbench
		// uses the part.
		commandHandler = TerminalManager.getInstance(deviceName).getProtocolHandler();
		setSite(site);
		setInput(input);
		setPartName(input.getName());
		setTitleToolTip(Messages.InstalledPackagesEditor_PartName);
		setTitleImage(IconProvider.PACKAGE);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void createPartControl(Composite parent)
	{

		// One column: the title toolbar row, then the table, then the uninstall button, stacked in
		// creation order.
		GridLayout layout = new GridLayout(1, false);
		parent.setLayout(layout);

		// Title ToolBar Composite
		Composite cpTitleToolbar = new Composite(parent, SWT.BORDER);
		// Three cells for the instructions label, the filter bar and the toolbar, created in that
		// order below.
		GridLayout titleToolbarLayout = new GridLayout(3, false);
		titleToolbarLayout.horizontalSpacing = 5;
		titleToolbarLayout.marginWidth = 5;
		titleToolbarLayout.verticalSpacing = 0;
		titleToolbarLayout.marginHeight = 0;
		cpTitleToolbar.setLayout(titleToolbarLayout);
		GridData titleToolbarData = new GridData(SWT.FILL, SWT.FILL, true, false);
		cpTitleToolbar.setLayoutData(titleToolbarData);

		// Instructions Label
		Label instructionsLabel = new Label(cpTitleToolbar, SWT.READ_ONLY);
		instructionsLabel.setText(Messages.InstalledPackages_SelectPackagesToUninstall);
		instructionsLabel.setAlignment(SWT.LEFT);
		// Applies UIUtil.changeFontAndStyle to the instructions label with the arguments 1 and
		// SWT.NORMAL.
		UIUtil.changeFontAndStyle(instructionsLabel, 1, SWT.NORMAL);
		GridData gdInstructionLabel = new GridData(SWT.LEFT, SWT.CENTER, true, false);
		instructionsLabel.setLayoutData(gdInstructionLabel);

		// Filter bar and ToolBar
		createFilterBar(cpTitleToolbar);
		// Must run after createFilterBar so the toolbar lands in the third grid cell.
		createToolbar(cpTitleToolbar);

		// Installed Packages viewer
		viewer = CheckboxTableViewer.newCheckList(parent, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.FULL_SELECTION | SWT.BORDER);
		// Multi-selection, full-row selection and both scroll bars come from the style bits passed
		// to newCheckList.
		Table table = viewer.getTable();
		table.setLayoutData(new GridData(GridData.FILL_BOTH));
		InstalledPackagesContentProvider installedPackagesContentProvider = new InstalledPackagesContentProvider(
				viewer,
				terminalInformation.getDeviceName());
		viewer.setContentProvider(installedPackagesContentProvider);
		// A single snapshot of the packages is kept; invert selection, setupNotUninstallables,
		// Copy and Clean all read this array rather than the viewer's visible rows.
		installedPackages = terminalInformation.getAllInstalledPackages();
		viewer.setInput(installedPackages);
		// The comparator must exist before initInstalledPackagesColumns, which asks it for the
		// initial sort column.
		installedPackagesComparator = new InstalledPackagesComparator();
		viewer.setComparator(installedPackagesComparator);
		initInstalledPackagesColumns(viewer);
		// The same PARAMETERS array drives both column creation and label formatting, so their
		// order stays aligned.
		viewer.setLabelProvider(new InstalledPackagesLabelProvider(PARAMETERS));
		table.setLayoutData(new GridData(GridData.FILL_BOTH));

		// Load packages that were pending uninstallation (if any)
		loadPackagesToUninstall();
		// Order matters: the selection must be loaded and the grayed set computed before
		// restoreCheckedAndGrayed copies both into the viewer.
		setupNotUninstallables();
		restoreCheckedAndGrayed(viewer);

		// Add the CheckStateListener to the Installed Packages Table Viewer
		viewer.addCheckStateListener(new ICheckStateListener()
		{
			public void checkStateChanged(CheckStateChangedEvent event)
			{
				// The viewer reports the toggle before this code runs; the handler either accepts
				// it into installedPackagesSelection or reverts it.
				InstalledTetraPackage installedPackage = (InstalledTetraPackage) event.getElement();
				if (!event.getChecked())
				{
					// Grayed rows are always shown checked, so an uncheck on them or on a
					// non-uninstallable package is undone at once instead of being recorded.
					if (!installedPackage.isUninstallable() || viewer.getGrayed(installedPackage))
					{
						// Can't uncheck un-uninstallable packages.
						viewer.setChecked(installedPackage, true);
					}
					else
					{
						installedPackagesSelection.remove(installedPackage);
					}
				}
				else
				{
					// A newly checked package enters the selection only if it is uninstallable;
					// otherwise the check mark stays in the viewer but is not recorded.
					if (installedPackage.isUninstallable())
					{
						installedPackagesSelection.add(installedPackage);
					}
				}
				// Keeps the button label in step with the selection count after every accepted or
				// reverted toggle.
				updateUninstallButton();
			}
		});

		// Add permanent filter rules to the Table Viewer
		filter = new InstalledPackagesFilter();
		// The filter is added once; refreshFilter only changes its search string and refreshes the
		// viewer.
		viewer.addFilter(filter);

		// Create uninstall button
		uninstallBtn = new Button(parent, SWT.PUSH);
		uninstallBtn.setToolTipText(Messages.InstalledPackages_UninstallTooltip);
		GridData gdUninstallBtn = new GridData(SWT.LEFT, SWT.NONE, false, false);
		uninstallBtn.setLayoutData(gdUninstallBtn);
		// Kept so the anonymous listener can pass this part to closeEditor.
		final EditorPart installedPackagesEditorPart = this;
		uninstallBtn.addSelectionListener(new SelectionListener()
		{
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				// The count is read before confirming and also sizes the array passed to toArray.
				int selectionCount = installedPackagesSelection.size();

				// Uninstall proceeds only with at least one package picked and the device reported
				// connected; otherwise the pending list is cleared.
				if (selectionCount > 0
						&& TerminalManager.getInstance(terminalInformation.getDeviceName()).getDevice().isConnected())
				{
					String confirmMessage = null;

					// One package and several packages fill the placeholders of the same
					// confirmation message with different arguments; the plural form passes the
					// count as the first one.
					if (selectionCount == 1)
					{
						confirmMessage = MessageFormat.format(Messages.InstalledPackages_UninstallConfirm, "", "", "a");
					}
					else
					{
						confirmMessage = MessageFormat.format(
								Messages.InstalledPackages_UninstallConfirm,
								selectionCount,
								"s",
								"ont");
					}

					boolean confirm = MessageDialog.openConfirm(
							getEditorSite().getShell(),
							Messages.InstalledPackages_UninstallTooltip,
							confirmMessage);
					// If the user cancels, the provider's pending list is left as it was, yet the
					// editor still closes below.
					if (confirm)
					{
						InstalledTetraPackage[] pendingUninstall = installedPackagesSelection
								.toArray(new InstalledTetraPackage[selectionCount]);

						// Only the provider keeps the choice after the editor closes;
						// loadPackagesToUninstall reads it back the next time the editor opens.
						informationProvider.setPendingUninstall(pendingUninstall);
					}
				}
				else
				{
					informationProvider.setPendingUninstall(null);
				}

				// The button always ends the editing session, whether the list was stored, cleared
				// or left unchanged.
				getEditorSite().getPage().closeEditor(installedPackagesEditorPart, true);
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e)
			{}
		});

		// Sets the initial label from any pending packages loaded above; the listener code cannot
		// reach the button before it exists.
		updateUninstallButton();

		// Give the editor the status bar
		statusLineManager = getEditorSite().getActionBars().getStatusLineManager();

		// Registered last, once all widgets exist; dispose removes it.
		DeviceManager.addDeviceListener(this);
	}

	/** Update the text on the Uninstall Button according to the count of the packages to uninstall */
	private void updateUninstallButton()
	{
		// Label choice: 0 offers cancelling, 1 uses the single-component text, and for example 4
		// binds 4 into the plural text.
		int packagesSelectedCount = installedPackagesSelection.size();

		if (packagesSelectedCount == 0)
		{
			uninstallBtn.setText(Messages.InstalledPackages_CancelUninstallation);
		}
		else if (packagesSelectedCount == 1)
		{
			uninstallBtn.setText(Messages.InstalledPackages_UninstallThisComponent);
		}
		else
		{
			uninstallBtn.setText(Messages.bind(
					Messages.InstalledPackages_UninstallTheseComponents,
					packagesSelectedCount));
		}
		// pack resizes the button to fit the new, possibly longer, label.
		uninstallBtn.pack();
	}

	/** Load the packages that were previously pending uninstall (if any) */
	private void loadPackagesToUninstall()
	{
		// A null result means nothing was pending, and the selection stays empty.
		InstalledTetraPackage[] pendingUninstall = informationProvider.getPendingUninstall();
		if (pendingUninstall != null)
		{
			for (InstalledTetraPackage installed : pendingUninstall)
			{
				// Packages are added without checking for duplicates; the caller clears the deque
				// first when reloading.
				installedPackagesSelection.add(installed);
			}
		}
	}

	/** Mark as grayed the packages that cannot be uninstalled */
	private void setupNotUninstallables()
	{
		// When the version is below MINIMAL_VERSION_FOR_UNINSTALL (for example 0x0065 against
		// 0x0066), this is false and every package is grayed, so nothing can be picked.
		boolean compatibleVersion = terminalInformation.getInstalledComponentFileVersion().intValue() >= MINIMAL_VERSION_FOR_UNINSTALL;

		for (InstalledTetraPackage installedPackage : installedPackages)
		{
			// A package is grayed either because the terminal's version is too low or because the
			// package itself is not uninstallable.
			if (!compatibleVersion || !installedPackage.isUninstallable())
			{
				installedPackagesGrayed.add(installedPackage);
			}
		}
	}

	/**
	 * Method to set the installed packages columns on the Table Viewer.
	 * @param tableViewer - The installed packages CheckboxTableViewer
	 */
	protected void initInstalledPackagesColumns(CheckboxTableViewer tableViewer)
	{
		Table table = tableViewer.getTable();
		// Columns are created in PARAMETERS order, so colIndex equals the COLUMN_ constant of each
		// column.
		for (int colIndex = 0; colIndex < PARAMETERS.length; colIndex++)
		{
			ColumnParameters parameters = PARAMETERS[colIndex];
			TableViewerColumn viewerColumn = new TableViewerColumn(tableViewer, SWT.NONE);
			TableColumn column = viewerColumn.getColumn();
			column.setText(parameters.getColumnLabel());
			column.setWidth(parameters.getColumnWidth());
			column.setAlignment(parameters.getColumnAlignment());
			column.setMoveable(parameters.isColumnMovable());
			column.setResizable(parameters.isColumnResizable());
			// The checkbox column header shows a toggle icon instead of text; clicking it inverts
			// the selection instead of sorting.
			if (colIndex == 0)
			{
				column.setImage(IconProvider.TOGGLE_CHECKBOX);
				column.setToolTipText(Messages.InstalledPackages_InvertSelectionTextToolTip);
			}

			column.addSelectionListener(getInstalledPackagesSelectionAdapter(column, colIndex));
			// Marks as sorted the column that the comparator sorts by initially; the direction
			// arrow is only set once the user clicks a header.
			if (colIndex == installedPackagesComparator.getPropertyIndex())
			{
				table.setSortColumn(column);
			}
		}
		table.setHeaderVisible(true);
	}

	/**
	 * Method to initialize the SelectionAdapter of an installed packages table column.
	 * @param column - The TableColumn to set the SelectionAdapter.
	 * @param colIndex - the index of the column.
	 * @return The column SelectionAdapter.
	 */
	private SelectionAdapter getInstalledPackagesSelectionAdapter(final TableColumn column, final int colIndex)
	{
		SelectionAdapter selectionAdapter = new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				// The handler reads the viewer field, which is set before the columns are built
				// and holds the same viewer that initInstalledPackagesColumns receives.
				Table table = viewer.getTable();

				// Index 0 is the checkbox column and inverts the selection; every other index
				// sorts.
				if (colIndex == 0)
				{
					// Invert selection when the toggle button on header is pressed
					for (InstalledTetraPackage installedTetraPackage : installedPackages)
					{
						// Only uninstallable packages that are not grayed are toggled, matching
						// what a click on their box can change.
						if (installedTetraPackage.isUninstallable()
								&& !installedPackagesGrayed.contains(installedTetraPackage))
						{
							if (installedPackagesSelection.contains(installedTetraPackage))
							{
								installedPackagesSelection.remove(installedTetraPackage);
							}
							else
							{
								installedPackagesSelection.add(installedTetraPackage);
							}
						}
					}
					// The deques are changed directly, bypassing the check listener, so the viewer
					// and button label are brought up to date by hand.
					restoreCheckedAndGrayed(viewer);
					updateUninstallButton();
				}
				else
				{
					// The comparator is told which column was clicked, and the table's arrow then
					// mirrors the direction it reports.
					installedPackagesComparator.sortColumn(colIndex);
					int dir = installedPackagesComparator.getDirection();
					table.setSortDirection(dir);
					table.setSortColumn(column);
					// refresh(false) re-sorts the rows without updating their labels.
					viewer.refresh(false);
					super.widgetSelected(e);
				}
			}
		};
		return selectionAdapter;
	}

	/** Create filter bar */
	private void createFilterBar(Composite parent)
	{
		// Composite
		cpFilter = new Composite(parent, SWT.NONE);
		// Two cells: the label and the bordered composite that wraps the text and the clear
		// button.
		GridLayout filterLayout = new GridLayout(2, false);
		filterLayout.marginWidth = 0;
		filterLayout.marginHeight = 0;
		cpFilter.setLayout(filterLayout);
		GridData filterData = new GridData();
		filterData.grabExcessHorizontalSpace = true;
		filterData.horizontalAlignment = SWT.FILL;
		cpFilter.setLayoutData(filterData);

		// Label
		filterLabel = new Label(cpFilter, SWT.NONE);
		filterLabel.setText(Messages.InstalledPackages_FilterBar_Label);

		// Composite for Text and Clear button
		cpFilterText = new Composite(cpFilter, SWT.BORDER);
		GridLayout filterTextLayout = new GridLayout(2, false);
		filterTextLayout.marginWidth = 0;
		filterTextLayout.marginHeight = 0;
		cpFilterText.setLayout(filterTextLayout);
		GridData filterTextData = new GridData();
		filterTextData.grabExcessHorizontalSpace = true;
		filterTextData.horizontalAlignment = SWT.FILL;
		cpFilterText.setLayoutData(filterTextData);

		// Text box (Delayed)
		Runnable refreshFilterRunnable = new Runnable()
		{
			public void run()
			{
				refreshFilter();
			}
		};
		// refreshFilter runs each time DelayedText invokes the runnable.
		filterText = new DelayedText(cpFilterText, SWT.NONE, refreshFilterRunnable);
		filterText.setToolTipText(Messages.InstalledPackages_FilterBar_TextToolTip);
		GridData textData = new GridData();
		textData.grabExcessHorizontalSpace = true;
		textData.horizontalAlignment = SWT.FILL;
		textData.verticalAlignment = SWT.FILL;
		filterText.setLayoutData(textData);
		// The original background is saved so focus can restore it after the field is shown in the
		// label's color.
		defaultTextBgColor = filterText.getBackground();
		cpFilterText.setBackground(filterLabel.getBackground());
		// The empty field starts in the label's color to look inactive until it gains focus.
		filterText.setBackground(filterLabel.getBackground());
		addListenersToFilter();

		// Clear filter Button
		createClearFilter(cpFilterText);
		// Runs after the clear button exists, so the wrapper matches the text field's current
		// (label-colored) background.
		cpFilterText.setBackground(filterText.getBackground());

	}

	/** Add Listeners to the filter */
	private void addListenersToFilter()
	{
		// Active/Inactive listener
		filterText.addFocusListener(new FocusListener()
		{
			@Override
			public void focusGained(FocusEvent ev)
			{
				// Focus shows the field with its normal background.
				cpFilterText.setBackground(defaultTextBgColor);
				filterText.setBackground(defaultTextBgColor);
			}

			@Override
			public void focusLost(FocusEvent ev)
			{
				// The inactive look is restored on focus loss only when no filter text remains, so
				// an active filter keeps the normal background.
				if (filterText.getText().isEmpty())
				{
					cpFilterText.setBackground(filterLabel.getBackground());
					filterText.setBackground(filterLabel.getBackground());
				}
			}
		});

		// ESC listener
		filterText.setFilteredKey(SWT.ESC);
		filterText.addKeyListener(new KeyAdapter()
		{
			@Override
			public void keyReleased(KeyEvent event)
			{
				// ESC clears the text and calls refreshFilter directly rather than through the
				// DelayedText runnable.
				if (event.character == SWT.ESC)
				{
					filterText.setText("");
					refreshFilter();
				}
			}
		});
	}

	/**
	 * Create the 'Clear Filter' button.<br>
	 * Localized, images, listeners and accessibility elements updater.
	 * @param parent <code>Composite</code> - used to contain the button
	 */
	private void createClearFilter(final Composite parent)
	{
		// Three states: inactive at rest, active under the mouse, pressed while the button is
		// held.
		final Image inactiveImage = IconProvider.DISABLED_CLEAR_ICON;
		final Image activeImage = IconProvider.CLEAR_ICON;
		final Image pressedImage = IconProvider.PRESSED_CLEAR_ICON;

		// A Label acts as the button so it can sit inside the bordered text composite; the clicks,
		// images and accessibility it needs are added by hand below.
		clearFilterButton = new Label(parent, SWT.NONE);
		clearFilterButton.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		clearFilterButton.setImage(inactiveImage);
		clearFilterButton.setBackground(parent.getDisplay().getSystemColor(SWT.COLOR_LIST_BACKGROUND));
		clearFilterButton.setToolTipText(Messages.FileBrowser_FilterBar_ClearToolTip);
		// Hidden until refreshFilter finds non-empty filter text.
		clearFilterButton.setVisible(false);

		clearFilterButton.addMouseListener(new MouseAdapter()
		{
			// Non-null only between mouseDown and mouseUp, which is how mouseUp tells that a press
			// started on this label.
			private MouseMoveListener fMoveListener;

			public void mouseDown(MouseEvent evDown)
			{
				clearFilterButton.setImage(pressedImage);

				fMoveListener = new MouseMoveListener()
				{
					// Starts true because the press that creates this listener happened inside the
					// label.
					private boolean fMouseInButton = true;

					/**
					 * {@inheritDoc}
					 */
					@Override
					public void mouseMove(MouseEvent evMove)
					{
						boolean mouseInButton = isMouseInButton(evMove);
						// The image is swapped only when the pointer crosses the label edge, not
						// on every move.
						if (mouseInButton != fMouseInButton)
						{
							fMouseInButton = mouseInButton;
							clearFilterButton.setImage(mouseInButton ? pressedImage : inactiveImage);
						}
					}
				};
				clearFilterButton.addMouseMoveListener(fMoveListener);
			}

			public void mouseUp(MouseEvent evUp)
			{
				// A release without a matching press is ignored.
				if (fMoveListener != null)
				{
					clearFilterButton.removeMouseMoveListener(fMoveListener);
					fMoveListener = null;
					boolean mouseInButton = isMouseInButton(evUp);
					clearFilterButton.setImage(mouseInButton ? activeImage : inactiveImage);
					// Like a push button, the action fires only if the mouse is released inside
					// the label; dragging out and releasing cancels it.
					if (mouseInButton)
					{
						clearFilterText();
						filterText.setFocus();
					}
				}
			}

			final boolean isMouseInButton(MouseEvent evOver)
			{
				Point buttonSize = clearFilterButton.getSize();
				// Coordinates are relative to the label, so for a 16x16 label x=15 is inside and
				// x=16 is outside, because the upper bounds are exclusive.
				if (evOver.x < 0 || evOver.x >= buttonSize.x || evOver.y < 0 || evOver.y >= buttonSize.y)
					return false;
				return true;
			}
		});
		clearFilterButton.addMouseTrackListener(new MouseTrackListener()
		{
			public void mouseEnter(MouseEvent evEnter)
			{
				clearFilterButton.setImage(activeImage);
			}

			public void mouseExit(MouseEvent evExit)
			{
				clearFilterButton.setImage(inactiveImage);
			}

			public void mouseHover(MouseEvent evHover)
			{}
		});
		// The accessible name and push-button role let screen readers present the label as a
		// button.
		clearFilterButton.getAccessible().addAccessibleListener(new AccessibleAdapter()
		{
			public void getName(AccessibleEvent e)
			{
				e.result = Messages.FileBrowser_FilterBar_ClearToolTip;
			}
		});
		clearFilterButton.getAccessible().addAccessibleControlListener(new AccessibleControlAdapter()
		{
			public void getRole(AccessibleControlEvent e)
			{
				e.detail = ACC.ROLE_PUSHBUTTON;
			}
		});
	}

	/** Clear filter text */
	protected void clearFilterText()
	{
		// refreshFilter is called explicitly here, the same as for ESC, instead of waiting on the
		// DelayedText runnable.
		filterText.setText(""); //$NON-NLS-1$
		refreshFilter();
	}

	/** Refresh the InstalledPackages filter */
	private void refreshFilter()
	{
		// The refresh runs later on the UI thread as a job, so the text may have been disposed by
		// then; that case returns CANCEL_STATUS.
		final UIJob refreshFilterJob = new UIJob(Messages.Job_RefreshFilter)
		{
			@Override
			public IStatus runInUIThread(IProgressMonitor monitor)
			{
				if (filterText.isDisposed())
				{
					return Status.CANCEL_STATUS;
				}
				filter.setSearchString(filterText.getText());
				viewer.refresh(true);
				// The refresh can drop check marks on rows that come back after being filtered
				// out, so they are re-applied from the deques, which remain the real state.
				restoreCheckedAndGrayed(viewer);
				// The clear button appears only while a filter string is set.
				clearFilterButton.setVisible(!filterText.getText().isEmpty());
				return Status.OK_STATUS;
			}
		};
		// A system job does not show up as a user job in progress views.
		refreshFilterJob.setSystem(true);
		// Only the scheduling runs under the busy cursor; the job itself runs afterwards.
		BusyIndicator.showWhile(Display.getCurrent(), new Runnable()
		{
			@Override
			public void run()
			{
				refreshFilterJob.schedule();
			}
		});

	}

	/** Restore Checked and Grayed packages as the contents of the Table Viewer is refreshed */
	protected void restoreCheckedAndGrayed(CheckboxTableViewer viewer)
	{
		// Grayed packages are also checked, so rows that cannot be uninstalled show as checked and
		// greyed.
		Object[] checkedPackages = installedPackagesSelection.toArray();
		Object[] grayedPackages = installedPackagesGrayed.toArray();

		// For example, 2 selected and 3 grayed packages give a 5-element array: the selection
		// first, then the grayed ones.
		Object[] fullSelection = new Object[checkedPackages.length + grayedPackages.length];
		System.arraycopy(checkedPackages, 0, fullSelection, 0, checkedPackages.length);
		System.arraycopy(grayedPackages, 0, fullSelection, checkedPackages.length, grayedPackages.length);

		// setCheckedElements replaces the whole checked set, so any check not held in the deques
		// is cleared.
		viewer.setCheckedElements(fullSelection);
		viewer.setGrayedElements(grayedPackages);
	}

	/** Create the toolbar for InstalledPackages actions */
	private void createToolbar(Composite parent)
	{
		// Copy comes first, then a separator, then Clean.
		ToolBarManager toolBarManager = new ToolBarManager();

		createActionCopyInformation();
		toolBarManager.add(copyInformationAction);
		toolBarManager.add(new Separator());

		createActionCleanTerminal();
		toolBarManager.add(cleanTerminalAction);

		// The toolbar field is passed in together with the manager built here.
		UIUtil.createToolbarFromToolbarmgr(parent, toolBarManager, toolbar, false);
	}

	/** Method to create the Clean Terminal action. */
	private void createActionCleanTerminal()
	{
		cleanTerminalAction = new Action(Messages.InstalledPackages_CleanLabel)
		{
			@Override
			public void run()
			{
				// Confirmation is asked every time; OK is the only answer that starts the clean.
				MessageBox messageBox = new MessageBox(getSite().getShell(), SWT.ICON_QUESTION | SWT.OK | SWT.CANCEL);
				messageBox.setText(Messages.Dialog_Text_ThisTerminalWillBeCleaned);
				String packagesMessage = "";
				// Packages neither grayed nor picked; for example 10 installed, 3 grayed and 2
				// picked gives 5, which adds the extra part to the message.
				int otherPackagesCount = installedPackages.length - installedPackagesGrayed.size()
						- installedPackagesSelection.size();
				if (otherPackagesCount > 0)
				{
					packagesMessage = Messages.Dialog_Message_SelectAllThesePackages;
				}
				// The extra part stays empty when every removable package is already picked;
				// FOLDERS_TO_DELETE fills the other placeholder.
				String message = Messages.bind(
						Messages.Dialog_Message_AreYouSureToRemoveAllItsDeletableContent,
						packagesMessage,
						FOLDERS_TO_DELETE);
				messageBox.setMessage(message);
				if (SWT.OK == messageBox.open())
				{
					// Only the boolean result of clean(true) decides between the success and error
					// paths.
					if (commandHandler.clean(true))
					{
						// Refresh the contents of the Installed Packages view to grey out the correct ones.
						refreshPendingUnistall();

						UIUtil.setWorkspaceStatusMessage(
								statusLineManager,
								Messages.InstalledPackages_StatusBar_CleanInformationDone,
								MessageType.INFO_MESSAGE);

						// If the transfer manager has a terminal destination, its directory is
						// refreshed for this device after the clean; nothing is refreshed when it
						// is null.
						AbstractFile terminalDestination = TransferManager.getInstance(deviceName)
								.getTerminalDestination();
						if (terminalDestination != null)
						{
							FileProvider.fireDirectoryToRefresh(terminalDestination.getPathname(), deviceName);
						}
					}
					else
					{
						UIUtil.setWorkspaceStatusMessage(
								statusLineManager,
								Messages.InstalledPackages_StatusBar_CleanError,
								MessageType.ERROR_MESSAGE);
					}
				}
			}
		};
		// ToolBar
		cleanTerminalAction.setToolTipText(Messages.InstalledPackages_CleanToolTip);
		cleanTerminalAction.setImageDescriptor(IconProvider.CLEAN);
	}

	/** Reload the pending uninstall selection and refresh the viewer */
	private void refreshPendingUnistall()
	{
		// Clearing first keeps loadPackagesToUninstall from appending a second copy of the pending
		// packages.
		installedPackagesSelection.clear();
		loadPackagesToUninstall();
		// Same sequence as refreshFilter: refresh, re-apply check marks, then update the button
		// text.
		viewer.refresh(true);
		restoreCheckedAndGrayed(viewer);
		updateUninstallButton();
	}

	/** Method to create the Copy Information action. */
	private void createActionCopyInformation()
	{
		copyInformationAction = new Action(Messages.InstalledPackages_CopyLabel)
		{
			@Override
			public void run()
			{
				copyInformationAction();
			}
		};
		// ToolBar
		copyInformationAction.setToolTipText(Messages.InstalledPackages_CopyToolTip);
		copyInformationAction.setImageDescriptor(IconProvider.COPY_COMMAND);
		copyInformationAction.setDisabledImageDescriptor(IconProvider.COPY_COMMAND_DISABLED);
	}

	/** Method to copy the information from installed packages to clipboard. */
	private void copyInformationAction()
	{
		// An empty list shows a warning and leaves the clipboard untouched.
		if (installedPackages.length < 1)
		{
			UIUtil.setWorkspaceStatusMessage(
					statusLineManager,
					Messages.InstalledPackages_StatusBar_CopyInformationEmpty,
					MessageType.WARN_MESSAGE);
			return;
		}
		StringBuilder clipboardData = new StringBuilder();
		for (InstalledTetraPackage installedPackage : installedPackages)
		{
			StringBuilder packageRow = new StringBuilder();
			// Each package becomes one tab-separated row; for fields A, 1.0 and 3 the row reads A,
			// tab, 1.0, tab, 3, then the line separator.
			for (String property : installedPackage.toStringArray())
			{
				// The length check keeps a tab out of the front of each row.
				if (packageRow.length() > 0)
				{
					packageRow.append("\t");
				}
				packageRow.append(property);
			}
			packageRow.append(StringUtils.LINE_SEPARATOR);
			clipboardData.append(packageRow);
		}
		// A clipboard is created per copy and disposed right after the contents are set.
		Clipboard clipboard = new Clipboard(Display.getCurrent());
		clipboard.setContents(new Object[]
		{ clipboardData.toString() }, new Transfer[]
		{ TextTransfer.getInstance() });
		clipboard.dispose();
		UIUtil.setWorkspaceStatusMessage(
				statusLineManager,
				Messages.InstalledPackages_StatusBar_CopyInformationDone,
				MessageType.INFO_MESSAGE);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setFocus()
	{
		// Focus goes to the table so keyboard use starts on the package list.
		viewer.getTable().setFocus();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isDirty()
	{
		// Nothing here is saved through the workbench; the choice is passed through the uninstall
		// button, so save and save-as stay empty.
		return false;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isSaveAsAllowed()
	{
		return false;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void doSave(IProgressMonitor monitor)
	{}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void doSaveAs()
	{}

	@Override
	public void dispose()
	{
		// Removes the listener added at the end of createPartControl, so device events stop
		// reaching this disposed editor.
		DeviceManager.removeDeviceListener(this);
		super.dispose();
	}

	/** ****************************************************** Monitors **********************************************************/
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void deviceAdded(DeviceAddedEvent event)
	{}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void deviceStateChanged(DeviceStateChangedEvent event)
	{
		// All device events arrive here; only those for this editor's terminal are handled.
		if (!terminalInformation.getDeviceName().equals(event.getDevice().getName()))
		{
			return;
		}

		// Either of these states closes the editor; any other state change leaves it open.
		if (event.getNewStateValue() == DeviceState.DISCONNECTED
		|| event.getNewStateValue() == DeviceState.UNAVAILABLE)
		{
			// Closing does not change the pending uninstall list; only the uninstall button writes
			// it.
			UIUtil.closeThisEditor(this);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void deviceDescriptionChange(DeviceDescriptionChangeEvent event)
	{}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void deviceRemoved(DeviceRemovedEvent event)
	{
		// Same device-name check as for state changes.
		if (!terminalInformation.getDeviceName().equals(event.getDevice().getName()))
		{
			return;
		}

		// The editor closes when its device is removed.
		UIUtil.closeThisEditor(this);
	}
}
