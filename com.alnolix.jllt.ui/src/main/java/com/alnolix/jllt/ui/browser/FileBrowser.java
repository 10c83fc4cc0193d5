package com.alnolix.jllt.ui.browser;

import com.alnolix.jllt.common.CommonMessages;
import com.alnolix.jllt.core.exception.LLTException;
import com.alnolix.jllt.core.teminalcommand.AbstractCommandManager;
import com.alnolix.jllt.core.teminalcommand.IConnectionCallbackListener;
import com.alnolix.jllt.core.teminalcommand.TerminalManager;
import com.alnolix.jllt.core.util.StringUtils;
import com.alnolix.jllt.core.util.formatter.FileSizeFormat;
import com.alnolix.jllt.file.core.dao.AbstractFile;
import com.alnolix.jllt.file.core.dao.IRootsFile;
import com.alnolix.jllt.file.core.event.DirectoryToRefreshEvent;
import com.alnolix.jllt.file.core.event.FileAddedEvent;
import com.alnolix.jllt.file.core.event.FileDeletedEvent;
import com.alnolix.jllt.file.core.event.FileRenamedEvent;
import com.alnolix.jllt.file.core.event.IFileListener;
import com.alnolix.jllt.file.core.util.FileProvider;
import com.alnolix.jllt.file.core.util.FileProvider.FileBrowserType;
import com.alnolix.jllt.file.core.util.LocalFileUtils;
import com.alnolix.jllt.file.core.util.TerminalFileUtils;
import com.alnolix.jllt.systeminfo.core.IInformationProvider;
import com.alnolix.jllt.transfer.core.actionshistory.ActionsHistory;
import com.alnolix.jllt.transfer.core.actionshistory.ActionsHistoryManager;
import com.alnolix.jllt.transfer.core.actionshistory.ActionsHistoryManager.ActionEntrySeverity;
import com.alnolix.jllt.transfer.core.actionshistory.IActionHistoryEvent;
import com.alnolix.jllt.transfer.core.manager.TransferManager;
import com.alnolix.jllt.ui.Messages;
import com.alnolix.jllt.ui.browser.dragdrop.AbstractFileTransfer;
import com.alnolix.jllt.ui.browser.dragdrop.DragAbstractFileListener;
import com.alnolix.jllt.ui.browser.dragdrop.DropAbstractFileListener;
import com.alnolix.jllt.ui.command.handler.TransferCommand;
import com.alnolix.jllt.ui.common.ColumnParameters;
import com.alnolix.jllt.ui.common.DelayedText;
import com.alnolix.jllt.ui.common.editor.EditorInputProvider;
import com.alnolix.jllt.ui.common.FileSpyWorker;
import com.alnolix.jllt.ui.common.editor.IFileEditorInput;
import com.alnolix.jllt.ui.common.IParameterView;
import com.alnolix.jllt.ui.common.IconProvider;
import com.alnolix.jllt.ui.common.PopupComposite;
import com.alnolix.jllt.ui.common.UIUtil;
import com.alnolix.jllt.ui.common.UIUtil.MessageType;
import com.alnolix.jllt.ui.view.actionshistory.ActionsHistoryView;

import java.io.File;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeSet;
import java.util.regex.Pattern;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.NotEnabledException;
import org.eclipse.core.commands.NotHandledException;
import org.eclipse.core.commands.common.NotDefinedException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuCreator;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.IOpenListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.OpenEvent;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.TreeSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.accessibility.ACC;
import org.eclipse.swt.accessibility.AccessibleAdapter;
import org.eclipse.swt.accessibility.AccessibleControlAdapter;
import org.eclipse.swt.accessibility.AccessibleControlEvent;
import org.eclipse.swt.accessibility.AccessibleEvent;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.DropTargetAdapter;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.MouseTrackListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolTip;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPartSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.IHandlerService;
import org.eclipse.ui.progress.UIJob;
import org.osgi.service.prefs.Preferences;

/** Browser of local or terminal files, made of a tree view and a details table. */
public abstract class FileBrowser implements IFileListener, IActionHistoryEvent, IConnectionCallbackListener {

	/** Label of the user home entry in the favorite list. */
	private static final String FAVORITE_USER_HOME = Messages.FileBrowser_Favorite_UserHome;

	/** String to split items in the favorite list. */
	private static final String FAVORITE_SEPARATOR = "///"; //$NON-NLS-1$

	// -----------------------------------------------------------------------------------------------------------------
	// CONSTANT
	// -----------------------------------------------------------------------------------------------------------------

	private static Logger logger = LogManager.getLogger(FileBrowser.class);

