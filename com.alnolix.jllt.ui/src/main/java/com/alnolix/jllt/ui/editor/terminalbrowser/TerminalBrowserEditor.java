/*
 * Provides an Eclipse editor for one terminal device: a file browser, a status label with
 * toolbars, and a table of that device's transfer tasks. init() takes the device from the editor
 * input, gets the per-device managers from TerminalManager, opens the per-device preference node
 * and builds the FileBrowser. createPartControl() must run after init(), because it uses those
 * managers and the browser. It registers this editor with the transfer manager, the command
 * manager, the window part service and DeviceManager, and dispose() removes each of them. Device,
 * command and transfer callbacks may arrive off the UI thread, so widget work is put into UIJobs,
 * which check for disposed widgets before acting.
 */
package com.alnolix.jllt.ui.editor.terminalbrowser;

import com.alnolix.jllt.core.device.Device;
import com.alnolix.jllt.core.device.DeviceManager;
import com.alnolix.jllt.core.device.DeviceState;
import com.alnolix.jllt.core.device.event.DeviceAddedEvent;
import com.alnolix.jllt.core.device.event.DeviceDescriptionChangeEvent;
import com.alnolix.jllt.core.device.event.DeviceRemovedEvent;
import com.alnolix.jllt.core.device.event.DeviceStateChangedEvent;
import com.alnolix.jllt.core.device.event.IDeviceListener;
import com.alnolix.jllt.core.exception.LLTException;
import com.alnolix.jllt.core.teminalcommand.AbstractCommandManager;
import com.alnolix.jllt.core.teminalcommand.ICommandCallbackListener;
import com.alnolix.jllt.core.teminalcommand.TerminalManager;
import com.alnolix.jllt.core.util.formatter.DateFormat;
import com.alnolix.jllt.core.util.formatter.FileSizeFormat;
import com.alnolix.jllt.core.util.formatter.IntegerFormat;
import com.alnolix.jllt.core.util.formatter.StringFormat;
import com.alnolix.jllt.core.util.formatter.custom.TransferDirectionFormat;
import com.alnolix.jllt.file.core.event.FileOpenedEvent;
import com.alnolix.jllt.file.core.event.MultipleFilesOpenedEvent;
import com.alnolix.jllt.file.core.teliumparser.ContentProperty;
import com.alnolix.jllt.file.core.teliumparser.ITeliumReader;
import com.alnolix.jllt.file.core.teliumparser.impl.legacy.LegacyTerminalObservatory;
import com.alnolix.jllt.file.core.teliumparser.impl.tetra.TetraTerminalObservatory;
import com.alnolix.jllt.file.core.util.FileProvider;
import com.alnolix.jllt.systeminfo.core.IInformationProvider;
import com.alnolix.jllt.systeminfo.core.terminal.ITerminalInformationProvider;
import com.alnolix.jllt.systeminfo.core.terminal.identifier.AbstractTerminalInformation;
import com.alnolix.jllt.transfer.core.actionshistory.ActionsHistory;
import com.alnolix.jllt.transfer.core.actionshistory.ActionsHistoryManager;
import com.alnolix.jllt.transfer.core.event.ITransferTaskListener;
import com.alnolix.jllt.transfer.core.event.TransferTaskAddedEvent;
import com.alnolix.jllt.transfer.core.event.TransferTaskChangedEvent;
import com.alnolix.jllt.transfer.core.event.TransferTaskClearedEvent;
import com.alnolix.jllt.transfer.core.event.TransferTaskProgressEvent;
import com.alnolix.jllt.transfer.core.event.TransferTaskRemovedEvent;
import com.alnolix.jllt.transfer.core.manager.TransferManager;
import com.alnolix.jllt.transfer.core.teminalprotocol.ProtocolCommandHandler;
import com.alnolix.jllt.ui.Messages;
import com.alnolix.jllt.ui.browser.DetailsContentProvider;
import com.alnolix.jllt.ui.browser.FileBrowser;
import com.alnolix.jllt.ui.browser.IBrowserContentProvider;
import com.alnolix.jllt.ui.browser.IBrowserLabelProvider;
import com.alnolix.jllt.ui.editor.installedcomponents.InstalledComponentsEditor;
import com.alnolix.jllt.ui.editor.installedcomponents.InstalledComponentsEditorInput;
import com.alnolix.jllt.ui.editor.installedpackages.InstalledPackagesEditor;
import com.alnolix.jllt.ui.editor.installedpackages.InstalledPackagesEditorInput;
import com.alnolix.jllt.ui.editor.propertiesviewer.PropertiesViewerEditor;
import com.alnolix.jllt.ui.editor.propertiesviewer.PropertiesViewerEditorInput;
import com.alnolix.jllt.ui.common.ColumnParameters;
import com.alnolix.jllt.ui.common.editor.EditorInputProvider;
import com.alnolix.jllt.ui.common.editor.IFileEditorInput;
import com.alnolix.jllt.ui.common.IconProvider;
import com.alnolix.jllt.ui.common.UIUtil;
import com.alnolix.jllt.ui.view.transfertasks.common.ProgressLabelProvider;
import com.alnolix.jllt.ui.view.transfertasks.common.TransferTasksContentProvider;
import com.alnolix.jllt.ui.view.transfertasks.common.TransferTasksHelper;
import com.alnolix.jllt.ui.view.transfertasks.common.TransferTasksLabelProvider;

import java.io.IOException;
import java.util.ResourceBundle;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.NotEnabledException;
import org.eclipse.core.commands.NotHandledException;
import org.eclipse.core.commands.common.NotDefinedException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.preferences.ConfigurationScope;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuCreator;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.ColumnViewerToolTipSupport;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.window.ToolTip;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IPartListener;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchPartSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.handlers.IHandlerService;
import org.eclipse.ui.part.EditorPart;
import org.eclipse.ui.progress.UIJob;
import org.osgi.service.prefs.BackingStoreException;
import org.osgi.service.prefs.Preferences;

/**
 * Acts as its own listener for device events, transfer-task events, terminal command callbacks and
 * workbench part events. Every handler filters on this editor's device or name, so several editors
 * for different terminals can be open at once.
 */
public class TerminalBrowserEditor extends EditorPart implements IDeviceListener, ITransferTaskListener, ICommandCallbackListener, IPartListener {

	/**
	 * Shared by all instances; the inner jobs also log through it.
	 */
	private static Logger logger = LogManager.getLogger(TerminalBrowserEditor.class);
	
	
	/** The ID of the editor. */
	public static final String ID = TerminalBrowserEditor.class.getName();
	/**
	 * Used only to look up activity labels by a generated key, so a missing key can be detected
	 * with containsKey before reading it.
	 */
	private static final ResourceBundle bundle = ResourceBundle.getBundle(Messages.BUNDLE_NAME);
	/**
	 * Prefix for activity label keys; the activity code is appended, for example code 2 gives
	 * "TerminalBrowserView_Activity2".
	 */
	private static final String TERMINAL_BROWSER_VIEW_ACTIVITY_PREFIX = "TerminalBrowserView_Activity"; //$NON-NLS-1$