	/**
	 * Property names of file columns, common to both browsers, described in an array to avoid to create many instances.
	 */
	public static final String COLUMNS_PROPERTY[] = { "name", "extension", "size", "type", "lastModified" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$

	/** Index of name column. */
	public static final int COLUMN_NAME = 0;

	/** Index of extension column. */
	public static final int COLUMN_EXTENSION = 1;

	/** Index of length column. */
	public static final int COLUMN_LENGTH = 2;

	/** Index of type column. */
	public static final int COLUMN_TYPE = 3;

	/** Index of last modified column. */
	public static final int COLUMN_LASTMODIFIED = 4;

	/** Name key of last selected path in the browser. */
	public static final String PREFERENCES_LAST_PATH = "last-path"; //$NON-NLS-1$

	/** Name key of favorite paths. */
	public static final String PREFERENCES_FAVORITES = "favorites"; //$NON-NLS-1$

	/** Name key of the width of file browser. */
	public static final String PREFERENCES_SIZE_FILEBROWSER = "size-file-browser"; //$NON-NLS-1$

	/** Name key of the width of file details. */
	public static final String PREFERENCES_SIZE_FILEDETAILS = "size-file-details"; //$NON-NLS-1$

	/** Name key of current download mode. */
	public static final String PREFERENCES_DOWNLOAD_MODE = "download-mode"; //$NON-NLS-1$

	/** Name key of automatic filter status. */
	public static final String PREFERENCES_AUTO_FILTER = "auto-filter"; //$NON-NLS-1$

	/** Empty string. */
	private static final String EMPTY_STRING = ""; //$NON-NLS-1$

	// -----------------------------------------------------------------------------------------------------------------
	// FIELDS
	// -----------------------------------------------------------------------------------------------------------------

	/** Type (local or terminal) of this browser. */
	private final FileBrowserType browserType;

	/** Name of the device of this browser ({@code null} or empty for the local browser). */
	private String deviceName;

	/** Label of the device of this browser. */
	private String deviceLabel;

	/** Transfer management. */
	private TransferManager transferManager;

	/** Information provider (remote or local) giving space information. */
	private final IInformationProvider informationProvider = getInformationProvider();

	/** Keep trace of each action. */
	private ActionsHistoryManager actionsHistoryManager;

	/** Composite containing pathBar, filter and browser SashForm. */
	private Composite cpPathBrowser;

	// Browser.

	/** Browser sashes. Allow to display details panel. */
	private SashForm sashForm;

	/** Action bars of the view. */
	private IActionBars bars;

	/** Menu "contextual" manager, common to the two browsers. */
	private final MenuManager contextMenuManager = new MenuManager();

	// PathBar.

	/** Line to display file path. */
	private Composite cpPath;

	/** Editable {@link Text} field into which the path selected in browser ({@code tvFileBrowser}) is displayed. */
	private Text pathText;

	/** Clickable label to toggle the list of its favorite paths. Use alongside the {@link #cpFavorite} popup. */
	private CLabel favoriteBtn;

	/** Popup listing the favorite paths of the browser. */
	private PopupComposite cpFavorite;

	/** Clickable star in the {@link #cpFavorite} line that allows to add or remove the current path. */
	private CLabel favoriteStar;

	/** Editable search text field in the {@link #cpFavorite} line. */
	private Text favoriteSearchText;

	/** List of matching paths in the {@link #cpFavorite} line. */
	private List favoriteList;

	/** Set of all paths used to search for target in {@link #doFavoriteSearch()}. */
	private Set<String> favoriteSet;

	/** Last search applied to the favorite list. */
	private String lastFavoriteSearch = ""; //$NON-NLS-1$

	/** Label in the {@link #cpFavorite} line indicating that the buttons refer to the list selection. */
	private Label forTheFavoriteSelectionLabel;

	/** In the {@link #cpFavorite} line, button that goes to the path selected in list. */
	private Button favoriteSelGotoBtn;

	/** In the {@link #cpFavorite} line, button to remove the path selected in list from favorites. */
	private Button favoriteSelRemoveBtn;

	/** Job hiding the favorite list popup. Is called by list buttons to leave time to display modifications. */
	private final UIJob favoriteHideJob = new UIJob("Favorite hide job") { //$NON-NLS-1$
		@Override
		public IStatus runInUIThread(IProgressMonitor monitor) { // NOPMD:Must be a public method
			// Called by list buttons after a delay, so the change is visible before the popup
			// closes.
			cpFavorite.hide();

			return Status.OK_STATUS;
		}
	};

	/** File selected in the browser ({@code tvFileBrowser}). */
	private AbstractFile selectionFile;

	// Tree View (root).

	/** Tree view containing the list of files. */
	protected TreeViewer tvFileBrowser;

	/** Filter applied to the browser. */
	private FileFilter browserFilter;

	/** Wrapper of SelectionProvider to manage selection of {@link #tvFileDetails} and {@link #tvFileBrowser}. */
	private SelectionProviderWrapper selectionWrapper;

	// Table View (details of files).

	/** Table view containing the list of details of files. */
	protected TableViewer tvFileDetails;

	/** Comparator of the table {@code tvFileDetails}. */
	private DetailsComparator detailsComparator;

	/** Filter applied to columns of the table {@code tvFileDetails}. */
	private FileFilter detailsFilter;

	// FilterBar.

	/** Line containing filter controls. */
	private Composite cpFilter;

	/** Filter field line. */
	private Composite cpFilterText;

	/** Label of the filter line. */
	private Label filterLabel;

	/** Editable text field of the filter. */
	private DelayedText filterText;

	/** Clear filter button, positioned inside {@code #cpFilterText}. */
	protected Label clearFilterButton;

	/** Button to switch on and off the filter on the device. */
	private CLabel filterAutoBtn;

	/** Memorize the modification of the device filter status. Initialized to {@code false}. */
	private static boolean isFilterAutoEnabled = false;

	/** Name of the device to which the filter is applied. */
	private static String activeTerminalDeviceName;

	/** Instance of local file browser. */
	private static FileBrowser localInstance;

	// Details.

	/** Current selected or actual directory to display parameters out of the folder. */
	private AbstractFile previousDetailPath;

	// Actions.

	/** Current state of visibility of file folder properties in file browser. */
	private boolean detailsVisible = true;

	/** Download action with a menu to switch between manual and automatic mode. */
	private static Action downloadSwitchAction;

	/** Action for displaying the actions history view. */
	private Action displayActionsHistoryAction;

	/** Action for refreshing the remote file tree. */
	private Action refreshAction;

	/** Action for enabling/disabling the visibility of the file details. */
	private Action toggleDetailsAction;

	/** Action for displaying the help. */
	private Action displayHelpAction;

	/** Action for displaying a simple about dialog. */
	private Action displayAboutAction;

	// StatusBar.

	/** Default background color of filter controls. Used when activated as opposed to shadow. */
	private Color defaultTextBgColor;

	/** Selection drive in the file browser. */
	private String previousDriveSelection;

	/**
	 * Current parent directory actually selected in the file browser.
	 */
	private AbstractFile currentDirFile;

	/** Composite containing status fields. */
	private Composite cpStatusBar;

	/** Layout for {@link #cpStatusBar} clearly, this component is separated in 4 different parts. */
	private FormLayout statusBarLayout;

	/** Field of the available space. */
	public CLabel availableStatusLabel;

	/** Gauge of the used space, shown when hovering the available space field. */
	private ProgressBar availablePercentStatusBar;

	/** Field of the amount of elements displayed in the current folder. */
	private CLabel currentDirStatusLabel;

	/** Selection field on the Details view. */
	private CLabel selectionStatusLabel;

	/** Field of the last action message. */
	private CLabel actionStatusLabel;

	/** Balloon for errors. */
	private ToolTip actionStatusBalloon;

	/** Identify first part in status line ("available space"). */
	public static final int STATUS_FIELD_AVAILABLE = 1;

	/** Identify second part in status line ("files in folder"). */
	public static final int STATUS_FIELD_CURRENTDIR = 2;

	/** Identify third part in status line ("selection"). */
	public static final int STATUS_FIELD_SELECTION = 3;

	/** Identify fourth part in status line ("action"). */
	public static final int STATUS_FIELD_ACTION = 4;

	/**
	 * Delay between each character (in milliseconds) calculated to determine the display time of an alert message.
	 */
	private static final int CLEAR_STATUS_DELAY = 50;

	/** Current type of message displayed in the status bar. Used to delay its erasing. */
	private int previousMessageStatusType;

	// Parameters.

	/** Ratio of the size allocated to the browser in the {@link #sashForm}. */
	private static final int FILEBROWSER_SASH_REPARTITION = 2;

	/** Ratio of the size allocated to the details in the {@link #sashForm}. */
	private static final int FILEDETAILS_SASH_REPARTITION = 3;

	// Others.

	/** Height of the status bar separators. */
	private static final int SEPARATOR_HEIGHT = 13;

	/** Job clearing the action status field. */
	private final UIJob clearStatusJob = new UIJob(Messages.Job_ClearBrowserStatus) {
		@Override
		public IStatus runInUIThread(IProgressMonitor clearMonitor) {
			// This runs when the delay set in changeBrowserStatus expires and resets the action
			// severity floor.
			clearBrowserStatus(STATUS_FIELD_ACTION);

			return Status.OK_STATUS;
		}
	};

	// -----------------------------------------------------------------------------------------------------------------
	// DRAG AND DROP
	// -----------------------------------------------------------------------------------------------------------------

	/**
	 * Defines the operations on which drag and drop is accepted: copy and move, and link for a drop into a catalogue.
	 */
	private final int dndOperations = DND.DROP_COPY | DND.DROP_MOVE | DND.DROP_LINK;

	/** Set of transfer types allowed. Here, the list of files is formed by AbstractFileTransfer instances. */
	private final Transfer[] dndTransferTypes = new Transfer[] { AbstractFileTransfer.getInstance() };

	/**
	 * Pop-up displaying the destination directory when the mouse is dragging and dropping over the target area
	 * (tvFileBrowser or tvFileDetails).
	 */
	private static PopupComposite cpMagicDrop;

	/** Component in magic pop-up indicating destination directory on the terminal. */
	private static CLabel magicDestinationIcon;

	/**
	 * When a drag operation is detected, origin is saved (local or terminal). It allows determining if drop operation is
	 * enable or not without analyzing each time origin of files.
	 */
	private static boolean isDragFromLocalBrowser = false;

	/** List of destination directories of the drag and drop operation (Magic Drop). */
	private static Set<String> dropDestinations;

	/** User-defined name of terminal browser, to which drop to magic destination area are sent. */
	private static String dropDeviceName;

	// -----------------------------------------------------------------------------------------------------------------
	// DOWNLOAD MODE
	// -----------------------------------------------------------------------------------------------------------------

	/** Download mode in which the user chooses the destination folder of the drop. */
	public static final int DOWNLOAD_MODE_MANUAL = 0;

	/**
	 * Download mode in which the destination of the drop is determined automatically.
	 */
	public static final int DOWNLOAD_MODE_AUTOMATIC = 1;

	/** Which download mode is active: manual (0) or automatically (1). */
	private static int currentDownloadMode;

	// -----------------------------------------------------------------------------------------------------------------
	// COLUMNS PARAMETERS
	// -----------------------------------------------------------------------------------------------------------------

	/** All parameters relative to columns of table view containing details of the current file. */
	private static ColumnParameters[] PARAMETERS;

	// -----------------------------------------------------------------------------------------------------------------
	// WAIT DIALOG BOX
	// -----------------------------------------------------------------------------------------------------------------

	/** Pop-up dialog box shown while get in, or get out of, disconnection. */
	private static PopupComposite cpWaitDialogBox;

	/** Dialog label text. */
	private static Label waitDialogBoxLabel;

	/** Dialog force stop button. */
	private static Button waitDialogBoxAbortBtn;

	/**
	 * In case we are in offline state on one activity and open a new, we want the wait box getting out on the next
	 * instance.
	 */
	private static String disconnectionDialogDeviceName;

	/**
	 * This holds the task for the delayed hide of the wait popup.
	 */
	private static TimerTask hideWaitDisconnectionTask;

	/**
	 * A single timer thread is shared by all browsers for the delayed hide.
	 */
	private static Timer hideWaitDisconnectionTimer = new Timer("Auto-hide wait disconnection"); //$NON-NLS-1$

	// -----------------------------------------------------------------------------------------------------------------
	// ABSTRACT METHOD
	// -----------------------------------------------------------------------------------------------------------------

	protected abstract boolean isFileSelectionLock();

	protected abstract void setFileSelectionLock(boolean isLock);

	protected abstract ColumnParameters[] getParameters();

	protected abstract DetailsContentProvider createDetailsContentProvider();

	protected abstract IBrowserContentProvider createBrowserContentProvider();

	protected abstract IBrowserLabelProvider createBrowserLabelProvider();

	protected abstract IActionBars getActionBars();

	protected abstract void registerContextMenu(final MenuManager contextMenuManager,
			final ISelectionProvider selectionProvider);

	protected abstract IInformationProvider getInformationProvider();

	protected abstract IWorkbenchPartSite getPartSite();

	protected abstract Preferences getPreferences();

	/**
	 * Create a browser (local or remote) with given type of terminal.
	 *
	 * @param browserType
	 *            type of this file browser
	 */
	public FileBrowser(final FileBrowserType browserType) {
		super();

		this.browserType = browserType;
		// The unnamed history manager serves the local browser. The device constructor replaces it
		// with the terminal's own manager.
		this.actionsHistoryManager = ActionsHistoryManager.getInstance(""); //$NON-NLS-1$

		if (browserType == FileBrowserType.TYPE_LOCAL) {
			// The static reference always points to the most recently created local browser.
			// setActiveTerminalDeviceName uses it.
			localInstance = this;
		}

		if (logger.isDebugEnabled()) {
			logger.debug(
					new StringBuilder().append("new FileBrowser(FileBrowserType = ").append(browserType).append(")"). //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
							toString());
		}
	}

	/**
	 * Create a browser (local or remote) with given type of terminal and device identifier.
	 *
	 * @param typeTerminal
	 *            type of this file browser
	 * @param deviceName
	 *            terminal unique identifier
	 * @param deviceLabel
	 *            terminal label
	 */
	public FileBrowser(final FileBrowserType typeTerminal, String deviceName, String deviceLabel) {
		this(typeTerminal);

		this.deviceName = deviceName;
		this.deviceLabel = deviceLabel;

		// The transfer manager is taken from deviceName in createPartControl, so the name must be
		// set before the controls are created.
		this.actionsHistoryManager = ActionsHistoryManager.getInstance(deviceName);
	}

	// -----------------------------------------------------------------------------------------------------------------
	// GUI-CREATION
	// -----------------------------------------------------------------------------------------------------------------

	/**
	 * This is a callback that will allow us to create the viewer and initialize it. The real GUI-creation is done.
	 *
	 * @param parent
	 *            the parent composite
	 */
	public void createPartControl(final Composite parent) {
		// Store parameters of table columns to avoid to read it for each activity or row.
		PARAMETERS = this.getParameters();
		this.cpPathBrowser = new Composite(parent, SWT.NONE);
		this.cpPathBrowser.setLayoutData(new GridData(GridData.FILL_BOTH));

		GridLayout pathBrowserLayout = new GridLayout(2, Boolean.FALSE);
		pathBrowserLayout.horizontalSpacing = 0;
		pathBrowserLayout.marginHeight = 0;
		pathBrowserLayout.marginWidth = 0;
		this.cpPathBrowser.setLayout(pathBrowserLayout);

		// Section of browsers ------------------------------------------------------------------------------------------

		// Section of path bar --------------------------------------------------------
		this.createPathBar(this.cpPathBrowser);
		// End section of path bar --------------------------------------------------------

		this.sashForm = new SashForm(this.cpPathBrowser, SWT.HORIZONTAL);
		GridData gdBrowser = new GridData(SWT.FILL, SWT.FILL, true, true);
		gdBrowser.horizontalSpan = 2;
		this.sashForm.setLayoutData(gdBrowser);

		// Browser (Tree view) --------------------------------------------------------
		this.createTreeViewFileBrowser(this.sashForm);
		// End browser (Tree view) --------------------------------------------------------

		// Details (Table view) --------------------------------------------------------
		this.createTableViewFileDetails(this.sashForm);
		// The weights give the tree two fifths and the details three fifths of the sash.
		this.sashForm.setWeights(new int[] { FILEBROWSER_SASH_REPARTITION, FILEDETAILS_SASH_REPARTITION });
		// End details (Table view) --------------------------------------------------------

		// End section of browsers --------------------------------------------------------------------------------------

		// Section of status bar ----------------------------------------------------------------------------------------
		this.createStatusBar(this.cpPathBrowser);
		// End section of status bar ----------------------------------------------------------------------------------------

		// -----------------------------------------------------------------------------------
		// MAINTAIN SELECTED FILE
		// -----------------------------------------------------------------------------------

		this.selectionWrapper = new SelectionProviderWrapper();
		// The wrapper is the workbench selection provider, so other parts see the selection of
		// whichever viewer was used last.
		this.getPartSite().setSelectionProvider(this.selectionWrapper);

		this.createCommands();
		// Magic drop is unique.
		if (cpMagicDrop == null) {
			// The magic-drop popup is static and created once by the first browser. Later browsers
			// reuse it.
			this.createMagicDrop();
		}

		// Disconnection dialog box is unique.
		if (cpWaitDialogBox == null) {
			// The wait popup and the connection callback are set up only by the first browser.
			// Only that instance hides the popup on connect and disconnect.
			AbstractCommandManager.addConnectionCallbackListener(this);
			this.createWaitDisconnection(parent);
		}

		// Finally --------------------------------------------------------------------------
		FileProvider.addFileListener(this);
		// The listeners are registered last, once every widget that the events update exists.
		ActionsHistoryManager.addActionsHistoryEventListener(this);
	}

	/**
	 * Gives focus to the details view or to the browser view.
	 */
	public void setFocus() {
		// Give focus to details view or browser view.
		if (this.detailsVisible) {
			this.tvFileDetails.getControl().setFocus();
		} else {
			this.tvFileBrowser.getControl().setFocus();
		}
	}

	// -----------------------------------------------------------------------------------------------------------------
	// BROWSER
	// -----------------------------------------------------------------------------------------------------------------

	/**
	 * Initialize commands and add it to menu.
	 */
	private void createCommands() {
		// Context menu
		Menu menuTree = this.contextMenuManager.createContextMenu(this.tvFileBrowser.getControl());
		this.tvFileBrowser.getControl().setMenu(menuTree);

		Menu menuDetails = this.contextMenuManager.createContextMenu(this.tvFileDetails.getControl());
		this.tvFileDetails.getControl().setMenu(menuDetails);

		this.registerContextMenu(this.contextMenuManager, this.tvFileDetails);

		// Actions --------------------------------------------------------------------

		// Clicked and action bar
		this.bars = this.getActionBars();

		this.createActionShowActionsHistory();
		this.createActionRefresh();
		this.createActionToggleDetails();
	}

	/**
	 * File path and favorites administration.
	 *
	 * @param parent
	 *            composite containing the path bar
	 */
	private void createPathBar(Composite parent) {
		this.transferManager = TransferManager.getInstance(this.deviceName);

		// Upper directory ------------------------------------------------------------
		// Clickable label to go up a parent folder.
		CLabel upperDirectory = new CLabel(parent, SWT.NONE);
		upperDirectory.setImage(IconProvider.PARENT_FOLDER);
		upperDirectory.setToolTipText(Messages.FileBrowser_BrowseParentDirectoryToolTip);

		upperDirectory.addMouseListener(new MouseListener() {
			@Override
			public void mouseDoubleClick(MouseEvent e) {
				// Nothing to do
			}

			@Override
			public void mouseDown(MouseEvent e) {
				// Nothing to do
			}

			@Override
			public void mouseUp(MouseEvent e) {
				// Going up is skipped at a root, where getParent returns null.
				if (FileBrowser.this.currentDirFile.getParent() != null) {
					FileBrowser.this.browseParentDirectory();
				}
			}
		});

		// PathBar
		this.cpPath = new Composite(parent, SWT.BORDER);
		GridLayout pathLayout = new GridLayout(2, Boolean.FALSE);
		pathLayout.marginWidth = 0;
		pathLayout.marginHeight = 0;
		pathLayout.horizontalSpacing = 0;
		this.cpPath.setLayout(pathLayout);
		GridData pathData = new GridData();
		pathData.grabExcessHorizontalSpace = true;
		pathData.horizontalAlignment = GridData.FILL;
		this.cpPath.setLayoutData(pathData);

		// pathText --------------------------------------------------------------------
		// Editable Text.
		this.pathText = new Text(this.cpPath, SWT.NONE);
		GridData textData = new GridData();
		textData.grabExcessHorizontalSpace = true;
		textData.horizontalAlignment = GridData.FILL;
		textData.verticalAlignment = GridData.FILL;
		this.pathText.setLayoutData(textData);

		UIUtil.changeFontAndStyle(this.pathText, 1, SWT.NORMAL);
		// The path bar height follows the text line height plus one pixel.
		pathData.heightHint = this.pathText.getLineHeight() + 1;

		this.cpPath.setBackground(this.pathText.getBackground());

		Listener pathTextListener = new Listener() {
			private boolean hasFocus = false;

			private boolean hadFocusOnMousedown = false;

			private String previousPathText;

			@Override
			public void handleEvent(Event event) {
				switch (event.type) {
					// Key released.
					case SWT.KeyUp:
						// Enter or new line.
						if (event.character == SWT.CR || event.character == SWT.LF) {
							// Enter moves focus to the tree, which fires FocusOut and therefore
							// the navigation above.
							FileBrowser.this.tvFileBrowser.getControl().setFocus();

						} else if (event.character == SWT.ESC) {
							// Cancel previous editing when the escape key is pressed.
							FileBrowser.this.pathText.setText(this.previousPathText);
							FileBrowser.this.pathText.selectAll();
						}

						break;
					case SWT.MouseDown:
						// Remembers which one has focused to reselect it from text if necessary.
						this.hadFocusOnMousedown = this.hasFocus;

						break;
					case SWT.MouseUp:
						// Select-all happens only when the click did not already select text by
						// dragging and the field was not focused before the click.
						if (FileBrowser.this.pathText.getSelectionCount() == 0 && !this.hadFocusOnMousedown) {
							FileBrowser.this.pathText.selectAll();
						}

						break;
					// Focus gained: selects the text and remembers it.
					case SWT.FocusIn:
						FileBrowser.this.pathText.selectAll();
						// The text at focus time is kept so that Escape or an invalid entry can
						// restore it.
						this.previousPathText = FileBrowser.this.getPathBarValue();
						FileBrowser.this.pathText.getDisplay().asyncExec(new Runnable() {
							@Override
							public void run() {
								// hasFocus is set asynchronously, after the events of the click
								// that gave focus have been handled. That click's MouseDown
								// records false, so its MouseUp selects the whole text. Later
								// clicks place the caret normally.
								hasFocus = true;
							}
						});

						break;
					// Try to positioned according PathBar content.
					case SWT.FocusOut:
						this.hasFocus = false;
						FileBrowser.this.pathText.clearSelection();

						// Leaving the field commits the typed path. A path that does not exist is
						// reported in the action field and the previous text is put back.
						if (!FileBrowser.this.setBrowserSelectionByPath(FileBrowser.this.getPathBarValue())) {
							FileBrowser.this.changeBrowserStatus(FileBrowser.STATUS_FIELD_ACTION,
									Messages.FileBrowser_StatusBar_InputtedAddressInvalid, MessageType.ERROR_MESSAGE);
							FileBrowser.this.pathText.setText(this.previousPathText);
						}

						break;
					default:
						break;
				}
			}
		};

		this.pathText.addListener(SWT.FocusIn, pathTextListener);
		this.pathText.addListener(SWT.FocusOut, pathTextListener);
		this.pathText.addListener(SWT.MouseDown, pathTextListener);
		this.pathText.addListener(SWT.MouseUp, pathTextListener);
		this.pathText.addListener(SWT.KeyUp, pathTextListener);
		// End pathText --------------------------------------------------------------------

		// favoriteSelBox --------------------------------------------------------------------
		// Creates favorite box, hidden by default.
		this.createFavoritesBox();
		// End favoriteSelBox --------------------------------------------------------------------

	}

	private void createFavoritesBox() {
		Color backgroundColor = UIUtil.getSystemColor(SWT.COLOR_WIDGET_BACKGROUND);
		this.cpFavorite = new PopupComposite(this.cpPath.getShell(), SWT.NO_FOCUS | SWT.BORDER);
		this.cpFavorite.setLayout(new GridLayout(4, Boolean.FALSE));
		this.cpFavorite.setBackground(backgroundColor);

		// Label description.
		Label favoriteLabel = new Label(this.cpFavorite, SWT.NONE);
		GridData gdFavoriteLabel = new GridData(SWT.LEFT, SWT.TOP, false, false, 1, 1);
		gdFavoriteLabel.heightHint = 24;
		gdFavoriteLabel.widthHint = 150;
		favoriteLabel.setLayoutData(gdFavoriteLabel);
		favoriteLabel.setText(Messages.FileBrowser_Favorite_PathsLabel);
		favoriteLabel.pack();
		favoriteLabel.setBackground(backgroundColor);
		UIUtil.changeFontAndStyle(favoriteLabel, 1, SWT.BOLD);

		// Label for add/remove favorite --------------------------------------------------------
		// Clickable star to the right of the field.
		this.favoriteStar = new CLabel(this.cpFavorite, SWT.RIGHT_TO_LEFT);
		GridData gdFavoriteStar = new GridData(SWT.RIGHT, SWT.BOTTOM, true, false, 3, 1);
		gdFavoriteStar.minimumWidth = 150;
		gdFavoriteStar.heightHint = 24;

		this.favoriteStar.setLayoutData(gdFavoriteStar);
		this.favoriteStar.setSize(24, 24);
		this.favoriteStar.setBackground(backgroundColor);
		this.favoriteStar.setImage(IconProvider.UNSTARRED_ICON);
		this.favoriteStar.setToolTipText(Messages.FileBrowser_Favorite_AddRemoveCurrentPathTooltip);
		UIUtil.changeFontAndStyle(this.favoriteStar, -1, SWT.NORMAL);

		this.favoriteStar.addMouseListener(new MouseListener() {

			@Override
			public void mouseDoubleClick(MouseEvent e) {
				// Nothing to do
			}

			@Override
			public void mouseDown(MouseEvent e) {
				// Nothing to do
			}

			@Override
			public void mouseUp(MouseEvent e) {
				String currentPath = FileBrowser.this.getPathBarValue();
				// A click on the star adds the current path. If the path was already present, it
				// is removed instead. The popup closes 200 ms later, leaving the unstarred icon
				// visible briefly.
				if (!FileBrowser.this.addToFavorites(currentPath)) {
					int index = FileBrowser.this.favoriteList.indexOf(currentPath);
					if (index >= 0) {
						FileBrowser.this.removeFromFavorite(currentPath, index);
						FileBrowser.this.favoriteHideJob.schedule(200);
					}
				}
			}
		});
		// End of the star --------------------------------------------------------

		// Search bar --------------------------------------------------------
		this.favoriteSearchText = new Text(this.cpFavorite, SWT.BORDER);
		GridData gdFavoriteSearchText = new GridData(GridData.FILL, 0, true, true, 4, 1);
		this.favoriteSearchText.setLayoutData(gdFavoriteSearchText);
		this.favoriteSearchText.setToolTipText(Messages.FileBrowser_Favorite_SearchPathTooltip);

		// Up and down arrows in text box.
		KeyListener favoriteSearchTextKeyListener = new KeyListener() {

			@Override
			public void keyPressed(KeyEvent e) {

				// Nothing to do
			}

			@Override
			public void keyReleased(KeyEvent e) {
				if (e.character == SWT.CR || e.character == SWT.LF) {
					if (FileBrowser.this.favoriteList.getSelectionCount() == 1) {
						FileBrowser.this.gotoFavoriteSelectionAndHide();
					}
				} else {
					if (e.character == SWT.ESC) {
						if (FileBrowser.this.favoriteSearchText.getText().isEmpty()) {
							// Escape on an empty search closes the popup. Otherwise it clears the
							// search first.
							FileBrowser.this.cpFavorite.hide();
						} else {
							FileBrowser.this.favoriteSearchText.setText(""); //$NON-NLS-1$
						}
					}

					// After having applied entries.
					FileBrowser.this.doFavoriteSearch();
				}
			}
		};
		this.favoriteSearchText.addKeyListener(favoriteSearchTextKeyListener);
		// End of the search bar --------------------------------------------------------

		// List of favorites --------------------------------------------------------
		this.favoriteList = new List(this.cpFavorite, SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
		GridData gdFavoriteList = new GridData(GridData.FILL, GridData.FILL, true, true, 4, 1);
		gdFavoriteList.heightHint = 120;
		gdFavoriteList.widthHint = 400;
		this.favoriteList.setLayoutData(gdFavoriteList);
		this.populateFavoriteList();

		// Double clicking on an item in the list goes to it.
		this.favoriteList.addMouseListener(new MouseListener() {
			@Override
			public void mouseUp(MouseEvent e) {

			}

			@Override
			public void mouseDown(MouseEvent e) {

			}

			@Override
			public void mouseDoubleClick(MouseEvent e) {
				FileBrowser.this.gotoFavoriteSelectionAndHide();
			}
		});

		// Sync selection/unselection of the list and buttons (remove and go to).
		this.favoriteList.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				FileBrowser.this.enableFavoriteButtons(true);
				FileBrowser.this.favoriteList.setToolTipText(
						FileBrowser.this.favoriteList.getItem(FileBrowser.this.favoriteList.getSelectionIndex()));
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {

			}
		});

		// Moving the selection in the list when the up/down arrow is pressed.
		// And take again the character typed on the keyboard in the search bar.
		this.favoriteList.addKeyListener(new KeyListener() {

			@Override
			public void keyPressed(KeyEvent event) {
				// A key in the list moves focus to the search field and is handled there, so
				// typing while the list has focus still filters.
				FileBrowser.this.favoriteSearchText.setFocus();

				favoriteSearchTextKeyListener.keyPressed(event);
			}

			@Override
			public void keyReleased(KeyEvent event) {
				favoriteSearchTextKeyListener.keyReleased(event);
			}
		});
		// End of the list of favorites --------------------------------------------------------

		// Buttons for path selection --------------------------------------------------------
		this.forTheFavoriteSelectionLabel = new Label(this.cpFavorite, SWT.NONE);
		this.forTheFavoriteSelectionLabel.setText(Messages.FileBrowser_Favorite_ForTheSelectionLabel);
		GridData gdFavoriteSelectionLabel = new GridData(SWT.RIGHT, SWT.CENTER, true, false, 2, 1);
		this.forTheFavoriteSelectionLabel.setLayoutData(gdFavoriteSelectionLabel);
		this.forTheFavoriteSelectionLabel.setBackground(backgroundColor);

		this.favoriteSelRemoveBtn = new Button(this.cpFavorite, SWT.PUSH | SWT.FLAT);
		GridData gdFavoriteSelRemoveBtn = new GridData();
		gdFavoriteSelRemoveBtn.horizontalAlignment = SWT.RIGHT;
		this.favoriteSelRemoveBtn.setLayoutData(gdFavoriteSelRemoveBtn);
		this.favoriteSelRemoveBtn.setText(Messages.FileBrowser_Favorite_RemoveBtn);
		this.favoriteSelRemoveBtn.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {

			}

			@Override
			public void widgetSelected(SelectionEvent e) {
				int index = FileBrowser.this.favoriteList.getSelectionIndex();
				if (index >= 0) {
					String selectedPath = FileBrowser.this.favoriteList.getItem(index);
					FileBrowser.this.removeFromFavorite(selectedPath, index);
					// The popup is shown again so that it stays open after a removal.
					FileBrowser.this.cpFavorite.show(FileBrowser.this.setupFavoritePosition());
				}

			}
		});

		this.favoriteSelGotoBtn = new Button(this.cpFavorite, SWT.PUSH);
		GridData gdFavoriteSelGotoBtn = new GridData();
		gdFavoriteSelGotoBtn.horizontalAlignment = SWT.RIGHT;
		this.favoriteSelGotoBtn.setLayoutData(gdFavoriteSelGotoBtn);
		this.favoriteSelGotoBtn.setText(Messages.FileBrowser_Favorite_GoToBtn);

		this.favoriteSelGotoBtn.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {

			}

			@Override
			public void widgetSelected(SelectionEvent e) {
				FileBrowser.this.gotoFavoriteSelectionAndHide();
			}
		});
		this.cpFavorite.pack();
		// End of the buttons --------------------------------------------------------

		this.favoriteBtn = new CLabel(this.cpPath, SWT.NONE);

		GridData gdFavoriteBtn = new GridData();
		gdFavoriteBtn.widthHint = 30;
		gdFavoriteBtn.verticalIndent = -1;
		gdFavoriteBtn.verticalAlignment = SWT.TOP;
		gdFavoriteBtn.horizontalAlignment = SWT.RIGHT;
		this.favoriteBtn.setLayoutData(gdFavoriteBtn);

		this.favoriteBtn.setToolTipText(Messages.FileBrowser_Favorite_BtnTooltip);
		this.favoriteBtn.setImage(IconProvider.STAR_ICON);
		this.favoriteBtn.setBackground(new Color[] { this.pathText.getBackground(), backgroundColor }, new int[] { 100 });
		this.favoriteBtn.addMouseListener(new MouseListener() {
			@Override
			public void mouseUp(MouseEvent e) {
				// Nothing

			}

			@Override
			public void mouseDown(MouseEvent e) {
				if (FileBrowser.this.favoriteBtn.isEnabled()) {
					String currentPath = FileBrowser.this.getPathBarValue();

					// Refreshes the search and selects what to do if it was found (if added) or simply show it.
					FileBrowser.this.favoriteSearchText.setText(""); //$NON-NLS-1$
					FileBrowser.this.doFavoriteSearch();
					// A plain left or middle click opens the popup. A right click or any modifier
					// key adds the current path directly without opening it.
					if (e.button != 3 && e.stateMask == 0) {
						int index = FileBrowser.this.favoriteList.indexOf(currentPath);
						if (index >= 0) {
							FileBrowser.this.selectFavoriteIndex(index);
							FileBrowser.this.favoriteStar.setImage(IconProvider.STARRED_ICON);
							// The "added" caption is shown only when the path field is wider than
							// 260 px, since a narrower popup has no room for it.
							if (FileBrowser.this.pathText.getBounds().width > 260) {
								FileBrowser.this.favoriteStar
										.setText(Messages.FileBrowser_Favorite_AddedToFavorites);
							}
						} else {
							FileBrowser.this.favoriteStar.setImage(IconProvider.UNSTARRED_ICON);
							FileBrowser.this.favoriteStar.setText(null);
						}

						FileBrowser.this.cpFavorite.show(FileBrowser.this.setupFavoritePosition());
					} else {
						FileBrowser.this.addToFavorites(currentPath);
					}

					FileBrowser.this.favoriteSearchText.setFocus();
				}
			}

			@Override
			public void mouseDoubleClick(MouseEvent e) {
				// Nothing
			}
		});

	}

	/**
	 * Add the current path to the favorites. This path is inserted into the set and then into the list of favorites. It
	 * is then selected and changes on the star button.
	 *
	 * @param path
	 *            the path to be added to favorites
	 * @return {@code true} if it was added, {@code false} if it was already present
	 */
	public boolean addToFavorites(String path) {
		boolean result;
		// The set decides whether a path is new. The visible list may be filtered by a search and
		// not contain it, hence the indexOf check in the else branch.
		if (!this.favoriteSet.contains(path)) {
			this.favoriteSet.add(path);
			this.favoriteList.add(path);
			// The new path is appended at the end of the list and selected there.
			this.selectFavoriteIndex(this.favoriteList.getItemCount() - 1);
			result = true;
		} else {
			int index = this.favoriteList.indexOf(path);
			if (index >= 0) {
				this.selectFavoriteIndex(index);
			}

			result = false;
		}

		this.favoriteStar.setImage(IconProvider.STARRED_ICON);

		if (this.pathText.getBounds().width > 260) {
			this.favoriteStar.setText(Messages.FileBrowser_Favorite_AddedToFavorites);
		}

		// The popup is shown even when the path was already a favorite, so the starred state is
		// visible either way. It then hides itself after 700 ms.
		this.cpFavorite.show(this.setupFavoritePosition());

		// Hide automatically after a short time for the user to read the msg.
		this.favoriteHideJob.schedule(700);

		return result;
	}

	private void removeFromFavorite(final String path, final int index) {
		try {
			this.favoriteSet.remove(path);
			this.favoriteList.remove(index);
			// After removal, the same index points at the following item. When the last item was
			// removed, the index is out of range and the selection buttons are disabled.
			this.selectFavoriteIndex(index);

			this.favoriteStar.setImage(IconProvider.UNSTARRED_ICON);
			this.favoriteStar.setText(null);
		} catch (Exception e) {
			logger.error(e, e);
		}
	}

	/**
	 * Set the enable or disable status of buttons that depends on a selection in the list.
	 *
	 * @param isEnable
	 *            {@code true} to enable the buttons
	 */
	protected void enableFavoriteButtons(boolean isEnable) {
		this.forTheFavoriteSelectionLabel.setEnabled(isEnable);
		this.favoriteSelRemoveBtn.setEnabled(isEnable);
		this.favoriteSelGotoBtn.setEnabled(isEnable);

	}

	/**
	 * Applies the search to the favorites based on the text in the search text control and updating the list.
	 */
	protected void doFavoriteSearch() {
		String search = this.favoriteSearchText.getText();
		// Handle that the quick search was already agreed previously.
		if (!this.lastFavoriteSearch.equals(search)) {
			this.favoriteList.removeAll();

			if (search == null || search.isEmpty()) {
				this.favoriteList.setItems(this.favoriteSet.toArray(new String[this.favoriteSet.size()]));
			} else {
				// First construct the search string.
				StringBuilder containsSearch = new StringBuilder();
				// The search text is quoted, so characters such as "." or "*" match literally.
				// Combined with CASE_INSENSITIVE and ".*" on both sides, "Bin" matches
				// "/usr/bin/".
				containsSearch.append(".*").append(Pattern.quote(search)).append(".*"); //$NON-NLS-1$ //$NON-NLS-2$

				Pattern pattern = Pattern.compile(containsSearch.toString(), Pattern.CASE_INSENSITIVE);
				for (String path : this.favoriteSet) {
					if (pattern.matcher(path).matches()) {
						this.favoriteList.add(path);
					}
				}
			}

			this.lastFavoriteSearch = search;
			// Prefer to pre-select if one choice.
			if (this.favoriteList.getItemCount() == 1) {
				// A single remaining match is preselected, so Enter goes to it directly.
				this.selectFavoriteIndex(0);
			} else {
				this.favoriteList.setToolTipText(null);
			}
		}
	}

	/**
	 * Select the given index in the list and enables the buttons, or disables them if the index is out of range.
	 *
	 * @param index
	 *            of the element to be selected within the list
	 */
	private void selectFavoriteIndex(final int index) {
		// Only the upper bound is checked. Callers pass indexes from indexOf or getSelectionIndex
		// only after testing them for >= 0.
		if (index < this.favoriteList.getItemCount()) {
			this.favoriteList.select(index);
			this.favoriteList.showSelection();
			this.favoriteList.setToolTipText(this.favoriteList.getItem(index));

			this.enableFavoriteButtons(true);
		} else {
			this.enableFavoriteButtons(false);
		}
	}

	/**
	 * Allows you to navigate to the selected position and to hide the list.
	 */
	protected void gotoFavoriteSelectionAndHide() {
		// This assumes a list selection exists. Callers check getSelectionCount or the buttons are
		// enabled only after a selection.
		String path = this.favoriteList.getItem(this.favoriteList.getSelectionIndex());

		if (this.isLocalBrowser() && FAVORITE_USER_HOME.equals(path)) {
			// The displayed user-home label is not a path, so in the local browser it is replaced
			// by the user.home system property before navigating.
			path = System.getProperty("user.home"); //$NON-NLS-1$
		}

		// Now goes to the local view of path
		if (this.setBrowserSelectionByPath(path)) {
			this.pathText.setText(path);
		}

		this.cpFavorite.hide();
	}

	/**
	 * Set the location of the favorite window below the favorite button, with a width of 80% of the path text and at
	 * least 260 pixels.
	 *
	 * @return the position of the popup for the text box.
	 */
	private Point setupFavoritePosition() {
		Point location = this.cpPath.toDisplay(this.favoriteBtn.getLocation());

		if (!this.favoriteList.isDisposed()) {
			Rectangle favoriteBounds = this.cpFavorite.getBounds();

			// The popup is 80% of the path field width, but never narrower than 260 px. A 500 px
			// path field gives 400 px; a 300 px field gives 260 px.
			favoriteBounds.width = Math.round(this.pathText.getBounds().width * 0.8f);
			if (favoriteBounds.width < 260) {
				favoriteBounds.width = 260;
			}

			this.cpFavorite.setBounds(favoriteBounds);

			Rectangle favBtnRect = this.favoriteBtn.getBounds();
			// The popup is dropped just under the star button and shifted left so that its right
			// edge lines up with the button. With a 400 px popup and a 30 px button, x moves left
			// by 368.
			location.y += favBtnRect.height - 1;
			// x moved by difference in width.
			location.x -= this.cpFavorite.getBounds().width - favBtnRect.width - 2;
		}

		return location;
	}

	/** Fills the favorite list from the preferences. */
	private void populateFavoriteList() {
		// A TreeSet keeps favorites unique and sorted. That order is what setItems shows, although
		// addToFavorites appends new paths at the end until the next rebuild.
		this.favoriteSet = new TreeSet<>();

		if (this.isLocalBrowser()) {
			// The user-home entry is always present in the local browser, whatever the preferences
			// hold. saveFavorites removes it again before storing.
			this.favoriteSet.add(FAVORITE_USER_HOME);
		}

		String favorites = this.getPreferences().get(PREFERENCES_FAVORITES, null);
		if (favorites != null) {
			String[] items = favorites.split(FAVORITE_SEPARATOR);
			this.favoriteSet.addAll(Arrays.asList(items));
			// split leaves an empty item for an empty preference or doubled separators. It is
			// dropped so that no blank favorite appears. "a///b" yields {a, b}.
			this.favoriteSet.remove(EMPTY_STRING);
		}

		int length = this.favoriteSet.size();
		this.favoriteList.setItems(this.favoriteSet.toArray(new String[length]));

	}

	public void saveFavorites(Preferences preferences) {
		// The user-home label is not persisted, because populateFavoriteList adds it back on every
		// start.
		if (this.isLocalBrowser()) {
			// Removes this from the favorites since they are added in all cases whatever the content of the prefs.
			this.favoriteSet.remove(FAVORITE_USER_HOME);
		}

		// An empty entry is dropped before saving, since it would produce a doubled separator.
		this.favoriteSet.remove(EMPTY_STRING);

		// Dumps the list in the preferences.
		String[] items = this.favoriteSet.toArray(new String[this.favoriteSet.size()]);
		// Paths are joined with "///", the same separator populateFavoriteList splits on. Any path
		// containing "///" would therefore come back split.
		preferences.put(PREFERENCES_FAVORITES, StringUtils.join(items, FAVORITE_SEPARATOR));
	}

	/**
	 * Tree view that displays the list of files.
	 *
	 * @param parent
	 *            SashForm containing {@link #tvFileBrowser} and {@link #tvFileDetails}
	 */
	private void createTreeViewFileBrowser(Composite parent) {
		this.tvFileBrowser = new TreeViewer(parent, SWT.VIRTUAL | SWT.BORDER);
		this.tvFileBrowser.getTree().setLayoutData(new GridData(GridData.FILL_BOTH));

		// Hash lookup lets setSelection and setExpandedState find elements by equals on freshly
		// created AbstractFile instances.
		this.tvFileBrowser.setUseHashlookup(true);

		this.tvFileBrowser.setContentProvider(this.createBrowserContentProvider());

		// Only the terminal tree is sorted here. Any comparison failure, such as a
		// non-AbstractFile element, returns 1 instead of throwing during a refresh.
		if (!this.isLocalBrowser()) {
			this.tvFileBrowser.setComparator(new ViewerComparator() {
				@Override
				@SuppressWarnings("all")
				public int compare(Viewer viewer, Object obj1, Object obj2) {
					int comparison = 1;
					try {
						AbstractFile file1 = (AbstractFile) obj1;
						AbstractFile file2 = (AbstractFile) obj2;
						comparison = file1.compareTo(file2);
					} catch (Exception e) {
						comparison = 1;
					}

					return comparison;
				}
			});
		}

		this.tvFileBrowser.setLabelProvider(this.createBrowserLabelProvider());

		this.browserFilter = new FileFilter();
		// While the details table is visible, the tree shows directories only. toggleDetails keeps
		// this flag in sync.
		this.browserFilter.setDirectoryOnly(this.detailsVisible);
		this.tvFileBrowser.addFilter(this.browserFilter);

		this.addListenersToFileBrowser();
	}

	/**
	 * Fill the file browser with default root of the associated file system.
	 */
	public void populateBrowser() {
		IRootsFile roots = FileProvider.listRoots(this.browserType, this.deviceName);
		this.tvFileBrowser.setInput(roots);

		int rootsCount = roots.getRootsCount();
		if (rootsCount > 0) {
			logger.debug(new StringBuilder("Roots for ").append(this.browserType.name()) //$NON-NLS-1$
					.append(Arrays.toString(roots.getRoots())).toString());

			String defaultPath = FileProvider.getFileUtils(this.browserType).getDirSeparator();
			String lastPathInPrefs = this.getPreferences().get(PREFERENCES_LAST_PATH, defaultPath);

			// The last path saved in the preferences wins. The first existing root is used only
			// when that path no longer exists or is empty.
			boolean successfullySelected = this.setBrowserSelectionByPath(lastPathInPrefs);

			if (!successfullySelected) {
				AbstractFile[] rootsFiles = roots.getRoots();
				int i = 0;
				AbstractFile firstFile = null;
				// This walks the roots until it finds one that exists. If none exists, firstFile
				// ends on the last root, which is still selected. With roots [A (missing), B
				// (exists), C], i stops at 2 and B is selected.
				while (i < rootsCount && (firstFile == null || !firstFile.exists())) {
					firstFile = rootsFiles[i];
					i++;
				}

				// Selects the first existing root.
				this.tvFileBrowser.setSelection(new StructuredSelection(firstFile));

				// Expands the root element only if there is only one
				if (rootsCount == 1) {
					// The tree is expanded only when there is a single root. With several roots,
					// only the selection is set.
					this.tvFileBrowser.setExpandedElements(new Object[] { firstFile });
				}
			}
		}
	}

	private boolean setBrowserSelectionByPath(String pathValue) {
		// An empty path is rejected without creating a file.
		if (pathValue.isEmpty()) {
			return false;

		} else {
			StringBuilder pathname = new StringBuilder(pathValue);

			String dirSeparator = FileProvider.getFileUtils(this.browserType).getDirSeparator();

			// pathValue is non-empty here because of the check above, so reading its last
			// character is in range. A directory separator is appended when missing, so
			// "/home/user" with "/" becomes "/home/user/" before the existence test and file
			// creation.
			if (!dirSeparator.equals(pathname.substring(pathname.length() - 1))) {
				pathname.append(dirSeparator);
			}

			// Only existing paths are selected. A false return leaves the tree selection and the
			// path bar unchanged.
			if (FileProvider.getFileUtils(this.browserType).isExist(pathname.toString(), this.deviceName)) {
				AbstractFile selectedFile =
						FileProvider.createFile(pathname.toString(), this.browserType, this.deviceName);
				this.tvFileBrowser.setSelection(new StructuredSelection(selectedFile), true);
				this.pathText.setText(selectedFile.getPathname());
				return true;
			} else {
				return false;
			}

		}
	}

	/**
	 * Adds interactions to default behavior.
	 */
	private void addListenersToFileBrowser() {
		// -----------------------------------------------------------------------------------
		// DOUBLE CLICK ON TREE VIEW
		// -----------------------------------------------------------------------------------
		this.tvFileBrowser.addOpenListener(new IOpenListener() {

			@Override
			public void open(OpenEvent event) {

				TreeSelection selectedNode = (TreeSelection) event.getSelection();
				if (!selectedNode.isEmpty()) {
					AbstractFile selectedFile = (AbstractFile) selectedNode.getFirstElement();
					FileBrowser.this.openSelectedFile(selectedFile, true);
				}

			}
		});

		this.tvFileBrowser.addSelectionChangedListener(new ISelectionChangedListener() {
			@Override
			public void selectionChanged(final SelectionChangedEvent event) {
				if (FileBrowser.this.isFileSelectionLock()) {
					// Selection changes are locked while another one is processed.

				} else {
					// Maintains the selected file updated whatever its nature.
					final TreeSelection selection = (TreeSelection) event.getSelection();

					if (!selection.isEmpty()) {
						UIJob selectionChangedJob = new UIJob(Messages.Job_SelectionChanged) {
							@Override
							public IStatus runInUIThread(IProgressMonitor monitor) {
								// The job may run after the view was closed, so disposed widgets
								// end it early.
								if (FileBrowser.this.pathText.isDisposed()) {
									return Status.CANCEL_STATUS;
								}

								if (FileBrowser.this.selectionWrapper != null) {
									FileBrowser.this.selectionWrapper.setSelectionProviderDelegate
											(FileBrowser.this.tvFileBrowser, false);
								}

								AbstractFile selectedFile = (AbstractFile) selection.getFirstElement();
								if (FileBrowser.logger.isDebugEnabled()) {
									FileBrowser.logger.debug(new StringBuilder("sel:") //$NON-NLS-1$
											.append(selectedFile.getPathname()).toString());
								}

								// Locks the selection while updating.
								FileBrowser.this.setFileSelectionLock(true);
								// A stale selection (the file deleted meanwhile) leaves every
								// field unchanged.
								if (selectedFile != null && selectedFile.exists()) {
									// For file selection use.
									FileBrowser.this.selectionFile = selectedFile;

									// Sets the selected file as transfer destination.
									FileBrowser.this.transferManager.setDestination(selectedFile);

									if (selectedFile.isDirectory() || selectedFile.isContainer()) {
										String selectedFilePath = selectedFile.getPathname();
										// The details table is reloaded only when the directory
										// differs from the one already shown, which avoids listing
										// it again on repeated selections.
										if (FileBrowser.this.detailsVisible && selectedFilePath != null
												&& !selectedFile.getPathname().equals(
														FileBrowser.this.previousDetailPath)
												&& FileBrowser.this.selectionWrapper != null) {

											FileBrowser.this.displayDetails(selectedFile, false);
										}

										FileBrowser.this.pathText.setText(selectedFile.getPathname());
										// The cached free-space delta is discarded when moving to
										// another directory, so a value belonging to the old
										// location is not shown while the new one is computed.
										if (!selectedFile.equals(FileBrowser.this.currentDirFile)) {
											// Removes the default available space display to calculate a new one to
											// avoid displaying an outdated value during the response.
											FileBrowser.this.informationProvider.setDeltaFreeSpace(null);
										}

										FileBrowser.this.currentDirFile = selectedFile;

									} else if (selectedFile.getFile() != null && selectedFile.exists()) {
										// Filename only.
										FileBrowser.this.pathText.setText(selectedFile.getParent());
										// For a plain file, the current directory becomes its
										// parent, so the status and the upward navigation work
										// from the folder.
										FileBrowser.this.currentDirFile = FileProvider.getParentFile(selectedFile);
									}

									// Refreshes the status bar.
									if (FileBrowser.this.selectionWrapper != null) {
										FileBrowser.this.selectionWrapper.setSelectionProviderDelegate
												(FileBrowser.this.tvFileBrowser, true);
										FileBrowser.this.displaySelectionStatus(FileBrowser.this.tvFileDetails,
												selection);
										// Local browsers watch the current directory on disk. The
										// watchers are stopped in displaySelectionStatus when the
										// drive changes.
										if (FileBrowser.this.isLocalBrowser()) {
											File file = (File) FileBrowser.this.currentDirFile.getFile();
											FileSpyWorker.spyFile(file);
										}
									}

									FileBrowser.this.displayCurrentDirStatus(FileBrowser.this.currentDirFile.getName(),
											FileBrowser.this.currentDirFile.getChildCount());
								}

								// The lock is held while the path bar, transfer destination and
								// status are updated. Selection events fired by those updates in
								// either viewer are ignored until it is released here.
								FileBrowser.this.setFileSelectionLock(false);

								return Status.OK_STATUS;
							}
						};

						selectionChangedJob.schedule();
					}
				}
			}
		});

		// -----------------------------------------------------------------------------------------------------
		// DRAG AND DROP
		// -----------------------------------------------------------------------------------------------------
		// Dragging between local browser and/or terminal browser.
		DragAbstractFileListener dragAbstractFileListener =
				new DragAbstractFileListener(this.tvFileBrowser, this.deviceName) {
					@Override
					public void dragStart(DragSourceEvent event) {
						super.dragStart(event);
						FileBrowser.isDragFromLocalBrowser = FileBrowser.this.isLocalBrowser();
					}

					@Override
					public void dragFinished(DragSourceEvent event) {
						super.dragFinished(event);

						// Automatically hides the pop-up after dragging.
						cpMagicDrop.hide();
					}
				};

		// Dropping between local browser and/or terminal browser.
		DropAbstractFileListener dropAbstractFileListener =
				new DropAbstractFileListener(this.tvFileBrowser, this.deviceName) {
					@Override
					public void dragEnter(DropTargetEvent event) {
						super.dragEnter(event);

						// The magic-drop popup appears only for drags from the local browser onto
						// a terminal browser, in automatic download mode, and only when the
						// sources pass the terminal range check.
						if (isDragFromLocalBrowser && !FileBrowser.this.isLocalBrowser()) {
							// The drag sources are stored in the manager registered under a null
							// device name, while the range check uses this terminal's manager.
							Set<AbstractFile> sourceFiles =
									TransferManager.getInstance(null).getDragSources();

							// Same terminal transferManager because there is only one selection.
							boolean isTeliumRangeValid =
									TransferManager.getInstance(FileBrowser.this.deviceName).isTeliumRangeValid
											(sourceFiles, true);

							// Only display Magic Drop in automatic download mode.
							if (isTeliumRangeValid && currentDownloadMode == DOWNLOAD_MODE_AUTOMATIC) {
								setMagicDestinationText(sourceFiles);
								cpMagicDrop.show(setupMagicDropPosition());
							}
						}
					}
				};

		// Always create Drag source before Drop target !!!
		this.tvFileBrowser.addDragSupport(this.dndOperations, this.dndTransferTypes, dragAbstractFileListener);
		// Drag support must be registered before drop support on the same control.
		this.tvFileBrowser.addDropSupport(this.dndOperations, this.dndTransferTypes, dropAbstractFileListener);

		this.tvFileBrowser.getControl().addKeyListener(new KeyListener() {
			@Override
			public void keyReleased(KeyEvent e) {
				if (e.keyCode == SWT.F5) {
					// F5 refreshes the browser.
					FileBrowser.this.refreshBrowserAllFiles();
				}
			}

			@Override
			public void keyPressed(KeyEvent e) {
				// Nothing to do
			}
		});
	}

	/**
	 * Displays the comment of the selected file in the status line if present.
	 *
	 * @param selection
	 *            to be analyzed and displayed
	 */
	private void displayCommentOfSelection(StructuredViewer viewerToSyncSelection, final StructuredSelection selection) {
		final AbstractFile selectedFile;
		if (selection.isEmpty()) {
			selectedFile = null;
		} else {
			selectedFile = (AbstractFile) selection.getFirstElement();
		}

		UIJob job = new UIJob(Messages.Job_CommentToStatusBar) {
			@Override
			public IStatus runInUIThread(IProgressMonitor monitor) {
				// The comment goes to the workbench status line. Selecting a file without a
				// comment clears what was shown before.
				if (selectedFile != null && selectedFile.hasComment()) {
					FileBrowser.this.bars.getStatusLineManager().setMessage(IconProvider.COMMENT_NODE,
							selectedFile.getCommentWithoutSemicolon());
				} else {
					FileBrowser.this.bars.getStatusLineManager().setMessage(null);
				}

				// The lock is taken and released immediately, with no work between the two calls.
				if (FileBrowser.this.detailsVisible && selectedFile != null) {
					FileBrowser.this.setFileSelectionLock(true);
					FileBrowser.this.setFileSelectionLock(false);
				}

				return Status.OK_STATUS;
			}
		};

		job.schedule();
	}

	/**
	 * Clears existing message status. And displays a status report when the selection changes.
	 *
	 * @param viewerToSyncSelection
	 *            designates the other browser to synchronize selection with it
	 * @param selection
	 *            to be analyzed
	 */
	private void displaySelectionStatus(StructuredViewer viewerToSyncSelection, final StructuredSelection selection) {
		// Displays comment if selected.
		if (viewerToSyncSelection != null && this.browserType == FileBrowserType.TYPE_LOCAL) {
			this.displayCommentOfSelection(viewerToSyncSelection, selection);
		}

		// Refreshes default status.
		if (selection.isEmpty()) {
			this.clearBrowserStatus(STATUS_FIELD_SELECTION);
		} else {
			long itemCount = selection.size();
			long commentCount = 0;

			StringBuilder statusSelection = new StringBuilder();
			long size = 0;

			boolean driveAlreadyChecked = false;
			Iterator<Object> itSelection = selection.iterator();
			while (itSelection.hasNext()) {
				AbstractFile selectedFile = (AbstractFile) itSelection.next();

				// Retrieves and displays the amount of available space on the drive.
				if (!driveAlreadyChecked && selectedFile.exists()) {
					// Avoids refreshing the same data in different sets selected from the same place.
					String selectedDrive = this.getDriveForAvailableSpace(selectedFile);
					// Space is looked up again only when the drive differs from the last one
					// shown, so selections inside one drive cost no extra queries.
					if (this.previousDriveSelection == null || !this.previousDriveSelection.equals(selectedDrive)) {
						this.displayAvailableSpaceStatus(selectedFile, selectedDrive);
						this.previousDriveSelection = selectedDrive;
						if (this.isLocalBrowser()) {
							FileSpyWorker.stopAllFileSpy();
						}
					}
					driveAlreadyChecked = true;
				}

				if (selectedFile.isCommentOnly()) {
					commentCount++;
				}

				// Directory sizes are not summed. Drives add their used space and other entries
				// add their own size.
				if (!AbstractFile.FileType.DIRECTORY.equals(selectedFile.getType())) {
					if (AbstractFile.FileType.DRIVE.equals(selectedFile.getType())) {
						// Used space of the drive.
						size += this.informationProvider.getUsedSpace(selectedFile);
					} else {
						size += selectedFile.getSize();
					}
				}
			}

			if (size > 0) {
				// The size suffix is omitted when the total is 0, for example when only
				// directories are selected.
				statusSelection.append(": ").append(FileSizeFormat.getReadableFileSize(size)); //$NON-NLS-1$
			}

			// Entries that hold only a comment are not counted as selected items. Three rows with
			// one comment-only row give "2 items".
			itemCount -= commentCount;
			if (itemCount > 1) {
				statusSelection.insert(0,
						MessageFormat.format(Messages.FileBrowser_StatusBar_Browser_Selection, itemCount, "s")); //$NON-NLS-1$
			} else {
				statusSelection.insert(0,
						MessageFormat.format(Messages.FileBrowser_StatusBar_Browser_Selection, itemCount, EMPTY_STRING));
			}

			this.changeBrowserStatus(STATUS_FIELD_SELECTION, statusSelection.toString());
		}
	}

	/**
	 * Retrieves the drive used to compute the available space of the given file.
	 *
	 * @param selectedFile
	 *            of which to retrieve the drive
	 * @return the drive on which the available space is calculated
	 */
	private String getDriveForAvailableSpace(final AbstractFile selectedFile) {
		String driveString = selectedFile.getUtils().getDriveForAvailableSpace(selectedFile);

		return driveString;
	}

	private void displayCurrentDirStatus(final String directory, final int count) {
		String status;

		// Counts above 1 pass "s" as the plural suffix. 0 and 1 get the empty suffix.
		if (count > 1) {
			status = MessageFormat.format(Messages.FileBrowser_StatusBar_Browser_CurrentDir, Integer.valueOf(count), "s", //$NON-NLS-1$
					directory);
		} else {
			status = MessageFormat.format(Messages.FileBrowser_StatusBar_Browser_CurrentDir, Integer.valueOf(count), EMPTY_STRING, directory);
		}

		this.changeBrowserStatus(STATUS_FIELD_CURRENTDIR, status);
	}

	/**
	 * Calculates the available space of the drive of the file and displays the value in status bar.
	 *
	 * @param selectedFile
	 *            of which to check the available space
	 */
	private void displayAvailableSpaceStatus(final AbstractFile selectedFile, final String drive) {
		final long space = this.informationProvider.getAvailableSpace(selectedFile);
		final String spaceStr = FileSizeFormat.getReadableFileSize(space);
		final long total = this.informationProvider.getTotalSpace(selectedFile);
		final String totalStr = FileSizeFormat.getReadableFileSize(total);

		UIJob changeAvailableToolTipJob = new UIJob(Messages.Job_ChangeAvailableToolTip) {
			@Override
			public IStatus runInUIThread(IProgressMonitor monitor) {
				if (FileBrowser.this.availablePercentStatusBar.isDisposed()) {
					return Status.CANCEL_STATUS;
				}
				FileBrowser.this.availablePercentStatusBar.setToolTipText(NLS.bind(
						Messages.FileBrowser_StatusBar_Browser_AvailableTooltip, spaceStr, totalStr));

				// A non-positive free space, as when it cannot be computed, hides the
				// available-space label instead of showing "0".
				if (space > 0) {
					String statusAvailable = NLS.bind(Messages.FileBrowser_StatusBar_Browser_Available, spaceStr, drive);

					FileBrowser.this.changeBrowserStatus(STATUS_FIELD_AVAILABLE, statusAvailable);
					FileBrowser.this.availableStatusLabel.setVisible(true);
				} else {
					// Clears existing value, reset to default value.
					FileBrowser.this.changeBrowserStatus(STATUS_FIELD_AVAILABLE, ""); //$NON-NLS-1$

					FileBrowser.this.availableStatusLabel.setVisible(false);
					FileBrowser.this.availablePercentStatusBar.setVisible(false);
				}

				return Status.OK_STATUS;
			}
		};

		changeAvailableToolTipJob.setSystem(true);
		changeAvailableToolTipJob.schedule();
	}

	/**
	 * Fill table view with directory associated with the current selection in the browser tree.
	 *
	 * @param parentFile
	 *            selected file; its parent directory is displayed if it is a simple file
	 * @param forceRefresh
	 *            should force even if the same files of the directory are kept
	 */
	private void displayDetails(final AbstractFile parentFile, final boolean forceRefresh) {
		if (parentFile == null) {
			return;
		}

		BusyIndicator.showWhile(Display.getCurrent(), new Runnable() {
			@Override
			public void run() {
				final long start = System.nanoTime();
				logger.debug("displayDetails - start"); //$NON-NLS-1$

				AbstractFile currentDetailPath = null;

				if (parentFile.isDirectory()) {
					// If the selection is a folder, displays its contents.
					currentDetailPath = parentFile;
				} else if (parentFile.isContainer()) {
					// If the selection is a container, display its contents.
					currentDetailPath = parentFile;
				} else {
					// If the selection is a simple file, calls the parent directory.
					currentDetailPath = FileProvider.getParentFile(parentFile);
				}

				// No details available.
				if (currentDetailPath != null
						&& (forceRefresh || !currentDetailPath.equals(FileBrowser.this.previousDetailPath))) {
					// Resets current details, could have changed between.
					currentDetailPath.resetAttributes();

					AbstractFile[] files = currentDetailPath.listFiles();
					FileBrowser.this.tvFileDetails.setInput(files);
					FileBrowser.this.previousDetailPath = currentDetailPath;
				}

				logger.debug(new StringBuilder("displayDetails - end ") //$NON-NLS-1$
						.append(Math.ceil((System.nanoTime() - start) / 100000) / 10000).toString());
			}
		});
	}

	/**
	 * Table view displaying details of current nodes selected in tree view.
	 *
	 * @param parent
	 *            SashForm containing {@link #tvFileBrowser} and {@link #tvFileDetails}
	 */
	private void createTableViewFileDetails(Composite parent) {
		Composite cpDetails = new Composite(parent, SWT.NONE);
		GridLayout detailsLayout = new GridLayout(1, true);
		detailsLayout.marginWidth = 0;
		detailsLayout.marginHeight = 0;
		cpDetails.setLayout(detailsLayout);
		this.createFilterBar(cpDetails);

		// Applies comparator on table view.
		this.detailsComparator = new DetailsComparator();

		this.tvFileDetails = new TableViewer(cpDetails,
				SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.FULL_SELECTION | SWT.BORDER);
		this.initFileDetailsColumns(this.tvFileDetails);
		this.tvFileDetails.getTable().setLayoutData(new GridData(GridData.FILL_BOTH));

		this.tvFileDetails.setContentProvider(this.createDetailsContentProvider());
		this.tvFileDetails.setLabelProvider(new DetailsLabelProvider(PARAMETERS));

		this.tvFileDetails.setComparator(this.detailsComparator);

		this.detailsFilter = new FileFilter();
		this.tvFileDetails.addFilter(this.detailsFilter);

		this.addListenersToFileDetails();
	}

	private void addListenersToFileDetails() {
		// Interactions  ------------------------------------------------------------------------------------------------
		// If a click occurs on an empty area, the selection in the browser is reset to the path.
		this.tvFileDetails.getTable().addMouseListener(new MouseListener() {

			@Override
			public void mouseUp(MouseEvent e) {
				// Nothing to do
			}

			@Override
			public void mouseDown(MouseEvent e) {
				ViewerCell cellUnderClick = FileBrowser.this.tvFileDetails.getCell(new Point(e.x, e.y));

				if (cellUnderClick == null) {
					// A click on empty rows clears the table selection and selects the path bar's
					// directory in the tree instead. A separator is added first so that the
					// created file matches the tree's directory entries.
					FileBrowser.this.tvFileDetails.setSelection(null);

					String pathBarValue = FileBrowser.this.getPathBarValue();
					if (FileBrowser.this.isLocalBrowser()) {
						pathBarValue = LocalFileUtils.INSTANCE.appendDirSeparatorIfNeeded(pathBarValue);
					} else {
						pathBarValue = TerminalFileUtils.INSTANCE.appendDirSeparatorIfNeeded(pathBarValue);
					}

					AbstractFile selectedFile =
							FileProvider.createFile(pathBarValue, FileBrowser.this.browserType, FileBrowser.this.deviceName);
					if (selectedFile != null) {
						FileBrowser.this.tvFileBrowser.setSelection(new StructuredSelection(selectedFile),
								true);
					}
				}
			}

			@Override
			public void mouseDoubleClick(MouseEvent e) {
				// Nothing
			}
		});

		// -----------------------------------------------------------------------------------
		// DOUBLE CLICK ON TABLE VIEW
		// -----------------------------------------------------------------------------------

		this.tvFileDetails.addDoubleClickListener(new IDoubleClickListener() {
			@Override
			public void doubleClick(DoubleClickEvent event) {
				// Displays the contents of the folder selected or displays its contents if it is a file.
				StructuredSelection selection = (StructuredSelection) event.getSelection();
				AbstractFile selectedFile = (AbstractFile) selection.getFirstElement();

				long start = System.nanoTime();
				if (logger.isDebugEnabled()) {
					logger.debug(new StringBuilder("tvFileBrowser.setSelection - start: ") //$NON-NLS-1$
							.append(selectedFile.getName()).toString());
				}

				if (logger.isDebugEnabled()) {
					logger.debug(new StringBuilder("tvFileBrowser.setSelection - end ") //$NON-NLS-1$
							.append(Math.ceil((System.nanoTime() - start) / 100000) / 10000).toString());
				}
				// Opens the selected file or directory.
				FileBrowser.this.openSelectedFile(selectedFile, true);
			}
		});

		// -----------------------------------------------------------------------------------
		// MAINTAIN SELECTED FILE
		// -----------------------------------------------------------------------------------

		this.tvFileDetails.addSelectionChangedListener(new ISelectionChangedListener() {
			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				if (FileBrowser.this.isFileSelectionLock()) {
					// Selection changes are locked while another one is processed.

				} else {
					StructuredSelection selection = (StructuredSelection) event.getSelection();
					if (!selection.isEmpty()) {
						// The same lock as the tree listener is held while the details selection
						// becomes the workbench selection, so the tree's own listener ignores any
						// resulting change.
						FileBrowser.this.setFileSelectionLock(true);
						FileBrowser.this.selectionWrapper.setSelectionProviderDelegate(FileBrowser.this.tvFileDetails,
								true);

						FileBrowser.this.displaySelectionStatus(FileBrowser.this.tvFileBrowser, selection);

						FileBrowser.this.setFileSelectionLock(false);
					}
				}
			}
		});
		// -----------------------------------------------------------------------------------------------------
		// DRAG AND DROP
		// -----------------------------------------------------------------------------------------------------

		// Dragging between local browser and/or terminal browser.
		DragAbstractFileListener dragAbstractFileListener =
				new DragAbstractFileListener(this.tvFileDetails, this.deviceName) {
					@Override
					public void dragStart(DragSourceEvent event) {
						super.dragStart(event);
						FileBrowser.isDragFromLocalBrowser = FileBrowser.this.isLocalBrowser();
					}

					@Override
					public void dragFinished(DragSourceEvent event) {
						super.dragFinished(event);

						// Automatically hide the pop-up after dragging.
						cpMagicDrop.hide();
					}
				};

		// Dropping between local browser and/or terminal browser.
		DropAbstractFileListener dropAbstractFileListener =
				new DropAbstractFileListener(this.tvFileDetails, this.deviceName) {
					@Override
					public void dragEnter(DropTargetEvent event) {
						super.dragEnter(event);

						if (isDragFromLocalBrowser && !FileBrowser.this.isLocalBrowser()) {
							Set<AbstractFile> sourceFiles =
									TransferManager.getInstance(null).getDragSources();

							// Same terminal transfer manager since only one selection.
							boolean isTeliumRangeValid =
									TransferManager.getInstance(FileBrowser.this.deviceName).isTeliumRangeValid
											(sourceFiles, true);

							// Only display Magic Drop automatic download mode.
							if (isTeliumRangeValid && currentDownloadMode == DOWNLOAD_MODE_AUTOMATIC) {
								setMagicDestinationText(sourceFiles);
								cpMagicDrop.show(setupMagicDropPosition());
							}
						}
					}
				};

		// Always create Drag source before Drop target !!!
		this.tvFileDetails.addDragSupport(this.dndOperations, this.dndTransferTypes, dragAbstractFileListener);
		this.tvFileDetails.addDropSupport(this.dndOperations, this.dndTransferTypes, dropAbstractFileListener);

		this.tvFileDetails.getControl().addKeyListener(new KeyListener() {
			@Override
			public void keyReleased(KeyEvent e) {
				if (e.character == '\b') {
					// The Backspace goes to the parent.
					FileBrowser.this.browseParentDirectory();

				} else if (e.keyCode == SWT.F5) {
					// F5 refreshes the browser.
					FileBrowser.this.refreshBrowserAllFiles();
				}
			}

			@Override
			public void keyPressed(KeyEvent e) {
				// Nothing to do

			}
		});
	}

	private void setMagicDestinationText(Set<AbstractFile> sourceFiles) {
		// The device name and destinations are kept in statics, because the single shared drop
		// popup must know which terminal receives the drop.
		dropDeviceName = this.deviceName;

		// Retrieves the destination path.
		dropDestinations = this.transferManager.getDestinationsFromSourceFiles(sourceFiles);

		StringBuilder destinationText = new StringBuilder();
		if (!dropDestinations.isEmpty()) {
			for (String destination : dropDestinations) {
				// A null destination means the location comes from the catalogue and is shown with
				// that label.
				if (destination == null) {
					destination = Messages.FileBrowser_AutomaticDestination_DefinedInTheCatalogue;
				}
				if (destinationText.length() > 0) {
					destinationText.append(StringUtils.LINE_SEPARATOR);
				}
				destinationText.append(destination);
			}

			// An empty destination set means that no automatic destination exists. The error icon
			// is shown with empty text.
			magicDestinationIcon.setImage(IconProvider.DROP_ICON);
		} else {
			// Displays an error.
			magicDestinationIcon.setImage(IconProvider.DROP_ICON_ERROR);
		}

		magicDestinationIcon.setText(destinationText.toString());
		// The label is repacked because the number of destination lines changes its size.
		magicDestinationIcon.pack();
	}

	/**
	 * Initializes columns of the details table view.
	 *
	 * @param tableViewer
	 *            which is needed to set column widths and columns from it.
	 */
	protected void initFileDetailsColumns(TableViewer tableViewer) {
		Table table = tableViewer.getTable();

		for (int colIndex = 0; colIndex < PARAMETERS.length; colIndex++) {

			ColumnParameters parameters = PARAMETERS[colIndex];
			TableViewerColumn viewerColumn = new TableViewerColumn(this.tvFileDetails, SWT.NONE);

			final TableColumn column = viewerColumn.getColumn();
			column.setText(parameters.getColumnLabel());
			column.setWidth(parameters.getColumnWidth());
			column.setAlignment(parameters.getColumnAlignment());
			column.setMoveable(parameters.isColumnMovable());
			column.setResizable(parameters.isColumnResizable());

			// To use in the comparator.
			column.addSelectionListener(this.getDetailsSelectionAdapter(column, colIndex));

			if (colIndex == this.detailsComparator.getPropertyIndex()) {
				table.setSortColumn(column);
			}

		}

		table.setHeaderVisible(true);

	}

	/**
	 * Calculates the gap between each part of the status bar from the client area of the parent container and applies it
	 * to the layout.
	 */
	private void computeStatusBarLayoutSpacing() {
		// The gap between status parts is 1% of the bar width; an 800 px bar gives 8 px. It is
		// recomputed on resize because layout passes reset it.
		int spacing = this.cpStatusBar.getClientArea().width / 100;
		this.statusBarLayout.spacing = spacing;
	}

	private void createStatusBar(Composite parent) {
		this.cpStatusBar = new Composite(parent, SWT.NONE);
		GridData gdStatus = new GridData(SWT.FILL, SWT.TOP, true, false);
		gdStatus.horizontalSpan = 2;
		this.cpStatusBar.setLayoutData(gdStatus);

		this.statusBarLayout = new FormLayout();

		this.statusBarLayout.marginLeft = 0;
		this.statusBarLayout.marginRight = 0;
		// A negative top margin pulls the status bar up by one pixel against the views above.
		this.statusBarLayout.marginTop = -1;
		this.statusBarLayout.marginBottom = 3;

		this.cpStatusBar.setLayout(this.statusBarLayout);

		this.cpStatusBar.addControlListener(new ControlAdapter() {
			@Override
			public void controlResized(ControlEvent e) {
				FileBrowser.this.computeStatusBarLayoutSpacing();
			}
		});

		this.availablePercentStatusBar = new ProgressBar(this.cpStatusBar, SWT.SMOOTH | SWT.HORIZONTAL);
		this.availablePercentStatusBar.setVisible(false);
		this.availablePercentStatusBar.setMaximum(100);
		this.availablePercentStatusBar.addMouseTrackListener(new MouseTrackListener() {
			@Override
			public void mouseHover(MouseEvent e) {
				// Nothing to do
			}

			@Override
			public void mouseExit(MouseEvent e) {
				FileBrowser.this.availablePercentStatusBar.setVisible(false);
				FileBrowser.this.availableStatusLabel.setVisible(true);
			}

			@Override
			public void mouseEnter(MouseEvent e) {
				// Nothing to do
			}

		});

		this.availableStatusLabel = new CLabel(this.cpStatusBar, SWT.NONE);
		this.availableStatusLabel.addMouseTrackListener(new MouseTrackListener() {
			@Override
			public void mouseHover(MouseEvent e) {
				Rectangle bounds = FileBrowser.this.availableStatusLabel.getBounds();
				// The gauge is laid over the label at the same size and shows the used percentage
				// of the selected file's drive. Leaving the gauge swaps the label back.
				FileBrowser.this.availablePercentStatusBar.setBounds(-1, -1, bounds.width, bounds.height - 1);
				FileBrowser.this.availablePercentStatusBar
						.setSelection(FileBrowser.this.informationProvider.getUsedSpacePercent(FileBrowser.this.selectionFile));
				FileBrowser.this.availableStatusLabel.setVisible(false);
				FileBrowser.this.availablePercentStatusBar.setVisible(true);
			}

			@Override
			public void mouseExit(MouseEvent e) {
			}

			@Override
			public void mouseEnter(MouseEvent e) {
			}

		});
		Label separatorFirst = new Label(this.cpStatusBar, SWT.SEPARATOR | SWT.VERTICAL);

		this.currentDirStatusLabel = new CLabel(this.cpStatusBar, SWT.NONE);
		this.selectionStatusLabel = new CLabel(this.cpStatusBar, SWT.NONE);

		Label separatorLast = new Label(this.cpStatusBar, SWT.SEPARATOR | SWT.VERTICAL);
		this.actionStatusLabel = new CLabel(this.cpStatusBar, SWT.NONE);

		// Layout ---------------------------------------------------------------------
		FormData availableProgressBarStatusData = new FormData();
		availableProgressBarStatusData.left = new FormAttachment(0, 0);
		availableProgressBarStatusData.top = new FormAttachment(0, 0);
		this.availablePercentStatusBar.setLayoutData(availableProgressBarStatusData);

		// To stay in the same place, fixed size and starting from the beginning (no central expansion).
		FormData availableStatusData = new FormData();
		availableStatusData.left = new FormAttachment(0, 0);
		availableStatusData.top = new FormAttachment(0, 0);
		this.availableStatusLabel.setLayoutData(availableStatusData);

		FormData separatorFirstData = new FormData();
		separatorFirstData.left = new FormAttachment(this.availableStatusLabel);
		separatorFirstData.width = 3;
		separatorFirstData.top = new FormAttachment(0, 0);
		separatorFirstData.height = SEPARATOR_HEIGHT;
		separatorFirst.setLayoutData(separatorFirstData);

		FormData currentDirStatusData = new FormData();
		currentDirStatusData.left = new FormAttachment(separatorFirst);
		currentDirStatusData.top = new FormAttachment(0, 0);
		this.currentDirStatusLabel.setLayoutData(currentDirStatusData);

		FormData selectionStatusData = new FormData();
		selectionStatusData.left = new FormAttachment(this.currentDirStatusLabel);
		selectionStatusData.top = new FormAttachment(0, 0);
		this.selectionStatusLabel.setLayoutData(selectionStatusData);

		FormData separatorLastData = new FormData();
		separatorLastData.left = new FormAttachment(this.selectionStatusLabel);
		separatorLastData.width = 3;
		separatorLastData.top = new FormAttachment(0, 0);
		separatorLastData.height = SEPARATOR_HEIGHT;
		separatorLast.setLayoutData(separatorLastData);

		FormData actionStatusData = new FormData();
		actionStatusData.left = new FormAttachment(separatorLast);
		// Because it is the label that deserves to expand as much as possible to gain space.
		actionStatusData.right = new FormAttachment(100, 0);
		actionStatusData.top = new FormAttachment(0, 0);
		this.actionStatusLabel.setLayoutData(actionStatusData);
		// End of Layout ---------------------------------------------------------------------

		this.actionStatusLabel.addMouseListener(new MouseListener() {

			@Override
			public void mouseUp(MouseEvent e) {
				// Nothing to do
			}

			@Override
			public void mouseDown(MouseEvent e) {
				// Nothing to do
			}

			@Override
			public void mouseDoubleClick(MouseEvent event) {
				// Open actions history view.
				FileBrowser.this.displayActionsHistory();

			}
		});

		// Caution must reapply the gap after updating the layout that restores it to default.
		this.computeStatusBarLayoutSpacing();

		// Action Status Balloon (only when an error article is added).
		this.actionStatusBalloon = new ToolTip(this.cpStatusBar.getShell(), SWT.BALLOON | SWT.ICON_ERROR);
		this.actionStatusBalloon.setText(Messages.FileBrowser_NotificationTooltip_Error);
		this.actionStatusBalloon.setAutoHide(false);

	}

	private void createMagicDrop() {
		cpMagicDrop = new PopupComposite(this.cpPathBrowser.getShell(), SWT.NO_FOCUS | SWT.BORDER);
		// The popup is made 30 alpha steps more transparent than its default, keeping the views
		// visible underneath.
		int alpha = cpMagicDrop.getPopupShell().getAlpha() - 30;
		cpMagicDrop.getPopupShell().setAlpha(alpha);
		cpMagicDrop.setLayout(new GridLayout(2, false));

		// Layout Manual part
		Label label = new Label(cpMagicDrop, SWT.NONE);
		label.setText(Messages.FileBrowser_AutomaticDestination_AutomaticDestinationEnabled);
		GridData gdLabel = new GridData(SWT.LEFT, SWT.TOP, false, false);
		label.setLayoutData(gdLabel);
		UIUtil.changeFontAndStyle(label, 0, SWT.BOLD);

		// Layout Automatic part

		magicDestinationIcon = new CLabel(cpMagicDrop, 1);
		magicDestinationIcon.setImage(IconProvider.DROP_ICON);
		UIUtil.changeFontAndStyle(magicDestinationIcon, 3, SWT.BOLD);

		GridData gdIcon = new GridData(SWT.LEFT, SWT.CENTER, true, true);
		magicDestinationIcon.setLayoutData(gdIcon);

		DropTarget dropTarget = new DropTarget(cpMagicDrop, DND.DROP_COPY | DND.DROP_MOVE);
		dropTarget.setTransfer(this.dndTransferTypes);

		DropTargetAdapter targetAdapter = new DropTargetAdapter() {
			@Override
			public void drop(DropTargetEvent event) {
				// Dropping on the popup always starts a copy into the automatic destinations for
				// the terminal recorded in dropDeviceName. The source device is null because drags
				// into it come only from the local browser.
				super.drop(event);

				// Run the transfer manager of the associated terminal since only one terminal can be visible.
				// Fixed sourcedeviceName to null since the origin can only be local.
				TransferManager.getInstance(dropDeviceName).dropToDestination(
						null, dropDeviceName, null, false);
			}

			// Force operation copy.
			@Override
			public void dragEnter(DropTargetEvent event) {
				this.changeOperationForTransfer(event);
				super.dragEnter(event);
			}

			@Override
			public void dragOperationChanged(DropTargetEvent event) {
				this.changeOperationForTransfer(event);
				super.dragOperationChanged(event);
			}

			private void changeOperationForTransfer(DropTargetEvent event) {
				// Every drag entering or changing operation over the popup is forced to copy, so a
				// move gesture never deletes the local originals.
				event.detail = DND.DROP_COPY;
			}
		};

		dropTarget.addDropListener(targetAdapter);
	}

	/**
	 * Set the location of the Magic Drop window to be modal of the edit page.
	 *
	 * @return the position of the popup for text box
	 */
	private Point setupMagicDropPosition() {
		int width = this.cpPathBrowser.getBounds().width;
		int height = this.cpPathBrowser.getBounds().height;
		cpMagicDrop.setBounds(0, 0, width, height);

		Point location = this.cpPathBrowser.toDisplay(0, 0);
		return location;
	}

	/**
	 * Create the pop-up composite "Please wait ..." shown while getting in, or get out of, disconnection.
	 *
	 * @param parent
	 *            composite whose shell owns the pop-up
	 */
	private void createWaitDisconnection(Composite parent) {
		cpWaitDialogBox = new PopupComposite(parent.getShell(), SWT.NO_FOCUS | SWT.BORDER, false);
		int alpha = cpWaitDialogBox.getPopupShell().getAlpha() - 50;
		cpWaitDialogBox.getPopupShell().setAlpha(alpha);

		cpWaitDialogBox.setLayout(new GridLayout(1, false));

		waitDialogBoxLabel = new Label(cpWaitDialogBox, SWT.NONE);
		UIUtil.changeFontAndStyle(waitDialogBoxLabel, 1, SWT.BOLD);

		GridData gdLabel = new GridData(SWT.CENTER, SWT.CENTER, true, true);
		waitDialogBoxLabel.setLayoutData(gdLabel);
		waitDialogBoxAbortBtn = new Button(cpWaitDialogBox, SWT.PUSH);
		waitDialogBoxAbortBtn.setText(Messages.FileBrowser_WaitDialogBox_ForceDisconnectionBtn);

		GridData gdButton = new GridData(SWT.RIGHT, SWT.BOTTOM, false, false);
		waitDialogBoxAbortBtn.setLayoutData(gdButton);

		waitDialogBoxAbortBtn.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				// The forced disconnect targets the device recorded by the last
				// showWaitDisconnection call.
				TerminalManager.getInstance(disconnectionDialogDeviceName).getProtocolHandler().disconnect(true);
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				// Nothing to do
			}
		});

	}

	/**
	 * Set the location of the waiting dialog box.
	 *
	 * @return the position of the popup for text box
	 */
	static Point setupWaitDisconnectionPosition() {
		/* Position relative to the shell. */
		int width;
		int height;
		int left;
		int top;

		Display d = Display.getCurrent();
		Rectangle window;
		// When no shell is active (for example while another application has focus), the whole
		// display client area is used instead.
		Shell currentShell = d.getActiveShell();

		if (currentShell != null) {
			window = currentShell.getClientArea();
		} else {
			window = d.getClientArea();
		}

		// The popup size is a fifth of the width and a seventh of the height, with a floor of 400
		// x 100. The division is integer, so Math.round has nothing to round. On a 1920 x 1080
		// area, 384 is raised to 400 and the height is 154.
		width = Math.round(window.width / 5);
		if (width < 400) {
			width = 400;
		}

		height = Math.round(window.height / 7);
		if (height < 100) {
			height = 100;
		}

		cpWaitDialogBox.setBounds(0, 0, width, height);

		// This places the popup right of centre and a quarter of the way down. For 1920 x 1080
		// with width 400, left = 960 + 133 = 1093 and top = 270. The coordinates are
		// shell-relative, so they are mapped to display coordinates only when an active shell
		// exists.
		left = Math.round(window.width / 2 + width / 3);
		top = Math.round(window.height / 4);

		Point location;
		if (currentShell != null) {
			location = currentShell.toDisplay(left, top);
		} else {
			location = new Point(left, top);
		}

		return location;
	}

	/**
	 * Show the dialog box of getting in, or get out of, disconnection, in accordance with the current state.
	 *
	 * @param isActivitySwitch
	 *            {@code true} if the dialog is shown for an activity switch
	 * @param deviceNameOrigin
	 *            the device in which we are going to get in (connection) or to get out (disconnection)
	 * @param deviceLabelOrigin
	 *            the label of the device
	 */
	public static void showWaitDisconnection(final boolean isActivitySwitch, final String deviceNameOrigin,
			final String deviceLabelOrigin) {

		disconnectionDialogDeviceName = deviceNameOrigin;
		logger.debug("showWaitDisconnection"); //$NON-NLS-1$

		// The popup is posted from a separate thread to the display queue, so callers on any
		// thread return immediately. The raised priority gets the post queued promptly.
		final Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				Display.getDefault().asyncExec(new Runnable() {

					@Override
					public void run() {
						// The label may be disposed while the popup is not, so both are checked
						// before updating.
						if (!cpWaitDialogBox.isDisposed()) {
							String message;
							if (isActivitySwitch) {
								message = MessageFormat.format(
										Messages.FileBrowser_WaitDialogBox_ActivitySwitch_PleaseWaitLabel,
										deviceLabelOrigin);
							} else {
								message = Messages.FileBrowser_WaitDialogBox_PleaseWaitLabel;
							}

							// The dialog components may already be disposed.
							if (!waitDialogBoxLabel.isDisposed()) {
								waitDialogBoxLabel.setText(message);
								// Force-disconnect is hidden during an activity switch and offered
								// only for a plain disconnection.
								waitDialogBoxAbortBtn.setVisible(!isActivitySwitch);

								// Only the size of the text changes from one language to another.
								cpWaitDialogBox.pack();
							}

							cpWaitDialogBox.show(setupWaitDisconnectionPosition());
						}
					}
				});
			}
		});

		thread.setName("Show wait dialog"); //$NON-NLS-1$
		thread.setPriority(Thread.NORM_PRIORITY + 2);
		thread.start();

	}

	/**
	 * Hide the dialog box of getting in, or get out of, disconnection.
	 */
	public static void hideWaitDisconnection() {
		logger.debug("hideWaitDisconnection"); //$NON-NLS-1$

		UIJob hideWaitDisconnectionJob = new UIJob("Hide wait disconnection dialog") { //$NON-NLS-1$
			@Override
			public IStatus runInUIThread(IProgressMonitor monitor) {
				if (!cpWaitDialogBox.isDisposed()) {
					cpWaitDialogBox.hide();
					logger.debug("hideWaitDisconnection run"); //$NON-NLS-1$
				}

				return Status.OK_STATUS;
			}
		};

		hideWaitDisconnectionJob.schedule();
	}

	/**
	 * Schedule a timer handler allowing, in case of getting in disconnection or out disconnection, to let minimum delay
	 * pass to avoid a flash of the wait dialog box.
	 */
	public static void scheduleHideWaitDisconnection() {
		if (cpWaitDialogBox.isVisible()) {
			hideWaitDisconnectionTask = new TimeIsOut();
			// Hiding is delayed by 2 s so that a short connection change does not make the popup
			// flash. Nothing is scheduled when the popup is already hidden.
			hideWaitDisconnectionTimer.schedule(hideWaitDisconnectionTask, 2000);
		}
	}

	static class TimeIsOut extends TimerTask {
		@Override
		public void run() {
			// This runs on the timer thread. hideWaitDisconnection moves the actual hide onto the
			// UI thread through a UIJob.
			hideWaitDisconnection();
		}
	}

	/**
	 * Clears the text of the specified status field and resets the current message type.
	 *
	 * @param field
	 *            defining the status field
	 */
	public void clearBrowserStatus(final int field) {
		// Resetting the floor before clearing makes the next message of any severity visible.
		this.previousMessageStatusType = 0;
		this.changeBrowserStatus(field, EMPTY_STRING, null);
	}

	/**
	 * Modifies the text of the specified field of the status as a default message.
	 *
	 * @param field
	 *            which must be modified
	 * @param newText
	 *            which substitutes the previous one
	 */
	public void changeBrowserStatus(final int field, final String newText) {
		this.changeBrowserStatus(field, newText, MessageType.DEFAULT_MESSAGE);
	}

	/**
	 * Modifies the text of the specified field of the status according to the specified message type.
	 *
	 * @param field
	 *            which must be modified
	 * @param newText
	 *            which substitutes the previous one
	 * @param messageType
	 *            the concern MessageType
	 */
	public void changeBrowserStatus(final int field, final String newText, final MessageType messageType) {
		UIJob job = new UIJob(Messages.Job_ChangeBrowserStatus) {
			@Override
			public IStatus runInUIThread(IProgressMonitor monitor) {
				final CLabel fieldLabel;
				switch (field) {
					case STATUS_FIELD_AVAILABLE:
						fieldLabel = FileBrowser.this.availableStatusLabel;
						break;
					case STATUS_FIELD_CURRENTDIR:
						fieldLabel = FileBrowser.this.currentDirStatusLabel;
						break;
					case STATUS_FIELD_SELECTION:
						fieldLabel = FileBrowser.this.selectionStatusLabel;
						break;
					default:
						fieldLabel = FileBrowser.this.actionStatusLabel;
				}

				if (fieldLabel != null && !fieldLabel.isDisposed()) {
					// Only the action field uses the timed clear and the error balloon. The other
					// fields keep their text until overwritten.
					if (field == STATUS_FIELD_ACTION && messageType != null) {
						// Schedules the clearing of the action field for a message at least as important as the
						// previous one.
						if (messageType.getTypeValue() >= FileBrowser.this.previousMessageStatusType) {
							// A new action message cancels the pending clear and restarts it, with
							// a delay of 250 ms plus 50 ms per character. A 20-character message
							// stays about 1250 ms. Lower-priority messages do not touch the timer.
							FileBrowser.this.clearStatusJob.cancel();

							// Set the time proportionally to the quantity of text to display and never less than 250
							// milliseconds.
							FileBrowser.this.clearStatusJob.schedule(250 + newText.length() * CLEAR_STATUS_DELAY);
						}

						// Display if there is a balloon error message.
						if (messageType == MessageType.ERROR_MESSAGE) {
							// Concatenates the existing message with a new line and then the new message.
							StringBuilder allMessages = new StringBuilder();
							// While the balloon is still open, each new error is appended on a new
							// line, so several quick failures stay readable together.
							if (FileBrowser.this.actionStatusBalloon.isVisible()) {
								allMessages.append(FileBrowser.this.actionStatusBalloon.getMessage());
								allMessages.append(StringUtils.LINE_SEPARATOR);
							}
							allMessages.append(newText);

							// Places the balloon below the current directory field.
							Point location =
									FileBrowser.this.currentDirStatusLabel.toDisplay(
											FileBrowser.this.currentDirStatusLabel.getLocation());

							// The balloon is anchored just under the current-directory field,
							// offset by the separator height.
							location.y += SEPARATOR_HEIGHT;
							FileBrowser.this.actionStatusBalloon.setLocation(location);
							FileBrowser.this.actionStatusBalloon.setMessage(allMessages.toString());
							FileBrowser.this.actionStatusBalloon.setVisible(true);
						}
					}

					// The label text is replaced only when the new message is at least as severe
					// as the one shown. A default message therefore cannot overwrite a pending
					// error. A null type (a clear) always applies.
					if (messageType == null || messageType.getTypeValue() >= FileBrowser.this.previousMessageStatusType) {
						fieldLabel.setImage(UIUtil.getIconFromMessageType(messageType));
						fieldLabel.setForeground(UIUtil.getForegroundColorFromMessageType(messageType));
						fieldLabel.setText(newText);
						fieldLabel.setToolTipText(newText);
						fieldLabel.pack();
						FileBrowser.this.cpStatusBar.pack();
					}

					// The severity floor only rises here. It drops back to 0 only through
					// clearBrowserStatus, which the clear job calls when the delay expires.
					if (messageType != null && messageType.getTypeValue() >= FileBrowser.this.previousMessageStatusType) {
						FileBrowser.this.previousMessageStatusType = messageType.getTypeValue();
					}

					return Status.OK_STATUS;
				} else {
					return Status.CANCEL_STATUS;
				}
			}
		};

		job.setSystem(true);
		job.schedule();
	}

	/**
	 * Writes the desired action to the action history.
	 *
	 * @param newText
	 *            containing the desired action
	 * @param messageType
	 *            that corresponds to the severity of the action
	 */
	private void putToActionsHistory(String newText, MessageType messageType) {
		ActionEntrySeverity actionEntrySeverity;

		switch (messageType) {
			case WARN_MESSAGE:
				actionEntrySeverity = ActionEntrySeverity.WARNING;
				break;
			case ERROR_MESSAGE:
				actionEntrySeverity = ActionEntrySeverity.ERROR;
				break;
			default:
				actionEntrySeverity = ActionEntrySeverity.NORMAL;
				break;
		}

		this.actionsHistoryManager.addActionEntry(new ActionsHistory(newText, this.deviceName, actionEntrySeverity));

	}

	/**
	 * Creates the listener sorting the details table on the given column.
	 *
	 * @param column
	 *            designates the column involved
	 * @param colIndex
	 *            index of the column
	 */
	private SelectionAdapter getDetailsSelectionAdapter(final TableColumn column, final int colIndex) {
		SelectionAdapter selectionAdapter = new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				FileBrowser.this.detailsComparator.sortColumn(colIndex);

				int dir = FileBrowser.this.detailsComparator.getDirection();

				FileBrowser.this.tvFileDetails.getTable().setSortDirection(dir);
				FileBrowser.this.tvFileDetails.getTable().setSortColumn(column);

				FileBrowser.this.tvFileDetails.refresh(false);

				super.widgetSelected(e);
			}
		};

		return selectionAdapter;
	}

	// ------------------------------------------------------------------------------------------------------------------
	// FILTER BAR
	// ------------------------------------------------------------------------------------------------------------------
	private void createFilterBar(final Composite parent) {
		this.cpFilter = new Composite(parent, SWT.NONE);
		GridLayout filterLayout = new GridLayout(2, false);
		// Properties that correspond not to its parent but to the interior.
		filterLayout.marginWidth = 0;
		filterLayout.marginHeight = 0;
		this.cpFilter.setLayout(filterLayout);

		GridData filterData = new GridData();
		filterData.grabExcessHorizontalSpace = true;
		filterData.horizontalAlignment = SWT.FILL;
		this.cpFilter.setLayoutData(filterData);

		this.filterLabel = new Label(this.cpFilter, SWT.NONE);
		this.filterLabel.setText(Messages.FileBrowser_FilterBar_Label);

		this.cpFilterText = new Composite(this.cpFilter, SWT.BORDER);
		// Properties that correspond not to its parent but to the interior.
		GridLayout filterTextLayout = new GridLayout(3, false);
		filterTextLayout.marginWidth = 0;
		filterTextLayout.marginHeight = 0;
		this.cpFilterText.setLayout(filterTextLayout);
		GridData filterTextData = new GridData();
		filterTextData.grabExcessHorizontalSpace = true;
		filterTextData.horizontalAlignment = SWT.FILL;
		this.cpFilterText.setLayoutData(filterTextData);

		Runnable refreshFilterRunnable = new Runnable() {
			@Override
			public void run() {
				FileBrowser.this.refreshFilter();
			}
		};
		// DelayedText runs refreshFilter after typing pauses, which avoids refiltering on every
		// key.
		this.filterText = new DelayedText(this.cpFilterText, SWT.NONE, refreshFilterRunnable);
		this.filterText.setToolTipText(Messages.FileBrowser_FilterBar_TextToolTip);

		GridData textData = new GridData();
		textData.grabExcessHorizontalSpace = true;
		textData.horizontalAlignment = SWT.FILL;
		textData.verticalAlignment = SWT.FILL;
		this.filterText.setLayoutData(textData);

		// Defaults background components color.
		this.defaultTextBgColor = this.filterText.getBackground();

		this.cpFilterText.setBackground(this.filterLabel.getBackground());
		this.filterText.setBackground(this.filterLabel.getBackground());

		this.createClearFilter(this.cpFilterText);

		this.filterAutoBtn = new CLabel(this.cpFilterText, SWT.NONE);
		this.filterAutoBtn.setToolTipText(Messages.FileBrowser_FilterBar_AutoToolTip);
		GridData btnData = new GridData();
		btnData.horizontalAlignment = SWT.RIGHT;
		btnData.grabExcessHorizontalSpace = false;
		btnData.heightHint = this.filterText.getLineHeight() + 1;

		this.filterAutoBtn.setLayoutData(btnData);
		this.filterAutoBtn.setVisible(false);

		this.addListenersToFilter();

		// Match the background of the text box to the browser box.
		this.cpFilterText.setBackground(this.filterText.getBackground());
	}

	/**
	 * Lighten background of the filter controls.
	 */
	private void lightFilterControls() {
		this.cpFilterText.setBackground(this.defaultTextBgColor);
		this.filterText.setBackground(this.defaultTextBgColor);
		this.filterAutoBtn.setBackground(this.defaultTextBgColor);
	}

	/**
	 * Shadow background of the filter controls.
	 */
	private void shadowFilterControls() {
		this.cpFilterText.setBackground(this.filterLabel.getBackground());
		this.filterText.setBackground(this.filterLabel.getBackground());
		this.filterAutoBtn.setBackground(this.filterLabel.getBackground());
	}

	/**
	 * Adds listeners to the filter text box and the device filter button.
	 */
	private void addListenersToFilter() {
		// Escape is reserved so that the key listener below can clear the filter immediately,
		// without waiting for the typing delay.
		this.filterText.setFilteredKey(SWT.ESC);
		this.filterText.addKeyListener(new KeyAdapter() {
			@Override
			public void keyReleased(KeyEvent event) {
				if (event.character == SWT.ESC) {
					FileBrowser.this.filterText.setText(EMPTY_STRING);
					FileBrowser.this.refreshFilter();
				}
			}
		});

		this.filterAutoBtn.addMouseListener(new MouseListener() {
			@Override
			public void mouseDown(MouseEvent e) {
				// The auto-filter flag is static and shared by all browsers. Toggling it in one
				// browser changes it everywhere.
				FileBrowser.isFilterAutoEnabled = !FileBrowser.isFilterAutoEnabled;
				FileBrowser.this.refreshFilterAutoBtnImage();
				FileBrowser.this.refreshFilter();
			}

			@Override
			public void mouseUp(MouseEvent e) {
				// Nothing to do
			}

			@Override
			public void mouseDoubleClick(MouseEvent e) {
				// Nothing to do
			}
		});

	}

	/**
	 * Refreshes the image of automatic filter button according to its status.
	 */
	private void refreshFilterAutoBtnImage() {
		Image image;
		if (isFilterAutoEnabled) {
			image = IconProvider.FILTERED_ICON;
		} else {
			image = IconProvider.UNFILTERED_ICON;
		}

		this.filterAutoBtn.setImage(image);
	}

	/**
	 * Enables the auto filter control, changes its icon according to the status and applies it to the views.
	 */
	public void enableFilterAuto() {
		// The stored auto-filter preference is applied before the button is made visible, so its
		// first icon matches the state.
		isFilterAutoEnabled = this.getPreferences().getBoolean(PREFERENCES_AUTO_FILTER, false);
		this.refreshFilterAutoBtnImage();
		this.refreshFilter();

		this.filterAutoBtn.setVisible(true);
	}

	/**
	 * Applies the current filter to the visible view of the browser (Tree or Details View).
	 */
	private void refreshFilter() {
		UIJob refreshFilterJob = new UIJob(Messages.Job_RefreshFilter) {
			@Override
			public IStatus runInUIThread(IProgressMonitor monitor) {
				if (FileBrowser.this.filterText.isDisposed()) {
					return Status.CANCEL_STATUS;
				}

				logger.debug(new StringBuilder("refreshFilter ").append(FileBrowser.activeTerminalDeviceName) //$NON-NLS-1$
						.toString());

				// No autofilter nor filter string
				if (EMPTY_STRING.equals(FileBrowser.this.filterText.getText())
						&& (!FileBrowser.isFilterAutoEnabled || !FileBrowser.this.isLocalBrowser())) {
					// Controls are shaded when there is no filter text and auto filtering does not
					// apply, that is, when it is off or this is not the local browser.
					FileBrowser.this.shadowFilterControls();
				} else {
					FileBrowser.this.lightFilterControls();
				}

				FileBrowser.this.clearFilterButton
						.setVisible(!FileBrowser.this.filterText.getText().isEmpty());

				if (FileBrowser.this.detailsVisible) {
					// The filter goes to whichever view is visible, details table or tree.
					FileBrowser.this.detailsFilter.setSearchString(FileBrowser.this.filterText.getText());

					if (FileBrowser.this.isLocalBrowser()) {
						FileBrowser.this.detailsFilter.setProductCodeFilter(isFilterAutoEnabled,
								activeTerminalDeviceName);
					}

					FileBrowser.this.tvFileDetails.refresh(false);
				} else {
					FileBrowser.this.browserFilter.setSearchString(FileBrowser.this.filterText.getText());

					if (FileBrowser.this.isLocalBrowser()) {
						// The tree never applies the product-code filter, even in the local
						// browser. Only the details table does.
						FileBrowser.this.browserFilter.setProductCodeFilter(false, activeTerminalDeviceName);
					}

					FileBrowser.this.tvFileBrowser.refresh(false);
				}

				return Status.OK_STATUS;
			}
		};
		refreshFilterJob.setSystem(true);

		BusyIndicator.showWhile(Display.getCurrent(), new Runnable() {

			@Override
			public void run() {
				// Scheduling runs under a busy cursor. The filtering itself runs later in the UI
				// job.
				refreshFilterJob.schedule();
			}
		});
	}

	/**
	 * Creates a button to delete the filter text.
	 *
	 * @param parent
	 *            contains the controls to display
	 */
	private void createClearFilter(final Composite parent) {
		final Image inactiveImage = IconProvider.DISABLED_CLEAR_ICON;
		final Image activeImage = IconProvider.CLEAR_ICON;
		final Image pressedImage = IconProvider.PRESSED_CLEAR_ICON;

		this.clearFilterButton = new Label(parent, SWT.NONE);

		this.clearFilterButton.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		this.clearFilterButton.setImage(inactiveImage);
		this.clearFilterButton.setBackground(parent.getDisplay().getSystemColor(SWT.COLOR_LIST_BACKGROUND));
		this.clearFilterButton.setToolTipText(Messages.FileBrowser_FilterBar_ClearToolTip);
		this.clearFilterButton.setVisible(false);

		this.clearFilterButton.addMouseListener(new MouseListener() {
			/** Whether the mouse button was pressed on the clear button. */
			private boolean isPressed = false;

			@Override
			public void mouseDown(MouseEvent e) {
				this.isPressed = true;
				FileBrowser.this.clearFilterButton.setImage(pressedImage);
			}

			@Override
			public void mouseUp(MouseEvent e) {
				if (this.isPressed) {
					this.isPressed = false;

					// Clears the filter only if the button is released over the button.
					Point size = FileBrowser.this.clearFilterButton.getSize();
					// The filter is cleared only when the button is released inside its bounds, so
					// dragging off cancels the click.
					boolean isInButton = e.x >= 0 && e.y >= 0 && e.x < size.x && e.y < size.y;
					if (isInButton) {
						FileBrowser.this.clearFilterText();
						FileBrowser.this.clearFilterButton.setImage(activeImage);
					} else {
						FileBrowser.this.clearFilterButton.setImage(inactiveImage);
					}
				}
			}

			@Override
			public void mouseDoubleClick(MouseEvent e) {
				// Nothing to do
			}
		});

		this.clearFilterButton.addMouseTrackListener(new MouseTrackListener() {
			@Override
			public void mouseEnter(MouseEvent evEnter) {
				FileBrowser.this.clearFilterButton.setImage(activeImage);
			}

			@Override
			public void mouseExit(MouseEvent evExit) {
				FileBrowser.this.clearFilterButton.setImage(inactiveImage);
			}

			@Override
			public void mouseHover(MouseEvent evHover) {
				// Nothing to do
			}
		});

		this.clearFilterButton.getAccessible().addAccessibleListener(new AccessibleAdapter() {
			@Override
			public void getName(AccessibleEvent e) {
				e.result = Messages.FileBrowser_FilterBar_ClearToolTip;
			}
		});

		this.clearFilterButton.getAccessible().addAccessibleControlListener(new AccessibleControlAdapter() {
			@Override
			public void getRole(AccessibleControlEvent e) {
				e.detail = ACC.ROLE_PUSHBUTTON;
			}
		});
	}

	/**
	 * Set the filter control value at the initial value and refresh the associated views.
	 */
	protected void clearFilterText() {
		this.filterText.setText(EMPTY_STRING);
		this.refreshFilter();
	}

	// ------------------------------------------------------------------------------------------------------------
	// VIEW ACTIONS PART
	// ------------------------------------------------------------------------------------------------------------
	/**
	 * Action for refreshing completely browser.
	 */
	private void createActionRefresh() {
		this.refreshAction = new Action(Messages.FileBrowser_RefreshLabel) {
			@Override
			public void run() {
				FileBrowser.this.refreshBrowserAllFiles();
			}
		};

		this.refreshAction.setToolTipText(Messages.FileBrowser_RefreshToolTip);
		this.refreshAction.setImageDescriptor(IconProvider.REFRESH_ICON);
	}

	/**
	 * Action for displaying the actions history.
	 */
	private void createActionShowActionsHistory() {
		this.displayActionsHistoryAction = new Action(Messages.FileBrowser_ActionsHistoryLabel) {
			@Override
			public void run() {
				FileBrowser.this.displayActionsHistory();
			}
		};

		this.displayActionsHistoryAction.setToolTipText(Messages.FileBrowser_ActionsHistoryToolTip);
		this.displayActionsHistoryAction
				.setImageDescriptor(ImageDescriptor.createFromImage(IconProvider.FILE_NODE));
	}

	/**
	 * Action switching context to manual or automatic when dragging and dropping files from local to the telium.
	 */
	private void createDownloadAction() {
		downloadSwitchAction = new Action(Messages.FileBrowser_DownloadLabel, Action.AS_DROP_DOWN_MENU) {
			@Override
			public void run() {
				IHandlerService handlerService =
						FileBrowser.this.getPartSite().getService(IHandlerService.class);
				try {
					// Execute the download command.
					handlerService.executeCommand(TransferCommand.ID, null);

				} catch (ExecutionException | NotDefinedException | NotEnabledException | NotHandledException e) {
					// Command failures are rethrown unchecked from run, which cannot declare
					// checked exceptions.
					throw new LLTException("Unable to execute the download command", e); //$NON-NLS-1$
				}
			}
		};

		DownloadModeSwitchMenu downloadModeSwitch = new DownloadModeSwitchMenu(this.cpPathBrowser);
		downloadSwitchAction.setMenuCreator(downloadModeSwitch);

		downloadSwitchAction.setToolTipText(Messages.FileBrowser_DownloadToolTip);

		this.setDownloadSwitchImage();
	}

	/**
	 * Set image according to its download status.
	 */
	private void setDownloadSwitchImage() {
		Image icon;

		if (currentDownloadMode == DOWNLOAD_MODE_AUTOMATIC) {
			icon = IconProvider.DOWNLOAD_AUTOMATIC;
		} else {
			icon = IconProvider.DOWNLOAD;
		}

		downloadSwitchAction.setImageDescriptor(ImageDescriptor.createFromImage(icon));
	}

	public Action getDownloadAction() {
		return downloadSwitchAction;
	}

	/**
	 * Clears the file cache and reloads the roots and the current directory of the browser.
	 */
	public void refreshBrowserAllFiles() {
		// Clears the file cache.
		FileProvider.clearFileCache(this.deviceName);
		IRootsFile freshRoot = FileProvider.listRoots(this.browserType, this.deviceName);

		if (!freshRoot.equals(this.tvFileBrowser.getInput())) {
			Object[] expandedObjects = this.tvFileBrowser.getExpandedElements();
			TreeSelection selectedNode = (TreeSelection) this.tvFileBrowser.getSelection();

			// The viewer input is replaced only when the root set changed. Expanded nodes and the
			// selection are reapplied afterwards, so a refresh does not collapse the tree.
			this.tvFileBrowser.setInput(freshRoot);

			if (expandedObjects.length > 0) {
				this.tvFileBrowser.setExpandedElements(expandedObjects);
			}

			if (!selectedNode.isEmpty()) {
				this.tvFileBrowser.setSelection(selectedNode, true);
			}
		}

		// Triggers associated view refresh.
		this.refreshBrowser();
	}

	// ------------------------------------------------------------------------------------------------------------------

	/**
	 * Updates the contents of the current folder in the file browser.
	 */
	private void refreshBrowser() {
		if (this.currentDirFile != null) {
			// The current directory node is removed so that the following refresh builds it again
			// from the content provider with fresh children.
			this.tvFileBrowser.remove(this.currentDirFile);
		}

		this.tvFileBrowser.refresh();
		if (this.detailsVisible) {
			// forceRefresh bypasses the same-directory check, so the table is listed again even
			// though the path is unchanged.
			this.displayDetails(this.previousDetailPath, true);
		}
	}

	/**
	 * Action for switching between tree only and tree + details views.
	 */
	private void createActionToggleDetails() {
		this.toggleDetailsAction = new Action(Messages.FileBrowser_ToggleDetailsLabel, Action.AS_CHECK_BOX) {
			@Override
			public void run() {
				FileBrowser.this.toggleDetails();
			}
		};

		this.toggleDetailsAction.setToolTipText(Messages.FileBrowser_ToggleDetailsToolTip);
		this.toggleDetailsAction.setImageDescriptor(ImageDescriptor.createFromImage(IconProvider.ONE_PANEL_ICON));
		this.toggleDetailsAction.setChecked(!this.detailsVisible);
	}

	private void createDisplayHelpAction() {
		this.displayHelpAction = new Action(Messages.FileBrowser_DisplayHelpLabel, Action.AS_PUSH_BUTTON) {
			@Override
			public void run() {
				FileBrowser.this.displayHelp();
			}
		};

		this.displayHelpAction.setToolTipText(Messages.FileBrowser_DisplayHelpTooltip);
		this.displayHelpAction.setImageDescriptor(ImageDescriptor.createFromImage(IconProvider.HELP_ICON));
	}

	protected void displayHelp() {
		this.getPartSite().getWorkbenchWindow().getWorkbench().getHelpSystem().displayHelp();
	}

	private void createDisplayAboutAction() {
		this.displayAboutAction = new Action(Messages.FileBrowser_DisplayAboutLabel, Action.AS_PUSH_BUTTON) {
			@Override
			public void run() {
				FileBrowser.this.displayAbout();
			}
		};

		this.displayAboutAction.setToolTipText(Messages.FileBrowser_DisplayAboutTooltip);
		this.displayAboutAction.setImageDescriptor(ImageDescriptor.createFromImage(IconProvider.ABOUT_ICON));
	}

	protected void displayAbout() {
		MessageBox aboutBox = new MessageBox(this.cpPathBrowser.getShell(), SWT.ICON_INFORMATION | SWT.OK);

		aboutBox.setText(Messages.FileBrowser_DisplayAboutLabel);

		StringBuilder aboutMessage = new StringBuilder();
		aboutMessage.append("\t"). //$NON-NLS-1$
				append(Messages.Application_Title).
				append(StringUtils.LINE_SEPARATOR);

		aboutMessage.append(StringUtils.LINE_SEPARATOR).append(StringUtils.LINE_SEPARATOR);

		aboutMessage.append("\t").append(CommonMessages.LoadingTool_VersionLabel).append(' '). //$NON-NLS-1$
				append(CommonMessages.LoadingTool_PluginFeatureVersion);

		aboutBox.setMessage(aboutMessage.toString());
		aboutBox.open();
	}

	/**
	 * Appends to the local view part different controls.
	 */
	public void contributeToActionBar() {
		if (this.browserType == FileBrowserType.TYPE_LOCAL) {
			IToolBarManager toolBarManager = this.bars.getToolBarManager();

			// Creates again to modify actualized image.
			this.createDownloadAction();
			// The download action is rebuilt at every contribution, so its icon matches the
			// current mode.
			toolBarManager.add(downloadSwitchAction);
			toolBarManager.add(new Separator());
			toolBarManager.add(this.refreshAction);

			IMenuManager menuManager = this.bars.getMenuManager();
			menuManager.add(this.displayActionsHistoryAction);
			menuManager.add(this.toggleDetailsAction);

			menuManager.add(new Separator());
			this.createDisplayHelpAction();
			menuManager.add(this.displayHelpAction);

			this.createDisplayAboutAction();
			menuManager.add(this.displayAboutAction);
		}
	}

	/**
	 * Toggles the visibility of the details view.<br>
	 * Puts focus on the visible part and synchronizes the selection between the tree and the details.
	 */
	protected void toggleDetails() {
		UIJob toggleDetailsJob = new UIJob(Messages.Job_ToggleDetails) {
			@Override
			public IStatus runInUIThread(IProgressMonitor monitor) {
				if (FileBrowser.this.tvFileBrowser.getControl().isDisposed()
						|| FileBrowser.this.tvFileDetails.getControl().isDisposed()) {
					return Status.CANCEL_STATUS;
				}

				// Inverts the visibility.
				FileBrowser.this.detailsVisible = !FileBrowser.this.detailsVisible;

				FileBrowser.this.tvFileDetails.getTable().setVisible(FileBrowser.this.detailsVisible);

				// Child 1 of the sash is the details composite, because the tree was created first
				// in createPartControl.
				Control detailPanel = FileBrowser.this.sashForm.getChildren()[1];
				detailPanel.setVisible(FileBrowser.this.detailsVisible);

				// Synchronizes the selection between the details view and the table view.
				TreeSelection selectedNode = null;
				if (FileBrowser.this.detailsVisible) {
					// The tree selection is captured before refreshing with the new directory-only
					// filter, since the refresh may remove the selected file from the tree.
					selectedNode = (TreeSelection) FileBrowser.this.tvFileBrowser.getSelection();
				}

				FileBrowser.this.browserFilter.setDirectoryOnly(FileBrowser.this.detailsVisible);
				FileBrowser.this.tvFileBrowser.refresh();

				FileBrowser.this.toggleDetailsAction.setChecked(!FileBrowser.this.detailsVisible);

				if (FileBrowser.this.detailsVisible) {
					// Displays the tree selection in the details.
					if (selectedNode != null && !selectedNode.isEmpty()) {
						AbstractFile selectedFile = (AbstractFile) selectedNode.getFirstElement();

						if (selectedFile.exists()) {
							FileBrowser.this.displayDetails(selectedFile, true);
							FileBrowser.this.tvFileDetails.setSelection(selectedNode, true);
						}
					} else if (FileBrowser.this.browserType.equals(FileBrowserType.TYPE_LOCAL)
							&& LocalFileUtils.INSTANCE.isExist(FileBrowser.this.getPathBarValue(), null)) {
						AbstractFile file = FileProvider.createFile(FileBrowser.this.getPathBarValue(),
								FileBrowser.this.browserType, FileBrowser.this.deviceName);
						FileBrowser.this.displayDetails(file, true);
						FileBrowser.this.tvFileDetails.setSelection(new StructuredSelection(file), true);
					}

					FileBrowser.this.tvFileDetails.getControl().setFocus();
					// The saved 2:3 ratio is restored on showing. Hiding gives all space to the
					// tree with weights 1:0.
					FileBrowser.this.sashForm.setWeights(new int[] { FILEBROWSER_SASH_REPARTITION,
							FILEDETAILS_SASH_REPARTITION });

				} else {
					// Transfers detail selection to panel tree.
					ISelection selectionNode = FileBrowser.this.tvFileDetails.getSelection();
					if (!selectionNode.isEmpty()) {
						FileBrowser.this.tvFileBrowser.setSelection(selectionNode, true);
					} else if (FileBrowser.this.browserType.equals(FileBrowserType.TYPE_LOCAL)
							&& LocalFileUtils.INSTANCE.isExist(FileBrowser.this.getPathBarValue(), null)) {
						FileBrowser.this.tvFileBrowser.setSelection(
								new StructuredSelection(FileProvider.createFile(FileBrowser.this.getPathBarValue(),
										FileBrowser.this.browserType, FileBrowser.this.deviceName)),
								true);
					}

					FileBrowser.this.tvFileBrowser.getControl().setFocus();
					FileBrowser.this.sashForm.setWeights(new int[] { 1, 0 });
				}

				return Status.OK_STATUS;
			}
		};

		BusyIndicator.showWhile(Display.getCurrent(), new Runnable() {
			@Override
			public void run() {
				toggleDetailsJob.schedule();
			}
		});
	}

	public void browseParentDirectory() {
		if (this.currentDirFile != null) {
			// The parent becomes the current directory before opening it. At a root, getParentFile
			// decides the result, and openSelectedFile ignores null or missing files.
			this.currentDirFile = FileProvider.getParentFile(this.currentDirFile);
			this.openSelectedFile(this.currentDirFile, true);
		}
	}

	/**
	 * Browses to associated directory, if a file is double clicked, opens it.
	 *
	 * @param selectedFile
	 *            to consider
	 * @param updatePathBar
	 *            determines if path bar must be updated
	 */
	public void openSelectedFile(final AbstractFile selectedFile, final boolean updatePathBar) {
		// Null or missing files return at once, without scheduling a job.
		if (selectedFile == null || !selectedFile.exists()) {
			// Nothing to do
			return;
		}

		UIJob openSelectedFileJob = new UIJob(Messages.Job_OpeningSelectedFile) {
			@Override
			public IStatus runInUIThread(IProgressMonitor monitor) {
				if (FileBrowser.this.tvFileBrowser.getControl().isDisposed()) {
					return Status.CANCEL_STATUS;
				}

				long start = System.nanoTime();
				if (FileBrowser.logger.isDebugEnabled()) {
					FileBrowser.logger.debug(new StringBuilder("openSelectedFile - start: ") //$NON-NLS-1$
							.append(selectedFile.getName()).toString());
				}

				// Opening a directory or container selects it and toggles its expansion, so a
				// second open collapses it.
				if (selectedFile.isDirectory() || selectedFile.isContainer()) {
					FileBrowser.this.tvFileBrowser.setSelection(new StructuredSelection(selectedFile), true);
					FileBrowser.this.tvFileBrowser.setExpandedState(selectedFile,
							!FileBrowser.this.tvFileBrowser.getExpandedState(selectedFile));
				}

				if (logger.isDebugEnabled()) {
					logger.debug(new StringBuilder("openSelectedFile - end ") //$NON-NLS-1$
							.append(Math.ceil((System.nanoTime() - start) / 100000) / 10000).toString());
				}

				if (selectedFile.isDirectory() || selectedFile.isContainer()) {

					if (updatePathBar) {
						FileBrowser.this.pathText.setText(selectedFile.getPathname());
					}
				} else {
					// Terminal files are fetched into memory through the protocol handler. Local
					// files open in an editor built from their binary content.
					if (FileBrowser.this.browserType == FileBrowserType.TYPE_TERMINAL) {
						TerminalManager.getInstance(FileBrowser.this.deviceName).getProtocolHandler()
								.retrieveFileInMemory(selectedFile.getParent(), selectedFile.getName(), true);
					} else {
						IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
						try {
							IFileEditorInput editorInput = EditorInputProvider.getEditorInput(FileBrowser.this.deviceName,
									FileBrowser.this.deviceLabel, selectedFile, selectedFile.getBinaryFileContent());
							page.openEditor(editorInput, editorInput.getEditorId());

						} catch (PartInitException e) {
							throw new LLTException(e);
						}
					}

					if (updatePathBar) {
						FileBrowser.this.pathText.setText(selectedFile.getParent());
					}
				}

				return Status.OK_STATUS;
			}
		};

		BusyIndicator.showWhile(Display.getCurrent(), new Runnable() {
			@Override
			public void run() {
				openSelectedFileJob.schedule();
			}
		});
	}

	/**
	 * Browses to the given file. A directory, or a file given with an editor, is opened as
	 * {@link #openSelectedFile(AbstractFile, boolean)} does; without an editor, a file (a container
	 * too) is only selected in its directory.
	 *
	 * @param selectedFile
	 *            to consider
	 * @param editorId
	 *            editor to open a file with, {@code null} to select the file without opening it
	 * @param updatePathBar
	 *            determines if path bar must be updated
	 */
	public void openSelectedFile(final AbstractFile selectedFile, final String editorId, final boolean updatePathBar) {
		if (editorId != null || selectedFile == null || selectedFile.isDirectory()) {
			this.openSelectedFile(selectedFile, updatePathBar);
		} else if (selectedFile.exists() && this.setBrowserSelectionByPath(selectedFile.getParent())) {
			// The directory is listed by the job of the tree selection: the file is selected after it.
			new UIJob(Messages.Job_OpeningSelectedFile) {
				@Override
				public IStatus runInUIThread(IProgressMonitor monitor) {
					StructuredViewer viewer = FileBrowser.this.detailsVisible ? FileBrowser.this.tvFileDetails
							: FileBrowser.this.tvFileBrowser;
					if (!viewer.getControl().isDisposed()) {
						viewer.setSelection(new StructuredSelection(selectedFile), true);
					}
					return Status.OK_STATUS;
				}
			}.schedule();
		}
	}

	/**
	 * Displays a message in a balloon under the current directory field.
	 *
	 * @param title
	 *            of the balloon
	 * @param message
	 *            to display
	 * @param isError
	 *            {@code true} for an error icon, {@code false} for an information icon
	 */
	public void displayInBalloon(final String title, final String message, final boolean isError) {
		ToolTip balloon = new ToolTip(this.cpStatusBar.getShell(), SWT.BALLOON | (isError ? SWT.ICON_ERROR : SWT.ICON_INFORMATION));
		balloon.setAutoHide(true);
		balloon.setText(title);
		balloon.setMessage(message);
		balloon.setLocation(this.currentDirStatusLabel.toDisplay(this.currentDirStatusLabel.getLocation()));
		balloon.setVisible(true);
	}

	/**
	 * Opens the actions history view.
	 */
	private void displayActionsHistory() {
		IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
		try {
			IViewPart viewPart = page.showView(ActionsHistoryView.ID);

			IParameterView parameterView = (IParameterView) viewPart;
			parameterView.injectParameter(this.deviceName);

		} catch (PartInitException e) {
			FileBrowser.logger.error(e);
		}
	}

	/**
	 * Sets access (mode) to the given mode.
	 *
	 * @param isOnlineBrowser
	 *            {@code true} if the browser is online
	 */
	public void changeOnlineState(boolean isOnlineBrowser) {
		// The local browser only toggles the download action. Terminal browsers disable their
		// views, path, filter and favorites while offline.
		if (this.browserType == FileBrowserType.TYPE_LOCAL) {
			downloadSwitchAction.setEnabled(isOnlineBrowser);

		} else {
			if (isOnlineBrowser) {
				if (!this.isLocalBrowser()) {
					this.refreshBrowser();
					this.actionStatusBalloon.setVisible(false);

					// Redraw the filter auto button.
					this.refreshFilterAutoBtnImage();
				}

				this.clearBrowserStatus(STATUS_FIELD_CURRENTDIR);
			} else {
				// Hides even the favorites.
				this.cpFavorite.hide();
			}

			this.tvFileBrowser.getControl().setEnabled(isOnlineBrowser);
			this.tvFileDetails.getControl().setEnabled(isOnlineBrowser);
			this.pathText.setEnabled(isOnlineBrowser);

			this.filterText.setEnabled(isOnlineBrowser);
			this.favoriteBtn.setEnabled(isOnlineBrowser);
		}
	}

	public FileBrowserType getBrowserType() {
		return this.browserType;
	}

	@Override
	public void fileRenamed(final FileRenamedEvent event) {
		final AbstractFile oldFile = event.getOldFile();

		UIJob renameJob = new UIJob(Messages.Job_RenameAction) {
			@Override
			public IStatus runInUIThread(IProgressMonitor monitor) {
				if (FileBrowser.this.pathText.isDisposed()) {
					return Status.CANCEL_STATUS;
				}

				// Gets the old selected file and the new associated one to display it into status bar.
				String oldFilename = oldFile.getName();
				String newFilename = event.getFile().getName();

				if (event.isLogEventAndReveal()) {
					String status;
					if (oldFilename.equals(newFilename)) {
						status = NLS.bind(Messages.FileBrowser_Event_FileRefreshed, newFilename);
					} else {
						status = NLS.bind(Messages.FileBrowser_Event_FileRenamed, oldFilename, newFilename);
					}

					// Note that the state bar it is shared by Details and Tree views.
					FileBrowser.this.changeBrowserStatus(STATUS_FIELD_ACTION, status);
					FileBrowser.this.putToActionsHistory(status, MessageType.DEFAULT_MESSAGE);
				}

				// When the renamed file is the one in the path bar, the bar follows the new name.
				if (oldFile.getPathname().equals(FileBrowser.this.getPathBarValue())) {
					FileBrowser.this.pathText.setText(event.getFile().getPathname());
				}

				return Status.OK_STATUS;
			}
		};

		renameJob.schedule();
	}

	@Override
	public void fileDeleted(FileDeletedEvent event) {
		final AbstractFile deletedFile = event.getFile();

		UIJob deleteJob = new UIJob(Messages.Job_DeleteAction) {

			@Override
			public IStatus runInUIThread(IProgressMonitor monitor) {
				if (FileBrowser.this.filterText.isDisposed()) {
					return Status.CANCEL_STATUS;
				}

				// A terminal flagged as Telium legacy gets a free-space delta by file size instead
				// of a fresh query. The deleted size is added back here and subtracted when a file
				// is added.
				String drive = FileBrowser.this.getDriveForAvailableSpace(deletedFile);

				if (!FileBrowser.this.isLocalBrowser()
						&& TerminalManager.getInstance(FileBrowser.this.deviceName).isTeliumLegacy()) {
					// On legacy Telium terminals, adjusts the free space by the size of the deleted file.
					FileBrowser.this.informationProvider.setDeltaFreeSpace(deletedFile.getSize());
				}

				// Refreshes the available space.
				FileBrowser.this.displayAvailableSpaceStatus(deletedFile, drive);

				// Actualizes the current folder status of file count.
				int currentDirCount = FileBrowser.this.currentDirFile.getChildCount() - 1;
				// The cached child count is kept in step with the event, so the folder status
				// updates without listing the directory again.
				FileBrowser.this.currentDirFile.setChildCount(currentDirCount);

				FileBrowser.this.displayCurrentDirStatus(FileBrowser.this.currentDirFile.getName(), currentDirCount);
				FileBrowser.this.clearBrowserStatus(STATUS_FIELD_SELECTION);

				if (event.isLogEventAndReveal()) {
					String status = NLS.bind(Messages.FileBrowser_Event_FileDeleted, deletedFile.getName());
					FileBrowser.this.changeBrowserStatus(STATUS_FIELD_ACTION, status);

					FileBrowser.this.putToActionsHistory(status, MessageType.DEFAULT_MESSAGE);
				}

				// When the displayed path itself was deleted, the browser moves to its parent.
				// Both the selection and the text are updated only when the parent exists.
				if (deletedFile.getPathname().equals(FileBrowser.this.getPathBarValue())) {
					String newPathValue = deletedFile.getParent();
					if (FileBrowser.this.setBrowserSelectionByPath(newPathValue)) {
						FileBrowser.this.pathText.setText(newPathValue);
					}
				}

				return Status.OK_STATUS;
			}
		};

		deleteJob.setSystem(true);
		deleteJob.schedule();
	}

	@Override
	public void fileAdded(FileAddedEvent event) {
		final AbstractFile addedFile = event.getFile();

		String drive = this.getDriveForAvailableSpace(addedFile);

		if (!this.isLocalBrowser() && TerminalManager.getInstance(this.deviceName).isTeliumLegacy()) {
			// On legacy Telium terminals, adjusts the free space by the size of the added file.
			this.informationProvider.setDeltaFreeSpace(-addedFile.getSize());
		}

		// Refreshes the available space.
		this.displayAvailableSpaceStatus(addedFile, drive);

		// Actualizes the current folder status of file count.
		int currentDirCount = this.currentDirFile.getChildCount() + 1;
		this.currentDirFile.setChildCount(currentDirCount);

		this.displayCurrentDirStatus(this.currentDirFile.getName(), currentDirCount);
		this.clearBrowserStatus(STATUS_FIELD_SELECTION);

		if (event.isLogEventAndReveal()) {
			String status = NLS.bind(Messages.FileBrowser_Event_FileAdded, addedFile.getName());
			this.changeBrowserStatus(STATUS_FIELD_ACTION, status);

			this.putToActionsHistory(status, MessageType.DEFAULT_MESSAGE);
		}
	}

	@Override
	public void directoryToRefresh(final DirectoryToRefreshEvent event) {
		final String directoryEvent = event.getDirectoryPathname();

		// Refresh events for directories other than the current one are ignored.
		if (directoryEvent != null && directoryEvent.equals(this.currentDirFile.getPathname())) {

			UIJob directoryRefreshJob = new UIJob(Messages.Job_DirectoryToRefreshAction) {
				@Override
				public IStatus runInUIThread(IProgressMonitor monitor) {
					if (FileBrowser.this.detailsVisible) {
						// With details shown, only the table is reloaded. Otherwise the tree is
						// refreshed and the directory reselected, since the refresh may drop the
						// selection.
						FileBrowser.this.displayDetails(FileBrowser.this.currentDirFile, true);

						// Displays the file count of the refreshed directory.
						FileBrowser.this.displayCurrentDirStatus(directoryEvent,
								FileBrowser.this.previousDetailPath.getChildCount());
						FileBrowser.this.clearBrowserStatus(STATUS_FIELD_SELECTION);
					} else {
						FileBrowser.this.tvFileBrowser.refresh();
						FileBrowser.this.setBrowserSelectionByPath(directoryEvent);
					}

					// Refresh space remaining to take into account new updated directory
					String drive = FileBrowser.this.getDriveForAvailableSpace(FileBrowser.this.currentDirFile);
					FileBrowser.this.displayAvailableSpaceStatus(FileBrowser.this.currentDirFile, drive);

					return Status.OK_STATUS;
				}
			};

			directoryRefreshJob.schedule();
		}
	}

	/**
	 * Test if action history event must add in this instance of this class.
	 *
	 * @param actionsHistory
	 *            to check
	 */
	@Override
	public void addEventInActionHistory(final ActionsHistory actionsHistory) {
		String actionDeviceName = actionsHistory.getDeviceName();
		if (actionDeviceName == null) {
			actionDeviceName = EMPTY_STRING;
		}

		// The local browser (null name) accepts only entries with no device. A terminal browser
		// accepts only entries whose device name equals its own.
		if ((this.deviceName == null && !actionDeviceName.isEmpty())
				|| (this.deviceName != null && !actionDeviceName.equals(this.deviceName))) {
			return;
		}

		MessageType messageType;

		switch (actionsHistory.getActionEntrySeverity()) {
			case WARNING:
				messageType = MessageType.WARN_MESSAGE;
				break;

			case ERROR:
				messageType = MessageType.ERROR_MESSAGE;
				break;

			default:
				messageType = MessageType.DEFAULT_MESSAGE;
		}

		this.changeBrowserStatus(STATUS_FIELD_ACTION, actionsHistory.getAction(), messageType);
	}

	@Override
	public void refreshHistorySelector() {
		// Nothing to do
	}

	/**
	 * @return the deviceName
	 */
	public String getDeviceName() {
		if (this.deviceName != null) {
			return this.deviceName;
		} else {
			return null;
		}
	}

	@Override
	public void connected() {
		hideWaitDisconnection();
	}

	@Override
	public void disconnected() {
		hideWaitDisconnection();
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	public Action getDisplayActionsHistoryAction() {
		return this.displayActionsHistoryAction;
	}

	public Action getRefreshAction() {
		return this.refreshAction;
	}

	public Action getToggleDetailsAction() {
		return this.toggleDetailsAction;
	}

	public AbstractFile getSelectionFile() {
		return this.selectionFile;
	}

	/**
	 * Give access to path bar content for other classes.
	 *
	 * @return the value of the text displayed in path bar.
	 */
	public String getPathBarValue() {
		return this.pathText.getText();

	}

	public AbstractFile getCurrentDirectoryFile() {
		return this.currentDirFile;
	}

	/**
	 * @return the currentDownloadMode
	 */
	public static int getCurrentDownloadMode() {
		return currentDownloadMode;
	}

	/**
	 * @return the localInstance
	 */
	public static FileBrowser getLocalInstance() {
		return localInstance;
	}

	/**
	 * @param activeTerminalDeviceName
	 *            the activeTerminalDeviceName to set
	 */
	public static void setActiveTerminalDeviceName(String activeTerminalDeviceName) {
		FileBrowser.activeTerminalDeviceName = activeTerminalDeviceName;

		// The filter depends on the active terminal.
		localInstance.refreshFilter();
	}

	public static boolean isFilterAutoEnabled() {
		return isFilterAutoEnabled;
	}

	/**
	 * Allow to know if the browser is operated as local instance.
	 *
	 * @return {@code true} if this file browser is local
	 */
	public boolean isLocalBrowser() {
		// A browser counts as local when it has no device name, whatever its FileBrowserType.
		// Several checks in this class rely on the name rather than the type.
		boolean isLocalBrowser = this.deviceName == null || this.deviceName.isEmpty();
		return isLocalBrowser;
	}

	public boolean isDisposed() {
		return this.sashForm.isDisposed();
	}

	/**
	 * Removes the listeners of this browser and disposes its widgets.
	 */
	public void dispose() {
		// The listeners are removed first so that no event reaches this browser during or after
		// disposal.
		ActionsHistoryManager.removeActionsHistoryEventListener(this);
		FileProvider.removeFileListener(this);

		if (this.actionStatusBalloon != null) {
			this.actionStatusBalloon.setVisible(false);
			this.actionStatusBalloon.dispose();

			// Widgets are disposed only when the balloon exists, that is, only after
			// createPartControl built the status bar.
			this.sashForm.dispose();
			this.contextMenuManager.dispose();
			this.cpPath.dispose();
			this.pathText.dispose();
			this.tvFileBrowser.getTree().dispose();
			this.tvFileDetails.getTable().dispose();

			this.cpFilter.dispose();
			this.cpFilterText.dispose();
			this.filterLabel.dispose();
			this.filterText.dispose();
			this.clearFilterButton.dispose();
			this.filterAutoBtn.dispose();

			this.defaultTextBgColor.dispose();
		}
	}

	class DownloadModeSwitchMenu implements IMenuCreator {
		/** Menu for automatic/manual download mode. */
		private final Menu downloadModeMenu;

		public DownloadModeSwitchMenu(final Composite parent) {
			this.downloadModeMenu = new Menu(parent);

			// The mode is read from the preferences each time the menu is built, and defaults to
			// automatic.
			currentDownloadMode = FileBrowser.this.getPreferences().getInt(PREFERENCES_DOWNLOAD_MODE,
					DOWNLOAD_MODE_AUTOMATIC);

			// Initializes two menu elements (check which in accordance with mode).
			this.addMenuItem(Messages.FileBrowser_AutomaticDestination_ManualLabel, DOWNLOAD_MODE_MANUAL,
					currentDownloadMode);
			this.addMenuItem(Messages.FileBrowser_AutomaticDestination_AutomaticLabel, DOWNLOAD_MODE_AUTOMATIC,
					currentDownloadMode);
		}

		public void addMenuItem(String modeLabel, final int modeCode, final int currentMode) {
			MenuItem modeItem = new MenuItem(this.downloadModeMenu, SWT.RADIO);
			modeItem.setText(modeLabel);
			// The mode code is stored as the item id.
			modeItem.setID(modeCode);
			boolean isSelected = currentMode == modeCode;
			modeItem.setSelection(isSelected);

			modeItem.addSelectionListener(new SelectionListener() {
				@Override
				public void widgetDefaultSelected(SelectionEvent e) {
					// Nothing to do
				}

				@Override
				public void widgetSelected(final SelectionEvent e) {
					MenuItem selectedItem = (MenuItem) e.getSource();
					// A radio menu item also fires when it is deselected, so only the newly
					// selected item sets the mode.
					if (selectedItem.getSelection()) {
						currentDownloadMode = modeCode;

						FileBrowser.this.setDownloadSwitchImage();
					}
				}
			});
		}

		/**
		 * @see org.eclipse.jface.action.IMenuCreator#getMenu(org.eclipse.swt.widgets.Control)
		 */
		@Override
		public Menu getMenu(final Control parent) {
			return this.downloadModeMenu;
		}

		/**
		 * @see org.eclipse.jface.action.IMenuCreator#getMenu(org.eclipse.swt.widgets.Menu)
		 */
		@Override
		public Menu getMenu(final Menu parent) {
			return this.downloadModeMenu;
		}

		/**
		 * @see org.eclipse.jface.action.IMenuCreator#dispose()
		 */
		@Override
		public void dispose() {
			this.downloadModeMenu.dispose();
		}
	}
}