	/**
	 * The main parent layout has a single column, so the label/toolbar strip and the sash form
	 * stack vertically. The transfer composite uses this value plus two columns: table, separator
	 * and toolbar.
	 */
	private static final int COLUMNS_NUMBER = 1;
	/**
	 * Counts live editors across the application. It is incremented in init() and decremented in
	 * dispose(), so an editor that fails between the two still counts.
	 */
	private static int terminalBrowserCount = 0;
	
	/**
	 * The device this editor shows. It is set once in init() and used by every device-event filter
	 * through equals().
	 */
	private Device device;
	/**
	 * These five fields are filled together by initTerminalManager() from the per-device
	 * TerminalManager. They are filled again whenever that manager reports itself obsolete before
	 * a reconnect.
	 */
	private TerminalManager terminalManager;
	private TransferManager transferManager;
	private AbstractCommandManager commandManager;
	private ProtocolCommandHandler protocolHandler;
	private ITerminalInformationProvider informationProvider;
	
	/**
	 * Holds the status label, the files toolbar and the browser toolbar in one three-column row.
	 * It is also the parent passed to the activity drop-down menu.
	 */
	private Composite cpLabelToolbarBrowser;
	private CLabel statusLabel;
	private ToolBar toolbar;
	
	/**
	 * Created only for Telium legacy devices, so it stays null otherwise. Code that touches it
	 * checks isTeliumLegacy() first.
	 */
	private Action activitiesSwitchAction;
	
	private Composite cpTransferTasksToolbar;
	
	private Action showOnTransferAction;
	private Action cleanDoneTransferTasksAction;
	/**
	 * When true, transfer-task changes scroll the task table to the affected task. The check-box
	 * action flips it on each run, and it starts checked to match.
	 */
	private boolean showOnTransfer = true;
	
	private Action uploadFileAction;
	private Action showTerminalObservatoryAction;
	private Action showInstalledPackagesAction;	
	private Action toggleForceUppercaseAction;
	
	/**
	 * Column set for the file details view, handed to FileBrowser through getParameters(). The
	 * entries pair the property keys at indices 0 to 4 with a header, a formatter, a width in
	 * pixels, an alignment and resizable/movable flags.
	 */
	private static final ColumnParameters[] PARAMETERS_DETAILS = { 
		new ColumnParameters(FileBrowser.COLUMNS_PROPERTY[0], Messages.FileBrowser_DetailsHeader_Filename, new StringFormat(), 170, SWT.LEFT, true, true), 	
		new ColumnParameters(FileBrowser.COLUMNS_PROPERTY[1], Messages.FileBrowser_DetailsHeader_Extension, new StringFormat(), 45, SWT.CENTER, true, true), 
		new ColumnParameters(FileBrowser.COLUMNS_PROPERTY[2], Messages.FileBrowser_DetailsHeader_Size, new FileSizeFormat(), 60, SWT.RIGHT, true, true), 
		new ColumnParameters(FileBrowser.COLUMNS_PROPERTY[3], Messages.FileBrowser_DetailsHeader_Type, new StringFormat(), 65, SWT.LEFT, true, true), 
		new ColumnParameters(FileBrowser.COLUMNS_PROPERTY[4], Messages.FileBrowser_DetailsHeader_Modified, new DateFormat(DateFormat.Style.SMART, DateFormat.Style.SMART), 75, SWT.LEFT, true, true) };	
	
	/**
	 * Kept here rather than in the browser; the anonymous FileBrowser reads and writes it through
	 * the overridden isFileSelectionLock and setFileSelectionLock.
	 */
	private boolean fileSelectionLock = false;
	
	private FileBrowser fileBrowser;	
	private boolean isDelayedPopulateBrowser;


	private SashForm sashForm;
	//Transfer tasks  
	private TableViewer transferTaskListViewer;
	/**
	 * Property keys of the transfer table. Index 3 is the progress column, which initTable()
	 * handles separately.
	 */
	static final String[] COL_PROPERTY = TransferTasksHelper.COLUMNS_PROPERTY;
	/**
	 * The progress column uses IntegerFormat with pattern "0". In the table itself that column is
	 * drawn by ProgressLabelProvider.
	 */
	private static final ColumnParameters[] PARAMETERS_TRANSFER_TASKS = { 
		new ColumnParameters(COL_PROPERTY[0], Messages.TransferTasksView_Header_LocalFile, new StringFormat(), 200, SWT.LEFT, true, true), 
		new ColumnParameters(COL_PROPERTY[1], TransferTasksHelper.HEADER_DIRECTION_LABEL, new TransferDirectionFormat(), 19, SWT.LEFT, true, true), 
		new ColumnParameters(COL_PROPERTY[2], Messages.TransferTasksView_Header_TerminalFile, new StringFormat(), 200, SWT.LEFT, true, true), 
		new ColumnParameters(COL_PROPERTY[3], Messages.TransferTasksView_Header_Progress, new IntegerFormat("0"), 300, SWT.LEFT, true, true) }; //$NON-NLS-1$

	/**
	 * Configuration-scope node keyed by device label. It is written in partClosed() and read by
	 * the browser through getPreferences().
	 */
	private Preferences preferences;

	private String deviceName;
	private String deviceLabel;

	/**
	 * Set when the user picks a new activity. connected() reads it to skip repopulating the
	 * browser and then clears it.
	 */
	private boolean isActivityIsSwitching = false;

	
	/**
	 * Runs before createPartControl(). The input must be a TerminalBrowserEditorInput, otherwise
	 * the cast throws ClassCastException. The counter is bumped before anything else, so a later
	 * failure in this method still leaves it incremented.
	 */
	public void init(final IEditorSite site, final IEditorInput input) throws PartInitException {
		terminalBrowserCount ++;
		
		device = ((TerminalBrowserEditorInput)input).getDevice();
		deviceName = device.getName();
		deviceLabel = device.getDeviceLabel();
		
		// Must come before setPartName(), which reads the terminal identifier from
		// informationProvider. A null device name leaves all manager fields null.
		initTerminalManager();
		
		// Builds a key such as "com.alnolix.jllt.preferences.browser.terminal.<label>", giving
		// each device label its own preference node for the last path and favorites.
		StringBuilder preferencesKey = new StringBuilder();
		preferencesKey.append("com.alnolix.jllt.preferences.browser.terminal"); //$NON-NLS-1$
		preferencesKey.append("."); //$NON-NLS-1$
		preferencesKey.append(device.getDeviceLabel());
		preferences = ConfigurationScope.INSTANCE.getNode(preferencesKey.toString());
		
		setSite(site);
		setInput(input);
		
		setTitleToolTip(device.getStateLabel());
		setPartName();
		
		// Only DISCONNECTED shows the unplugged icon; every other state, including transitional
		// ones, starts with the plugged icon. DeviceLabelRefreshJob later corrects it from
		// isConnected().
		if(device.getState()== DeviceState.DISCONNECTED) {
			setTitleImage(IconProvider.UNPLUGGED_ICON);
		} else {
			setTitleImage(IconProvider.PLUGGED_ICON);
		}
		
		// The anonymous subclass wires the generic browser to this editor. It supplies
		// terminal-specific label and content providers and shares the selection lock, site,
		// preferences and information provider.
		fileBrowser = new FileBrowser(FileProvider.FileBrowserType.TYPE_TERMINAL, deviceName, deviceLabel) {
			@Override protected boolean isFileSelectionLock() { return TerminalBrowserEditor.this.fileSelectionLock; }
			@Override protected void setFileSelectionLock(boolean isLocked) { TerminalBrowserEditor.this.fileSelectionLock = isLocked; }
			@Override protected ColumnParameters[] getParameters() { return TerminalBrowserEditor.PARAMETERS_DETAILS; }
			@Override protected IActionBars getActionBars() { return TerminalBrowserEditor.this.getEditorSite().getActionBars(); }
			@Override protected IBrowserLabelProvider createBrowserLabelProvider() { return new TerminalBrowserLabelProvider(); }
			@Override protected IBrowserContentProvider createBrowserContentProvider() { return new TerminalBrowserContentProvider(tvFileBrowser, TerminalBrowserEditor.this.deviceName);}
			@Override protected DetailsContentProvider createDetailsContentProvider() { return new DetailsContentProvider(tvFileDetails, TerminalBrowserEditor.this.fileBrowser);}
			@Override protected void registerContextMenu(final MenuManager menuManager, final ISelectionProvider selectionProvider){
				TerminalBrowserEditor.this.getSite().registerContextMenu(menuManager, selectionProvider);
				}
			@Override protected IWorkbenchPartSite getPartSite() { return TerminalBrowserEditor.this.getSite(); }
			@Override protected IInformationProvider getInformationProvider() { return TerminalBrowserEditor.this.informationProvider; }
			@Override protected Preferences getPreferences() { return TerminalBrowserEditor.this.preferences;	}
			
			// Callers may be on any thread, so the editor is opened from a UIJob. The page is
			// captured before scheduling.
			@Override public void fileOpened(final FileOpenedEvent event) {
				final IWorkbenchPage page = getPartSite().getPage();
				UIJob fileOpenedJob = new UIJob(Messages.Job_OpenAction) {
				
					@Override public IStatus runInUIThread(final IProgressMonitor monitor) {
						try {
							TerminalBrowserEditor.logger.debug("FileOpenedEvent received"); //$NON-NLS-1$
							
							// TERMINAL_CHARACTERISTICS events carry two file contents and are cast
							// to MultipleFilesOpenedEvent. Index 0 and index 1 are passed to the
							// legacy or Tetra parser, chosen by the event's Telium range.
							switch(event.getFileType()) {
								case TERMINAL_CHARACTERISTICS :
									ITeliumReader fileContentParser = null;
									if(event.getTeliumRange().isTeliumLegacy()){
										final MultipleFilesOpenedEvent multiEvent = (MultipleFilesOpenedEvent)event;
										fileContentParser = new LegacyTerminalObservatory(TerminalBrowserEditor.this.deviceName, TerminalBrowserEditor.this.deviceLabel, multiEvent.getFileContent(0), multiEvent.getFileContent(1));
									} else {
										final MultipleFilesOpenedEvent multiEvent = (MultipleFilesOpenedEvent)event;
										fileContentParser = new TetraTerminalObservatory(TerminalBrowserEditor.this.deviceName, TerminalBrowserEditor.this.deviceLabel, multiEvent.getFileContent(0), multiEvent.getFileContent(1));	
									}
									
									ContentProperty contentProperty = fileContentParser.read();
									PropertiesViewerEditorInput observatoryEditorInput = new PropertiesViewerEditorInput(TerminalBrowserEditor.this.deviceName, TerminalBrowserEditor.this.deviceLabel, Messages.TerminalObservatoryEditor_PartName, contentProperty,IconProvider.CONNECTED_STATUS);
									// The parsed property tree opens expanded two levels deep.
									observatoryEditorInput.setDefaultExpandLevel(2);
									page.openEditor(observatoryEditorInput, PropertiesViewerEditor.ID); 
									break;
								case INSTALLED_PACKAGES :
									page.openEditor(new InstalledPackagesEditorInput(event.getFileContent(),TerminalBrowserEditor.this.deviceName, TerminalBrowserEditor.this.deviceLabel),InstalledPackagesEditor.ID);
									break;
								case INSTALLED_COMPONENTS :
									page.openEditor(new InstalledComponentsEditorInput(event.getFileContent(),TerminalBrowserEditor.this.deviceName, TerminalBrowserEditor.this.deviceLabel),InstalledComponentsEditor.ID);
									break;
								// Any other file type goes to whatever editor EditorInputProvider
								// picks for the file and its content.
								default :
									IFileEditorInput editorInput = EditorInputProvider.getEditorInput(TerminalBrowserEditor.this.deviceName, TerminalBrowserEditor.this.deviceLabel, event.getFile(),event.getFileContent());
									page.openEditor(editorInput, editorInput.getEditorId());
									break;
							}							
						} catch (final PartInitException e) {
							TerminalBrowserEditor.logger.error("Unable to open the file content in editor", e); //$NON-NLS-1$
							
						}
						return Status.OK_STATUS;
					}
				};
				fileOpenedJob.schedule();				
			}
		};

	}

	
	/**
	 * Pulls the command, transfer, information and protocol objects from the single per-device
	 * TerminalManager, so all of them belong to the same terminal instance.
	 */
	private void initTerminalManager() {
		if(deviceName != null){
			terminalManager = TerminalManager.getInstance(deviceName);
			commandManager = terminalManager.getCommandManager();
			transferManager = terminalManager.getTransferManager();
			informationProvider = terminalManager.getTerminalInformationProvider();
			protocolHandler = terminalManager.getProtocolHandler();
		}
	}

	/**
	 * Builds the tab title from the device label, adding " - " and the "Product Name" identifier
	 * property when present. For example, label "T1" with product "X" gives "T1 - X"; with no
	 * product it stays "T1".
	 */
	private void setPartName() {
		String productName = informationProvider.getTerminalIdentifier().getProperty("Product Name"); //$NON-NLS-1$
		StringBuilder partLabel = new StringBuilder();
		partLabel.append(device.getDeviceLabel());
		if(productName != null){
			partLabel.append(" - ").append(productName); //$NON-NLS-1$
		}
		setPartName(partLabel.toString());
	}


	/**
	 * Builds the widgets and registers listeners. The order matters: the browser must exist before
	 * the toolbars that take its actions, and the actions must exist before any changeOnlineState
	 * job runs.
	 */
	@Override
	public void createPartControl(final Composite parent) {
		// setup the main parent layout
		GridLayout layout = new GridLayout(COLUMNS_NUMBER, false);
		parent.setLayout(layout);
		
		// A bordered strip with zero spacing and margins, so the status label and both toolbars
		// sit flush in one row.
		cpLabelToolbarBrowser = new Composite(parent, SWT.BORDER);
		GridLayout layoutLabelToolbar = new GridLayout(3, false);
		layoutLabelToolbar.horizontalSpacing = 0;
		layoutLabelToolbar.verticalSpacing = 0;
		layoutLabelToolbar.marginHeight = 0;
		layoutLabelToolbar.marginWidth = 0;
		cpLabelToolbarBrowser.setLayout(layoutLabelToolbar);
		
		GridData labelToolbarData = new GridData(SWT.FILL, 0, true, false);
		cpLabelToolbarBrowser.setLayoutData(labelToolbarData);
		cpLabelToolbarBrowser.setBackground(UIUtil.getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));
		createTerminalStatusLabel(cpLabelToolbarBrowser);
		
		sashForm = new SashForm(parent, SWT.VERTICAL);
		sashForm.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		sashForm.setSashWidth(5);
		// Icons are registered here and released in dispose().
		IconProvider.register();
		fileBrowser.createPartControl(sashForm);
		// Listener registration happens here, not in init(), so callbacks only arrive once the
		// widgets they update exist.
		transferManager.addTransferTaskListener(this);
		commandManager.addCommandCallbackListener(this);
		getEditorSite().getWorkbenchWindow().getPartService().addPartListener(this);		
		
		createToolbarFiles(cpLabelToolbarBrowser);
		createToolbarBrowser(cpLabelToolbarBrowser);
		
		// Scheduled as a UIJob, so it runs after this method returns, when all actions it enables
		// or disables have been created. This first call shows the offline state.
		changeOnlineState(false);
		
		cpTransferTasksToolbar = new Composite(sashForm, SWT.BORDER);
		
		// Three columns: the task table, a vertical separator and the transfer toolbar.
		GridLayout layoutTransferTasksToolbar = new GridLayout(COLUMNS_NUMBER + 2, false);
		layoutTransferTasksToolbar.horizontalSpacing = 0;
		layoutTransferTasksToolbar.verticalSpacing = 0;
		layoutTransferTasksToolbar.marginHeight = 0;
		layoutTransferTasksToolbar.marginWidth = 0;
		cpTransferTasksToolbar.setLayout(layoutTransferTasksToolbar);
		cpTransferTasksToolbar.setLayoutData(labelToolbarData);
		
		//creates the transfer table viewer 
		transferTaskListViewer = new TableViewer(cpTransferTasksToolbar, SWT.FULL_SELECTION);
		// FILL_BOTH lets the table take all space the toolbar leaves.
		transferTaskListViewer.getTable().setLayoutData(new GridData(GridData.FILL_BOTH));
		transferTaskListViewer.setLabelProvider(new TransferTasksLabelProvider(PARAMETERS_TRANSFER_TASKS));
		initTable(transferTaskListViewer);
		this.transferTaskListViewer.setContentProvider(new TransferTasksContentProvider(transferTaskListViewer, transferManager));
		// NO_RECREATE keeps a single tooltip instance while the pointer moves between cells.
		ColumnViewerToolTipSupport.enableFor(transferTaskListViewer, ToolTip.NO_RECREATE);
		
		// A 3-pixel-wide vertical separator between the table and its toolbar.
		Label separator = new Label(cpTransferTasksToolbar, SWT.SEPARATOR | SWT.VERTICAL);
		GridData separatorData = new GridData(GridData.FILL_VERTICAL);
		separatorData.widthHint = 3;
		separatorData.horizontalAlignment = SWT.CENTER;
		separator.setLayoutData(separatorData);

		createToolbarTransferTasks(cpTransferTasksToolbar);
		//Setting default weights
		sashForm.setWeights(new int[]{4,1});
		
		// A second schedule that reflects the real connection state once the UI is complete. It
		// follows the offline state set above.
		changeOnlineState(device.isConnected());
		// Registered last, so device events only reach an editor whose status label exists. The
		// handlers still check for disposal.
		DeviceManager.addDeviceListener(this);
	}
	
	
	/**
	 * The label shows the device's toString() with a state icon in bold. Double-clicking it
	 * toggles the connection.
	 */
	private void createTerminalStatusLabel(final Composite parent) {
		statusLabel = new CLabel(parent, SWT.NONE);
		GridData labelData = new GridData(SWT.FILL, 0, true, false);
		labelData.horizontalAlignment = 16388;
		labelData.grabExcessHorizontalSpace = true;
		statusLabel.setLayoutData(labelData);
		statusLabel.setBackground(parent.getBackground());
		statusLabel.setText(device.toString());
		statusLabel.setImage(IconProvider.getIconByDeviceState(device.getState(), false));
		// UIUtil.changeFontAndStyle is given 1 and SWT.BOLD for the status label's font.
		UIUtil.changeFontAndStyle(statusLabel, 1, SWT.BOLD);
		statusLabel.pack();
		
		statusLabel.addMouseListener(new MouseListener(){
			public void mouseDoubleClick(final MouseEvent e) {
				// BusyIndicator runs the toggle synchronously on the UI thread with a busy cursor.
				// connect() and disconnect() therefore block the UI until they return.
				BusyIndicator.showWhile(e.display, new Runnable() {
					@Override public void run() {
						// Connection state is read from the protocol handler. A connected terminal
						// is disconnected; otherwise the managers are refreshed if obsolete, and
						// then a connection is requested.
						if(protocolHandler.isConnected()){
							commandManager.disconnect();
						} else {
							// An obsolete TerminalManager is replaced through
							// initTerminalManager(), so connect() is called on the new command
							// manager and not on the stale one.
							if(terminalManager.isObsolete()){
								initTerminalManager();
							}
							commandManager.connect();
						}
					}
				});
			}
			@Override public void mouseDown(final MouseEvent e) { }
			@Override public void mouseUp(final MouseEvent e) { }
		});
	}

	/**
	 * The action's own run() does nothing; its use is the drop-down. The menu creator is attached
	 * and detached by DeviceLabelRefreshJob as the device connects and disconnects.
	 */
	private void createActivitiesAction() {
		activitiesSwitchAction = new Action(Messages.Toolbar_ActivitySwitchLabel, IAction.AS_DROP_DOWN_MENU) {
			@Override public void run() { }
		};
		activitiesSwitchAction.setToolTipText(Messages.Toolbar_ActivitySwitchToolTip);
		activitiesSwitchAction.setImageDescriptor(ImageDescriptor.createFromImage(IconProvider.ACTIVITIES));
	}
	
	/**
	 * The check box writes its state straight into the device's TransferManager. Callers must set
	 * the initial transfer-manager state themselves, as createToolbarFiles() does.
	 */
	public void createToggleForceUppercaseAction(final boolean isInitiallyChecked) {
		toggleForceUppercaseAction = new Action(Messages.FileBrowser_ToggleUppercaseLabel, IAction.AS_CHECK_BOX) {
			@Override public void run() {
				TransferManager.getInstance(deviceName).setForceUppercase(toggleForceUppercaseAction.isChecked());
			}
		};
		// The tooltip text differs for legacy devices; the action itself is the same.
		if(device.isTeliumLegacy()){
			toggleForceUppercaseAction.setToolTipText(Messages.FileBrowser_ToggleUppercaseTooltip);
		} else {
			toggleForceUppercaseAction.setToolTipText(Messages.FileBrowser_ToggleUppercaseExtensionTooltip);
		}
		toggleForceUppercaseAction.setImageDescriptor(IconProvider.UPPERCASE_ICON);
		toggleForceUppercaseAction.setChecked(isInitiallyChecked);		
	}
	
	/**
	 * Holds the upload and force-uppercase actions. Uppercase starts checked, and the transfer
	 * manager is set to true right away so the button and the actual behavior agree from the
	 * start.
	 */
	private void createToolbarFiles(final Composite parent) {
		ToolBarManager toolBarManagerFiles = new ToolBarManager();
		createTransferFileAction();
		toolBarManagerFiles.add(uploadFileAction);
		createToggleForceUppercaseAction(true);
		TransferManager.getInstance(deviceName).setForceUppercase(true);
		toolBarManagerFiles.add(toggleForceUppercaseAction);
		UIUtil.createToolbarFromToolbarmgr(parent,toolBarManagerFiles,toolbar, false);
	}

	/**
	 * Upload delegates to the TransferCommand handler through the workbench handler service. Any
	 * of the four command exceptions is rethrown as LLTException, which compiles inside run(),
	 * where no checked exception is declared.
	 */
	private void createTransferFileAction() {
		uploadFileAction = new Action(Messages.Toolbar_UploadLabel, IAction.AS_PUSH_BUTTON) {
			@Override public void run() {
				IHandlerService handlerService = getSite().getService(IHandlerService.class);
				try {
					handlerService.executeCommand("com.alnolix.jllt.ui.command.handler.TransferCommand", null); //$NON-NLS-1$
				} catch (ExecutionException | NotDefinedException | NotEnabledException | NotHandledException e) {
					throw new LLTException("Unable to execute the upload command",e); //$NON-NLS-1$
				}
			}
		};
		uploadFileAction.setToolTipText(Messages.Toolbar_UploadToolTip);
		uploadFileAction.setImageDescriptor(ImageDescriptor.createFromImage(IconProvider.UPLOAD));
	}


	/**
	 * Order on the toolbar: activities (legacy only), history, details toggle, separator,
	 * observatory, installed packages, separator, refresh. The history, details and refresh
	 * actions come from the FileBrowser.
	 */
	private void createToolbarBrowser(final Composite parent) {
		ToolBarManager toolBarManagerBrowser = new ToolBarManager();
		
		if(device.isTeliumLegacy()){
			createActivitiesAction();
			toolBarManagerBrowser.add(activitiesSwitchAction);
		}
		toolBarManagerBrowser.add(fileBrowser.getDisplayActionsHistoryAction());
		toolBarManagerBrowser.add(fileBrowser.getToggleDetailsAction());
		toolBarManagerBrowser.add(new Separator());
		createShowTerminalObservatoryAction();
		toolBarManagerBrowser.add(showTerminalObservatoryAction);
		createShowInstalledPackagesAction();
		toolBarManagerBrowser.add(showInstalledPackagesAction);
		toolBarManagerBrowser.add(new Separator());
		toolBarManagerBrowser.add(fileBrowser.getRefreshAction());		
		UIUtil.createToolbarFromToolbarmgr(parent, toolBarManagerBrowser, toolbar, false);
	}

	/**
	 * Starts terminal information retrieval with the flag set to false.
	 */
	private void createShowTerminalObservatoryAction() {
		showTerminalObservatoryAction = new Action(Messages.Toolbar_ShowTerminalObservatoryLabel, IAction.AS_PUSH_BUTTON) {
			@Override public void run() {
				informationProvider.retrieveTerminalInformation(false);
			}
		};
		showTerminalObservatoryAction.setToolTipText(Messages.Toolbar_ShowTerminalObservatoryToolTip);
		showTerminalObservatoryAction.setImageDescriptor(ImageDescriptor.createFromImage(IconProvider.OBSERVATORY));		
	}

	/**
	 * Requests the installed-packages list, passing true then false.
	 */
	private void createShowInstalledPackagesAction() {
		showInstalledPackagesAction = new Action(Messages.Toolbar_ShowInstalledPackagesLabel, IAction.AS_PUSH_BUTTON) {
			@Override public void run() {
				informationProvider.retrieveInstalledPackages(true, false);
			}
		};
		showInstalledPackagesAction.setToolTipText(Messages.Toolbar_ShowInstalledPackagesToolTip);
		showInstalledPackagesAction.setImageDescriptor(ImageDescriptor.createFromImage(IconProvider.PACKAGE));		
	}


	/**
	 * Holds the show-on-transfer toggle and a helper-built action that clears finished tasks of
	 * this device. The final flag passed here is true, while the two other toolbars pass false.
	 */
	private void createToolbarTransferTasks(final Composite parent) {
		ToolBarManager toolBarManagerTransfer = new ToolBarManager();
		createActionBringOnTransfer();
		toolBarManagerTransfer.add(showOnTransferAction);
		cleanDoneTransferTasksAction = TransferTasksHelper.createActionCleanDoneTransferTasks(transferTaskListViewer, deviceName);
		toolBarManagerTransfer.add(cleanDoneTransferTasksAction);
		UIUtil.createToolbarFromToolbarmgr(parent, toolBarManagerTransfer, toolbar, true);
	}
	/**
	 * run() flips the field rather than reading isChecked(), so the field and the check mark stay
	 * in step only because both start at the same value.
	 */
	private void createActionBringOnTransfer() {
		showOnTransferAction = new Action(Messages.Toolbar_ShowOnTransferLabel, IAction.AS_CHECK_BOX) {
			@Override public void run() { showOnTransfer = !showOnTransfer; }
		};
		showOnTransferAction.setToolTipText(Messages.Toolbar_ShowOnTransferToolTip);
		showOnTransferAction.setImageDescriptor(IconProvider.BRING_ON_TRANSFER_ICON);
		showOnTransferAction.setChecked(showOnTransfer);		
	}	
	
	/**
	 * Creates columns in PARAMETERS_TRANSFER_TASKS order. Every property (label, width, alignment,
	 * resize and move flags) comes from the parameter entry, so the SWT.LEFT given to plain
	 * columns is overwritten.
	 */
	private void initTable(final TableViewer tableViewer) {
		Table table = tableViewer.getTable();
		table.setHeaderVisible(true);

		for (int colIndex = 0; colIndex < PARAMETERS_TRANSFER_TASKS.length; colIndex ++) {
			ColumnParameters parameters = PARAMETERS_TRANSFER_TASKS[colIndex];
			
			TableColumn column;
			// The progress column (index 3) gets its own TableViewerColumn and
			// ProgressLabelProvider, so it is drawn apart from the table-wide
			// TransferTasksLabelProvider.
			if (colIndex == 3) {
				TableViewerColumn progressColumn = new TableViewerColumn(tableViewer, SWT.CENTER);
				progressColumn.setLabelProvider(new ProgressLabelProvider());
				column = progressColumn.getColumn();
			} else {
				column = new TableColumn(table, SWT.LEFT);
			}
			column.setText(parameters.getColumnLabel());
			column.setWidth(parameters.getColumnWidth());
			column.setAlignment(parameters.getColumnAlignment());
			column.setResizable(parameters.isColumnResizable());
			column.setMoveable(parameters.isColumnMovable());
		}
	}
	

	/**
	 * Applies the state in a UIJob, so it may be called from any thread. Each call schedules its
	 * own job, so calls from connected(), disconnected(), activity changes and createPartControl()
	 * take effect in the UI thread later.
	 */
	public void changeOnlineState(final boolean isOnline) {
		//Schedule the update of the browser and of the actions state
		UIJob changeOnlineStateJob = new UIJob("Change online state"){ //$NON-NLS-1$
			@Override public IStatus runInUIThread(final IProgressMonitor monitor) {
				// A browser disposed before the job runs cancels the update, so no action or
				// widget of a closed editor is touched.
				if(fileBrowser.isDisposed()){
					return Status.CANCEL_STATUS;
				}				
				fileBrowser.changeOnlineState(isOnline);
				
				fileBrowser.getRefreshAction().setEnabled(isOnline);
				fileBrowser.getToggleDetailsAction().setEnabled(isOnline);
				showTerminalObservatoryAction.setEnabled(isOnline);
				uploadFileAction.setEnabled(isOnline);
				
				// Both values start equal to isOnline. Only legacy devices can narrow them
				// further.
				boolean showInstalledPackagesActionEnabled = isOnline;
				boolean downloadActionEnabled = isOnline;
				
				// On legacy devices in the diagnostic activity, installed packages and download
				// are disabled even when online. For example, online in diagnostic disables both,
				// while refresh and upload stay enabled.
				if(device.isTeliumLegacy() && activitiesSwitchAction != null){
					activitiesSwitchAction.setEnabled(isOnline);
					showInstalledPackagesActionEnabled = isOnline && !protocolHandler.isCurrentActivityDiagnostic() ;
					downloadActionEnabled = showInstalledPackagesActionEnabled;
				}
				
				showInstalledPackagesAction.setEnabled(showInstalledPackagesActionEnabled);
				fileBrowser.getDownloadAction().setEnabled(downloadActionEnabled);
				// The title is rebuilt on every state change, picking up a product name that may
				// be known only after connecting.
				setPartName();
				return Status.OK_STATUS;
			}
		};
		changeOnlineStateJob.schedule();
	}
	
	public FileBrowser getFileBrowser() {
		return fileBrowser;
	}
	
	/**
	 * An added device that matches this editor only refreshes the status label and title icon.
	 * Events for other devices, or arriving after the label is disposed, are ignored.
	 */
	@Override public void deviceAdded(final DeviceAddedEvent event) {
		if(statusLabel != null && !statusLabel.isDisposed()){
			Device changedDevice = event.getDevice();
			if(device != null && changedDevice != null && device.equals(changedDevice)){			
				DeviceLabelRefreshJob deviceLabelRefreshJob = new DeviceLabelRefreshJob(statusLabel, changedDevice);
				deviceLabelRefreshJob.schedule();
			}
		}
	}

	/**
	 * Handles the disconnect wait dialog and then refreshes the label for any state change of this
	 * editor's device.
	 */
	@Override public void deviceStateChanged(final DeviceStateChangedEvent event) {
		if(statusLabel != null && !statusLabel.isDisposed()){
			Device changedDevice = event.getDevice();
			if(device != null && changedDevice != null && device.equals(changedDevice)){			
				if(logger.isDebugEnabled()){
					logger.debug("TerminalBrowserEditor.deviceStateChanged()"); //$NON-NLS-1$
				}
				switch(event.getNewStateValue()){
					// On DISCONNECTED the dialog is hidden through
					// FileBrowser.scheduleHideWaitDisconnection(), called from a UIJob.
					case DISCONNECTED :
						UIJob hideJob = new UIJob("Hide disconnect dialog") { //$NON-NLS-1$
							@Override public IStatus runInUIThread(final IProgressMonitor monitor) {
								FileBrowser.scheduleHideWaitDisconnection();
								return Status.OK_STATUS;
							}              
						};
						hideJob.schedule();
						break;
					case DISCONNECTING :
						// The wait dialog is shown only for a CONNECTED to DISCONNECTING move;
						// other paths into DISCONNECTING show nothing here.
						if(event.getOldStateValue() == DeviceState.CONNECTED){
							FileBrowser.showWaitDisconnection(false, deviceName, deviceLabel);
						}
						break;
					default :
						break;
				}
				DeviceLabelRefreshJob deviceLabelRefreshJob = new DeviceLabelRefreshJob(statusLabel, changedDevice);
				deviceLabelRefreshJob.schedule();
			}
		}
	}

	/**
	 * Unlike the other device handlers, this one checks the device first. The history entry is
	 * written even when the status label is already disposed.
	 */
	@Override public void deviceDescriptionChange(final DeviceDescriptionChangeEvent event) {
		Device changedDevice = event.getDevice();
		if(device != null && changedDevice != null && device.equals(changedDevice)){			
			
			if(statusLabel != null && !statusLabel.isDisposed()){			
				DeviceLabelRefreshJob deviceLabelRefreshJob = new DeviceLabelRefreshJob(statusLabel, changedDevice);
				deviceLabelRefreshJob.schedule();
			}
			// Field order must match the placeholders of the identification message: name, last
			// description, Telium range, last identifier.
			String[] fields = new String[]{changedDevice.getName(), changedDevice.getLastDeviceDescription(), changedDevice.getTeliumRange().getTeliumRange(), changedDevice.getLastDeviceIdentifier()};
			String log = Messages.bind(Messages.ActionsHistoryView_Log_TerminalIdentification, fields);
			ActionsHistory actionsHistory = new ActionsHistory(log, deviceName);
			ActionsHistoryManager.getInstance(deviceName).addActionEntry(actionsHistory);
		} 
	}

	
	/**
	 * Closing the editor is scheduled as a UIJob after hiding the wait dialog. The close passes
	 * false, so no save prompt is shown.
	 */
	@Override public void deviceRemoved(final DeviceRemovedEvent event) {
		if(statusLabel != null && !statusLabel.isDisposed()){
			Device removedDevice = event.getDevice();
			if(device != null && removedDevice != null && device.equals(removedDevice)){
				if(logger.isDebugEnabled()){
					logger.debug("TerminalBrowserEditor.deviceRemoved()"); //$NON-NLS-1$
				}
				FileBrowser.hideWaitDisconnection();
				
				DeviceRemovedJob deviceRemovedJob = new DeviceRemovedJob(this);
				deviceRemovedJob.schedule();
			}
		}
	}

	
	/**
	 * These events need no handling here; the task table's content provider already watches the
	 * transfer manager.
	 */
	@Override public void transferTaskAdded(final TransferTaskAddedEvent event) {
	}

	@Override public void transferTaskRemoved(final TransferTaskRemovedEvent event) {
	}

	@Override public void transferTasksListCleared(final TransferTaskClearedEvent event) {
	}

	/**
	 * Every change is revealed while showOnTransfer is set. Each job checks for a disposed table
	 * first, because the event may arrive after the editor closes.
	 */
	@Override public void transferTaskChanged(final TransferTaskChangedEvent event) {
		if(showOnTransfer){
			UIJob revealTransferTaskJob = new UIJob(Messages.Job_RevealTransferTasks) {
				@Override public IStatus runInUIThread(final IProgressMonitor monitor) {
					if(transferTaskListViewer.getTable().isDisposed()){
						return Status.CANCEL_STATUS;
					}				
					transferTaskListViewer.reveal(event.getTransferTask());
					return Status.OK_STATUS;
				}
			};
			revealTransferTaskJob.schedule();
			
		}
	}

	@Override public void transferTaskProgressed(final TransferTaskProgressEvent event) {
		// Only the first and last progress events reveal the task, so a job is not scheduled on
		// every progress tick.
		if(showOnTransfer && (event.isHasJustBegun() || event.isHasJustFinished())){
			UIJob revealTransferTaskJob = new UIJob(Messages.Job_RevealTransferTasks) {
				@Override public IStatus runInUIThread(final IProgressMonitor monitor) {
					if(transferTaskListViewer.getTable().isDisposed()){
						return Status.CANCEL_STATUS;
					}				
					transferTaskListViewer.reveal(event.getTransferTask());
					return Status.OK_STATUS;
				}
			};
			revealTransferTaskJob.schedule();
		}
	}

	public String getDeviceName() { return deviceName; }	

	/**
	 * Called by the command manager once a connection is confirmed. The job clears the device's
	 * file cache first, so the browser does not show listings from before the connection.
	 */
	@Override public void connected() {
		logger.info("Connection confirmed for " + deviceName); //$NON-NLS-1$
		
		UIJob connectedJob = new UIJob("Connected") { //$NON-NLS-1$
			@Override public IStatus runInUIThread(final IProgressMonitor monitor) {
				FileProvider.clearFileCache(deviceName);
				
				changeOnlineState(true);
				// After an activity switch the browser is not repopulated. The flag is cleared
				// either way, so the next ordinary connection repopulates again.
				if(!isActivityIsSwitching){
					fileBrowser.populateBrowser();
				}
				isActivityIsSwitching = false;
				FileBrowser.hideWaitDisconnection();
				return Status.OK_STATUS;
			}              
		};
		connectedJob.schedule();			
	}

	/**
	 * Only disables the actions and the browser; the file cache is left alone until the next
	 * connected().
	 */
	@Override public void disconnected() {
		UIJob disconnectedJob = new UIJob("Disconnected") { //$NON-NLS-1$
			@Override public IStatus runInUIThread(final IProgressMonitor monitor) {
				changeOnlineState(false);
				return Status.OK_STATUS;
			}              
		};
		disconnectedJob.schedule();			
	}

	@Override public void directoryNeedRefresh() { }

	@Override public void fileOperationDone() {	}
	
	/**
	 * Reenables the actions for the new activity and logs the change. The label comes from the
	 * bundle by prefix plus code, and an empty string is used when no key exists for that code.
	 */
	@Override public void activityChangedEvent(final byte newActivityCode) {
		changeOnlineState(true);
		StringBuilder activityLabelKey = new StringBuilder(TERMINAL_BROWSER_VIEW_ACTIVITY_PREFIX);
		activityLabelKey.append(newActivityCode);
		String activityLabelKeyStr = activityLabelKey.toString();
		String status;
		if(bundle.containsKey(activityLabelKeyStr)){
			status = NLS.bind(Messages.FileBrowser_Event_ActivityChanged, bundle.getString(activityLabelKeyStr));
		} else {
			status = NLS.bind(Messages.FileBrowser_Event_ActivityChanged, ""); //$NON-NLS-1$
		}
		protocolHandler.logInActionHistory(status, ActionsHistoryManager.ActionEntrySeverity.NORMAL);		
	}

	/**
	 * Read from any caller; it reflects init() calls minus dispose() calls.
	 */
	public static int getTerminalBrowserCount() { return terminalBrowserCount; }	
	
	/**
	 * Focus goes to the file browser; the editor never holds unsaved state, so the save methods do
	 * nothing and isDirty() is always false.
	 */
	@Override public void setFocus() { fileBrowser.setFocus(); }
	@Override public void doSave(final IProgressMonitor monitor) { }
	@Override public void doSaveAs() { }
	@Override public boolean isDirty() { return false; }
	@Override public boolean isSaveAsAllowed() { return false; }
	
	/**
	 * The command listener is removed before a live connection is disconnected, so the resulting
	 * callbacks no longer reach this editor. The other listeners, the browser and the icons are
	 * then released, and the counter is decremented.
	 */
	@Override 
	public void dispose() {
		commandManager.removeCommandCallbackListener(this);
		if(protocolHandler.isConnected()){
			FileBrowser.showWaitDisconnection(false, deviceName, deviceLabel);
			commandManager.disconnect();
		}
		getEditorSite().getWorkbenchWindow().getPartService().removePartListener(this);
		DeviceManager.removeDeviceListener(this);
		transferManager.removeTransferTaskListener(this);
		fileBrowser.dispose();
		IconProvider.dispose();		
		--terminalBrowserCount;
		super.dispose();
	}
	
	/**
	 * Every open terminal browser gets this event for any part. Only the editor whose own device
	 * name matches the activated editor's marks itself as active in FileBrowser. For example,
	 * activating editor B makes A ignore it while B sets its own name.
	 */
	@Override public void partActivated(final IWorkbenchPart part) {
		if(!(part instanceof TerminalBrowserEditor)){
			return;
		}
		TerminalBrowserEditor terminalBrowserEditor = (TerminalBrowserEditor) part;
		if(deviceName.equals(terminalBrowserEditor.getDeviceName())){
			FileBrowser.setActiveTerminalDeviceName(deviceName);
		}	
	}
	@Override public void partBroughtToTop(final IWorkbenchPart part) { }
	/**
	 * Runs for any part closing in the window, since the part is not checked. Each close writes
	 * this editor's current path and favorites and flushes them. A flush failure is only logged.
	 */
	@Override public void partClosed(final IWorkbenchPart part) {
		preferences.put("last-path", fileBrowser.getPathBarValue()); //$NON-NLS-1$
		fileBrowser.saveFavorites(preferences);
		try {
			preferences.flush();
		} catch (BackingStoreException e) {
			logger.error("Unable to save preferences", e); //$NON-NLS-1$
		}
	}
	@Override public void partDeactivated(final IWorkbenchPart part) { }
	@Override public void partOpened(final IWorkbenchPart part) { }
	
	/**
	 * Drop-down menu for switching the terminal activity. It lists only activities allowed by the
	 * terminal identifier, with codes 1 Download, 2 Diagnostic and 3 Maintenance, and checks the
	 * current one.
	 */
	class ActivitiesSwitchMenu implements IMenuCreator {
		
		private final Menu activityMenu;
		
        public ActivitiesSwitchMenu(final Composite parent) { 
        	activityMenu = new Menu(parent);
        	AbstractTerminalInformation terminalInformation = informationProvider.getTerminalIdentifier();
            // The current activity is read once here, so the radio selection reflects the moment
            // the menu was built. DeviceLabelRefreshJob drops the creator on disconnect so a later
            // connection builds a new one.
            byte currentActivity = protocolHandler.getCurrentActivity();
            
            if(terminalInformation.isActivityAllowed("Download")){ //$NON-NLS-1$
            	addMenuItem(Messages.TerminalBrowserView_Activity1,(byte) 1, currentActivity);
            }
            if(terminalInformation.isActivityAllowed("Diagnostic")){ //$NON-NLS-1$
            	addMenuItem(Messages.TerminalBrowserView_Activity2,(byte) 2, currentActivity);
            }
            if(terminalInformation.isActivityAllowed("Maintenance")){ //$NON-NLS-1$
            	addMenuItem(Messages.TerminalBrowserView_Activity3,(byte) 3, currentActivity);
            }            
        }
        
        /**
         * Adds a radio item tagged with its activity code, selected when the code equals the
         * current activity.
         */
        public void addMenuItem(final String activityLabel, final byte activityCode, final byte currentActivity) {
	        MenuItem activityItem = new MenuItem(activityMenu, SWT.RADIO);
	        activityItem.setText(activityLabel);
	        activityItem.setID(activityCode);
	        boolean isSelected = currentActivity == activityCode;
	        activityItem.setSelection(isSelected);
	        activityItem.addSelectionListener(new SelectionListener(){
				@Override public void widgetSelected(final SelectionEvent e) {
					final MenuItem selectedItem = (MenuItem) e.getSource();
					// SWT sends radio selection events to the item being deselected as well. Only
					// the newly selected item goes on to request a change.
					final boolean isSelected = selectedItem.getSelection();
					if(isSelected){
						// Before asking the terminal to switch, the actions are disabled, the wait
						// dialog is shown and the switching flag is set. connected() can then tell
						// this reconnection from a normal one.
						changeOnlineState(false);
						FileBrowser.showWaitDisconnection(true, deviceName, deviceLabel);
						isActivityIsSwitching = true;
						try {
							protocolHandler.changeActivity(activityCode);
						} catch (IOException e1) {
							changeOnlineState(true);
							FileBrowser.hideWaitDisconnection();
						}
					}
				}
				@Override public void widgetDefaultSelected(final SelectionEvent e) { }
			});
	     }        

		@Override
		public Menu getMenu(final Menu parent) { return activityMenu; }
		@Override
		public Menu getMenu(final Control parent) { return activityMenu; }
		/**
		 * Disposes the SWT menu this creator built.
		 */
		@Override
		public void dispose() { activityMenu.dispose(); }
		
	}
	
	/**
	 * Updates the status label text and icon, the editor title icon and the legacy activity menu
	 * from the device's current state. It runs on the UI thread.
	 */
	class DeviceLabelRefreshJob extends UIJob{ 
		private final CLabel label; 
		private final Device device;
		
		/**
		 * Constructor.
		 * @param label The label to refresh.
		 * @param device The associated device to represent in the label.
		 */
		public DeviceLabelRefreshJob(final CLabel label, final Device device) {
			super("Refreshes the label in editor"); //$NON-NLS-1$
			this.label = label;
			this.device = device;
		}
		
		@Override public IStatus runInUIThread(final IProgressMonitor monitor) {
			// A label disposed before the job runs cancels the job, leaving the title image and
			// menu untouched.
			if(label.isDisposed()){
				return Status.CANCEL_STATUS;
			}
			boolean isConnectedDevice = device.isConnected();
			if(logger.isDebugEnabled()){
				logger.debug(new StringBuilder("> ").append(device.toString()).toString()); //$NON-NLS-1$
			}
			label.setText(device.toString());
			label.setImage(IconProvider.getIconByDeviceState(device.getState(), false));
			
			if(isConnectedDevice ){
				setTitleImage(IconProvider.PLUGGED_ICON);
				if(device.isTeliumLegacy()){
					// The menu creator is attached only if none exists, so repeated refreshes
					// while connected keep the same menu.
					if(activitiesSwitchAction.getMenuCreator() == null){
						ActivitiesSwitchMenu activitiesSwitch = new ActivitiesSwitchMenu(cpLabelToolbarBrowser);
						activitiesSwitchAction.setMenuCreator(activitiesSwitch);
					}
				}
			} else {
				setTitleImage(IconProvider.UNPLUGGED_ICON);
				// On disconnect the creator is removed, so the next connection builds a menu with
				// the then-current activity.
				if(device.isTeliumLegacy() && activitiesSwitchAction != null){
					activitiesSwitchAction.setMenuCreator(null);
				}
			}
			// Repacks the label, since text length and icon change with the state.
			label.pack(true);
			return Status.OK_STATUS;
		}
		
	}

	/**
	 * Closes the given editor after the device disappears. It clears the active terminal name
	 * first, so no code keeps pointing at the removed device.
	 */
	class DeviceRemovedJob extends UIJob{ 
		
		private final IEditorPart editorPart;
		
		public DeviceRemovedJob(final IEditorPart editorPart) {
			super("Device removed"); //$NON-NLS-1$
			this.editorPart = editorPart;
		}
		@Override public IStatus runInUIThread(final IProgressMonitor monitor) {
			FileBrowser.setActiveTerminalDeviceName(null);
			editorPart.getEditorSite().getPage().closeEditor(editorPart, false);
			return Status.OK_STATUS;
		}
	}


	
}
