/*
 * Edits a catalogue file in an Eclipse editor: an ordered list of inner files, comment lines and
 * destination directives, grouped into sections keyed by terminal destination. init keeps the
 * CatalogueEditorInput and registers for file events. createPartControl builds the filename bar,
 * the inner files table and a right-hand panel, then buildInnerFilesMap fills innerFilesList while
 * sectionsTailPositionMap records where each section ends. Every insert or removal goes through
 * helpers that shift those tail positions and mark the editor dirty. Save, rename, Save As,
 * container expansion, the duplicate and missing filters, and pack, USB key or MLT/NFS export all
 * read and rewrite that shared list.
 */
package com.alnolix.jllt.ui.editor.catalogue;

import com.alnolix.jllt.core.device.TeliumRange;
import com.alnolix.jllt.core.exception.LLTException;
import com.alnolix.jllt.core.util.StringUtils;
import com.alnolix.jllt.file.core.dao.AbstractFile;
import com.alnolix.jllt.file.core.dao.local.LocalDestinationDirective;
import com.alnolix.jllt.file.core.dao.local.LocalFile;
import com.alnolix.jllt.file.core.dao.local.LocalInnerFile;
import com.alnolix.jllt.file.core.event.DirectoryToRefreshEvent;
import com.alnolix.jllt.file.core.event.FileAddedEvent;
import com.alnolix.jllt.file.core.event.FileDeletedEvent;
import com.alnolix.jllt.file.core.event.FileOpenedEvent;
import com.alnolix.jllt.file.core.event.FileRenamedEvent;
import com.alnolix.jllt.file.core.event.IFileListener;
import com.alnolix.jllt.file.core.filetype.FileTypeDescriptor;
import com.alnolix.jllt.file.core.filetype.FileTypeManager;
import com.alnolix.jllt.file.core.teliumparser.impl.ProductCodeUtils;
import com.alnolix.jllt.file.core.util.FileProvider;
import com.alnolix.jllt.file.core.util.LocalFileUtils;
import com.alnolix.jllt.file.core.util.TerminalFileUtils;
import com.alnolix.jllt.transfer.core.manager.TransferManager;
import com.alnolix.jllt.ui.Messages;
import com.alnolix.jllt.ui.browser.FileBrowser;
import com.alnolix.jllt.ui.browser.dragdrop.AbstractFileTransfer;
import com.alnolix.jllt.ui.browser.dragdrop.DragAbstractFileListener;
import com.alnolix.jllt.ui.browser.dragdrop.DropAbstractFileListener;
import com.alnolix.jllt.ui.common.ColumnParameters;
import com.alnolix.jllt.ui.common.DisplayableLogMessage;
import com.alnolix.jllt.ui.common.IconProvider;
import com.alnolix.jllt.ui.common.PopupComposite;
import com.alnolix.jllt.ui.common.TextWithEnhancedSelection;
import com.alnolix.jllt.ui.common.UIUtil;
import com.alnolix.jllt.ui.common.editor.IFileEditorInput;
import com.alnolix.jllt.ui.view.localbrowser.LocalBrowserContentProvider;
import java.io.File;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.preferences.ConfigurationScope;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuCreator;
import org.eclipse.jface.action.IStatusLineManager;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.dnd.TransferData;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.CoolBar;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IPartListener2;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPartReference;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.EditorPart;
import org.eclipse.ui.progress.UIJob;
import org.osgi.service.prefs.BackingStoreException;
import org.osgi.service.prefs.Preferences;

/**
 * Catalogue Editor - editing catalogue entries
 * <p>
 * Editor for catalogues.
 * <p>
 * Editor for catalogue files.
 */
public class CatalogueEditor extends EditorPart implements IPartListener2, IFileListener {
    /**
     * Records one inner file by identifier and version, together with its table row, its file and
     * its position in the inner files list. Those links are only as current as the moment the
     * entry was filled.
     * <p>
     * Duplicates entry in the duplicates list
     * <p>
     * One occurrence of an identifier/version, pointing back to its row and file. It is used to
     * show and uncheck duplicates.
     * <p>
     * One occurrence of an inner file in the duplicates detection. It holds the row of the
     * top-level table that the occurrence belongs to, so a nested file points at its enclosing
     * container's row.
     * <ul>
     * <li>identifier, version: Identifier and version of the duplicate item</li>
     * <li>indexInInnerFilesList: File in innerFilesList</li>
     * <li>itemInInnerFilesTable: Item in innerFilesTable which used the duplicates; reference for change check status</li>
     * <li>localFile: File holding the duplicate</li>
     * </ul>
     */
    class DuplicatesRegistry            { String identifier;                TableItem itemInInnerFilesTable;
                                          String version;                   LocalFile localFile;
                                          int indexInInnerFilesList;
                                        /**
                                         * Takes only the key parts. putInDuplicatesMap assigns
                                         * indexInInnerFilesList, itemInInnerFilesTable and
                                         * localFile right after construction. version is null when
                                         * the filename matches neither naming pattern.
                                         */
                                        DuplicatesRegistry(String identifier, String version) {
                                            this.identifier = identifier;
                                            this.version = version;
                                        }
    }

    /** Logger. */
    private static Logger logger = LogManager.getLogger(CatalogueEditor.class);

    /**
     * Editor identifier, equal to this class's fully qualified name.
     */
    public static final String ID = CatalogueEditor.class.getName();

    private static final boolean VERBOSE_LOG_ENABLED = false;
    /**
     * Milliseconds. This is the same value isDirty passes to automaticSaveJob.schedule, so a save
     * starts only after this much quiet time.
     */
    private static final int                AUTO_SAVE_DELAY = 2000;
    private static final String             EXTENSION_SEPARATOR = ".";
    /**
     * Extension, compared without its dot, that marks the inner file whose name replaces the
     * *essp* placeholder in a non-legacy summary file during export.
     */
    private static final String             EXTENSION_TETRA_ESSP = "P3T";

//  USB/MLT option files
    private static final String             OPTFILE_USB_TRACES_IP_TXT = "TRACES_IP.TXT";
    /**
     * Option file names written by the USB export. TRACES_IP.TXT and DEBUG.INI are filled from
     * classpath templates into HOST/, and the others are created empty. exportCataloguePack spells
     * the same names as literals.
     */
    private static final String             OPTFILE_USB_DEBUG_INI = "DEBUG.INI";
    private static final String             OPTFILE_MLT_UPDATE = "update";
    private static final String             OPTFILE_USB_AUTO_RESET = "auto-reset";
    private static final String             OPTFILE_USB_AUTO_PERSISTENT = "auto-persistent";
    private static final String             OPTFILE_USB_AUTO_PROD = "auto-prod";
    private static final String             OPTFILE_USB_CONSOLE = "console";

// USB/MLT summary files
    private static final String             OPTFILE_USBMLT_MLT_DIA = "MLT.DIA";
    /**
     * Summary file names: MLT.DIA goes into HOST/ for a non-legacy export, LOGPROD.DIA into the
     * pack root for a legacy one.
     */
    private static final String             OPTFILE_USBMLT_LOGPROD_DIA = "LOGPROD.DIA";
    /**
     * Appended after the configuration name to form the last line of a legacy summary. For
     * example, configuration CFG gives the line "CFG.BIN;0000".
     */
    private static final String             USBMLT_LOGPROD_DIA_PREFIX = ".BIN";
    /**
     * Appended to every line of a legacy summary, whose lines end in CRLF. Non-legacy lines get
     * neither this suffix nor the CR.
     */
    private static final String             USBMLT_SUMMARY_FILE_CRC = ";0000";

    /**
     * Indexes into usbMltFilesOption; the code uses equal literal indexes. createPartControl
     * creates the buttons in the order 0, 1, 2, 3, 5, 4, 6, 7, 8, so index 5 sits before 4 in the
     * grid, but each index keeps the meaning named here.
     */
    private static final int                OPTID_USB_TRACES_IP_TXT = 0;
    private static final int                OPTID_USB_DEBUG_INI = 1;
    private static final int                OPTID_MLT_UPDATE = 2;
    private static final int                OPTID_USB_AUTO_RESET = 3;
    private static final int                OPTID_USB_AUTO_PERSISTENT = 4;
    private static final int                OPTID_USB_AUTO_PROD = 5;
    private static final int                OPTID_USB_CONSOLE = 6;
    private static final int                OPTID_USB_COPY = 7;
    private static final int                OPTID_USBMLT_SUMMARY = 8;

    /**
     * Eclipse preference for catalogue editor.
     * preferences
     */
    private static final Preferences        PREFERENCES = ConfigurationScope.INSTANCE.getNode("com.alnolix.jllt.preferences.editor.catalogue");
    /**
     * Keys under the catalogue editor preference node. The same strings appear as literals where
     * createPartControl reads them and where partClosed writes them.
     */
    public static final String              PREFERENCES_AUTO_DIRECTIVE  = "auto-directive";
    public static final String              PREFERENCES_CHECK_TRACEIP = "trace-ip-txt";
    public static final String              PREFERENCES_CHECK_DEBUGINI = "debug-ini";
    public static final String              PREFERENCES_CHECK_UPDATE = "update";
    public static final String              PREFERENCES_CHECK_AUTORESET = "auto-reset";
    public static final String              PREFERENCES_CHECK_AUTOPROD = "auto-prod";
    public static final String              PREFERENCES_CHECK_AUTOPERSISTENT = "auto-persistent";
    public static final String              PREFERENCES_CHECK_CONSOLE = "console";
    public static final String              PREFERENCES_CHECK_COPY = "copy";
    /**
     * Read only when the USB panel opens, in setEnableUsbOptions. The MLT/NFS panel always forces
     * the summary option on, whatever is stored here.
     */
    public static final String              PREFERENCES_CHECK_SUMMARY = "mlt-dia";
    /**
     * Used by getMyIpAddress when no suitable interface address is found. partClosed stores it
     * only when the field holds a well-formed dotted address, and otherwise removes it.
     */
    public static final String              PREFERENCES_TRACEIP_IPADDRESS = "address-ip";
    public static final String              PREFERENCES_TRACEIP_PORT = "port";
    /**
     * Last valid configuration name. It is removed when the field is empty or fails
     * CONFIGURATION_PATTERN at close.
     */
    public static final String              PREFERENCES_USB_CONFIGURATION = "configuration";

    /**
     * Evaluates to ".MXX". saveAsCatalogue appends it when the product code label is empty, and
     * buildSuitableFilterExtension uses it to detect the generic catalogue.
     */
    private static final String             GENERIC_CATALOGUE_EXTENSION = new StringBuilder(EXTENSION_SEPARATOR).append("MXX").toString();
    /**
     * Root folder created under the chosen directory for a USB export: TELIUM when the product
     * code is legacy, TELIUM3 otherwise. exportCataloguePack uses the literals.
     */
    public static final String              USBMLT_ROOTDIR_LEGACY = "TELIUM";
    public static final String              USBMLT_ROOTDIR_TETRA = "TELIUM3";
    /**
     * Subfolder of the pack for /import/ entries in USB and MLT/NFS exports. The non-legacy
     * summary and the TRACES_IP.TXT and DEBUG.INI option files also go here.
     */
    public static final String              USBMLT_SUBDIR_IMPORT = "HOST/";
    /**
     * Prefixes for the missing-files report. Each listed path starts a "\r\n- " line, and a final
     * "\r\n- ..." line marks that more than twenty were missing.
     */
    private static final String             DIALOG_LIST_OTHERS = "\r\n- ...";
    private static final String             DIALOG_LIST_FILES = "\r\n- ";
    /**
     * Appended to the pathname of an entry that refers to this catalogue itself, by
     * addInnerFileErrorRecusive.
     */
    private static final String             FILE_IN_ERROR_PREFIX_COMMENT = " !";
    /**
     * Added to the pack's origin comment when the editor had unsaved changes before the export
     * started.
     */
    private static final String             COMMENT_MODIFIED = " (modified)";
    /**
     * Start of the origin comment placed at index 1 of an exported pack, followed by the new
     * catalogue's path.
     */
    private static final String             COMMENT_CATALOGUE_PACK_FROM = "= Catalogue Pack from ";
    /**
     * Follows the ";" of the comment that replaces an expanded container, followed by the
     * container's path.
     */
    private static final String             COMMENT_FROM = "- From ";

    /**
     * Last fallback for the USB IP field, after the network scan and the stored preference.
     */
    private static final String             DEFAULT_IPADDRESS = "10.20.30.40";
    /**
     * Port shown when no port preference is stored.
     */
    private static final String             DEFAULT_PORT = "514";
    /**
     * Four dot-separated decimal parts, each 0 to 255. "255" passes through 25[0-5]; "256" fails
     * every branch; "007" passes through [01]?\d\d?, so leading zeros up to three digits are
     * accepted.
     */
    private static final Pattern            IPADDRESS_PATTERN = Pattern.compile("^([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])$");
    /**
     * Highest port accepted. validatePort writes the bound as 0xffff and partClosed as 65535; both
     * equal this value.
     */
    private static final int                PORT_MAX = 65535;
    /**
     * Matches [<configurationID>]<applicationID><version> plus a three-character extension. For
     * example, "AB1200451234.M30" gives "AB12", "0045", "1234" and ".M30". Both leading groups are
     * optional.
     * <p>
     * Legacy names, after cleanup: an optional prefix of non-digits ending in two digits, an
     * optional 4-digit block, a 4-digit version, then a three-character extension. For example
     * "ABC1204560203.AGN" gives groups "ABC12", "0456", "0203" and ".AGN".
     */
    private static final Pattern            LEGACY_PATTERN = Pattern.compile("(\\D*\\d{2})?(\\d{4})?(\\d{4})(\\.\\w{3})");  // [<configurationID>]<applicationID><version>
    /**
     * Greedy and case-insensitive. For "12345678901234APP.P3T", the first group takes ten digits
     * "1234567890", the second takes "1234", then "APP" and ".P3T".
     * <p>
     * Names ending in ".P3" plus one character: 6 to 10 digits, a 4 to 6 digit version, a free
     * tail, then the extension. For example "12345678900102APP.P3A" gives "1234567890", "0102",
     * "APP" and ".P3A", because the first group takes the most digits it can.
     */
    private static final Pattern            TETRA_PATTERN = Pattern.compile("(\\d{6,10})(\\d{4,6})(\\w+)(\\.P3\\w)", Pattern.CASE_INSENSITIVE);

    // Data
    /**
     * Catalogue file edited.
     * catalogue file to edit
     */
    private LocalFile                       catalogueFile;
    /**
     * Full filename (prefix, name and extension) at the last load, rename or save.
     * checkModifiedFilename compares getCurrentFilename against it to set isFilenameModified.
     */
    private String                          originFilename;
    /** List of files contained in the catalogue files. */
    private List<LocalFile>                 innerFilesList;
    /**
     * Map which contains the position of the tail of each section in the innerFilesList.
     */
    private Map<String, Integer>            sectionsTailPositionMap;
    /** Duplicates detection results : key is application's identifier. */
    private Map<String, List<DuplicatesRegistry>> duplicatesMap;
    /**
     * The filter flags are set by filterDuplicates and filterMissing, never both true, and the All
     * tab clears them. While either is set, drops are refused, and edits that need list indices
     * unfilter the table first.
     */
    private boolean                         isDuplicatesFilterEnabled = false;
    private boolean                         isMissingFilterEnabled = false;
    /**
     * Filter of the main table. Mode 0 is set for the All view, 1 for duplicates with the set from
     * filterDuplicates, and 2 for missing files.
     */
    private DuplicatesInnerFilesFilter      innerFilesFilter;
    /**
     * Separate instance for duplicatesTree, so the tree gets the same duplicates set without
     * sharing mode changes made on the table.
     */
    private DuplicatesInnerFilesFilter      duplicatesDetailsInnerFilesFilter;
    private InnerFilesContentProvider       contentProvider;
    private InnerFilesLabelProvider         labelProvider;
    /**
     * Last destination section used.
     * Stays null until a destination section has been used.
     */
    private String                          lastUsedDestinationSection = null;
    /**
     * Switched by the check item in the Save drop-down. While true, isDirty reschedules
     * automaticSaveJob whenever the content is modified.
     */
    private boolean                         automaticSaveEnabled;

    /**
     * Automatic save run on the UI thread after the delay. A catalogue never written to disk whose
     * name was edited goes through renameCatalogue(true), which creates it under that name;
     * anything else goes through saveCatalogue. A cancelled job, or one whose filename widget is
     * already disposed, returns CANCEL_STATUS and does nothing.
     */
    class AutomaticSaveJob extends UIJob {
        public AutomaticSaveJob() {
            super("Automatic save job (catalogue editor)");
        }

        @Override
        public IStatus runInUIThread(IProgressMonitor monitor) {
            if(!monitor.isCanceled() && !filenameTxt.isDisposed()) {
                final boolean isNotYetExist = !catalogueFile.exists();
                if(isNotYetExist && isFilenameModified) {
                    renameCatalogue(true);
                }
                else {
                    saveCatalogue();
                }
                return Status.OK_STATUS;
            }
            return Status.CANCEL_STATUS;
        }
    }
    /*package visible*/ AutomaticSaveJob automaticSaveJob = new AutomaticSaveJob();

    // Details part
    /** Device selected. */
    private TeliumRange                     currentTeliumRange;

    /**
     * Taken from the editor site in createPartControl. Every status bar error of this editor goes
     * here: invalid IP, port or configuration, refused files and recursive references.
     */
    private IStatusLineManager              statusLineManager;

    /**
     * Sash weights while the right panel is shown: files 5 to details 4. showUsbMltNfsOptions and
     * loadDetails pass the same pair as literals, and hideDetails uses 1 to 0 to collapse it.
     */
    private static final int                FILES_SASH_REPARTITION = 5;
    private static final int                DETAIL_SASH_REPARTITION = 4;

    /**
     * Extension-to-type table from FileTypeManager, reloaded by each constructor call.
     * buildFilteredFileDialog turns it into dialog filters.
     */
    private static SortedMap<String, FileTypeDescriptor> extensionToFileType;
    /**
     * Index of the last filter, in sorted extension order, whose type is "catalogue". It is set as
     * a side effect of buildFilteredFileDialog, and saveAsCatalogue preselects it.
     */
    private int                             filterIndexCatalogue;

    private SashForm                        filesAndDetailSash;
    private Composite                       filesCp;

    private Composite                       tabCp;
    /**
     * Three labels act as view tabs below the table: All, Duplicates and Missing. tabMouseListener
     * restyles them, and a second listener on each applies its filter.
     */
    private CLabel                          allTab;
    private CLabel                          duplicatesTab;
    private CLabel                          missingTab;
    /**
     * True as soon as the catalogue file has been modified and not yet saved. False all other times.
     */
    private boolean                         isModified = false;
    /**
     * True while getCurrentFilename differs from originFilename. It makes the editor dirty and
     * routes saves through renameCatalogue.
     */
    private boolean                         isFilenameModified = false;

    /**
     * Shared tab styling. mouseDown resets all three tabs to the gray normal style, and mouseUp
     * paints only the clicked one as selected. SWT sends down before up, so exactly the last
     * pressed tab ends highlighted.
     */
    private final MouseListener             tabMouseListener = new MouseListener() {
        @Override
        public void mouseUp(MouseEvent e) {
            Control control = (Control)e.widget;
            control.setBackground(UIUtil.getSystemColor(SWT.COLOR_LIST_SELECTION));
            control.setForeground(originalFieldWhiteBackground);
            UIUtil.changeFontAndStyle(control, 0, SWT.BOLD);
            // The label and then the tab bar are packed again because the bold font changes their
            // preferred size.
            control.pack();
            tabCp.pack();
        }
        @Override
        public void mouseDown(MouseEvent e) {
            UIUtil.changeFontAndStyle(allTab, 0, SWT.NORMAL);
            allTab.setBackground(originalFieldGrayBackground);
            allTab.setForeground(UIUtil.getSystemColor(SWT.COLOR_LIST_FOREGROUND));

            UIUtil.changeFontAndStyle(duplicatesTab, 0, SWT.NORMAL);
            duplicatesTab.setBackground(originalFieldGrayBackground);
            duplicatesTab.setForeground(UIUtil.getSystemColor(SWT.COLOR_LIST_FOREGROUND));

            UIUtil.changeFontAndStyle(missingTab, 0, SWT.NORMAL);
            missingTab.setBackground(originalFieldGrayBackground);
            missingTab.setForeground(UIUtil.getSystemColor(SWT.COLOR_LIST_FOREGROUND));
        }
        @Override
        public void mouseDoubleClick(MouseEvent e) {/*ignore*/}
    };

    /**
     * Whether the product prefix is shown in automaticPrefixBtn and prepended by
     * getCurrentFilename. It is toggled by clicking the prefix label, and
     * loadCatalogueFilenameFields first sets it from the existing name.
     */
    private boolean                         automaticPrefixActivated = false;
    /**
     * Captured from filenameTxt in createPartControl and used to restore fields after red error or
     * modified highlighting.
     */
    private Color                           originalFieldWhiteBackground;
    private Color                           originalFieldBlackForeground;
    private Color                           originalFieldGrayBackground;
    private Color                           modifiedColor;
    private Color                           errorColor;
    /**
     * Base font height of the prefix label. updatePrefixLabel uses this plus 2 while the prefix is
     * on and restores it when off.
     */
    private int                             originalAutomaticPrefixFontHeight;
    /* filename */
    /** Filename composite. */
    private Composite                       filenameCp;
    private CLabel                          automaticPrefixBtn;
    private TextWithEnhancedSelection       filenameTxt;
    /** Filename composite height to position the menu manager. */
    private int                             filenameHeight;
    /** Label that shows the current product code. */
    private Label                           productCodeLbl;
    /**
     * Arrow button, popup and table for choosing another product code. The choice becomes the
     * extension shown in productCodeLbl and, on save, the catalogue's extension.
     */
    private Button                          productCodeBtn;
    private PopupComposite                  productCodePopup;
    private TableViewer                     productCodeTable;

    /**
     * Its width is subtracted in updateFilenameSize, so createToolbar has to run before the first
     * updatePrefixLabel call.
     */
    private CoolBar                         toolbar;
    private Action                          saveAction;
    /** Export catalogue Action. */
    private Action                          exportAction;

    /** Table which shows the files and the comment/information lines. */
    private TableViewer                     innerFilesTable;

    /**
     * When on, files added or dropped from outside get their destination from TerminalFileUtils,
     * based on the source path and currentTeliumRange. Its state is kept under the auto-directive
     * preference.
     */
    private Button                          automaticDirectiveBtn;
    /* files list buttons */
    private Button                          addFileBtn;
    private Button                          addCommentBtn;

    /**
     * The entry shown in the details panel and its index. With an empty table selection,
     * updateTableSelection points them at the last entry of innerFilesList.
     */
    private LocalFile                       selectedFileInDetails;
    private int                             selectedIndexInDetails = -1;
    private boolean                         isMultiSelection = false;
    /**
     * Every selection change in the table refreshes the details panel through
     * updateTableSelection.
     */
    private final SelectionListener         innerFilesTableSelectionChangedListener = new SelectionAdapter() {
        @Override
        public void widgetSelected(SelectionEvent e) {
            updateTableSelection();
        }
    };

    // Drag and drop state
    // Drag'n Drop part
    private static int[] dragOriginSelection;
    /**
     * Static fields are shared by every open instance of this editor. dragFromThisTable is set in
     * dragStart and cleared in dragFinished, so a drop can tell an internal move from an outside
     * drag. dragOriginSelection holds the dragged rows, and droppedSelection holds the rows
     * inserted by the last drop.
     */
    private static Table dragFromThisTable;
    private static int[] droppedSelection;
    private final int                       dndOperations = DND.DROP_COPY | DND.DROP_MOVE | DND.DROP_LINK;
    /**
     * Only AbstractFileTransfer data is offered and accepted, by the table and by the magic drop
     * popup.
     */
    private final Transfer[]                dndTransferTypes = new Transfer[] { AbstractFileTransfer.getInstance() };

    /* catalogue magic pop-up */
    private PopupComposite                  cpMagicDrop;
    /**
     * Text of the magic popup, listing the destinations the dragged files would get.
     */
    private CLabel                          magicDestinationIcon;
    private DragAbstractFileListener        dragAbstractFileListener;
    private DropAbstractFileListener        dropAbstractFileListener;
    /**
     * Supplies the files of the drag in progress and their automatic destinations.
     */
    private TransferManager                 transferManager;

// USB/MLT panel
    /**
     * true if USB/MLT/NFS panel is currently activated.
     */
    private boolean                         usbMltNfsPanelActivated = false;
    /**
     * true if USB panel is currently activated, false if it is MLT/NFS panel.
     * panel option : true=Usb/ false=MLT/NFS
     */
    private boolean                         usbPanelActivated = false;
    // USB/MLT options
    private Group                           usbMltOptionsGrp;
    /**
     * Its exclude flag takes the options group out of the layout while hidden.
     * showUsbMltNfsOptions clears it; hideUsbMltNfsOptions and hideDetails set it, and loadDetails
     * sets it when it reopens the details.
     */
    private GridData                        usbMltOptionsGrpData;
    /**
     * 1st checkbox "Add a [TRACES_IP.TXT]" for USB key<br>
     * 2nd checkbox "Add a [DEBUG.INI]" for USB key<br>
     * 3rd checkbox "Add an [update] file" for MLT/NFS<br>
     * 4th checkbox "Add an [auto-reset] file" for USB key<br>
     * 5th checkbox "Add an [auto-persistent] file" for USB key<br>
     * 6th checkbox "Add an [auto-prod] file" for USB key<br>
     * 7th checkbox "Add a [console] file" for USB key<br>
     * 8th checkbox "Copy files into the [HOST] directory" for USB key<br>
     * 9th checkbox "Add a [MLT.DIA or LOGPROD.DIA] configuration summary file" for USB key/MLT/NFS<br>
     */
    private Button[]                        usbMltFilesOption;
    /**
     * Text for ip address option
     */
    private TextWithEnhancedSelection       usbIpAddressTxt;
    /**
     * Text for port option
     */
    private TextWithEnhancedSelection       usbPortTxt;
    private Label                           usbMltConfigurationLbl;
    /**
     * Text for configuration name option
     */
    private TextWithEnhancedSelection       usbMltConfigurationTxt;
    /**
     * Accepts only word characters, hyphens and spaces. An empty configuration also matches,
     * because the group may repeat zero times.
     * <p>
     * Letters, digits, underscore, hyphen and space only. An empty name also matches this pattern,
     * so callers check for emptiness separately.
     */
    private final static Pattern            CONFIGURATION_PATTERN = Pattern.compile("(\\w|-| )*", Pattern.CASE_INSENSITIVE);
    private Button                          usbMltExportBtn;
    private Button                          usbMltCancelBtn;

// Details panel

    private Composite                       rightPanelCp;
    /* item details */
    private Group                           detailGrp;
    // Commands
    private Button                          removeBtn;
    private Button                          expandBtn;
    // Selected file details
    private Label                           filePathLbl;
    private TextWithEnhancedSelection       filePathTxt;
    private Button                          filePathBtn;
    private Group                           fileLocationGrp;
    /**
     * fileLocationsRadio[0] means relative and [1] absolute. fileDestinationsRadio holds the two
     * fixed destinations, whose labels follow the product range, then the custom entry backed by
     * fileDestinationTxt.
     */
    private Button[]                        fileLocationsRadio;
    private Group                           fileDestinationGrp;
    private Button[]                        fileDestinationsRadio;
    private TextWithEnhancedSelection       fileDestinationTxt;
    private Label                           commentLbl;
    private TextWithEnhancedSelection       commentTxt;

    /**
     * Shared by the two fixed destination radios. It acts only on the radio that became selected,
     * since SWT also notifies the one losing selection; it then moves the selected rows to that
     * destination and empties the custom text.
     */
    private SelectionListener               fileDestinationSelectionListener = new SelectionAdapter() {
        @Override
        public void widgetSelected(SelectionEvent e) {
            final Button button = (Button) e.getSource();
            if(button.getSelection()) {
                // The radio group is synchronized with the destination texts
                updateFileDestination(button.getText());

                // Move the focus from the free destination text to the selected radio
                if(fileDestinationTxt.isFocusControl()) {
                    button.setFocus();
                }

                // Clear the free destination text
                fileDestinationTxt.setText("");
            }
        }
    };

// Duplicates / missing elements panel

    /* duplicates details */
    // Duplicates list
    // for duplicates
    private Group                           duplicatesDetailGrp;
    /**
     * Check table with one row per occurrence of the selected file's identifier. Checked rows that
     * are not grayed are removed by removeDuplicatesSelectionBtn. The tree below shows the
     * catalogue filtered to duplicates.
     */
    private Table                           duplicatesTable;
    private Button                          removeDuplicatesSelectionBtn;
    private Label                           duplicatesSeparator;
    private TreeViewer                      duplicatesTree;

    /**
     * Updated with the new catalogue file after create or Save As, and holder of the new-file flag
     * that forces Save As.
     */
    private CatalogueEditorInput            editorInput;

    /**
     * GridData for spacing 4 widgets (excluded from the layout on the USB key panel)
     */
    private GridData                        usbSpan4Data;
    /**
     * GridData for spacing 4 widgets (excluded from the layout on the MLT/NFS panel)
     */
    private GridData                        mltSpan4Data;

    /**
     * Only non-UI setup happens here: the static extension table and the transfer manager. Widgets
     * are built later, in createPartControl.
     */
    public CatalogueEditor() {
        super();
        extensionToFileType = FileTypeManager.getExtensionToFileType();
        transferManager = TransferManager.getInstance(null);
    }

    /**
     * Called by the workbench before createPartControl; the input must be a CatalogueEditorInput
     * or the cast fails. Providers and filters are made here because loadInnerFiles and the
     * duplicates tree use them while the controls are built. The file listener added here is
     * removed in dispose.
     */
    @Override
    public void init(IEditorSite site, IEditorInput input) throws PartInitException {
        editorInput = (CatalogueEditorInput) input;
        catalogueFile = ((CatalogueEditorInput) input).getCatalogueFile();

        setSite(site);
        setInput(input);

        setPartName(input.getName());
        setTitleToolTip(catalogueFile.getPathname());
        setTitleImage(IconProvider.getIconByFile(catalogueFile));

        contentProvider = new InnerFilesContentProvider();
        labelProvider = new InnerFilesLabelProvider();
        innerFilesFilter = new DuplicatesInnerFilesFilter();
        duplicatesDetailsInnerFilesFilter = new DuplicatesInnerFilesFilter();

        FileProvider.addFileListener(this);
    }

	/**
	 * Builds the whole UI in one pass, and the order is needed. productCodeLbl gets the extension
	 * before loadInnerFiles, whose default section comes from it. The toolbar exists before the
	 * first updatePrefixLabel, which measures it. addFormListeners runs before initMagicDrop,
	 * which hands dropAbstractFileListener to the popup's drop target.
	 */
	@Override
	public void createPartControl(Composite parent) {
		// set form color scheme
		originalFieldGrayBackground = parent.getBackground();
		// modified field background
		modifiedColor = UIUtil.getSystemColor(SWT.COLOR_LIST_SELECTION);
		// error color
		errorColor = UIUtil.getSystemColor(SWT.COLOR_RED);

		// panel
		GridLayout parentCpLayout = new GridLayout(2, false);
		parentCpLayout.horizontalSpacing = 0;
		parentCpLayout.verticalSpacing = 0;
		parentCpLayout.marginLeft = 0;
		parentCpLayout.marginRight = 0;
		parentCpLayout.marginTop = 0;
		parentCpLayout.marginBottom = 0;
		parent.setLayout(parentCpLayout);

		statusLineManager = getEditorSite().getActionBars().getStatusLineManager();

		// browse to this file button
		Button browseThisBtn = new Button(parent, SWT.FLAT);
		browseThisBtn.setToolTipText(Messages.Toolbar_BrowseToThisFile_ToolTip);
		browseThisBtn.setImage(IconProvider.BROWSE_THIS);
		browseThisBtn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Reveals this catalogue in the local browser, then returns focus to the table.
				FileBrowser.getLocalInstance().openSelectedFile(catalogueFile, null, true);
				setFocus();
			}
		});
		GridData browseThisData = new GridData();
		browseThisBtn.setLayoutData(browseThisData);

		// filename panel
		filenameCp = new Composite(parent, SWT.BORDER);
		GridLayout filenameCpLayout = new GridLayout(6, false);
		filenameCpLayout.horizontalSpacing = 0;
		filenameCpLayout.verticalSpacing = 0;
		filenameCpLayout.marginWidth = 0;
		filenameCpLayout.marginHeight = 0;
		filenameCpLayout.marginLeft = 1;
		filenameCp.setLayout(filenameCpLayout);
		GridData filenameCpData = new GridData(SWT.FILL, SWT.NONE, true, false);
		filenameCp.setLayoutData(filenameCpData);

		// automatic filename prefix
		automaticPrefixBtn = new CLabel(filenameCp, SWT.SHADOW_OUT);
		automaticPrefixBtn.setText(Messages.CatalogueEditor_Form_AutomaticPrefixOff);
		automaticPrefixBtn.setToolTipText(Messages.CatalogueEditor_Form_AutomaticPrefix_ToolTip);
		automaticPrefixBtn.setMargins(4, 2, 4, 0);
		// keeps the original font height for later label updates
		originalAutomaticPrefixFontHeight = automaticPrefixBtn.getFont().getFontData()[0].getHeight();

		// filename edit
		filenameTxt = new TextWithEnhancedSelection(filenameCp, SWT.SINGLE);
		GridData filenameTxtData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		filenameTxt.setLayoutData(filenameTxtData);
		UIUtil.changeFontAndStyle(filenameTxt, 2, SWT.NORMAL);

		// Natural height of the enlarged filename text. It is reused as the height of the prefix
		// label, extension label, arrow and select-file button, and as the vertical offset of the
		// export menu.
		filenameHeight = filenameTxt.computeSize(SWT.DEFAULT, SWT.DEFAULT).y;

		// set automatic prefix label height for cosmetic reason
		GridData automaticPrefixBtnData = new GridData(SWT.LEFT, SWT.CENTER, false, false);
		automaticPrefixBtnData.heightHint = filenameHeight;
		automaticPrefixBtn.setLayoutData(automaticPrefixBtnData);

		// Production code label
		productCodeLbl = new Label(filenameCp, SWT.RIGHT);
		GridData productCodeData = new GridData(SWT.RIGHT, SWT.CENTER, false, false);
		productCodeData.horizontalIndent = -1;
		productCodeData.heightHint = filenameHeight;
		productCodeLbl.setLayoutData(productCodeData);

		UIUtil.changeFontAndStyle(productCodeLbl, 2, SWT.NORMAL);
		// extension of the catalogue file
		productCodeLbl.setText(".".concat(catalogueFile.getExtension()));

		// production code button
		productCodeBtn = new Button(filenameCp, SWT.ARROW | SWT.DOWN);

		// The arrow is as tall as the filename text; SWT.DEFAULT lets it choose its own width.
		GridData productCodeBtnData = new GridData(SWT.DEFAULT, filenameHeight);

		productCodeBtn.setLayoutData(productCodeBtnData);

		// list of products code
		final Object[] productsArray = ProductCodeUtils.getProductsMap().values().toArray();

		// specific drop-list
		final ArrayContentProvider productCodeContentProvider = new ArrayContentProvider();
		final ProductCodeLabelProvider productCodeLabelProvider = new ProductCodeLabelProvider();

		// Popup holding the product code table. It is shown under the arrow by the mouse listener
		// set in addFormListeners.
		productCodePopup = new PopupComposite(parent.getShell(), SWT.BORDER, true);
		productCodePopup.setLayout(new FillLayout());

		productCodeTable = new TableViewer(productCodePopup, 66064);
		initProductCodeColumns(productCodeTable);

		productCodeTable.setContentProvider(productCodeContentProvider);
		productCodeTable.setLabelProvider(productCodeLabelProvider);
		productCodeTable.setInput(productsArray);

		// toolbar
		createToolbar(filenameCp);

		// retrieve the default foreground/background colors from the filename field
		originalFieldBlackForeground = filenameTxt.getForeground();
		// Read after the filename text exists, so these are its default colours; they become the
		// reference for restoring highlighted fields.
		originalFieldWhiteBackground = filenameTxt.getBackground();

		filenameCp.setBackground(originalFieldWhiteBackground);
		productCodeLbl.setBackground(originalFieldWhiteBackground);

		// main panel
		filesAndDetailSash = new SashForm(parent, SWT.HORIZONTAL);
		// Spans both parent columns, so the sash sits below the browse button and the filename
		// bar.
		GridData filesAndDetailSashData = new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1);
		filesAndDetailSash.setLayoutData(filesAndDetailSashData);
		filesAndDetailSash.setLayout(new GridLayout());

		// files panel
		filesCp = new Composite(filesAndDetailSash, SWT.NONE);
		// Three columns for the directive toggle and the two add buttons. The table and the tab
		// bar each span all three.
		GridLayout fileCpLayout = new GridLayout(3, false);
		fileCpLayout.marginLeft = 0;
		fileCpLayout.marginRight = 0;
		fileCpLayout.marginTop = 0;
		fileCpLayout.marginBottom = 0;
		fileCpLayout.horizontalSpacing = 0;
		fileCpLayout.verticalSpacing = 0;
		filesCp.setLayout(fileCpLayout);
		filesCp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		// buttons for files panel
		automaticDirectiveBtn = new Button(filesCp, SWT.TOGGLE);
		automaticDirectiveBtn.setToolTipText(Messages.CatalogueEditor_Form_AutomaticDestination_ToolTip);
		// Restores the toggle, on when no preference has been stored.
		boolean automaticDirectiveState = PREFERENCES.getBoolean("auto-directive", true);
		automaticDirectiveBtn.setSelection(automaticDirectiveState);
		updateAutomaticDirectiveIcon();
		GridData automaticDestinationBtnData = new GridData(SWT.RIGHT, SWT.NONE, true, false);
		automaticDirectiveBtn.setLayoutData(automaticDestinationBtnData);

		// add file button
		addFileBtn = new Button(filesCp, SWT.PUSH);
		addFileBtn.setText(Messages.CatalogueEditor_Form_AddFiles);
		addFileBtn.setToolTipText(Messages.CatalogueEditor_Form_AddFiles_ToolTip);
		addFileBtn.setImage(IconProvider.ENTRY_ADD);
		GridData addFileBtnData = new GridData(SWT.RIGHT, SWT.NONE, false, false);
		addFileBtn.setLayoutData(addFileBtnData);

		// add comment button
		addCommentBtn = new Button(filesCp, SWT.PUSH);
		addCommentBtn.setToolTipText(Messages.CatalogueEditor_Form_AddComment_ToolTip);
		addCommentBtn.setImage(IconProvider.COMMENT_ADD);
		GridData addCommentBtnData = new GridData(SWT.RIGHT, SWT.NONE, false, false);
		addCommentBtn.setLayoutData(addCommentBtnData);
		
		// and the list of files
		loadInnerFiles();

		// right panel
		rightPanelCp = new Composite(filesAndDetailSash, SWT.NONE);
		GridLayout rightPanelCpLayout = new GridLayout();
		rightPanelCpLayout.horizontalSpacing = 0;
		rightPanelCpLayout.verticalSpacing = 0;
		rightPanelCpLayout.marginLeft = 0;
		rightPanelCpLayout.marginRight = 0;
		rightPanelCpLayout.marginTop = 0;
		rightPanelCpLayout.marginBottom = 0;
		rightPanelCp.setLayout(rightPanelCpLayout);
		rightPanelCp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		// Grid data definition helpers
		usbSpan4Data = new GridData(SWT.FILL, SWT.FILL, true, true, 4, 1);
		// Three separate GridData objects let setEnableUsbOptions exclude the MLT-only row
		// (usbSpan4Data) or the USB-only rows (mltSpan4Data) from the grid. The summary row uses
		// usbMltSpan4Data, which is never excluded.
		usbSpan4Data.heightHint = 39;

		mltSpan4Data = new GridData(SWT.FILL, SWT.FILL, true, true, 4, 1);
		mltSpan4Data.heightHint = 39;

		GridData usbMltSpan4Data = new GridData(SWT.FILL, SWT.FILL, true, true, 4, 1);
		usbMltSpan4Data.heightHint = 39;

		/* USB/MLT file creator */
		usbMltOptionsGrp = new Group(rightPanelCp, SWT.NONE);
		// The options group starts hidden and out of the layout; showUsbMltNfsOptions brings it
		// in.
		usbMltOptionsGrpData = new GridData(GridData.FILL_HORIZONTAL);
		usbMltOptionsGrpData.exclude = true;
		usbMltOptionsGrp.setLayoutData(usbMltOptionsGrpData);
		usbMltOptionsGrp.setLayout(new GridLayout(4, false));
		usbMltOptionsGrp.setVisible(false);

		// Nine option checkboxes indexed as the OPTID constants describe.
		usbMltFilesOption = new Button[9];
		// TRACES_IP.TXT
		usbMltFilesOption[0] = new Button(usbMltOptionsGrp, SWT.CHECK | SWT.WRAP);
		usbMltFilesOption[0].setLayoutData(mltSpan4Data);
		usbMltFilesOption[0].setText(Messages.CatalogueEditor_Form_Usb_File_TracesIpTxt);
		usbMltFilesOption[0].setToolTipText("TRACES_IP.TXT");
		// The stored TRACES_IP.TXT check also decides whether the IP and port fields created below
		// start editable.
		boolean checkValue = PREFERENCES.getBoolean("trace-ip-txt", false);
		usbMltFilesOption[0].setSelection(checkValue);

		// validate IP address
		Runnable validateIpAddress = new Runnable() {

			// Validation callback of the IP text; an empty address is accepted. An invalid one is
			// reported in the status bar, then the text is turned red and given focus
			// asynchronously. Disposal is checked again inside because the editor may close before
			// that runnable runs.
			public void run() {
				final String ipAddress = usbIpAddressTxt.getText();
				if (!ipAddress.isEmpty() && !IPADDRESS_PATTERN.matcher(ipAddress).matches()) {
					UIUtil.setWorkspaceStatusMessage(statusLineManager,Messages.CatalogueEditor_Error_Usb_InvalidIpAddress,UIUtil.MessageType.ERROR_MESSAGE);
					if(!usbIpAddressTxt.isDisposed()){
					usbIpAddressTxt.getDisplay().asyncExec(new Runnable() {

						public void run() {
							if(!usbIpAddressTxt.isDisposed()){
								usbIpAddressTxt.setForeground(errorColor);
								usbIpAddressTxt.forceFocus();
							}
						}
					});
				}
				} else {
						usbIpAddressTxt.setForeground(originalFieldBlackForeground);
				}					
			}
		};
		
		usbIpAddressTxt = new TextWithEnhancedSelection(usbMltOptionsGrp, SWT.SINGLE, validateIpAddress);
		GridData usbIpAddressTxtData = new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1);
		usbIpAddressTxtData.horizontalIndent = 15;
		usbIpAddressTxt.setLayoutData(usbIpAddressTxtData);
		// Starts with a detected local IPv4 address, else the stored preference, else the default.
		usbIpAddressTxt.setText(getMyIpAddress());
		usbIpAddressTxt.setToolTipText(Messages.CatalogueEditor_Form_Usb_IpAddress_ToolTip);
		usbIpAddressTxt.setEditable(checkValue);
		

		// port is only valid for TRACE_IP_TXT
		Runnable validatePort = new Runnable() {

			// The colour is reset first, then the text must parse to 1..65535. Unparsable text
			// becomes 0 so it fails the same range check: "abc" and "70000" are both reported. An
			// empty port is accepted.
			public void run() {
				usbPortTxt.setForeground(originalFieldBlackForeground);
				String port = usbPortTxt.getText();
				if (!port.isEmpty()) {
					int portInt;
					try {
						portInt = Integer.parseInt(port);
					} catch (NumberFormatException e) {
						portInt = 0;
                    }
					if (portInt < 1 || portInt > 0xffff) {
						UIUtil.setWorkspaceStatusMessage(statusLineManager,Messages.CatalogueEditor_Error_Usb_InvalidPortNumber,UIUtil.MessageType.ERROR_MESSAGE);
						if(!usbPortTxt.isDisposed()){
							usbPortTxt.getDisplay().asyncExec(new Runnable() {

								public void run() {
									if(!usbPortTxt.isDisposed()){
										usbPortTxt.setForeground(errorColor);
										usbPortTxt.forceFocus();
									}
								}
							});
						}
					}
				} 
			}
		};
		
		usbPortTxt = new TextWithEnhancedSelection(usbMltOptionsGrp, SWT.SINGLE, validatePort);

		// Stored port, or 514 when none has been saved.
		String port = PREFERENCES.get("port", "514");
		usbPortTxt.setText(port);
		usbPortTxt.setToolTipText(Messages.CatalogueEditor_Form_Usb_Port_ToolTip);
		usbPortTxt.setEditable(checkValue);
		GridData usbPortTxtData = new GridData(40, SWT.DEFAULT);
		usbPortTxt.setLayoutData(usbPortTxtData);

		// DEBUG.INI
		usbMltFilesOption[1] = new Button(usbMltOptionsGrp, SWT.CHECK | SWT.WRAP);
		usbMltFilesOption[1].setLayoutData(mltSpan4Data);
		usbMltFilesOption[1].setText(Messages.CatalogueEditor_Form_Usb_File_DebugIni);
		usbMltFilesOption[1].setToolTipText("DEBUG.INI");
		checkValue = PREFERENCES.getBoolean("debug-ini", false);
		usbMltFilesOption[1].setSelection(checkValue);

		// UPDATE
		usbMltFilesOption[2] = new Button(usbMltOptionsGrp, SWT.CHECK | SWT.WRAP);
		usbMltFilesOption[2].setLayoutData(usbSpan4Data);
		usbMltFilesOption[2].setText(Messages.CatalogueEditor_Form_Mlt_File_Update);
		usbMltFilesOption[2].setToolTipText("update");
		checkValue = PREFERENCES.getBoolean("update", false);
		usbMltFilesOption[2].setSelection(checkValue);

		// AUTO-RESET
		usbMltFilesOption[3] = new Button(usbMltOptionsGrp, SWT.CHECK | SWT.WRAP);
		usbMltFilesOption[3].setLayoutData(mltSpan4Data);
		usbMltFilesOption[3].setText(Messages.CatalogueEditor_Form_Usb_File_AutoReset);
		usbMltFilesOption[3].setToolTipText("auto-reset");
		checkValue = PREFERENCES.getBoolean("auto-reset", false);
		usbMltFilesOption[3].setSelection(checkValue);

		// AUTO-PROD
		usbMltFilesOption[5] = new Button(usbMltOptionsGrp, SWT.CHECK | SWT.WRAP);
		// AUTO-PROD is indented 20 pixels. Created before AUTO-PERSISTENT, it appears right under
		// AUTO-RESET in the grid, although it sits at index 5.
		GridData copyData = GridDataFactory.copyData(mltSpan4Data);
		copyData.horizontalIndent = 20;
		usbMltFilesOption[5].setLayoutData(copyData);
		usbMltFilesOption[5].setText(Messages.CatalogueEditor_Form_Usb_File_AutoProd);
		usbMltFilesOption[5].setLocation(usbMltFilesOption[5].getLocation().x + 30, usbMltFilesOption[5].getLocation().y);
		usbMltFilesOption[5].setToolTipText("auto-prod");
		checkValue = PREFERENCES.getBoolean("auto-prod", false);
		usbMltFilesOption[5].setSelection(checkValue);

		// AUTO-PERSISTENT
		usbMltFilesOption[4] = new Button(usbMltOptionsGrp, SWT.CHECK | SWT.WRAP);
		usbMltFilesOption[4].setLayoutData(mltSpan4Data);
		usbMltFilesOption[4].setText(Messages.CatalogueEditor_Form_Usb_File_AutoPersistent);
		usbMltFilesOption[4].setToolTipText("auto-persistent");
		checkValue = PREFERENCES.getBoolean("auto-persistent", false);
		usbMltFilesOption[4].setSelection(checkValue);

		// CONSOLE
		usbMltFilesOption[6] = new Button(usbMltOptionsGrp, SWT.CHECK | SWT.WRAP);
		usbMltFilesOption[6].setLayoutData(mltSpan4Data);
		usbMltFilesOption[6].setText(Messages.CatalogueEditor_Form_Usb_File_Console);
		usbMltFilesOption[6].setToolTipText("console");
		checkValue = PREFERENCES.getBoolean("console", false);
		usbMltFilesOption[6].setSelection(checkValue);

		// COPY
		usbMltFilesOption[7] = new Button(usbMltOptionsGrp, SWT.CHECK | SWT.WRAP);
		usbMltFilesOption[7].setLayoutData(mltSpan4Data);
		usbMltFilesOption[7].setText(Messages.CatalogueEditor_Form_Usb_File_Copy);
		checkValue = PREFERENCES.getBoolean("copy", false);
		usbMltFilesOption[7].setSelection(checkValue);
		
		// normal file
		usbMltFilesOption[8] = new Button(usbMltOptionsGrp, SWT.CHECK | SWT.WRAP);
		// The summary option starts checked. setEnableUsbOptions later sets it from the mlt-dia
		// preference on the USB panel and forces it on for MLT/NFS.
		usbMltFilesOption[8].setLayoutData(usbMltSpan4Data);
		// by default usb/mlt file is this one
		usbMltFilesOption[8].setSelection(true);
			
		/* usb/mlt configuration name */
		usbMltConfigurationLbl = new Label(usbMltOptionsGrp, SWT.NONE);
		usbMltConfigurationLbl.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1));
		usbMltConfigurationLbl.setText(Messages.CatalogueEditor_Form_UsbMlt_ConfigurationName);

		Runnable validateConfiguration = new Runnable() {

			// Same pattern as the IP check but based on isConfigurationNameInvalid, so an empty
			// name passes here. exportCataloguePack separately requires a name for MLT/NFS.
			public void run() {
				if (isConfigurationNameInvalid()) {
					UIUtil.setWorkspaceStatusMessage(statusLineManager,Messages.CatalogueEditor_Error_UsbMlt_InvalidConfigurationName,UIUtil.MessageType.ERROR_MESSAGE);
					if(!usbMltConfigurationTxt.isDisposed()){
						usbMltConfigurationTxt.getDisplay().asyncExec(new Runnable() {

							public void run() {
								if(!usbMltConfigurationTxt.isDisposed()){
									usbMltConfigurationTxt.setForeground(errorColor);
									usbMltConfigurationTxt.forceFocus();
								}
							}
						});
					}
				} else {
						usbMltConfigurationTxt.setForeground(originalFieldBlackForeground);
				}
			}
		};
		
		usbMltConfigurationTxt = new TextWithEnhancedSelection(usbMltOptionsGrp, SWT.BORDER | SWT.SINGLE, validateConfiguration);

		usbMltConfigurationTxt.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));

		// Last valid configuration name saved at close, empty if none.
		String configuration = PREFERENCES.get("configuration", "");
		usbMltConfigurationTxt.setText(configuration);

		/* usb/mlt buttons */
		// export button
		usbMltExportBtn = new Button(usbMltOptionsGrp, SWT.PUSH);
		usbMltExportBtn.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
		usbMltExportBtn.setText(Messages.CatalogueEditor_Form_UsbMlt_Export);
		usbMltExportBtn.setImage(IconProvider.EXPORT.createImage());

		// cancel button
		usbMltCancelBtn = new Button(usbMltOptionsGrp, SWT.PUSH);
		usbMltCancelBtn.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, true, 3, 1));
		usbMltCancelBtn.setText(Messages.CatalogueEditor_Form_UsbMlt_Cancel);

		// spacer
		new Label(rightPanelCp, SWT.NONE);
		new Label(rightPanelCp, SWT.NONE);

		/* detail for single file */
		detailGrp = new Group(rightPanelCp, SWT.NONE);
		// Three-column group for the selected entry: remove and expand buttons, path text with
		// select button, location and destination groups, then the comment.
		detailGrp.setLayoutData(new GridData(SWT.FILL, SWT.NONE, true, false));
		GridLayout detailLayout = new GridLayout(3, false);
		detailGrp.setLayout(detailLayout);
		detailGrp.setText(Messages.CatalogueEditor_Form_ItemsDetails);

		// remove item button
		removeBtn = new Button(detailGrp, SWT.PUSH);
		removeBtn.setText(Messages.CatalogueEditor_Form_RemoveItem);
		removeBtn.setToolTipText(Messages.CatalogueEditor_Form_RemoveItem_ToolTip);
		removeBtn.setImage(IconProvider.ENTRY_REMOVE);
		GridData removeData = new GridData(SWT.LEFT, SWT.NONE, false, false);
		removeBtn.setLayoutData(removeData);

		// expand button
		expandBtn = new Button(detailGrp, SWT.PUSH);
		expandBtn.setText(Messages.CatalogueEditor_Form_Expand);
		expandBtn.setToolTipText(Messages.CatalogueEditor_Form_Expand_ToolTip);
		expandBtn.setImage(IconProvider.ENTRY_EXPAND);
		GridData expandData = new GridData(SWT.RIGHT, SWT.NONE, false, false, 2, 1);
		expandBtn.setLayoutData(expandData);

		// file path label
		filePathLbl = new Label(detailGrp, SWT.NONE);
		filePathLbl.setText(Messages.CatalogueEditor_Form_FilePath);
		GridData filePathLblData = new GridData(SWT.FILL, SWT.NONE, true, false, 3, 1);
		filePathLbl.setLayoutData(filePathLblData);

		// file path
		filePathTxt = new TextWithEnhancedSelection(detailGrp, SWT.BORDER | SWT.SINGLE);
		GridData filePathTxtData = new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1);
		filePathTxt.setLayoutData(filePathTxtData);

		// select file button
		filePathBtn = new Button(detailGrp, SWT.PUSH);
		filePathBtn.setText(Messages.CatalogueEditor_Form_FilePathSelect);
		GridData filePathBtnData = new GridData();
		filePathBtnData.heightHint = filenameHeight;
		filePathBtn.setLayoutData(filePathBtnData);

		// tab order: from the file path field to the select file button
		filePathTxt.setNextFocusControl(filePathBtn);

		/* location */
		FillLayout fileGroupslayout = new FillLayout(SWT.VERTICAL);
		// One FillLayout instance is shared by the location and destination groups.
		fileGroupslayout.marginWidth = 3;
		fileGroupslayout.marginHeight = 3;

		fileLocationGrp = new Group(detailGrp, SWT.NONE);
		fileLocationGrp.setLayout(fileGroupslayout);
		GridData fileLocationGrpData = new GridData(SWT.FILL, SWT.FILL, false, false);

		fileLocationGrp.setLayoutData(fileLocationGrpData);
		fileLocationGrp.setText(Messages.CatalogueEditor_Form_Location);
		fileLocationsRadio = new Button[2];
		fileLocationsRadio[0] = new Button(fileLocationGrp, SWT.RADIO);
		fileLocationsRadio[0].setText(Messages.CatalogueEditor_Form_LocationRelative);
		fileLocationsRadio[1] = new Button(fileLocationGrp, SWT.RADIO);
		fileLocationsRadio[1].setText(Messages.CatalogueEditor_Form_LocationAbsolute);

		// two empty slots in grid
		new Label(fileLocationGrp, SWT.NONE);
		// Two empty labels give the location group four rows, like the destination group's three
		// radios and text, so both groups split their height the same way.
		new Label(fileLocationGrp, SWT.NONE);

		/* destination group (fill space) */

		fileDestinationGrp = new Group(detailGrp, SWT.NONE);
		fileDestinationGrp.setLayout(fileGroupslayout);
		GridData fileDestinationGrpData = new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1);
		fileDestinationGrp.setLayoutData(fileDestinationGrpData);
		fileDestinationGrp.setText(Messages.CatalogueEditor_Form_Destination);
		fileDestinationsRadio = new Button[3];
		fileDestinationsRadio[0] = new Button(fileDestinationGrp, SWT.RADIO);
		// Labels for a non-legacy range. updateDestinationLabels changes them to /SWAP/ and /HOST/
		// for a legacy range.
		fileDestinationsRadio[0].setText("/package/");
		fileDestinationsRadio[1] = new Button(fileDestinationGrp, SWT.RADIO);
		fileDestinationsRadio[1].setText("/import/");
		fileDestinationsRadio[2] = new Button(fileDestinationGrp, SWT.RADIO);
		fileDestinationsRadio[2].setText(Messages.CatalogueEditor_Form_DestinationCustom);
		fileDestinationTxt = new TextWithEnhancedSelection(fileDestinationGrp, SWT.BORDER | SWT.SINGLE, new Runnable() {

			// Normalises the custom destination: trim, backslashes to slashes, and one leading and
			// one trailing slash added when missing, so `data\logs` becomes "/data/logs/" and
			// "/x/" stays as is. The result is written back and the selection moved there; empty
			// text does nothing.
			public void run() {
				StringBuilder newDestination = new StringBuilder(fileDestinationTxt.getText().trim().replace('\\', '/'));

				// check not empty only, and if we need to insert/append '/' on each side of text
				if (newDestination.length() > 0) {

					if (newDestination.charAt(0) != '/')
						newDestination.insert(0, '/');

					if (newDestination.charAt(newDestination.length() - 1) != '/')
						newDestination.append('/');

					// setup field
					final String newDestinationStr = newDestination.toString();
					fileDestinationTxt.setText(newDestinationStr);

					// change file destination
					updateFileDestination(newDestinationStr);
				}
			}
		});

		/* comment */
		commentLbl = new Label(detailGrp, SWT.NONE);
		commentLbl.setText(Messages.CatalogueEditor_Form_Comment);
		GridData commentLblData = new GridData(SWT.FILL, SWT.NONE, true, false, 3, 1);
		commentLbl.setLayoutData(commentLblData);
		commentTxt = new TextWithEnhancedSelection(detailGrp, SWT.BORDER | SWT.SINGLE);
		GridData commentTxtData = new GridData(SWT.FILL, SWT.NONE, true, false, 3, 1);
		commentTxt.setLayoutData(commentTxtData);

		// duplicates rules detail
		duplicatesDetailGrp = new Group(rightPanelCp, SWT.NONE);
		GridLayout duplicatesDetailGrpLayout = new GridLayout();
		duplicatesDetailGrpLayout.verticalSpacing = 0;
		duplicatesDetailGrp.setLayout(duplicatesDetailGrpLayout);
		duplicatesDetailGrp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		duplicatesDetailGrp.setText(Messages.CatalogueEditor_Form_DuplicatesFiles);

		duplicatesTable = new Table(duplicatesDetailGrp, SWT.CHECK | SWT.FULL_SELECTION);
		GridData duplicatesTableData = new GridData(GridData.FILL_HORIZONTAL);
		duplicatesTableData.heightHint = 80;
		duplicatesTable.setLayoutData(duplicatesTableData);

		TableColumn duplicatesTableNameColumn = new TableColumn(duplicatesTable, SWT.NONE);
		duplicatesTableNameColumn.setText(Messages.CatalogueEditor_Form_DuplicatesTable_Filename);
		TableColumn duplicatesTableVersionColumn = new TableColumn(duplicatesTable, SWT.NONE);
		duplicatesTableVersionColumn.setText(Messages.CatalogueEditor_Form_DuplicatesTable_Version);

		duplicatesTable.setHeaderVisible(true);

		// remove duplicates rule button
		removeDuplicatesSelectionBtn = new Button(duplicatesDetailGrp, SWT.PUSH);
		removeDuplicatesSelectionBtn.setText(Messages.CatalogueEditor_Form_Duplicates_RemoveSelection);
		removeDuplicatesSelectionBtn.setToolTipText(Messages.CatalogueEditor_Form_Duplicates_RemoveSelection_Tooltip);
		removeDuplicatesSelectionBtn.setImage(IconProvider.ENTRY_REMOVE);
		new Label(duplicatesDetailGrp, SWT.NONE);

		// separator between table and tree
		duplicatesSeparator = new Label(duplicatesDetailGrp, SWT.SEPARATOR | SWT.HORIZONTAL);
		duplicatesSeparator.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		// duplicates tree, using the local browser content provider
		duplicatesTree = new TreeViewer(duplicatesDetailGrp, SWT.MULTI | SWT.FULL_SELECTION);
		duplicatesTree.getTree().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		
		// Uses the same label provider as the main table. Its filter instance gets the duplicates
		// set in filterDuplicates.
		duplicatesTree.setContentProvider(new LocalBrowserContentProvider(duplicatesTree));
		duplicatesTree.setLabelProvider(labelProvider);
		duplicatesTree.setFilters(new ViewerFilter[] { duplicatesDetailsInnerFilesFilter });
		duplicatesTree.getControl().setBackground(originalFieldGrayBackground);

		// Starts with the right panel collapsed, at weights 1:0, until a row is selected.
		hideDetails();

		// tabs to switch between views of the files list
		tabCp = new Composite(filesCp, SWT.BORDER);
		GridLayout tabCpLayout = new GridLayout(4, false);
		tabCpLayout.horizontalSpacing = 0;
		tabCpLayout.verticalSpacing = 0;
		tabCpLayout.marginWidth = 0;
		tabCpLayout.marginHeight = 0;
		tabCpLayout.makeColumnsEqualWidth = false;
		tabCp.setLayout(tabCpLayout);
		// Created after the table, so in the three-column grid the tab bar sits below it.
		GridData tabCpData = new GridData(SWT.LEFT, SWT.NONE, true, false, 3, 1);
		tabCp.setLayoutData(tabCpData);

		// three labels: All (default selection), duplicates, missing files
		allTab = new CLabel(tabCp, SWT.NONE);
		// All starts highlighted, matching the unfiltered table.
		allTab.setText(Messages.CatalogueEditor_ToolbarTab_All);
		UIUtil.changeFontAndStyle(allTab, 0, SWT.BOLD);
		allTab.setBackground(UIUtil.getSystemColor(SWT.COLOR_LIST_SELECTION));
		allTab.setForeground(originalFieldWhiteBackground);

		duplicatesTab = new CLabel(tabCp, SWT.NONE);
		duplicatesTab.setText(Messages.CatalogueEditor_ToolbarTab_Duplicates);
		duplicatesTab.setBackground(originalFieldGrayBackground);
		duplicatesTab.setForeground(UIUtil.getSystemColor(SWT.COLOR_LIST_FOREGROUND));

		missingTab = new CLabel(tabCp, SWT.NONE);
		missingTab.setText(Messages.CatalogueEditor_ToolbarTab_Missing);
		missingTab.setBackground(originalFieldGrayBackground);
		missingTab.setForeground(UIUtil.getSystemColor(SWT.COLOR_LIST_FOREGROUND));

		// load the catalogue filename fields
		loadCatalogueFilenameFields();

		// the pop-up is not shown on macosx and linux
		cpMagicDrop = new PopupComposite(filesCp.getShell(), SWT.BORDER | SWT.NO_FOCUS) {
			@Override
			public void show(Point pt) {
				if (!"macosx".equals(Platform.getOS()) && !"linux".equals(Platform.getOS())) {
					super.show(pt);
				}
			}
		};

		// Listeners are attached only now because they reference widgets across all the panels.
		addFormListeners();

		initMagicDrop();

		// listen to part events
		getEditorSite().getWorkbenchWindow().getPartService().addPartListener(this);
	}

   /**
    * Private helper used to retrieve a relevant IP address to create a CAT file
    *
    * @return an IP address relevant to create "[CONFIG_ID]IP ADDRESS PART.cat" filename of a
    * Terminal Configuration (usb/mlt-nfs)
    */
   private String getMyIpAddress() {
      String myIp = null;
      try {
         // We search for an appropriate interface :
         Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
         // getHardwareAddress can throw SocketException, which ends the whole scan; an address
         // already picked is kept and used.
         while (interfaces.hasMoreElements()) {
            NetworkInterface interfaceN = interfaces.nextElement();

            // Avoid null hardware address / loopback interface
            byte[] hardwareAddress = interfaceN.getHardwareAddress();
            // Interfaces with no hardware address, or whose first hardware byte is zero, are
            // skipped.
            if (hardwareAddress == null || hardwareAddress[0] == 0) {
               continue;
            }

            // Keep an IPv4 non link-local address, preferring interfaces that are up
            Enumeration<InetAddress> iEnum = interfaceN.getInetAddresses();
            while (iEnum.hasMoreElements()) {
               InetAddress inetAddress = iEnum.nextElement();
               // An address replaces an earlier pick only when its interface is up. If interface A
               // is down and B is up, A's address is taken first and then replaced by B's; the
               // last such address on an up interface wins.
               if (inetAddress instanceof Inet4Address && !inetAddress.isLinkLocalAddress() && (myIp == null || interfaceN.isUp())) {
                  myIp = inetAddress.getHostAddress();
               }
            }
         }
      } catch (SocketException e) { // Absorb
      }

      // No interface gave an address: use the stored preference, then the built-in default.
      if (myIp == null) {
         myIp = PREFERENCES.get("address-ip", "10.20.30.40");
      }

      return myIp;
   }

   /**
    * Lowers the popup's alpha by 30 from its current value and stacks a bold caption above the
    * destination text. The popup itself becomes a drop target using the table's drop listener, so
    * dropping on the overlay adds files the same way as dropping on the table.
    */
   private void initMagicDrop() {
      int alpha = cpMagicDrop.getPopupShell().getAlpha() - 30;
      cpMagicDrop.getPopupShell().setAlpha(alpha);
      cpMagicDrop.setLayout(new GridLayout(1, false));

      Label label = new Label(cpMagicDrop, SWT.NONE);
      label.setText(Messages.FileBrowser_AutomaticDestination_AutomaticDestinationEnabled);

      GridData gdLabel = new GridData(SWT.LEFT, SWT.TOP, true, false);
      label.setLayoutData(gdLabel);
      UIUtil.changeFontAndStyle(label, 0, SWT.BOLD);

      magicDestinationIcon = new CLabel(cpMagicDrop, 1);
      magicDestinationIcon.setImage(IconProvider.DROP_DIRECTIVE);
      UIUtil.changeFontAndStyle(magicDestinationIcon, 3, SWT.BOLD);
      GridData gdIcon = new GridData(SWT.CENTER, SWT.CENTER, true, true);
      magicDestinationIcon.setLayoutData(gdIcon);

      // dropAbstractFileListener must already exist here; addFormListeners creates it.
      DropTarget dropTarget = new DropTarget(cpMagicDrop, DND.DROP_LINK | DND.DROP_COPY | DND.DROP_MOVE);
      dropTarget.setTransfer(dndTransferTypes);
      dropTarget.addDropListener(dropAbstractFileListener);
   }

   /**
    * One column per entry of ProductCodeLabelProvider.PARAMETERS, taking its label, width,
    * alignment and movable and resizable flags. The header stays hidden.
    */
   private void initProductCodeColumns(TableViewer productCodeTable) {
      Table table = productCodeTable.getTable();
      for (int colIndex = 0; colIndex < ProductCodeLabelProvider.PARAMETERS.length; colIndex++) {
         ColumnParameters parameters = ProductCodeLabelProvider.PARAMETERS[colIndex];
         TableViewerColumn viewerColumn = new TableViewerColumn(productCodeTable, SWT.NONE);
         TableColumn column = viewerColumn.getColumn();

         column.setText(parameters.getColumnLabel());
         column.setWidth(parameters.getColumnWidth());
         column.setAlignment(parameters.getColumnAlignment());
         column.setMoveable(parameters.isColumnMovable());
         column.setResizable(parameters.isColumnResizable());
      }
      table.setHeaderVisible(false);
   }

   /**
    * Both actions are drop-down actions whose menus come from their IMenuCreator. The coolbar
    * takes the background of the filename bar's parent.
    */
   private void createToolbar(Composite parent) {
      ToolBarManager toolBarManager = new ToolBarManager(SWT.FLAT);

      // ########## Save ##########
      createSaveAction();
      toolBarManager.add(saveAction);

      // ########## Export ##########
      createExportAction();
      toolBarManager.add(exportAction);

      toolbar = UIUtil.createToolbarFromToolbarmgr(parent, toolBarManager, false);
      toolbar.setBackground(parent.getParent().getBackground());
   }

   /**
    * Menu of the Save drop-down: Save As, and a check item that switches automatic saving. Turning
    * it on fires PROP_DIRTY, so isDirty is queried and, if the content is already modified,
    * schedules the job at once; the toolbar icon shows the mode.
    */
   class SaveSwitchMenu implements IMenuCreator {

      private final Menu saveMenu;

      public SaveSwitchMenu(Composite parent) {
         saveMenu = new Menu(parent);

         MenuItem saveAsMI = new MenuItem(saveMenu, SWT.PUSH);
         saveAsMI.setText(Messages.CatalogueEditor_Toolbar_SaveAs);
         saveAsMI.setImage(IconProvider.SAVE_AS);
         saveAsMI.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
               saveAsCatalogue();
            }
         });

         MenuItem automaticSaveMI = new MenuItem(saveMenu, SWT.CHECK);
         automaticSaveMI.setText(Messages.CatalogueEditor_Toolbar_SaveAutomatically);
         automaticSaveMI.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
               // The check state itself is the source of automaticSaveEnabled; nothing persists
               // it.
               automaticSaveEnabled = ((MenuItem) e.getSource()).getSelection();
               if (automaticSaveEnabled) {
                  firePropertyChange(IEditorPart.PROP_DIRTY);
                  saveAction.setImageDescriptor(IconProvider.SAVE_AUTO);
               } else {
                  saveAction.setImageDescriptor(IconProvider.SAVE);
               }
            }
         });

      }

      @Override
      public Menu getMenu(Control parent) {
         return saveMenu;
      }

      @Override
      public Menu getMenu(Menu parent) {
         return saveMenu;
      }

      @Override
      public void dispose() {
         saveMenu.dispose();
      }

   }

   /**
    * Save renames first when the name was edited; renameCatalogue(true) then writes the content.
    */
   private void createSaveAction() {
      saveAction = new Action(Messages.CatalogueEditor_Toolbar_Save, Action.AS_DROP_DOWN_MENU) {
         @Override
         public void run() {
            if (isFilenameModified) {
               renameCatalogue(true);
            } else {
               saveCatalogue();
            }
         }
      };
      saveAction.setImageDescriptor(IconProvider.SAVE);
      SaveSwitchMenu saveSwitchMenu = new SaveSwitchMenu(filenameCp);
      saveAction.setMenuCreator(saveSwitchMenu);
   }

   /**
    * Renames the catalogue file using the filename available in the {@link CatalogueEditor#filenameTxt}
    *
    * @param doSave <code>true</code> to save the file after having renamed it.
    */
   protected boolean renameCatalogue(boolean doSave) {
      // Target name made of prefix, text and extension label, in the catalogue's current folder.
      String currentFilename = getCurrentFilename();
      logger.debug("Renaming the current catalogue...");

      File renamedFile = new File(catalogueFile.getParent(), currentFilename);
      boolean renamedFileAlreadyExists = renamedFile.exists();
      // An existing target needs a choice. Yes overwrites; No falls back to Save As when saving,
      // or returns false with focus back on the name when only renaming.
      if (renamedFileAlreadyExists) {
         MessageBox overwriteMessageBox = new MessageBox(filenameCp.getShell(), SWT.YES | SWT.NO | SWT.ICON_QUESTION);
         overwriteMessageBox.setText(Messages.CatalogueEditor_Toolbar_Save);
         overwriteMessageBox.setMessage(Messages.CatalogueEditor_Dialog_Rename_AlreadyExists);
         int response = overwriteMessageBox.open();
         if (response == SWT.NO) {
            if (doSave) {
               return saveAsCatalogue();
            } else {
               filenameTxt.forceFocus();
               return false;
            }
         }
      }

      // A catalogue never written to disk is created under the new name rather than renamed. If
      // creation fails, a save falls back to Save As.
      boolean isNotYetExist = !catalogueFile.exists();
      if (isNotYetExist) {
         try {
            catalogueFile = createCatalogueFile(catalogueFile.getParent(), currentFilename);
            editorInput.setCatalogueFile(catalogueFile);
         } catch (IOException e) {
            if (doSave) {
               return saveAsCatalogue();
            } else {
               return false;
            }
         }
      }

      // An existing file is renamed. When the target exists and the overwrite was confirmed, the
      // target is deleted first so that the rename can take its name.
      if (!isNotYetExist) {
         // Short-circuit order: the target is deleted only when overwrite was confirmed, and
         // rename runs only if that delete worked. Either failure shows an error box with the
         // current path.
         if ((renamedFileAlreadyExists && !renamedFile.delete()) || !catalogueFile.rename(currentFilename)) {
            MessageBox reportMessageBox = new MessageBox(filenameCp.getShell(), SWT.OK | SWT.ICON_ERROR);
            reportMessageBox.setText(Messages.CatalogueEditor_Toolbar_Save);
            reportMessageBox.setMessage(Messages.bind(Messages.Error_UnableToRename, catalogueFile.getPathname()));
            reportMessageBox.open();
            if (doSave) {
               return saveAsCatalogue();
            } else {
               return false;
            }
         }
      }

      // On success the title, tooltip and originFilename follow the new name, and
      // isFilenameModified is cleared before saving, so saveCatalogue does not rename again.
      setPartName(currentFilename);
      setTitleToolTip(catalogueFile.getPathname());
      originFilename = currentFilename;
      filenameTxt.setToolTipText(catalogueFile.getPathname());
      isFilenameModified = false;
      firePropertyChange(IEditorPart.PROP_DIRTY);

      if (doSave) {
         // The content is written under the new name.
         saveCatalogue();
      }
      return true;
   }

   /**
    * Saves the changes done on the <code>innerFilesList</code>.
    */
   protected boolean saveCatalogue() {
      // A pending rename runs first; if it is refused or fails, nothing is written.
      if (isFilenameModified) {
         if (!renameCatalogue(false)) {
            return false;
         }
      }

      logger.debug("Saving the current catalogue...");
      boolean hasError = false;

      // Empty sections are removed from innerFilesList before writing, so the file holds no
      // directive without entries.
      List<String> emptyDirectivesList = trimEmptySections();

      // Writable when the file is absent and its folder writable, or when it exists, is writable
      // and can be deleted. The existing file is deleted here, and the writer then creates it
      // again.
      boolean canWrite = !catalogueFile.exists() && catalogueFile.getFile().getParentFile().canWrite();
      canWrite = canWrite || catalogueFile.exists() && catalogueFile.getWritable() && catalogueFile.delete();
      hasError = !canWrite;

      // A new-file input always goes through Save As, even if writing here were possible, so a
      // location is chosen.
      boolean newFile = editorInput.isNewFile();
      if (!newFile && canWrite) {
         try {
            saveCatalogue(catalogueFile, innerFilesList);
            // Success is judged by the file existing again after the writer ran.
            hasError = !catalogueFile.getFile().exists();
         } catch (LLTException e) {
            UIUtil.setWorkspaceStatusMessage(statusLineManager, e.getLocalizedMessage(), UIUtil.MessageType.ERROR_MESSAGE);
            hasError = true;
         }
      }
      // saveAsCatalogue clears the new-file flag and calls back into this method, so its result is
      // that second save's outcome.
      if (hasError || newFile) {
         hasError = !saveAsCatalogue();
      }

      // Notify that the file attributes have changed :
      catalogueFile.resetAttributes();

      setTitleImage(IconProvider.getIconByFile(catalogueFile));

      // The editor is cleared as not dirty only when the save succeeded.
      if (!hasError) {
         isModified = false;
      }
      firePropertyChange(IEditorPart.PROP_DIRTY);

      // The table still showed the trimmed sections, so it is rebuilt and the details reloaded.
      if (!emptyDirectivesList.isEmpty()) {
         refreshInnerFilesTable();
         updateTableSelection();
      }

      return !hasError;
   }

   /**
    * Asks for a target starting in the catalogue's folder with the current name. A name lacking a
    * catalogue-type extension gets the product label, or .MXX when the label is empty: "shop" with
    * label ".M30" becomes "shop.M30". The file is created, the name fields reloaded, the new-file
    * flag cleared, and saveCatalogue writes it. False means the dialog was cancelled or that save
    * failed.
    */
   private boolean saveAsCatalogue() {
      FileDialog saveAsDialog = UIUtil.buildSaveDialog(buildFilteredFileDialog(SWT.SAVE), catalogueFile.getParent(), getCurrentFilename());
      saveAsDialog.setFilterIndex(filterIndexCatalogue);
      if (saveAsDialog.open() != null) {
         LocalFileUtils fileUtil = LocalFileUtils.INSTANCE;

         // Only the first selected name is used.
         String[] selectedFiles = saveAsDialog.getFileNames();
         StringBuilder catalogueFilename = new StringBuilder(selectedFiles[0]);
         String extension = fileUtil.getExtension(catalogueFilename.toString());
         if (extension.isEmpty() || !"catalogue".equals(FileTypeManager.getFileTypeDescriptorByExtension(extension).getType())) {
            // Either because no extension, or the type extension is not a Catalogue extension
            extension = productCodeLbl.getText();
            if (!extension.isEmpty()) {
               catalogueFilename.append(extension);
            } else {
               catalogueFilename.append(GENERIC_CATALOGUE_EXTENSION);
            }
         }
         try {
            catalogueFile = createCatalogueFile(saveAsDialog.getFilterPath(), catalogueFilename.toString());
            editorInput.setCatalogueFile(catalogueFile);
         } catch (IOException e) {
            // A creation failure is thrown as LLTException rather than returned as false.
            throw new LLTException("Unable to save the catalogue", e);
         }

         String currentFilename = catalogueFile.getName();
         setPartName(currentFilename);
         setTitleToolTip(catalogueFile.getPathname());
         originFilename = currentFilename;
         loadCatalogueFilenameFields();
         isFilenameModified = false;
         editorInput.setNewFile(false);
         return saveCatalogue();
      }
      return false;
   }

   /**
    * Writes the given inner files into the catalogue, leaving out the leading default directive.
    */
   protected void saveCatalogue(LocalFile catalogue, List<LocalFile> innerFiles) {
      // The leading-directive check reads innerFilesList; both callers pass that same list as
      // innerFiles.
      boolean hasDefaultDirectiveFirst = hasDefaultDirectiveFist();
      Object[] innerFilesArray;
      if (hasDefaultDirectiveFirst) {
         // The default section's directive is implicit in the file, so it is left out: [directive
         // /package/, a.bin, b.bin] writes only a.bin and b.bin, on a non-legacy product.
         innerFilesArray = innerFiles.subList(1, innerFiles.size()).toArray();
      } else {
         innerFilesArray = innerFiles.toArray();
      }

      logger.debug("Saving...");
      FileTypeDescriptor fileTypeDescriptor = FileTypeManager.getFileTypeDescriptorByExtension(catalogue.getExtension());
      // The writer is chosen by the target catalogue's own extension.
      fileTypeDescriptor.executeWriter(innerFilesArray, catalogue.getFile());
      hideDetails();
   }

   /**
    * @return <code>true</code> if the first inner file is the directive of the default destination.
    */
   private boolean hasDefaultDirectiveFist() {
      // False on an empty list. The default destination comes from the product label, so a /SWAP/
      // directive at index 0 counts only while a legacy code is selected.
      boolean hasDefaultDirectiveFirst = false;
      if (innerFilesList.size() > 0) {
         LocalFile firstInnerFile = innerFilesList.get(0);
         hasDefaultDirectiveFirst = firstInnerFile.getType() == AbstractFile.FileType.DIRECTIVE
               && getDefaultDestination().equals(firstInnerFile.getTerminalDestination());
      }
      return hasDefaultDirectiveFirst;
   }

   /**
    * Before saving, we remove the empty sections.
    * <p>
    * IMPORTANT : The innerFilesList is then modified.
    *
    * @return the list of empty directives
    */
   private List<String> trimEmptySections() {
      int innerFilesCount = innerFilesList.size();
      List<String> emptyDirectivesList = new ArrayList<String>();
      // The loop starts at index 1 and previousDirectiveIndex at -1, so the entry at index 0 is
      // never compared and the first section is never reported empty.
      int previousDirectiveIndex = -1;
      LocalFile previousDirectiveInnerFile = null;
      LocalFile innerFile = null;
      for (int index = 1; index < innerFilesCount; index++) {
         innerFile = innerFilesList.get(index);
         if (innerFile.getType() == AbstractFile.FileType.DIRECTIVE) {
            // Two directives in a row: directives at 3 and 4 mean the section opened at 3 has no
            // entries.
            if (previousDirectiveIndex + 1 == index) {
               // Previous directive was followed by this directive : the previous section is empty
               emptyDirectivesList.add(previousDirectiveInnerFile.getTerminalDestination());
            }
            previousDirectiveInnerFile = innerFile;
            previousDirectiveIndex = index;
         }
      }
      // A directive in last position has an empty section
      if (innerFile != null && innerFile.getType() == AbstractFile.FileType.DIRECTIVE) {
         // After the loop innerFile is the last element. A directive there has an empty section.
         // With a one-element list the loop never runs and innerFile stays null.
         emptyDirectivesList.add(innerFile.getTerminalDestination());
      }

      // For an empty section the tail is one past its directive, so tail - 1 is the directive's
      // index. Removing it lowers later tails by one: with tails {/package/:1, /import/:2} and
      // /import/ empty, its directive at 1 goes and /package/ keeps 1.
      for (int i = emptyDirectivesList.size() - 1; i >= 0; i--) {
         String emptyDirective = emptyDirectivesList.get(i);
         int sectionIndex = sectionsTailPositionMap.remove(emptyDirective) - 1;
         innerFilesList.remove(sectionIndex);
         for (String section : sectionsTailPositionMap.keySet()) {
            Integer sectionTailPosition = sectionsTailPositionMap.get(section);
            if (sectionTailPosition > sectionIndex) {
               sectionsTailPositionMap.put(section, sectionTailPosition - 1);
            }
         }
      }
      return emptyDirectivesList;
   }

   /**
    * Menu of the Export drop-down. Catalogue pack exports at once; the USB key and MLT/NFS items
    * only open the options panel, whose Export button then runs exportCataloguePack.
    */
   class ExportSwitchMenu implements IMenuCreator {

      private static final int MENU_DECLINE_CATALOGUE = 0;
      private static final int MENU_CATALOGUE_PACK = 1;
      private static final int MENU_USB_KEY = 2;
      private static final int MENU_MLT_NFS = 3;
      private static final int MENU_ARCHIVE = 4;

      private final Menu exportMenu;

      public ExportSwitchMenu(Composite parent) {
         exportMenu = new Menu(parent);

         addMenuItem(Messages.CatalogueEditor_Toolbar_ExportAsCataloguePack, MENU_CATALOGUE_PACK);
         addMenuItem(Messages.CatalogueEditor_Toolbar_ExportForUsbKey, MENU_USB_KEY);
         addMenuItem(Messages.CatalogueEditor_Toolbar_ExportForMltNfs, MENU_MLT_NFS);
      }

      private void addMenuItem(String subMenuLabel, int menuId) {
         MenuItem menuItem = new MenuItem(exportMenu, SWT.PUSH);
         menuItem.setText(subMenuLabel);
         // The id is read back by the shared selection listener to choose the action.
         menuItem.setID(menuId);
         menuItem.addSelectionListener(selectionListener);
      }

      private SelectionListener selectionListener = new SelectionAdapter() {
         @Override
         public void widgetSelected(SelectionEvent e) {
            MenuItem selectedItem = (MenuItem) e.getSource();
            switch (selectedItem.getID()) {
               case MENU_CATALOGUE_PACK:
                  // Closing the options panel first makes exportCataloguePack take its plain-pack
                  // path, since it reads usbMltNfsPanelActivated.
                  hideUsbMltNfsOptions();
                  hideDetails();
                  exportCataloguePack();
                  break;
               case MENU_USB_KEY:
                  showUsbMltNfsOptions(true);
                  break;
               case MENU_MLT_NFS:
                  showUsbMltNfsOptions(false);
                  break;
               default:
                  break;
            }
         }
      };

      @Override
      public Menu getMenu(Menu parent) {
         return exportMenu;
      }

      @Override
      public Menu getMenu(Control parent) {
         return exportMenu;
      }

      @Override
      public void dispose() {
         exportMenu.dispose();
      }

   }

   /**
    * Replaces the details and duplicates groups with the options group. It reads
    * currentTeliumRange, which updatePrefixLabel sets, to enable or lock the non-legacy options.
    */
   private void showUsbMltNfsOptions(boolean isUsbPanel) {
      usbMltNfsPanelActivated = true;
      usbPanelActivated = isUsbPanel;
      detailGrp.setVisible(false);
      duplicatesDetailGrp.setVisible(false);
      // Same 5:4 split as FILES_SASH_REPARTITION and DETAIL_SASH_REPARTITION.
      filesAndDetailSash.setWeights(new int[]{5, 4});
      usbMltOptionsGrpData.exclude = false;
      usbMltOptionsGrp.setVisible(true);
      rightPanelCp.layout(true);
      setEnableUsbOptions(isUsbPanel);
      setEnableTetraUsbMltNfsOptions(!currentTeliumRange.isTeliumLegacy());
   }

   /**
    * No-op when the panel is closed. An invalid configuration name is cleared before the panel
    * hides.
    */
   private void hideUsbMltNfsOptions() {
      if (usbMltNfsPanelActivated) {
         if (isConfigurationNameInvalid()) {
            usbMltConfigurationTxt.setText("");
         }
         usbMltNfsPanelActivated = false;
         usbPanelActivated = false;
         usbMltOptionsGrp.setVisible(false);
         usbMltOptionsGrpData.exclude = true;
         rightPanelCp.layout(true);
      }
   }

    /**
     * Switches the shared group between layouts. USB shows options 0, 1 and 3 to 7 with the IP and
     * port fields, and MLT/NFS shows only option 2. The summary option stays visible but is
     * enabled only for USB, where its check comes from the mlt-dia preference; for MLT/NFS it is
     * grayed and forced on.
     */
    private void setEnableUsbOptions(final boolean isUsbPanel) {
        if (isUsbPanel) {
            this.usbMltOptionsGrp.setText(Messages.CatalogueEditor_Form_UsbKeyOptions);
        } else {
            this.usbMltOptionsGrp.setText(Messages.CatalogueEditor_Form_MltNfsOptions);
        }
        this.usbMltFilesOption[0].setVisible(isUsbPanel);
        this.usbIpAddressTxt.setVisible(isUsbPanel);
        this.usbPortTxt.setVisible(isUsbPanel);
        this.usbMltFilesOption[1].setVisible(isUsbPanel);
        this.usbMltFilesOption[2].setVisible(!isUsbPanel);
        this.usbMltFilesOption[3].setVisible(isUsbPanel);
        this.usbMltFilesOption[4].setVisible(isUsbPanel);
        this.usbMltFilesOption[5].setVisible(isUsbPanel);
        this.usbMltFilesOption[6].setVisible(isUsbPanel);
        this.usbMltFilesOption[7].setVisible(isUsbPanel);
        this.usbMltFilesOption[8].setGrayed(!isUsbPanel);
        this.usbMltFilesOption[8].setEnabled(isUsbPanel);
        if (isUsbPanel) {
            final boolean checkValue = PREFERENCES.getBoolean("mlt-dia", true); //$NON-NLS-1$
            this.usbMltFilesOption[8].setSelection(checkValue);
        } else {
            this.usbMltFilesOption[8].setSelection(true);
        }
        // Flipping the two exclude flags and then relaying out removes the hidden rows from the
        // grid instead of leaving gaps.
        this.usbSpan4Data.exclude = isUsbPanel;
        this.mltSpan4Data.exclude = !isUsbPanel;

        for (final Button button : usbMltFilesOption) {
            button.requestLayout();
        }
        this.usbMltOptionsGrp.layout(true, true);
    }

    /**
     * Options 0 to 6 and the IP and port fields are usable only for non-legacy ranges; 7 and 8 are
     * left as they are.
     */
    private void setEnableTetraUsbMltNfsOptions(final boolean enable) {
        usbMltFilesOption[0].setEnabled(enable);
        this.usbIpAddressTxt.setEditable(enable);
        this.usbPortTxt.setEditable(enable);
        usbMltFilesOption[1].setEnabled(enable);
        usbMltFilesOption[2].setEnabled(enable);
        usbMltFilesOption[3].setEnabled(enable);
        usbMltFilesOption[4].setEnabled(enable);
        usbMltFilesOption[5].setEnabled(enable);
        usbMltFilesOption[6].setEnabled(enable);
        // The summary option's label and tooltip name MLT.DIA for non-legacy ranges and
        // LOGPROD.DIA for legacy ones, matching what the export writes.
        final String summaryFilename;
        if (enable) {
            summaryFilename = "MLT.DIA"; //$NON-NLS-1$
        } else {
            summaryFilename = "LOGPROD.DIA"; //$NON-NLS-1$
        }
        usbMltFilesOption[8].setText(Messages.bind(Messages.CatalogueEditor_Form_UsbMlt_File_ConfigurationSummary,
                summaryFilename));
        usbMltFilesOption[8].setToolTipText(summaryFilename);
    }

    /**
     * Create the export action.
     */
    private void createExportAction() {

        // Clicking the button itself, not its arrow, pops up the same menu under the product
        // label, 70 pixels to its left and one filename height down.
        this.exportAction = new Action(Messages.CatalogueEditor_Toolbar_Export, IAction.AS_DROP_DOWN_MENU) {
 
            @Override
            public void run() {
                final Menu menu = exportAction.getMenuCreator().getMenu((Control) null);
                Point point = productCodeLbl.getLocation();
                point = filenameCp.toDisplay(point);
                menu.setLocation(point.x - 70, point.y + filenameHeight);
                menu.setVisible(true);
            }
        };
        this.exportAction.setImageDescriptor(IconProvider.EXPORT);
        final ExportSwitchMenu exportSwitchMenu = new ExportSwitchMenu(filenameCp);
        this.exportAction.setMenuCreator(exportSwitchMenu);
    }

    /**
     * Export the current catalogue file as a catalogue pack, for a USB key or for MLT/NFS.
     * Each file is copied in the directory selected by the user.
     *
     * @return false if the configuration name is refused or no directory was selected
     */
    protected boolean exportCataloguePack() {

        // The method ends in one of three ways. It returns false when the configuration check
        // fails or the directory dialog is cancelled. It returns true without exporting when the
        // directory is unusable or the non-empty prompt is declined. It returns true after a full
        // export.
        logger.debug("Exporting Catalogue Pack...");

        String title;

        // A plain pack needs no checks. MLT/NFS requires a configuration name, and both panels
        // refuse a non-empty name that fails CONFIGURATION_PATTERN.
        if (!this.usbMltNfsPanelActivated) {
            title = Messages.CatalogueEditor_Toolbar_ExportAsCataloguePack;
        } else {
            final MessageBox configurationNameError = new MessageBox(filenameCp.getShell(), SWT.ICON_ERROR | SWT.OK);
            if (this.usbPanelActivated) {
                title = Messages.CatalogueEditor_Toolbar_ExportForUsbKey;
            } else {
                title = Messages.CatalogueEditor_Toolbar_ExportForMltNfs;
                if (getConfigurationName().isEmpty()) {
                    configurationNameError.setText(title);
                    configurationNameError.setMessage(Messages.CatalogueEditor_Error_UsbMlt_ConfigurationNameMandatory);
                    configurationNameError.open();
                    this.usbMltConfigurationTxt.setFocus();
                    return false;
                }
            }
            if (isConfigurationNameInvalid()) {
                configurationNameError.setText(title);
                configurationNameError.setMessage(Messages.CatalogueEditor_Error_UsbMlt_InvalidConfigurationName);
                configurationNameError.open();
                this.usbMltConfigurationTxt.setFocus();
                return false;
            }
        }

        final StringBuilder usbDir = new StringBuilder();
        // Legacy or not is decided by the product code currently in the label, not by the saved
        // file's extension.
        final boolean isLegacyExport = getTeliumProduct(this.productCodeLbl.getText()).getRange().isTeliumLegacy();

        // Choose a directory
        final DirectoryDialog destinationDialog = new DirectoryDialog(this.filenameCp.getShell());
        destinationDialog.setFilterPath(this.catalogueFile.getFile().getParent());
        destinationDialog.setText(title);
        String message;
        if (!this.usbMltNfsPanelActivated) {
            message = Messages.CatalogueEditor_CataloguePack_ChooseADestination;
        } else {
            if (this.usbPanelActivated) {
                // USB packs go under TELIUM or TELIUM3 and then the configuration folder. A
                // non-legacy USB export with configuration SHOP targets the chosen folder, then
                // TELIUM3, then SHOP. MLT/NFS omits the root folder.
                if (isLegacyExport) {
                    usbDir.append("TELIUM").append(LocalFileUtils.INSTANCE.getDirSeparator()); //$NON-NLS-1$
                } else {
                    usbDir.append("TELIUM3").append(LocalFileUtils.INSTANCE.getDirSeparator()); //$NON-NLS-1$
                }
            }
            final String configuration = getConfigurationName();
            if (!configuration.isEmpty()) {
                usbDir.append(LocalFileUtils.INSTANCE.appendDirSeparatorIfNeeded(configuration));
            }
            message = Messages.bind(Messages.CatalogueEditor_CataloguePack_ChooseAnUsbDestination, usbDir.toString()
                    .concat(" "));
        }
        destinationDialog.setMessage(message);
        final String selectedDirectoryPath = destinationDialog.open();
        if (selectedDirectoryPath != null) {
            File catalogueDirectoryFile = new File(selectedDirectoryPath);
            // usbDir is empty for a plain pack, so the catalogue folder is the chosen one itself.
            catalogueDirectoryFile = new File(catalogueDirectoryFile, usbDir.toString());
            catalogueDirectoryFile.mkdirs();
            if (catalogueDirectoryFile.exists() && catalogueDirectoryFile.isDirectory() && catalogueDirectoryFile.canWrite()) {

                // A non-empty target folder needs an explicit OK to continue.
                boolean doit = catalogueDirectoryFile.list().length == 0;
                if (!doit) {
                    final MessageBox continueQuestion = new MessageBox(this.filenameCp.getShell(), SWT.ICON_QUESTION
                            | SWT.OK | SWT.CANCEL);
                    continueQuestion.setText(title);
                    continueQuestion.setMessage(Messages.CatalogueEditor_CataloguePack_DirectoryNotEmpty);
                    doit = continueQuestion.open() == SWT.OK;
                }
                if (doit) {
                    LocalFile newCatalogue = null;
                    // MLT/NFS writes no catalogue, so newCatalogue stays null there. USB and plain
                    // packs create it in the target folder under the current name.
                    if (this.usbPanelActivated || !this.usbMltNfsPanelActivated) {
                        try {
                            newCatalogue =
                                    createCatalogueFile(catalogueDirectoryFile.getAbsolutePath(),
                                            getCurrentFilename());
                        } catch (final IOException e) {
                            throw new LLTException("Unable to export the catalogue", e);
                        }
                    }
                    FileBrowser.getLocalInstance().displayInBalloon("Please wait.", //$NON-NLS-1$
                            "Export in progress...", false); //$NON-NLS-1$

                    String parentDirectoryOfCopy = null;
                    // With the USB copy option, nested catalogues are also copied as files into
                    // the pack folder while they are expanded.
                    if (this.usbPanelActivated && this.usbMltFilesOption[7].getSelection()) {
                        parentDirectoryOfCopy = catalogueDirectoryFile.getAbsolutePath();
                    }

                    // Backup some members because they are altered to fill the new catalogue file
                    final List<LocalFile> backupInnerFilesList = new ArrayList<LocalFile>(this.innerFilesList);
                    // The list, the tail map and the dirty flag are copied and restored after the
                    // export. Expansion and the copy loop below rewrite this.innerFilesList in
                    // place, and expansion marks the editor modified.
                    final Map<String, Integer> backupSectionsTailPositionMap =
                            new HashMap<String, Integer>(this.sectionsTailPositionMap);
                    final List<LocalFile> missingInnerFilesList = new ArrayList<LocalFile>();
                    final boolean backupModified = this.isModified;

                    // Call expandSelectedContainers to alter the current inner files list
                    this.innerFilesTable.getTable().selectAll();
                    // Selects every row and expands repeatedly. Each pass replaces selected
                    // containers with their entries and selects what it inserted, so nested
                    // containers open on the next pass, until a pass inserts nothing.
                    while (expandSelectedContainers(parentDirectoryOfCopy) > 0) {
                        // Do nothing
                    }
                    this.innerFilesTable.getTable().deselectAll();

                    // A summary is built only for USB or MLT/NFS with option 8 checked. The
                    // non-legacy summary starts from the MLT.DIA template.
                    final boolean buildSummaryFile = this.usbMltNfsPanelActivated && this.usbMltFilesOption[8].getSelection();
                    String esspFilename = ""; //$NON-NLS-1$

                    final StringBuilder summaryFileContent = new StringBuilder();
                    if (buildSummaryFile && !isLegacyExport) {
                        summaryFileContent.append(getFileContent("MLT.DIA")); //$NON-NLS-1$
                    }

                    // Copy each file into the selected directory
                    int start = 0;
                    // The implicit default directive is skipped.
                    if (hasDefaultDirectiveFist()) {
                        start++;
                    }
                    final LocalFileUtils fileUtils = LocalFileUtils.INSTANCE;
                    final StringBuilder catalogueFilepath =
                            new StringBuilder(catalogueDirectoryFile.getAbsolutePath()).append(fileUtils
                                    .getDirSeparator());
                    for (int index = start; index < this.innerFilesList.size(); index++) {
                        final LocalFile innerFile = this.innerFilesList.get(index);
                        // Comments are skipped. An entry whose file no longer exists is recorded
                        // as missing and left unchanged in the list.
                        if (!innerFile.isCommentOnly()) {
                            if (innerFile.exists()) {
                                // Create a new LocalFile for the copy so that the original one stays unchanged
                                final LocalFile innerFileModified = FileProvider.createLocalFile(innerFile.getFile());
                                innerFileModified.setComment(innerFile.getComment());
                                innerFileModified.setTerminalDestination(innerFile.getTerminalDestination());

                                final StringBuilder newFilepath = new StringBuilder(catalogueFilepath);
                                // For USB or MLT/NFS, /import/ entries go into HOST/ under the
                                // pack; everything else sits at the pack root.
                                if (this.usbMltNfsPanelActivated
                                        && "/import/".equals(innerFileModified.getTerminalDestination())) { //$NON-NLS-1$
                                    newFilepath.append("HOST/"); //$NON-NLS-1$
                                    // Create HOST directory if necessary
                                    final File destinationDir = new File(newFilepath.toString());
                                    if (!destinationDir.exists()) {
                                        destinationDir.mkdirs();
                                    }
                                }
                                newFilepath.append(innerFileModified.getName());
                                fileUtils.copyFile(innerFileModified.getPathname(), newFilepath.toString(), false);
                                innerFileModified.resetAttributes(); // To force the recomputation of the filename
                                innerFileModified.getName();
                                // The copy now points at the file inside the pack, relative to the
                                // new catalogue, which is null for MLT/NFS.
                                innerFileModified.setPathname(newFilepath.toString());
                                innerFileModified.setParentFile(newCatalogue);
                                innerFileModified.setFromRelativePath(true);

                                // Save the new LocalFile in place of the old one in the list
                                this.innerFilesList.set(index, innerFileModified);

                                // Legacy summary lines end with ";0000" and CRLF, non-legacy ones
                                // with a newline. The last non-legacy entry with extension P3T
                                // becomes esspFilename: a.P3T then b.P3T leaves b.P3T.
                                if (buildSummaryFile) {
                                    final String filename = innerFileModified.getName();
                                    summaryFileContent.append(filename);
                                    if (isLegacyExport) {
                                        summaryFileContent.append(";0000"); //$NON-NLS-1$
                                        summaryFileContent.append("\r\n"); //$NON-NLS-1$
                                    } else {
                                        summaryFileContent.append('\n');
                                    }
                                    if (!isLegacyExport && "P3T".equals(innerFileModified.getExtension())) { //$NON-NLS-1$
                                        esspFilename = filename;
                                    }
                                }
                            } else {
                                missingInnerFilesList.add(innerFile);
                            }
                        }
                    }

                    final File hostDirectory = new File(catalogueDirectoryFile, "HOST/"); //$NON-NLS-1$

                    // Export the configuration summary file
                    if (buildSummaryFile) {

                        // Legacy summaries end with the configuration's .BIN line. Non-legacy ones
                        // get *essp* replaced, with an empty string when no P3T file was exported.
                        if (isLegacyExport) {
                            summaryFileContent.append(getConfigurationName()).append(".BIN") //$NON-NLS-1$
                                    .append(";0000"); //$NON-NLS-1$
                            summaryFileContent.append("\r\n"); //$NON-NLS-1$
                        }

                        String summaryFileContentStr = summaryFileContent.toString();
                        if (!isLegacyExport) {
                            summaryFileContentStr =
                                    summaryFileContentStr.replaceAll("\\*essp\\*", esspFilename); //$NON-NLS-1$
                        }

                        final File summaryFile;
                        final String terminalDestination;
                        // Legacy summary at the pack root with destination /SWAP/; non-legacy one
                        // in HOST/ with destination /import/.
                        if (isLegacyExport) {
                            summaryFile = new File(catalogueDirectoryFile, "LOGPROD.DIA"); //$NON-NLS-1$
                            terminalDestination = "/SWAP/"; //$NON-NLS-1$
                        } else {
                            hostDirectory.mkdirs();
                            summaryFile = new File(hostDirectory, "MLT.DIA"); //$NON-NLS-1$
                            terminalDestination = "/import/"; //$NON-NLS-1$
                        }
                        LocalFileUtils.INSTANCE.setBinaryFileContent(summaryFile.getAbsolutePath(),
                                summaryFileContentStr.getBytes());

                        // Add the configuration summary inner file at the tail of its destination section
                        final Integer addPosition = getSectionTailPosition(terminalDestination);
                        final LocalFile summaryLocalFile = FileProvider.createLocalFile(summaryFile);
                        summaryLocalFile.setFromRelativePath(true);
                        summaryLocalFile.setTerminalDestination(terminalDestination);
                        // Set before addCommentAtPosition so the comment, which has no destination
                        // of its own, takes this section.
                        this.lastUsedDestinationSection = terminalDestination;
                        addInnerFileAtPosition(summaryLocalFile, addPosition);
                        addCommentAtPosition("Configuration summary", addPosition); //$NON-NLS-1$
                    }

                    // Save the new catalogue file with a comment giving its origin
                    if (this.usbPanelActivated || !this.usbMltNfsPanelActivated) {
                        // Only USB and plain packs write a catalogue. The origin comment is
                        // inserted at index 1, then the whole list is written.
                        final StringBuilder cataloguePackComment = new StringBuilder();
                        cataloguePackComment.append("= Catalogue Pack from "); //$NON-NLS-1$
                        cataloguePackComment.append(newCatalogue.getPathname());
                        if (backupModified) {
                            cataloguePackComment.append(" (modified)"); //$NON-NLS-1$
                        }
                        addCommentAtPosition(cataloguePackComment.toString(), 1);
                        saveCatalogue(newCatalogue, this.innerFilesList);
                    }

                    // Create the additional files for USB key or MLT/NFS
                    if (this.usbMltNfsPanelActivated && !isLegacyExport) {
                        // Option files are made only for non-legacy exports. USB writes
                        // TRACES_IP.TXT and DEBUG.INI into HOST/ from templates, empty marker
                        // files into the pack, and console into the chosen folder itself; MLT/NFS
                        // writes only update.
                        try {
                            if (!this.currentTeliumRange.isTeliumLegacy()) {
                                if (this.usbPanelActivated) {
                                    if (this.usbMltFilesOption[0].getSelection()) {
                                        hostDirectory.mkdirs();
                                        final String fileContent = getFileContent("TRACES_IP.TXT"); //$NON-NLS-1$
                                        final File file = new File(hostDirectory, "TRACES_IP.TXT"); //$NON-NLS-1$
                                        LocalFileUtils.INSTANCE.setBinaryFileContent(file.getAbsolutePath(), fileContent
                                                .getBytes());
                                    }
                                    if (this.usbMltFilesOption[1].getSelection()) {
                                        hostDirectory.mkdirs();
                                        final String fileContent = getFileContent("DEBUG.INI"); //$NON-NLS-1$
                                        final File file = new File(hostDirectory, "DEBUG.INI"); //$NON-NLS-1$
                                        LocalFileUtils.INSTANCE.setBinaryFileContent(file.getAbsolutePath(), fileContent
                                                .getBytes());
                                    }
                                    if (this.usbMltFilesOption[3].getSelection()) {
                                        // createNewFile leaves an already existing file untouched.
                                        new File(catalogueDirectoryFile, "auto-reset").createNewFile(); //$NON-NLS-1$
                                    }
                                    if (this.usbMltFilesOption[4].getSelection()) {
                                        new File(catalogueDirectoryFile, "auto-persistent").createNewFile(); //$NON-NLS-1$
                                    }
                                    if (this.usbMltFilesOption[5].getSelection()) {
                                        new File(catalogueDirectoryFile, "auto-prod").createNewFile(); //$NON-NLS-1$
                                    }
                                    if (this.usbMltFilesOption[6].getSelection()) {
                                        new File(selectedDirectoryPath, "console").createNewFile(); //$NON-NLS-1$
                                    }
                                } else {
                                    if (this.usbMltFilesOption[2].getSelection()) {
                                        new File(catalogueDirectoryFile, "update").createNewFile(); //$NON-NLS-1$
                                    }
                                }
                            }
                        } catch (final IOException e) {
                            throw new LLTException("Unable to create files for USB key", e); //$NON-NLS-1$
                        }
                    }

                    // Export is finished, restore the original list of inner files
                    this.innerFilesList = backupInnerFilesList;
                    // The references are swapped back, so the exported list with its pack copies
                    // is dropped and the table shows the original again.
                    this.sectionsTailPositionMap = backupSectionsTailPositionMap;

                    // Restore the dirty state as it was before the export
                    this.isModified = backupModified;
                    // Restores the dirty state that expansion had set.
                    firePropertyChange(PROP_DIRTY);

                    refreshInnerFilesTable();
                    updateTableSelection();

                    // Create the report message to indicate if all files has been correctly exported or does not exist
                    final StringBuilder reportMessage = new StringBuilder();

                    String messagePrefix;
                    if (!this.usbMltNfsPanelActivated) {
                        messagePrefix = Messages.CatalogueEditor_CataloguePack_ReportCataloguePack_Prefix;
                    } else {
                        if (this.usbPanelActivated) {
                            messagePrefix = Messages.CatalogueEditor_CataloguePack_ReportUsbKey_Prefix;
                        } else {
                            messagePrefix = Messages.CatalogueEditor_CataloguePack_ReportMltNfs_Prefix;
                        }
                    }
                    int dialogButtons;
                    final String exportPath;

                    // MLT/NFS reports the chosen folder with only an OK button. USB and plain
                    // packs report the new catalogue and ask Yes or No to open it.
                    if (!this.usbPanelActivated && this.usbMltNfsPanelActivated) {
                        dialogButtons = SWT.OK;
                        exportPath = selectedDirectoryPath;
                    } else {
                        dialogButtons = SWT.YES | SWT.NO;
                        exportPath = newCatalogue.getPathname();
                    }

                    MessageBox reportMessageBox;
                    if (missingInnerFilesList.isEmpty()) {
                        reportMessageBox = new MessageBox(this.filenameCp.getShell(), dialogButtons | SWT.ICON_INFORMATION);
                        reportMessage.append(Messages.bind(Messages.CatalogueEditor_CataloguePack_ReportSuccess,
                                messagePrefix, exportPath));
                    } else {
                        reportMessageBox = new MessageBox(this.filenameCp.getShell(), dialogButtons | SWT.ICON_WARNING);
                        reportMessage.append(Messages.bind(Messages.CatalogueEditor_CataloguePack_ReportMissing, messagePrefix,
                                exportPath));

                        // Print only from the 1st to the 20st missing file to not overload the message box
                        int i;
                        final int size = missingInnerFilesList.size();
                        // At most 20 paths are listed. With more, i stops at 20 below size and the
                        // ellipsis line is added: 25 missing gives 20 paths and "- ...".
                        for (i = 0; (i < size) && (i < 20); i++) {
                            final LocalFile missingFile = missingInnerFilesList.get(i);
                            reportMessage.append("\r\n").append("- ").append(missingFile.getPathname()); //$NON-NLS-1$ //$NON-NLS-2$
                        }
                        if (i < size) {
                            reportMessage.append("\r\n").append("- ..."); //$NON-NLS-1$ //$NON-NLS-2$
                        }
                    }

                    if (this.usbPanelActivated || !this.usbMltNfsPanelActivated) {
                        reportMessage.append(Messages.bind(Messages.CatalogueEditor_CataloguePack_ReportOpenCataloguePack,
                                messagePrefix));
                    }

                    reportMessageBox.setText(title);
                    reportMessageBox.setMessage(reportMessage.toString());

                    // Only Yes opens the new catalogue. The MLT/NFS box has no Yes button, so it
                    // never opens one.
                    if (reportMessageBox.open() == SWT.YES) {
                        openCatalogueEditor(newCatalogue);
                    }
                    return true;
                }
            }
            return true;
        }
        // Reached only when the directory dialog was cancelled.
        return false;
    }

    /**
     * Loads a template from "ressources/" through this class's loader, decoded with the platform
     * default charset. TRACES_IP.TXT gets *ip_address* and *port* from the fields. MLT.DIA gets
     * *name*, plus *date* as yyyyMMdd and *time* as HHmmss from one timestamp. A missing resource
     * or read error throws LLTException.
     */
    private String getFileContent(final String filename) {
        final StringBuilder filepath = new StringBuilder();
        filepath.append("ressources/").append(filename); //$NON-NLS-1$
        final URL fileUrl = CatalogueEditor.class.getClassLoader().getResource(filepath.toString());
        if (fileUrl == null) {
            throw new LLTException(new StringBuilder("The ").append(filename).append(" file was not found.").toString()); //$NON-NLS-1$ //$NON-NLS-2$
        }

        String contentStr = null;
        try {
            final byte[] content = LocalFileUtils.INSTANCE.getBinaryFileContent(fileUrl.openStream(), null);
            contentStr = new String(content);

            if ("TRACES_IP.TXT".equals(filename)) { //$NON-NLS-1$
                final String ipAddress = usbIpAddressTxt.getText();
                contentStr = contentStr.replaceAll("\\*ip_address\\*", ipAddress); //$NON-NLS-1$
                final String port = usbPortTxt.getText();
                contentStr = contentStr.replaceAll("\\*port\\*", port); //$NON-NLS-1$
            } else if ("MLT.DIA".equals(filename)) { //$NON-NLS-1$
                final String configurationName = getConfigurationName();
                contentStr = contentStr.replaceAll("\\*name\\*", configurationName); //$NON-NLS-1$

                final Date now = new Date();
                final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd"); //$NON-NLS-1$
                final String date = dateFormat.format(now);
                contentStr = contentStr.replaceAll("\\*date\\*", date); //$NON-NLS-1$

                final SimpleDateFormat timeFormat = new SimpleDateFormat("HHmmss"); //$NON-NLS-1$
                final String time = timeFormat.format(now);
                contentStr = contentStr.replaceAll("\\*time\\*", time); //$NON-NLS-1$
            }
        } catch (final IOException e) {
            throw new LLTException(new StringBuilder("Unable to open ").append(filename).toString(), e);
        }
        return contentStr;
    }

    /**
     * Trimmed, so a name made only of spaces counts as empty.
     */
    private String getConfigurationName() {
        return this.usbMltConfigurationTxt.getText().trim();
    }

    /**
     * createNewFile returns false and keeps an existing file, so this also wraps an already
     * existing file. Only I/O errors propagate.
     */
    private LocalFile createCatalogueFile(final String parentDirectory, final String catalogueFilename)
            throws IOException {
        final File newCatalogueFile = new File(parentDirectory, catalogueFilename);
        newCatalogueFile.createNewFile();
        final LocalFile newCatalogue = FileProvider.createLocalFile(newCatalogueFile);
        return newCatalogue;
    }

	/**
	 * Relabels the details group for one or several rows. Texts are rewritten whenever the new
	 * state is multiple, so the count stays current, or when the state changed. Path and comment
	 * fields show only for one row; remove and the path label are shown again because loadDetails
	 * hides them for a directive.
	 */
	private void setMultiSelectionVisibility(int selectionSize) {
		boolean newMultiSelectionState = selectionSize > 1;
		this.removeBtn.setVisible(true);
		this.filePathLbl.setVisible(true);
		// if newSelection refers to a new Multi Selection State or the Multi Selection State has changed
		if ( (newMultiSelectionState || this.isMultiSelection != newMultiSelectionState ) ) {
			this.isMultiSelection = newMultiSelectionState;
			if ( this.isMultiSelection ) {
				this.detailGrp.setText(Messages.CatalogueEditor_Form_ItemsDetails);
				this.removeBtn.setText(Messages.CatalogueEditor_Form_RemoveItems);
				this.filePathLbl.setText(Messages.bind(Messages.CatalogueEditor_Form_SelectedItems, Integer.valueOf(selectionSize)));
			}
			else {
				this.detailGrp.setText(Messages.CatalogueEditor_Form_ItemDetails);
				this.removeBtn.setText(Messages.CatalogueEditor_Form_RemoveItem);
				this.filePathLbl.setText(Messages.CatalogueEditor_Form_FilePath);
			}
			this.removeBtn.pack();
		}
		
		this.filePathTxt.setVisible(!this.isMultiSelection);
		this.filePathBtn.setVisible(!this.isMultiSelection);
		this.commentLbl.setVisible(!this.isMultiSelection);
		this.commentTxt.setVisible(!this.isMultiSelection);
	
	}

	/**
	 * Creates the table and fills innerFilesList from the catalogue's listing. The list always
	 * holds at least the default directive, so the last-entry index set here is never negative.
	 */
	@SuppressWarnings("boxing")
	private void loadInnerFiles() {
		this.innerFilesTable = new TableViewer(filesCp, SWT.FULL_SELECTION | SWT.BORDER | SWT.MULTI);
		GridData sectionTvData = new GridData(SWT.FILL, SWT.FILL, true, true, 3, 1);
		this.innerFilesTable.getTable().setLayoutData(sectionTvData);
		
		this.innerFilesTable.setContentProvider(this.contentProvider);
	    this.innerFilesTable.setLabelProvider(this.labelProvider);
		
		// set filters
	    this.innerFilesTable.setFilters(new ViewerFilter[] { this.innerFilesFilter });
		
		LocalFile[] innerFiles = (LocalFile[]) this.catalogueFile.listFiles();
		// initial catalogue load
		buildInnerFilesMap(Arrays.copyOf(innerFiles, innerFiles.length, LocalFile[].class));
		// refresh user interface
		refreshInnerFilesTable();
		// select the last item 
		this.selectedIndexInDetails = this.innerFilesList.size()-1;
		this.selectedFileInDetails = this.innerFilesList.get(selectedIndexInDetails);
	}

	/**
	 * Setting the list as input again makes the viewer rebuild its rows, then
	 * selectedIndexInDetails is reselected, so callers update that index first.
	 */
	private void refreshInnerFilesTable() {
		this.innerFilesTable.setInput(innerFilesList);	
		this.innerFilesTable.getTable().setSelection(this.selectedIndexInDetails);
	}

	/**
	 * Default section from the product label: /SWAP/ for a legacy range, /package/ otherwise.
	 */
	private String getDefaultDestination() {
		ProductCodeUtils.TeliumProduct teliumProduct = this.getTeliumProduct(this.productCodeLbl.getText());
		
		String defaultDestination;
		if ( teliumProduct.getRange().isTeliumLegacy() ) {
			// Telium Legacy case
			defaultDestination = "/SWAP/"; //$NON-NLS-1$
		}
		else {
			// other products
			defaultDestination = "/package/"; //$NON-NLS-1$
		}
		return defaultDestination;
	}

	/**
	 * The label with every dot removed is the product code: ".M30" gives "M30".
	 */
	private ProductCodeUtils.TeliumProduct getTeliumProduct(String catalogueExtension) {
		String productCode = catalogueExtension.replace(".", ""); //$NON-NLS-1$ //$NON-NLS-2$
		ProductCodeUtils.TeliumProduct teliumProduct = ProductCodeUtils.getProductFromCode(productCode);
		return teliumProduct;
	}

	/**
	 * First use creates the list and map and opens the default section, putting its directive at
	 * index 0. Each entry gets a destination, inheriting the last one seen when it has none. Files
	 * go to their section's tail, so a section listed twice is merged into its first occurrence.
	 * Directives are not inserted; they only ensure the section exists, and getSectionTailPosition
	 * builds a fresh directive entry when it is new. A reference to this catalogue itself is kept
	 * but marked as an error.
	 */
	private void buildInnerFilesMap(LocalFile[] allInnerFiles) {
		if ( this.innerFilesList == null ) {
			this.innerFilesList = new ArrayList<>();
			this.sectionsTailPositionMap = new HashMap<>();
			
			this.getSectionTailPosition( this.getDefaultDestination() );
		}
		
		for ( LocalFile localInnerFile : allInnerFiles ) {
			String fileDestination = this.getFileDestination(localInnerFile);
			
			localInnerFile.setTerminalDestination(fileDestination);
			if ( !this.isRecursiveCatalogue(localInnerFile) ) {
				if ( localInnerFile.getType() != AbstractFile.FileType.DIRECTIVE ) {
					this.addInnerFileInSection(localInnerFile, fileDestination);
				}
				else {
					this.getSectionTailPosition(fileDestination);
				}
			}
			else {
				this.addInnerFileErrorRecusive(localInnerFile, this.getSectionTailPosition(fileDestination));
			}
		}
	}

	/**
	 * Keeps a self-referencing entry visible but marked. It reports the error, appends " !" to the
	 * path, sets the child count to 0 so neither expansion nor the duplicate scan descends into
	 * it, and puts the error before any comment. Then it inserts the entry and marks the catalogue
	 * modified.
	 */
	private void addInnerFileErrorRecusive(LocalFile localInnerFile, int positionToAdd) {
		String errorMessage = Messages.bind(Messages.CatalogueEditor_Error_RecursiveFileReference, localInnerFile.getName());
		UIUtil.setWorkspaceStatusMessage(this.statusLineManager, errorMessage, UIUtil.MessageType.ERROR_MESSAGE);
		
		StringBuilder filepathInError = new StringBuilder();
		filepathInError.append(localInnerFile.getPathname()).append(" !"); //$NON-NLS-1$
		
		// mark the entry as being in error
		localInnerFile.setChildCount(0); 
		localInnerFile.setPathname(filepathInError.toString());
		
		StringBuilder newComment =new StringBuilder();				
		newComment.append(errorMessage);
		if ( localInnerFile.hasComment() ) {
			newComment.append(" ").append(localInnerFile.getComment()); //$NON-NLS-1$
		}
		localInnerFile.setComment(newComment.toString());
		
		this.addInnerFileAtPosition(localInnerFile, positionToAdd);
		this.setModifiedCatalogue();
	}

	/**
	 * Returns the entry's own destination and remembers it as the last used section. For an entry
	 * without one, it returns that last section, or the default on first use. The entry itself is
	 * not changed, and call order matters: comments inherit the section of whatever was looked up
	 * before them.
	 */
	private String getFileDestination(LocalFile localInnerFile) {
		String destination = localInnerFile.getTerminalDestination();
		
		// force the destination when null
		if ( destination == null ) {
				if ( this.lastUsedDestinationSection == null ) {
					destination = this.getDefaultDestination();
					this.lastUsedDestinationSection = destination;
				}
				else {
					destination = this.lastUsedDestinationSection; 
				}
		}
		else {
			this.lastUsedDestinationSection = destination;
		}
		return destination;
	}

	/**
	 * A section's tail is the index just after its last entry, where new entries go. A section not
	 * yet in the map is created by appending a directive entry at the end of the list: with 5
	 * entries, a new /import/ puts its directive at 5 and its tail at 6. A stored tail beyond the
	 * end is clamped to the size and saved.
	 */
	private Integer getSectionTailPosition(String destination) {
		Integer tailPosition = this.sectionsTailPositionMap.get(destination);
		// create a new directive section
		if ( tailPosition == null ) {
			// create with Directive
			String destinationStr = this.getCommentDirectiveFromDestination(destination);
			AbstractFile newSectionInnerFile = FileProvider.createInnerFile(
					null, destinationStr, this.catalogueFile, FileProvider.FileBrowserType.TYPE_LOCAL, null);
			this.innerFilesList.add( (LocalFile) newSectionInnerFile );
			// update position in the Map
			tailPosition = this.innerFilesList.size();
			this.sectionsTailPositionMap.put(destination, tailPosition);
		}
		// the position has overtaken the end of the list
		if ( tailPosition > this.innerFilesList.size() ) {
			// add to the end of list
			tailPosition = this.innerFilesList.size();
			this.sectionsTailPositionMap.put(destination, tailPosition);
		}
		return tailPosition;
	}

	/**
	 * Strips leading and trailing slashes or backslashes and prefixes "-e": "/import/" gives
	 * "-eimport", and "/a/b/" gives "-ea/b".
	 */
	private String getCommentDirectiveFromDestination(String destination) {
    	// trim leading and trailing \ or /
    	String destinationDirective = destination.replaceAll("^(\\\\|/)+", "").replaceAll("(\\\\|/)+$", "");   	//$NON-NLS-1$ //$NON-NLS-2$
    	String destinationStr = "-e".concat(destinationDirective); //$NON-NLS-1$
    	return destinationStr;
	}

	/**
	 * Appends at the section's tail, creating the section if needed, and returns the index used.
	 */
	private Integer addInnerFileInSection(LocalFile innerFileToAdd, String destination) {
		Integer addPosition = this.getSectionTailPosition(destination);
		this.addInnerFileAtPosition(innerFileToAdd, addPosition);
		return addPosition;
	}

	/**
	 * Inserting at p raises every tail at or after p, including a tail equal to p, so the section
	 * the entry joined grows. Tails {/package/:3, /import/:5} with an insert at 3 become {4, 6}.
	 */
	private void addInnerFileAtPosition(LocalFile innerFileToAdd, Integer addPosition) {
		this.innerFilesList.add( addPosition, innerFileToAdd );
		
		// update tail positions
		for ( String section : this.sectionsTailPositionMap.keySet() ) {
			Integer sectionTailPosition = this.sectionsTailPositionMap.get(section);
			if ( sectionTailPosition >= addPosition ) {
				sectionTailPosition++;
				this.sectionsTailPositionMap.put(section, sectionTailPosition);
			}
		}
	}

	/**
	 * Returns null when the entry may be added. A null entry is an error, comments always pass, a
	 * missing file or a directory is a warning, and this catalogue itself is an error. With
	 * logInStatusBar the message is also shown in the status bar.
	 */
	private DisplayableLogMessage checkInnerFileAllowed(LocalFile innerFile, boolean logInStatusBar) {
		DisplayableLogMessage logMessage = null;
		
		// innerfile cannot be null
		if (innerFile == null) {
			String errorMessage = Messages.bind(Messages.CatalogueEditor_Error_InvalidFileReference, "");
			logMessage = new DisplayableLogMessage(errorMessage, UIUtil.MessageType.ERROR_MESSAGE);
		}
		// comment only entries are not checked
		else if ( innerFile.isCommentOnly() ) {
			// Nothing to do
		}
		// innerFile must exist 
		else if (!innerFile.exists() || innerFile.isDirectory()) {
			String errorMessage = Messages.bind(Messages.CatalogueEditor_Error_InvalidFileReference, innerFile.getName());
			logMessage = new DisplayableLogMessage(errorMessage, UIUtil.MessageType.WARN_MESSAGE);
		}
		// innerFile cannot be recursive
		else if ( this.isRecursiveCatalogue(innerFile) ) {
			String errorMessage = Messages.bind(Messages.CatalogueEditor_Error_RecursiveFileReference, innerFile.getName());
			logMessage = new DisplayableLogMessage(errorMessage, UIUtil.MessageType.ERROR_MESSAGE);
		}
		
		if ( logInStatusBar && logMessage != null ) {
			UIUtil.setWorkspaceStatusMessage(this.statusLineManager, logMessage.getLogMessage(), logMessage.getMessageType());
		}
		return logMessage;
	}

	/**
	 * Directives are never removed here, so every section keeps its header; the method returns
	 * false and changes nothing for them. Removing index i lowers every tail at or after i: tails
	 * {3, 6} with index 4 removed become {3, 5}.
	 */
	private boolean removeInnerFileInSection(int indexToRemove) {
		if ( !this.innerFilesList.isEmpty() && this.innerFilesList.get(indexToRemove).getType() != AbstractFile.FileType.DIRECTIVE ) {
			this.innerFilesList.remove(indexToRemove);
			
			// update tail positions
			for ( String section : this.sectionsTailPositionMap.keySet() ) {
				Integer sectionTailPosition = this.sectionsTailPositionMap.get(section);
				if ( sectionTailPosition >= indexToRemove ) {
					sectionTailPosition--;
					this.sectionsTailPositionMap.put(section, sectionTailPosition);
				}
			}
			
			this.setModifiedCatalogue();
			return true;
		}
		return false;
	}

	/**
	 * Tails are not touched, so the replacement is counted in the same section as the entry it
	 * replaces.
	 */
	private void replaceInnerFileInSection(int indexToReplace, LocalFile innerFile ) {
		this.innerFilesList.set(indexToReplace, innerFile);
		this.setModifiedCatalogue();
	}

	/**
	 * Wires every interaction once the widgets exist: filename and product code editing, table
	 * keys and double-click, drag and drop, add buttons, option checks, duplicates controls, tabs,
	 * export and detail fields. Handlers go through the model helpers, which keep innerFilesList
	 * and the tail map in step, and then refresh the table.
	 */
	private void addFormListeners() {

		// Toggle the automatic prefix
		automaticPrefixBtn.addMouseListener(new MouseListener() {
			@Override
			public void mouseUp(MouseEvent e) {
				// Toggling relabels the prefix, may strip a matching prefix from the typed name,
				// and recomputes the filename state.
				automaticPrefixActivated = !automaticPrefixActivated;
				updatePrefixLabel();
				checkModifiedFilename();
			}

			@Override
			public void mouseDown(MouseEvent e) {
				// Nothing to do here
			}

			@Override
			public void mouseDoubleClick(MouseEvent e) {
				// Nothing to do here
			}
		});
		// Every change to the name text recomputes the modified and valid state.
		filenameTxt.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				checkModifiedFilename();
			}
		});

		// Product code selection
		MouseListener productCodeSelection;
		productCodeSelection = new MouseListener() {
			@Override
			public void mouseUp(MouseEvent e) {
				// Define proposal window dimension and position
				Point location = filenameCp.toDisplay(productCodeBtn.getLocation());
				Point sizeBtn = productCodeBtn.getSize();
				// The popup is 246 pixels wide, its right edge 2 pixels past the arrow's right
				// edge and its top just below the arrow; its height matches the inner files table.
				int width = 246, left = location.x + sizeBtn.x - width + 2, top = location.y + sizeBtn.y;

				productCodePopup.setSize(new Point(width, innerFilesTable.getTable().getSize().y));
				Point point = new Point(left, top);
				productCodePopup.show(point);

				// Define product code selection
				int selection = -1;
				// Preselects the first product whose third column ends with the current label,
				// such as ".M30". With no match the index stays -1 and no row is selected.
				for (int i = 0; i < productCodeTable.getTable().getItems().length && selection < 0; i++) {
					TableItem tableItem = productCodeTable.getTable().getItems()[i];
					if (tableItem.getText(2).endsWith(productCodeLbl.getText())) {
						selection = i;
					}
				}
				productCodeTable.getTable().setSelection(selection);
			} // mouseUp

			@Override
			public void mouseDown(MouseEvent e) {
				// Not used here
			}

			@Override
			public void mouseDoubleClick(MouseEvent e) {
				// Not used here
			}
		};
		// Clicking the extension label opens the same popup.
		productCodeBtn.addMouseListener(productCodeSelection);
		productCodeLbl.addMouseListener(productCodeSelection);

		// Selection by keys or click updates the label at once; the mouse-up listener below also
		// hides the popup.
		productCodeTable.getTable().addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				ProductCodeUtils.TeliumProduct product = (ProductCodeUtils.TeliumProduct) e.item.getData();
				productCodeLbl.setText(".".concat(product.getCode()));
				updatePrefixLabel();
				checkModifiedFilename();
			}
		});
		productCodeTable.getTable().addMouseListener(new MouseListener() {
			@Override
			public void mouseUp(MouseEvent e) {
				ProductCodeUtils.TeliumProduct product = (ProductCodeUtils.TeliumProduct) productCodeTable
						.getStructuredSelection().getFirstElement();
				productCodeLbl.setText(".".concat(product.getCode()));
				productCodePopup.hide();
				updatePrefixLabel();
				checkModifiedFilename();
			} // mouseUp

			@Override
			public void mouseDown(MouseEvent e) {
				// Not used here
			}

			@Override
			public void mouseDoubleClick(MouseEvent e) {
				// Not used here
			}
		});

		innerFilesTable.getControl().addKeyListener(new KeyListener() {
			@Override
			public void keyPressed(KeyEvent e) {
				// No use case
			}

			// Delete removes the selection while the remove button is enabled. Insert adds files,
			// and Insert with any modifier adds a comment, each only when its button is enabled.
			// The Duplicates and Missing tabs disable the add buttons, which blocks Insert there.
			@Override
			public void keyReleased(KeyEvent e) {
				// Handle delete key
				if (e.character == SWT.DEL && removeBtn.isEnabled()) {
					removeSelection();
				}
				// Handle Insert or modifier+Insert
				else if (e.keyCode == SWT.INSERT) {
					if ((e.stateMask & SWT.MODIFIER_MASK) == 0 && addFileBtn.isEnabled()) {
						addFiles();
					} else if ((e.stateMask & SWT.MODIFIER_MASK) != 0 && addCommentBtn.isEnabled()) {
						addComment();
					}
				}
			}
		});

		innerFilesTable.addDoubleClickListener(new IDoubleClickListener() {
			@Override
			public void doubleClick(DoubleClickEvent event) {
				IStructuredSelection selection = (IStructuredSelection) event.getSelection();
				LocalFile selectedLocalFile = (LocalFile) selection.getFirstElement();
				// Double-clicking a container entry opens it in its own catalogue editor.
				if (selectedLocalFile.isContainer()) {
					openCatalogueEditor(selectedLocalFile);
				}
			}
		});

		innerFilesTable.getTable().addSelectionListener(innerFilesTableSelectionChangedListener);

		// dragStart syncs the details, then records that the drag comes from this table and which
		// rows it carries. dragFinished clears that marker and hides the magic popup.
		dragAbstractFileListener = new DragAbstractFileListener(innerFilesTable, null) {
			@Override
			public void dragStart(DragSourceEvent event) {
				super.dragStart(event);

				updateTableSelection();
				dragFromThisTable = innerFilesTable.getTable();
				dragOriginSelection = dragFromThisTable.getSelectionIndices();
			}

			@Override
			public void dragFinished(DragSourceEvent event) {
				super.dragFinished(event);
				dragFromThisTable = null;
				if (automaticDirectiveBtn.getSelection()) {
					cpMagicDrop.hide();
				}
			}
		};
		innerFilesTable.addDragSupport(DND.DROP_COPY | DND.DROP_LINK | DND.DROP_MOVE, dndTransferTypes,
				dragAbstractFileListener);

		dropAbstractFileListener = new DropAbstractFileListener(innerFilesTable, null) {
			@Override
			public void dragEnter(DropTargetEvent event) {
				super.dragEnter(event);
				Set<AbstractFile> dragSourceToCopy = transferManager.getDragSources();
				// The magic popup appears only for drags from outside while automatic directives
				// are on.
				if (automaticDirectiveBtn.getSelection() && dragFromThisTable != innerFilesTable.getTable()) {
					setMagicDestinationText(dragSourceToCopy);
					cpMagicDrop.show(setupMagicDropPosition());
				}
			}

			@Override
			public void dragLeave(DropTargetEvent event) {
				super.dragLeave(event);
				if (automaticDirectiveBtn.getSelection()) {
					cpMagicDrop.hide();
				}
			}

			@Override
			public boolean validateDrop(Object target, int operation, TransferData transferType) {
				// Drops are refused in filtered views. With automatic directives, any outside drag
				// is accepted wherever it lands; otherwise the base validation decides.
				if (!isDuplicatesFilterEnabled && !isMissingFilterEnabled) {
					if (automaticDirectiveBtn.getSelection() && dragFromThisTable != innerFilesTable.getTable()
							|| super.validateDrop(target, operation, transferType)) {
						return true;
					}
				}
				return false;
			}

			// Two modes. For an outside drag with automatic directives, each file goes to the tail
			// of the section derived from its path. Otherwise entries go after the target row, or
			// at it when determineLocation returns 1 and the row index is above 1. Each item
			// becomes a new inner file of this catalogue, relative unless Absolute is selected.
			@Override
			public boolean performDrop(Object data) {
				Set<AbstractFile> dragSourceToCopy = transferManager.getDragSources();
				int dragSize = dragSourceToCopy.size();
				droppedSelection = new int[dragSize];
				int indexToAdd = 0, i;
				String targetDestination = null;
				int shiftIndex = 1;
				if (automaticDirectiveBtn.getSelection() && dragFromThisTable != innerFilesTable.getTable()) {
					cpMagicDrop.hide();
				} else {
					// Compute the position of the dropped items
					DropTargetEvent event = getCurrentEvent();
					indexToAdd = innerFilesTable.getTable().indexOf((TableItem) event.item);
					targetDestination = getFileDestination(innerFilesList.get(indexToAdd));
					int location = determineLocation(event);
					// shiftIndex 1 inserts after the target row and 0 at it. It grows by one per
					// item, so positional drops keep their order: target row 4 with three items
					// and shift 1 gives rows 5, 6 and 7.
					if (location == 1 && indexToAdd > 1) {
						shiftIndex = 0;
					}
				}
				i = 0;
				for (AbstractFile fileToAdd : dragSourceToCopy) {
					LocalFile copyLocalFile;
					LocalFile localFile = (LocalFile) fileToAdd;
					if (localFile.isCommentOnly()) {
						copyLocalFile = (LocalFile) FileProvider.createInnerFile(null, localFile.getComment(),
								catalogueFile, FileProvider.FileBrowserType.TYPE_LOCAL, null);
					} else {
						copyLocalFile = (LocalFile) FileProvider.createInnerFile(localFile.getPathname(),
								localFile.getComment(), catalogueFile, FileProvider.FileBrowserType.TYPE_LOCAL,
								null);
					}
					// Reads the radio at drop time, so the current details choice applies to every
					// dropped item.
					boolean relativePath = !fileLocationsRadio[1].getSelection();
					copyLocalFile.setFromRelativePath(relativePath);
					if (automaticDirectiveBtn.getSelection() && dragFromThisTable != innerFilesTable.getTable()) {
						if (localFile.isCommentOnly()) {
							// A dropped comment has no path, so it takes the section of the entry
							// shown in the details.
							targetDestination = getFileDestination(selectedFileInDetails);
						} else {
							// Compute destination
							targetDestination = TerminalFileUtils.INSTANCE.getDestinationFromSource(currentTeliumRange,
									localFile.getPathname(), true);
						}
						indexToAdd = getSectionTailPosition(targetDestination);
						shiftIndex = 0;
					}
					copyLocalFile.setTerminalDestination(targetDestination);
					if (!isRecursiveCatalogue(copyLocalFile)) {
						addInnerFileAtPosition(copyLocalFile, indexToAdd + shiftIndex);
					} else {
						addInnerFileErrorRecusive(copyLocalFile, indexToAdd + shiftIndex);
					}
					droppedSelection[i++] = indexToAdd + shiftIndex;
					shiftIndex++;
				}
				refreshInnerFilesTable();
				setModifiedCatalogue();
				// Internal move: copies were inserted first, so original rows after the drop point
				// move down by the dropped count, then get selected and removed. Each dropped
				// index is then lowered once per removed row before it. Moving row 2 after row 5
				// inserts the copy at 6, removes row 2, and leaves the dropped index at 5.
				if (dragFromThisTable == innerFilesTable.getTable()) {
					// Shift the originally selected items located after the drop position
					for (i = 0; i < dragOriginSelection.length; i++) {
						int dragIndex = dragOriginSelection[i];
						if (dragIndex > indexToAdd) {
							dragOriginSelection[i] = dragIndex + dragSize;
						}
					}
					innerFilesTable.getTable().setSelection(dragOriginSelection);
					updateTableSelection();
					removeSelection();
					// Shift dropped indexes after removal of the dragged items
					for (i = 0; i < dragOriginSelection.length; i++) {
						int removedIndex = dragOriginSelection[i];
						for (int j = 0; j < droppedSelection.length; j++) {
							int droppedIndex = droppedSelection[j];
							if (droppedIndex > removedIndex) {
								droppedSelection[j] = droppedIndex - 1;
							}
						}
					}
					refreshInnerFilesTable();
				}
				innerFilesTable.getTable().setSelection(droppedSelection);
				updateTableSelection();
				return super.performDrop(data);
			}

			@Override
			protected void changeOperationForTransfer(DropTargetEvent event) {
				// Every accepted drop is reported to DND as a link operation.
				event.detail = DND.DROP_LINK;
			}
		};
		innerFilesTable.addDropSupport(DND.DROP_COPY | DND.DROP_LINK | DND.DROP_MOVE, dndTransferTypes,
				dropAbstractFileListener);
		
		automaticDirectiveBtn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				updateAutomaticDirectiveIcon();
			}
		});

		addFileBtn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				addFiles();
			}
		});
		addCommentBtn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				addComment();
			}
		});

		// Usb options size automatic evaluation
		usbMltOptionsGrp.getParent().addListener(SWT.Resize, new Listener() {
			@Override
			public void handleEvent(Event event) {
				// The options group's width hint tracks its preferred width on each resize of the
				// right panel.
				usbMltOptionsGrpData.widthHint = usbMltOptionsGrp.computeSize(SWT.DEFAULT, SWT.DEFAULT).x;
				usbMltOptionsGrp.pack();
			}
		});
		usbMltFilesOption[0].addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Enable or disable IP address and port number
				boolean enable = usbMltFilesOption[0].getSelection();
				usbIpAddressTxt.setEditable(enable);
				usbPortTxt.setEditable(enable);
			}
		});

		duplicatesTable.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Selecting a duplicate row updates the tree. It is expanded fully when the row's
				// file lives in another catalogue and collapsed otherwise; the selection is
				// cleared, then the row's index is passed as the count to
				// selectOtherIdentifierInTree.
				TableItem[] selectedItems =  duplicatesTable.getSelection();
				if (selectedItems.length > 0) {
					DuplicatesRegistry duplicatesRegistry = (DuplicatesRegistry) selectedItems[0].getData();
					boolean grayed = false;
					if ((Object) duplicatesRegistry.localFile instanceof LocalInnerFile) {
						LocalInnerFile innerFile = (LocalInnerFile) (Object) duplicatesRegistry.localFile;
						grayed = !catalogueFile.equals(innerFile.getParentFile());
					}
					if (grayed) {
						duplicatesTree.expandAll();
					} else {
						duplicatesTree.collapseAll();
					}
					// Select identifier
					duplicatesTree.getTree().deselectAll();
					int duplicatedIndexNumber = duplicatesTable.getSelectionIndex();
					selectOtherIdentifierInTree(duplicatesRegistry.identifier,
							duplicatesTree.getTree().getItems(), duplicatedIndexNumber);
				}
			}
		});

		removeDuplicatesSelectionBtn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Checked rows that are not grayed, meaning entries of this catalogue, are
				// collected. Prepending reverses their list order, so removal runs from the
				// highest index down and earlier indices stay valid.
				List<Integer> itemIndexesToRemove = new LinkedList<Integer>();
				int selectedIndex = selectedIndexInDetails;
				// Collect the checked items, last index first
				for (TableItem item : duplicatesTable.getItems()) {
					if (item.getChecked() && !item.getGrayed()) {
						DuplicatesRegistry duplicatesRegistry = (DuplicatesRegistry) item.getData();
						itemIndexesToRemove.add(0, duplicatesRegistry.indexInInnerFilesList);
					}
				}
				// Remove items in inner files table
				if (!itemIndexesToRemove.isEmpty()) {
					// The filter is removed first because the stored indices refer to the
					// unfiltered list.
					innerFilesFilter.setFilterMode(0);
					innerFilesTable.refresh();
					for (Integer itemIndex : itemIndexesToRemove) {
						removeInnerFileInSection(itemIndex);
					}
					restoreFilterAndSelectNext(selectedIndex);
				}
				innerFilesTable.getTable().setFocus();
			}
		});

		// Filter tabs
		allTab.addMouseListener(tabMouseListener);
		// All clears both filters, hides the duplicates group and enables the commands again.
		allTab.addMouseListener(new MouseListener() {
			@Override
			public void mouseUp(MouseEvent e) {
				isDuplicatesFilterEnabled = false;
				isMissingFilterEnabled = false;
				innerFilesFilter.setFilterMode(0);
				innerFilesTable.refresh();
				duplicatesDetailGrp.setVisible(false);
				setEnableCommands(true);
			} // mouseUp

			@Override
			public void mouseDown(MouseEvent e) {
				// Not used here
			}

			@Override
			public void mouseDoubleClick(MouseEvent e) {
				// Not used here
			}
		});
		duplicatesTab.addMouseListener(tabMouseListener);
		duplicatesTab.addMouseListener(new MouseListener() {
			@Override
			public void mouseUp(MouseEvent e) {
				// Duplicates and Missing close the options panel and details, disable the editing
				// commands, then apply their filter.
				hideUsbMltNfsOptions();
				hideDetails();
				setEnableCommands(false);
				filterDuplicates();
			} // mouseUp

			@Override
			public void mouseDown(MouseEvent e) {
				// Not used here
			}

			@Override
			public void mouseDoubleClick(MouseEvent e) {
				// Not used here
			}
		});
		missingTab.addMouseListener(tabMouseListener);
		missingTab.addMouseListener(new MouseListener() {
			@Override
			public void mouseUp(MouseEvent e) {
				hideUsbMltNfsOptions();
				hideDetails();
				setEnableCommands(false);
				filterMissing();
			} // mouseUp

			@Override
			public void mouseDown(MouseEvent e) {
				// Not used here
			}

			@Override
			public void mouseDoubleClick(MouseEvent e) {
				// Not used here
			}
		});

		// Command listeners
		usbMltExportBtn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// The options panel closes only when the export returns true.
				if (exportCataloguePack()) {
					hideUsbMltNfsOptions();
					hideDetails();
				}
			}
		});
		usbMltCancelBtn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				hideUsbMltNfsOptions();
				hideDetails();
			}
		});
		removeBtn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				removeSelection();
			}
		});
		expandBtn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// With null, nested catalogues are expanded without being copied anywhere.
				expandSelectedContainers(null);
			}
		});

		// Other listeners for selected files
		filePathTxt.addFocusListener(new FocusAdapter() {
			// Applies a typed path when the field loses focus. A relative path, or an absolute one
			// that does not exist, is resolved against the catalogue's folder, so "bin/a.bin"
			// points into that folder. An empty path turns the entry into a comment-only entry
			// with the current comment.
			@Override
			public void focusLost(FocusEvent e) {
				if (filePathTxt.isVisible() && filePathTxt.getEditable()) {
					String filePathStr = filePathTxt.getText();
					boolean isEmptyFilePath = filePathStr.isEmpty();
					setEnableLocation(!isEmptyFilePath);
					if (!isEmptyFilePath) {
						File newInnerFile = new File(filePathStr);
						if (!newInnerFile.isAbsolute() || !newInnerFile.exists()) {
							newInnerFile = new File(catalogueFile.getParent(), filePathStr);
						}
						changeFilePath(newInnerFile);
					} else {
						// Replace a localFile by a comment file
						selectedFileInDetails = (LocalFile) FileProvider.createInnerFile(null, getCommentValue(),
								catalogueFile, FileProvider.FileBrowserType.TYPE_LOCAL, null);
						replaceInnerFileInSection(selectedIndexInDetails, selectedFileInDetails);
						refreshInnerFilesTable();
					}
				}
			}
		});
		// Double-clicking an editable path opens the file chooser, like the select button.
		filePathTxt.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDoubleClick(MouseEvent e) {
				if (filePathTxt.getEditable()) {
					changeFilePath();
				}
			}
		});
		filePathBtn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				changeFilePath();
			}
		});
		// Radio listeners act only on the newly selected button, ignoring the one SWT reports as
		// deselected.
		fileLocationsRadio[0].addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				if (((Button) e.getSource()).getSelection()) {
					changeLocation(true);
				}
			}
		});
		fileLocationsRadio[1].addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				if (((Button) e.getSource()).getSelection()) {
					changeLocation(false);
				}
			}
		});
		fileDestinationsRadio[0].addSelectionListener(fileDestinationSelectionListener);
		fileDestinationsRadio[1].addSelectionListener(fileDestinationSelectionListener);
		fileDestinationsRadio[2].addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				if (((Button) e.getSource()).getSelection()) {
					fileDestinationTxt.setFocus();
				}
			}
		});
		// Typing in the custom text selects the custom radio. The destination itself is applied
		// only by the text's validation callback.
		fileDestinationTxt.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				if (!fileDestinationTxt.getText().isEmpty()
						&& !fileDestinationsRadio[2].getSelection()) {
					UIUtil.setRadioSelection(fileDestinationsRadio, 2);
				}
			}
		});
		// Leaving the custom text empty while custom is selected reloads the entry's current
		// destination into the radios.
		fileDestinationTxt.addFocusListener(new FocusAdapter() {
			@Override
			public void focusLost(FocusEvent e) {
				if (fileDestinationTxt.getText().isEmpty()
						&& fileDestinationsRadio[2].getSelection()) {
					loadDestination(selectedFileInDetails);
				}
			}
		});
		// Each keystroke stores ";" plus the text on the entry, but only while the field is
		// enabled and editable.
		commentTxt.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				if (commentTxt.getEnabled() && commentTxt.getEditable()) {
					selectedFileInDetails.setComment(getCommentValue());
					replaceInnerFileInSection(selectedIndexInDetails, selectedFileInDetails);
					refreshInnerFilesTable();
				}
			}
		});
	}

    /**
     * Lists the destinations the dragged files would get, one per line. A null destination shows
     * the text for a destination defined in the catalogue, and ";" the text for following the
     * previous destination.
     */
    private void setMagicDestinationText(Set<AbstractFile> sourceFiles) {
        Set<String> dropDestinations = transferManager.getDestinationsFromSourceFiles(sourceFiles, currentTeliumRange);
        StringBuilder destinationText = new StringBuilder();
        if (!dropDestinations.isEmpty()) {
            for (String destination : dropDestinations) {
                if (destination == null) {
                    destination = Messages.FileBrowser_AutomaticDestination_DefinedInTheCatalogue;
                } else if (";".equals(destination)) {
                    destination = Messages.CatalogueEditor_AutomaticDirective_CommentAccordingToPreviousDestination;
                }
                if (destinationText.length() > 0) {
                    destinationText.append(StringUtils.LINE_SEPARATOR);
                }
                destinationText.append(destination);
            }
        }
        magicDestinationIcon.setText(destinationText.toString());
        magicDestinationIcon.pack();
    }

    /**
     * Sizes the popup to cover the files panel and returns the panel's top-left corner in display
     * coordinates for show.
     */
    private Point setupMagicDropPosition() {
        int width = filesCp.getBounds().width;
        int height = filesCp.getBounds().height;
        cpMagicDrop.setBounds(0, 0, width, height);
        Point location = filesCp.toDisplay(0, 0);
        return location;
    }

    /**
     * Used by the tabs: off in the Duplicates and Missing views, on in All. The remove button is
     * not part of this set.
     */
    protected void setEnableCommands(boolean enable) {
        automaticDirectiveBtn.setEnabled(enable);
        addFileBtn.setEnabled(enable);
        addCommentBtn.setEnabled(enable);
        expandBtn.setEnabled(enable);
        fileLocationGrp.setEnabled(enable);
        fileDestinationGrp.setEnabled(enable);
        fileDestinationTxt.setEnabled(enable);
        commentTxt.setEditable(enable);
    }

    /**
     * The new comment has no destination, so getFileDestination gives it the last used section,
     * which is then stored on it. Tails shift as for any insert.
     */
    private LocalFile addCommentAtPosition(String comment, int positionIndex) {
        LocalFile newCommentFile = (LocalFile) FileProvider.createInnerFile(null, comment, catalogueFile,
                FileProvider.FileBrowserType.TYPE_LOCAL, null);
        String fileDestination = getFileDestination(newCommentFile);
        newCommentFile.setTerminalDestination(fileDestination);
        addInnerFileAtPosition(newCommentFile, positionIndex);
        return newCommentFile;
    }

    /**
     * The chooser starts in the current file's normalised parent folder. After replacing, the
     * filters are applied again and the row at the original index is selected.
     */
    private void changeFilePath() {
        // Backup the selected index in details before the filter to select the
        // next line after when filter is applied
        int originSelectedIndex = selectedIndexInDetails;

        FileDialog filePathDialog = buildFilteredFileDialog(SWT.OPEN);
        filePathDialog.setFilterPath(selectedFileInDetails.getFile().getParentFile().toPath().normalize().toString());
        if (filePathDialog.open() != null) {
            String[] selectedFiles = filePathDialog.getFileNames();
            File newInnerFile = new File(filePathDialog.getFilterPath(), selectedFiles[0]);
            changeFilePath(newInnerFile);
            restoreFilterAndSelectNext(originSelectedIndex);
        }
    }

    /**
     * In a filtered view the filter is removed first, so selectedIndexInDetails becomes an index
     * into the full list as updateInnerFilePath needs. Afterwards the active filter is applied
     * again, hiding details when no duplicates remain.
     */
    private void changeFilePath(File replaceByInnerFile) {
        if (isDuplicatesFilterEnabled || isMissingFilterEnabled) {
            // Reset the filter, don't select next file
            innerFilesFilter.setFilterMode(0);
            innerFilesTable.refresh();
            selectedIndexInDetails = innerFilesTable.getTable().getSelectionIndex();
        }

        updateInnerFilePath(replaceByInnerFile);

        // Apply the filter if isEnabled and select next file
        if (isDuplicatesFilterEnabled) {
            filterDuplicates();
            if (duplicatesTable.getItemCount() == 0) {
                hideDetails();
            }
        } else if (isMissingFilterEnabled) {
            innerFilesFilter.setFilterMode(2);
            innerFilesTable.refresh();
        } else {
            refreshInnerFilesTable();
        }
    }

    /**
     * Ignores an empty selection. For several rows only the relative flag changes. For one row the
     * path text is also converted against the catalogue's folder, with the caret at the end.
     */
    private void changeLocation(boolean toRelativePath) {
        if (innerFilesTable.getSelection().isEmpty()) {
            return;
        }
        if (isMultiSelection) {
            for (int selectedIndex : innerFilesTable.getTable().getSelectionIndices()) {
                LocalFile selectedLocalFile = innerFilesList.get(selectedIndex);
                selectedLocalFile.setFromRelativePath(toRelativePath);
                replaceInnerFileInSection(selectedIndex, selectedLocalFile);
            }
        } else {
            selectedFileInDetails.setFromRelativePath(toRelativePath);
            replaceInnerFileInSection(selectedIndexInDetails, selectedFileInDetails);
            String absolutePath = LocalFileUtils.convertPath(catalogueFile.getFile().getParentFile(),
                    filePathTxt.getText(), toRelativePath);
            filePathTxt.setText(absolutePath);
            // update field to obtain valid data with changes of locator's
            // position
            filePathTxt.setSelection(absolutePath.length());
            filePathTxt.setToolTipText(absolutePath);
        }
    }

    /**
     * Shows the entry's path in relative or absolute form, in red with the problem as tooltip when
     * checkInnerFileAllowed refuses it.
     */
    private void loadLocation(LocalFile innerLocalFile) {
        setEnableLocation(true);

        boolean isRelativePath = innerLocalFile.isFromRelativePath();
        String filePathStr = LocalFileUtils.convertPath(catalogueFile.getFile().getParentFile(),
                innerLocalFile.getPathname(), isRelativePath);
        filePathTxt.setText(filePathStr);
        // update field to obtain valid data with changes of locator's position
        filePathTxt.setSelection(filePathStr.length());

        DisplayableLogMessage check = checkInnerFileAllowed(innerLocalFile, true);
        if (check == null) {
            filePathTxt.setForeground(originalFieldBlackForeground);
            filePathTxt.setToolTipText(filePathStr);
        } else {
            filePathTxt.setForeground(errorColor);
            filePathTxt.setToolTipText(check.getLogMessage());
        }

        // An entry on another drive cannot be relative. Relative is disabled and the entry's own
        // flag is set to absolute, without marking the catalogue modified.
        boolean isSameDrive = innerLocalFile.getDrive().equals(catalogueFile.getDrive());
        if (!isSameDrive) {
            fileLocationsRadio[0].setEnabled(false);
            // Force Absolute path
            isRelativePath = false;
            innerLocalFile.setFromRelativePath(isRelativePath);
        }
        if (isRelativePath) {
            UIUtil.setRadioSelection(fileLocationsRadio, 0);
        } else {
            UIUtil.setRadioSelection(fileLocationsRadio, 1);
        }
    }

    /**
     * The title depends on the style: save, open several, or open one. There is one filter per
     * known extension in sorted order, then a combined suitable filter and "*"; the suitable
     * filter is preselected. Each descriptor's comma-separated expected ranges add its filter to
     * the legacy list, the non-legacy list, or both.
     */
    private FileDialog buildFilteredFileDialog(int style) {
        FileDialog filePathDialog = new FileDialog(getEditorSite().getShell(), style);
        if ((style & SWT.SAVE) != 0) {
            filePathDialog.setText(Messages.CatalogueEditor_Dialog_LocationOfNewCatalogueFile);
        } else {
            if ((style & SWT.MULTI) != 0) {
                filePathDialog.setText(Messages.CatalogueEditor_Dialog_SelectFilesToAdd);
            } else {
                filePathDialog.setText(Messages.CatalogueEditor_Dialog_SelectReplacementFile);
            }
        }

        Set<String> extensionSet = extensionToFileType.keySet();
        StringBuilder legacyFilters = new StringBuilder();
        StringBuilder tetraFilters = new StringBuilder();
        String[] filterExtensionsStr = new String[extensionSet.size() + 2];
        String[] filterNamesStr = new String[extensionSet.size() + 2];
        int i = 0;
        for (Iterator<String> itExtensions = extensionSet.iterator(); itExtensions.hasNext(); i++) {
            String extension = itExtensions.next();
            FileTypeDescriptor descriptor = extensionToFileType.get(extension);
            if ("catalogue".equals(descriptor.getType())) {
                filterIndexCatalogue = i;
            }
            String expectedTeliumRange = descriptor.getExpectedTeliumRange();
            // Descriptors without expected ranges get their own filter but join neither combined
            // list.
            if (expectedTeliumRange != null) {
                for (StringTokenizer tokenizer = new StringTokenizer(expectedTeliumRange, ",",
                        false); tokenizer.hasMoreTokens();) {
                    String range = tokenizer.nextToken();
                    if (TeliumRange.valueOf(range).isTeliumLegacy()) {
                        legacyFilters.append(';').append(descriptor.getExtensionFilter());
                    } else {
                        tetraFilters.append(';').append(descriptor.getExtensionFilter());
                    }
                }
            }
            filterExtensionsStr[i] = descriptor.getExtensionFilter();
            filterNamesStr[i] = descriptor.getDescription().concat(" (").concat(extension).concat(")");
        }
        // With n extensions, i ends at n, leaving slots n and n+1 for the suitable filter and "*".
        filterExtensionsStr[i] = buildSuitableFilterExtension(legacyFilters, tetraFilters);
        filterNamesStr[i] = Messages.CatalogueEditor_Dialog_SuitableFilter;
        filterExtensionsStr[i + 1] = "*";
        filterNamesStr[i + 1] = Messages.CatalogueEditor_Dialog_AllFiles;
        filePathDialog.setFilterExtensions(filterExtensionsStr);
        filePathDialog.setFilterNames(filterNamesStr);
        filePathDialog.setFilterIndex(i);
        return filePathDialog;
    }

    /**
     * Starts with "*.MXX" and the product's own extension, or "*M??" for the generic catalogue. It
     * then appends the legacy and/or non-legacy lists, each entry already ';'-prefixed, by the
     * product's range; the generic catalogue gets both. Label ".M30" on a non-legacy range gives
     * "*.MXX;*.M30" plus the non-legacy filters.
     */
    private String buildSuitableFilterExtension(StringBuilder legacyFilters, StringBuilder tetraFilters) {
        StringBuilder suitableFilter = new StringBuilder();

        boolean isGenericCatalogue = GENERIC_CATALOGUE_EXTENSION.equals(productCodeLbl.getText());

        suitableFilter.append('*').append(GENERIC_CATALOGUE_EXTENSION).append(';');

        if (!isGenericCatalogue) {
            suitableFilter.append('*').append(productCodeLbl.getText());
        } else {
            suitableFilter.append('*').append("M??");
        }

        ProductCodeUtils.TeliumProduct teliumProduct = getTeliumProduct(productCodeLbl.getText());
        if (isGenericCatalogue || teliumProduct.getRange().isTeliumLegacy()) {
            if (legacyFilters.length() > 0) {
                suitableFilter.append(legacyFilters);
            }
        }
        if (isGenericCatalogue || !teliumProduct.getRange().isTeliumLegacy()) {
            if (tetraFilters.length() > 0) {
                suitableFilter.append(tetraFilters);
            }
        }

        return suitableFilter.toString();
    }

    private void setEnableLocation(boolean enable) {
        fileLocationsRadio[0].setEnabled(enable);
        fileLocationsRadio[1].setEnabled(enable);
    }

    /**
     * Fills the details panel for one entry, and does nothing while the USB or MLT options are
     * shown. The panel reappears at 5:4 if hidden. Radios start on the first destination and
     * loadDestination then sets the right one.
     */
    protected void loadDetails(LocalFile selectedFile) {
        if (usbMltNfsPanelActivated) {
            return;
        }
        // Directives hide remove, path and comment; setMultiSelectionVisibility shows remove and
        // the path label again on the next selection.
        if (((Object) selectedFile instanceof LocalDestinationDirective)) {
            removeBtn.setVisible(false);
            filePathLbl.setVisible(false);
            filePathTxt.setVisible(false);
            filePathBtn.setVisible(false);
            commentLbl.setVisible(false);
            commentTxt.setVisible(false);
        }
        if (!detailGrp.getVisible()) {
            usbMltOptionsGrpData.exclude = true;
            detailGrp.setVisible(true);
            filesAndDetailSash.setWeights(new int[] { 5, 4 });
        }
        expandBtn.setVisible(selectedFile.isContainer());
        UIUtil.setRadioSelection(fileDestinationsRadio, 0);
        fileDestinationTxt.setText("");

        if (!selectedFile.isCommentOnly()) {
            loadLocation(selectedFile);
        } else {
            filePathTxt.setForeground(originalFieldBlackForeground);
            filePathTxt.setText("");
            filePathTxt.setToolTipText("");
            setEnableLocation(false);
        }
        loadDestination(selectedFile);

        // Disabled while the text is set, so its modify listener does not write the loaded comment
        // back as an edit.
        commentTxt.setEnabled(false);
        if (selectedFile.hasComment()) {
            commentTxt.setText(selectedFile.getCommentWithoutSemicolon());
        } else {
            commentTxt.setText("");
        }
        commentTxt.setEnabled(true);
    }

    /**
     * Selects the matching fixed radio, or puts a custom destination into the text, whose modify
     * listener then selects the custom radio.
     */
    private void loadDestination(LocalFile innerLocalFile) {
        String terminalDestination = getFileDestination(innerLocalFile);
        if (terminalDestination != null) {
            if (fileDestinationsRadio[0].getText().equals(terminalDestination)) {
                UIUtil.setRadioSelection(fileDestinationsRadio, 0);
            } else if (fileDestinationsRadio[1].getText().equals(terminalDestination)) {
                UIUtil.setRadioSelection(fileDestinationsRadio, 1);
            } else {
                fileDestinationTxt.setText(terminalDestination);
            }
        }
    }

    /**
     * Collapses the right panel by giving it weight 0 and keeps the options group out of the
     * layout.
     */
    private void hideDetails() {
        usbMltOptionsGrpData.exclude = true;
        detailGrp.setVisible(false);
        filesAndDetailSash.setWeights(new int[] { 1, 0 });
    }

    /**
     * Applies the product label and returns the prefix shown, or null when the prefix is off or
     * the product is unknown. A new Font is built each time with the matching height, then the bar
     * is re-laid out.
     */
    private String updatePrefixLabel() {
        String buttonText = null;
        Font font = automaticPrefixBtn.getFont();
        FontData fontData = font.getFontData()[0];
        ProductCodeUtils.TeliumProduct teliumProduct = getTeliumProduct(productCodeLbl.getText());
        if (teliumProduct != null) {
            TeliumRange teliumRange = teliumProduct.getRange();
            // A range change renames the destination radios and every existing section between the
            // legacy and non-legacy names.
            if (!teliumRange.equals(currentTeliumRange)) {
                currentTeliumRange = teliumRange;
                updateDestinationLabels();
                loadDestination(selectedFileInDetails);
                if (usbMltNfsPanelActivated) {
                    setEnableTetraUsbMltNfsOptions(!currentTeliumRange.isTeliumLegacy());
                }
            }
            String filenameTxtStr = filenameTxt.getText();
            // With the prefix on, a typed name starting with it, and accepted by
            // isFilenamePrefixMatches, loses it: prefix "AB" and text "AB1234" leave "1234".
            if (automaticPrefixActivated) {
                buttonText = teliumProduct.getPrefixLabel();
                automaticPrefixBtn.setText(buttonText);
                if (teliumProduct.isFilenamePrefixMatches(filenameTxtStr) && filenameTxtStr.startsWith(buttonText)) {
                    filenameTxt.setText(filenameTxtStr.substring(buttonText.length()));
                }

                automaticPrefixBtn.setTopMargin(0);
                automaticPrefixBtn.setBottomMargin(0);
                automaticPrefixBtn.setAlignment(SWT.RIGHT);
                automaticPrefixBtn.setBackground(this.originalFieldWhiteBackground);
                fontData.setHeight(originalAutomaticPrefixFontHeight + 2);
            } else {
                String automaticPrefixText = automaticPrefixBtn.getText();
                if (teliumProduct.isFilenamePrefixMatches(automaticPrefixText)) {
                    filenameTxt.setText(filenameTxtStr);
                }
                automaticPrefixBtn.setText(Messages.CatalogueEditor_Form_AutomaticPrefixOff);

                automaticPrefixBtn.setTopMargin(2);
                automaticPrefixBtn.setBottomMargin(3);
                automaticPrefixBtn.setAlignment(SWT.CENTER);
                automaticPrefixBtn.setBackground(originalFieldGrayBackground);
                fontData.setHeight(originalAutomaticPrefixFontHeight);
            }
            font = new Font(automaticPrefixBtn.getDisplay(), fontData);
            automaticPrefixBtn.setFont(font);
            updateFilenameSize();
        }
        return buttonText;
    }

    /**
     * Legacy ranges use /SWAP/ and /HOST/ where others use /package/ and /import/. The radios are
     * relabelled and every matching entry, directive comment and tail key is renamed.
     */
    private void updateDestinationLabels() {
        if (currentTeliumRange.isTeliumLegacy()) {
            fileDestinationsRadio[0].setText("/SWAP/");
            fileDestinationsRadio[1].setText("/HOST/");
            replaceAllDestinationsAndDirective("/package/", "/SWAP/");
            replaceAllDestinationsAndDirective("/import/", "/HOST/");
        } else {
            fileDestinationsRadio[0].setText("/package/");
            fileDestinationsRadio[1].setText("/import/");
            replaceAllDestinationsAndDirective("/SWAP/", "/package/");
            replaceAllDestinationsAndDirective("/HOST/", "/import/");
        }
    }

    /**
     * Renames one destination across the list and rewrites directive comments: /package/ to /SWAP/
     * gives the comment "-eSWAP".
     */
    private void replaceAllDestinationsAndDirective(String pathFrom, String pathTo) {
        boolean found = false;
        LocalFile localFile = null;
        String pathToComment = getCommentDirectiveFromDestination(pathTo);
        for (int index = 0; index < innerFilesList.size(); index++) {
            localFile = innerFilesList.get(index);
            if (pathFrom.equals(localFile.getTerminalDestination())) {
                found = true;
                localFile.setTerminalDestination(pathTo);
                if (localFile.getType() == AbstractFile.FileType.DIRECTIVE) {
                    localFile.setComment(pathToComment);
                }
            }
        }
        if (found) {
            // Update position of tail section
            int index = sectionsTailPositionMap.get(pathFrom).intValue();
            // The tail key moves to the new name with its position unchanged.
            sectionsTailPositionMap.remove(pathFrom);
            sectionsTailPositionMap.put(pathTo, index);
            refreshInnerFilesTable();
            updateTableSelection();
        }
    }

    /**
     * Splits the catalogue's name into prefix, editable part and extension label; the prefix
     * starts active when the existing name matches the product's prefix. It is called again after
     * Save As. For a file not yet on disk, focus goes to the name field through asyncExec, once
     * pending UI work has run.
     */
    private void loadCatalogueFilenameFields() {
        originFilename = catalogueFile.getName();
        ProductCodeUtils.TeliumProduct teliumProduct = getTeliumProduct(catalogueFile.getExtension());
        automaticPrefixActivated = teliumProduct.isFilenamePrefixMatches(originFilename);
        String prefix = updatePrefixLabel();
        filenameTxt.setText(getFilenameWithoutExtension(originFilename, prefix));
        filenameTxt.setToolTipText(catalogueFile.getPathname());
        productCodeLbl.setText(".".concat(catalogueFile.getExtension()));
        updateFilenameSize();
        // Focus to the input field for file creation
        if (!catalogueFile.exists() && !filenameTxt.isDisposed()) {
            filenameTxt.getDisplay().asyncExec(new Runnable() {
                @Override
                public void run() {
                    if (!filenameTxt.isDisposed()) {
                        filenameTxt.forceFocus();
                    }
                }
            });
        }
    }

    /**
     * Drops everything from the last dot, then the prefix length when the prefix is active:
     * "AB1234.M30" with prefix "AB" gives "1234". A name without a dot makes lastIndexOf return -1
     * and substring throw.
     */
    private String getFilenameWithoutExtension(String filename, String prefix) {
        String filenameWithoutExtension = filename.substring(0, filename.lastIndexOf("."));
        if ((automaticPrefixActivated) && (prefix != null))
            filenameWithoutExtension = filenameWithoutExtension.substring(prefix.length());
        return filenameWithoutExtension;
    }

    /**
     * Prefix, text and extension label: "AB" + "1234" + ".M30" gives "AB1234.M30". The prefix
     * comes from updatePrefixLabel, so the label state is also reapplied.
     */
    private String getCurrentFilename() {
        StringBuilder currentFilename = new StringBuilder();
        if (automaticPrefixActivated) {
            currentFilename.append(updatePrefixLabel());
        }
        currentFilename.append(filenameTxt.getText());
        currentFilename.append(productCodeLbl.getText());
        return currentFilename.toString();
    }

    /**
     * Manual layout of the filename bar. The text gets the bar width minus prefix, extension
     * label, arrow, toolbar and 6 pixels, and the widgets after it are moved to follow it.
     */
    private void updateFilenameSize() {
        // Update size
        automaticPrefixBtn.pack();
        productCodeLbl.pack();

        int prefixWidth = automaticPrefixBtn.getSize().x;
        int filenameWidth = filenameCp.getSize().x - prefixWidth - productCodeLbl.getSize().x - productCodeBtn.getSize().x
                - toolbar.getSize().x - 6;

        filenameTxt.setSize(filenameWidth, filenameTxt.getSize().y);
        filenameTxt.setLocation(automaticPrefixBtn.getLocation().x + prefixWidth, filenameTxt.getLocation().y);
        productCodeLbl.setLocation(filenameTxt.getLocation().x + filenameWidth, productCodeLbl.getLocation().y);
        productCodeBtn.setLocation(productCodeLbl.getLocation().x + productCodeLbl.getSize().x,
                productCodeLbl.getLocation().y);
    }

	// set on modify
	private void setModifiedCatalogue() {
		// PROP_DIRTY fires only on the change from clean to modified; saveCatalogue and the export
		// restore clear or reset the flag.
		if (!isModified) {// protect against repeated events
			logger.debug("Catalogue is modified");
			isModified = true;
			this.firePropertyChange(PROP_DIRTY);
		}
	}

	// set on modified field
	private void checkModifiedFilename() {
		// Recomputes the name state. The tab of an unsaved catalogue shows the typed name. The bar
		// turns red for an invalid name, highlighted when it differs from originFilename, white
		// otherwise. An empty name changes nothing.
		String currentFilename = this.getCurrentFilename();
		if (currentFilename !=null && !currentFilename.isEmpty()) {

			if (!catalogueFile.exists()) {
				setPartName(currentFilename);
				setTitleToolTip(currentFilename);
			}
			
			isFilenameModified = !currentFilename.equals(originFilename);

			boolean isValid = LocalFileUtils.INSTANCE.isValidFilename(currentFilename);
			if (!isValid) {
				filenameCp.setBackground(errorColor);
			} else if (isFilenameModified) {
				filenameCp.setBackground(modifiedColor);
			} else {
				filenameCp.setBackground(originalFieldWhiteBackground);
			}
			
			this.firePropertyChange(PROP_DIRTY);		
		}
	}

	/**
	 * Stored comments begin with ";": the text "note" is stored as ";note", and loadDetails shows
	 * it without the semicolon.
	 */
	private String getCommentValue() {
		StringBuilder comment = new StringBuilder();
		comment.append(";").append(commentTxt.getText());
		return comment.toString();
	}

	/**
	 * Builds a new absolute inner file and uses it only if it is allowed. It takes the Relative
	 * radio's state and the raw comment text. Otherwise the fields are refilled from the current
	 * entry. Tails do not move, so the new file stays in the old entry's section.
	 */
	private void updateInnerFilePath(File newInnerFile) {
		
		LocalFile newInnerLocalFile = (LocalFile) FileProvider.createInnerFile(newInnerFile.getAbsolutePath(), null,
				catalogueFile, FileProvider.FileBrowserType.TYPE_LOCAL, null);

		if (checkInnerFileAllowed(newInnerLocalFile, true) == null) {// check the file is allowed
			
			boolean relativePath = fileLocationsRadio[0].getSelection();
			newInnerLocalFile.setFromRelativePath(relativePath);

			newInnerLocalFile.setComment(commentTxt.getText());
			
			loadLocation(newInnerLocalFile);

			// set model
			selectedFileInDetails = newInnerLocalFile;
			replaceInnerFileInSection(selectedIndexInDetails, newInnerLocalFile);

			if (!isDuplicatesFilterEnabled && !isMissingFilterEnabled) {
				// set IHM
				refreshInnerFilesTable();
			}
		} else {// not allowed: restore the previous location
			loadLocation(selectedFileInDetails);
		}
	}

	/**
	 * Moves selected entries into the section for newDestination. Several rows are moved in index
	 * order, and the other selected indices are corrected after each move. A single directive
	 * selects its whole section and recurses as a multi-selection, so all its entries move. Any
	 * other single entry moves on its own.
	 */
	private void updateFileDestination(String newDestination){
				
		if (innerFilesTable.getSelection().isEmpty()) {
			return;
		}
		if (isMultiSelection) {
			int[] selectionIndices = innerFilesTable.getTable().getSelectionIndices();
			for (int i = 0; i < selectionIndices.length; i++) {
				int originFileIndex = selectionIndices[i];
				LocalFile selectedLocalFile = this.innerFilesList.get(originFileIndex);
				
				// change destination and update others selected index
				int newFileIndex = changeDestination(newDestination, selectedLocalFile, originFileIndex);

				// update new index into selection
				if (originFileIndex!=newFileIndex) {
					selectionIndices[i] = newFileIndex;

					// update next index into selection
					for (int j = 0; j < selectionIndices.length; j++)
						if (i!=j){
							// Example: selection [2, 5] with row 2 moving to index 7. Row 5 lies
							// between the two, so it becomes 4.
							int otherIndex = selectionIndices[j];

							// swap the other index if between origin and new index
							if (originFileIndex < otherIndex && newFileIndex>=otherIndex) {
								selectionIndices[j] = otherIndex-1;
							}

							if (originFileIndex > otherIndex && newFileIndex<=otherIndex) {
								selectionIndices[j] = otherIndex+1;
							}
						}
				}
			}
			
			refreshInnerFilesTable();
			innerFilesTable.getTable().setSelection(selectionIndices);
			updateTableSelection();
			
		} else {
			
			// The selected range ends at the tail, which is the next directive or past the end;
			// changeDestination leaves directives where they are.
			if (selectedFileInDetails.getType() == AbstractFile.FileType.DIRECTIVE) {
				
				int lastIndexOfSection = getSectionTailPosition(selectedFileInDetails.getTerminalDestination());
				innerFilesTable.getTable().setSelection(selectedIndexInDetails+1, lastIndexOfSection);
				
				// recursive
				if (selectedIndexInDetails<lastIndexOfSection) {
					isMultiSelection = true;
					updateFileDestination(newDestination);
				}
				
			} else {
				// change destination and update selected index
				selectedIndexInDetails = changeDestination(newDestination, selectedFileInDetails, selectedIndexInDetails);
				refreshInnerFilesTable();
			}
		}
	}

	/**
	 * Adds the entry at the new section's tail, then removes the original. An entry at 2 moved to
	 * tail 6 is inserted at 6, row 2 is removed, and 5 is returned. An entry at 8 moved to tail 3
	 * is inserted at 3, its shifted original at 9 is removed, and 3 is returned. An unchanged
	 * destination or a directive returns the same index.
	 */
	private int changeDestination(String newDestination, LocalFile selectedFile, int selectedFileIndex){
		// change destination and update selected index
		String currentDestination = getFileDestination(selectedFile);
		if (!currentDestination.equals(newDestination)
			&& selectedFile.getType()!=AbstractFile.FileType.DIRECTIVE) {
			
			selectedFile.setTerminalDestination(newDestination);	
			Integer newPosition = addInnerFileInSection(selectedFile, newDestination);
			// Inserting at or before the original pushes it down one, so both indices are adjusted
			// before the removal.
			if (newPosition <= selectedFileIndex) {
				selectedFileIndex++;
				newPosition++;
			}
			removeInnerFileInSection(selectedFileIndex);
			selectedFileIndex = newPosition-1;
		}
		return selectedFileIndex;
	}

	/**
	 * Central reaction to a selection change. For several rows it works out whether all share a
	 * location and a destination and sets the radios, clearing them when they differ. For one row
	 * it loads the details and, in the duplicates view, the duplicate list. With no selection the
	 * details target falls back to the last entry.
	 */
	private void updateTableSelection(){

		ISelection selection = innerFilesTable.getSelection();
		if (!selection.isEmpty() && selection instanceof StructuredSelection){
			StructuredSelection tableSelection = (StructuredSelection)selection;
			
			int selectionSize = tableSelection.size();

			/* Multi selection */
			setMultiSelectionVisibility(selectionSize);

			if (isMultiSelection) {

				// manage state
				int locationState = -1;// all are relative=0 or all are absolute=1, or else -2 (not compatible) or -3 (other drive)
				int destinationState = -1;// all match first radio=0, second radio=1, same custom destination=2, or else -2
				String destinationCustom = null;

				int containerCount = 0;
				// locationState ends 0 when all rows are relative, 1 when all are absolute, -2
				// when mixed, and -3 once a row is on another drive, which stops further location
				// checks.
				Iterator<LocalFile> itSelectedFile = tableSelection.iterator();
				while (itSelectedFile.hasNext()) {
					LocalFile localFile = itSelectedFile.next();

					// location button
					if (locationState>-2) {

						boolean selectedFileRelativeLocation = localFile.isFromRelativePath();
						boolean isSameDrive = localFile.getDrive().equals(catalogueFile.getDrive());
						if (!isSameDrive) {
							// The drive is compared with the catalogue's, as in loadLocation.
							locationState = -3;
						} else if (selectedFileRelativeLocation && (locationState==-1 || locationState==0)) {
							locationState = 0;
						} else if (!selectedFileRelativeLocation && (locationState==-1 || locationState==1)){
							locationState = 1;
						} else {
							locationState = -2;
						}
					}

					// destination button
					if (destinationState > -2) {
						String selectedFileDestination = getFileDestination(localFile);

						if (fileDestinationsRadio[0].getText().equals(selectedFileDestination)
								&& (destinationState == -1 || destinationState == 0)) {
							destinationState = 0;
						} else if (fileDestinationsRadio[1].getText().equals(selectedFileDestination)
								&& (destinationState == -1 || destinationState == 1)) {
							destinationState = 1;
						} else if (destinationState == -1 || (destinationState == 2 && destinationCustom != null
								&& destinationCustom.equals(selectedFileDestination))) {
							// The first row matching no fixed radio starts custom state 2, and
							// later rows must share that value: /a/ and /a/ give custom /a/, while
							// /a/ and /package/ give -2.
							destinationState = 2;
							destinationCustom = selectedFileDestination;
						} else {
							destinationState = -2;
						}
					}

					if (localFile.isContainer()) {
						containerCount++;
					}
				}

				setEnableLocation(true);
				if (locationState < -1) 
					UIUtil.setRadioSelection(fileLocationsRadio, -1);
				else 
					UIUtil.setRadioSelection(fileLocationsRadio, locationState);
				
				if (destinationState < -1) 
					UIUtil.setRadioSelection(fileDestinationsRadio, -1);
				else 
					UIUtil.setRadioSelection(fileDestinationsRadio, destinationState );
				
				if (destinationState==2) {
					fileDestinationTxt.setText(destinationCustom);
				} else {
					fileDestinationTxt.setText("");
				}

				// Expand is offered when at least one selected row is a container.
				expandBtn.setVisible(containerCount>0);
				
				// no duplicate in multi selection
				duplicatesDetailGrp.setVisible(false);
				
			} else {

				/* Unique selection */
				
				// load panel of present selection
				selectedIndexInDetails = innerFilesTable.getTable().getSelectionIndex();
				// In a filtered view this is the row in the table, not necessarily the index in
				// innerFilesList; edits that need list indices remove the filter first.
				selectedFileInDetails = (LocalFile)tableSelection.getFirstElement();
				loadDetails(selectedFileInDetails);
				if (isDuplicatesFilterEnabled) {
					loadDuplicatesDetails(selectedFileInDetails);
				} else {
					// hide duplicate detail group
					duplicatesDetailGrp.setVisible(false);
				}
			}
		} else {
			// set index at end of table
			selectedIndexInDetails = innerFilesList.size()-1;
			selectedFileInDetails = this.innerFilesList.get(selectedIndexInDetails);
		}

	}

	/**
	 * Fills the duplicates table for the file's identifier from duplicatesMap, which
	 * filterDuplicates builds. Rows from other catalogues are grayed, and all rows start checked
	 * except the one picked as the latest version. Then the button, separator and tree are placed
	 * by hand below the table, and the file's occurrences are selected in the tree.
	 */
	private void loadDuplicatesDetails(LocalFile selectedFile) {

		if (usbMltNfsPanelActivated || selectedFile==null) {
			return;
		}
		if (!duplicatesDetailGrp.getVisible()) {
			duplicatesDetailGrp.setVisible(true);
		}

		// find duplicates for file
		Object[] identifierAndVersion = getFileIdentifierAndVersion(selectedFile);

		List<DuplicatesRegistry> othersDuplicates = duplicatesMap.get(identifierAndVersion[0]);
				
		// reset table and tree of duplicates
		duplicatesTree.getTree().deselectAll();

		duplicatesTable.removeAll();
		
		if (othersDuplicates==null) {
			return;
		}
		
		// selected item to unselect in table
		TableItem itemToUnselect = null;
		// Starting from "", the loop keeps the row with the greatest version by string order:
		// "0100", "0203", "0150" leave only "0203" unchecked. A null version is taken and then
		// stops later comparisons.
		String lastVersion = "";

		// list duplicates in table
		for (DuplicatesRegistry duplicatesRegistry : othersDuplicates) {
			TableItem item = new TableItem(duplicatesTable, SWT.NONE);
			item.setData(duplicatesRegistry);
			item.setText(0, duplicatesRegistry.localFile.getName());
			String version = duplicatesRegistry.version;
			if (version!=null) {
				item.setText(1, version);
			}
			
			// item is grayed if not present in current catalog
			boolean grayed = false;
			// Grayed rows belong to another catalogue and are never removed by the remove button.
			if (duplicatesRegistry.localFile instanceof LocalInnerFile) {
				
				LocalInnerFile innerFile = (LocalInnerFile) duplicatesRegistry.localFile;
				grayed = !catalogueFile.equals(innerFile.getParentFile());
				item.setGrayed(grayed);
			}
			
			// unselect latest version
			if ( lastVersion!=null && (version==null || lastVersion.compareTo(version)<0)) {
				lastVersion = version;
				itemToUnselect = item;
			}
			// selected by default
			item.setChecked(true);
		}

		if (itemToUnselect!=null) {
			itemToUnselect.setChecked(false);
		}

		duplicatesTable.getColumn(0).pack();		
		duplicatesTable.getColumn(1).pack();
        // set location for widgets
		int height = duplicatesTable.getSize().y;
		Rectangle bounds = duplicatesTable.getBounds();
		int top = bounds.y + height;
		removeDuplicatesSelectionBtn.setLocation(bounds.x, top);
		top+= removeDuplicatesSelectionBtn.getSize().y+15;
		
		duplicatesSeparator.setLocation(bounds.x, top);
		top+= duplicatesSeparator.getSize().y;
		
		// The tree takes the group's remaining height minus 10 pixels.
		height = duplicatesDetailGrp.getSize().y - top -10;
		duplicatesTree.getControl().setBounds(bounds.x, top, bounds.width, height);

        // expand nodes tree
        duplicatesTree.expandAll();
        
        // select current file
        selectOtherIdentifierInTree((String) identifierAndVersion[0], duplicatesTree.getTree().getItems(), null);
}

	/**
	 * Walks the tree depth first, comparing each file's identifier and skipping comments. With
	 * indexNumber null every match is added to the selection. With a number, each match lowers it,
	 * and a match that brings it to 0 or below replaces the selection: 2 selects the second match.
	 * The remaining count is returned so the walk continues across siblings, and it stops once the
	 * count goes negative.
	 */
	private Integer selectOtherIdentifierInTree(String identifier, TreeItem[] items, Integer indexNumber) {

		for (int i = 0; i < items.length && (indexNumber==null || indexNumber>=0); i++) {
			TreeItem item = items[i];
			
			LocalFile otherFileInTree = (LocalFile) item.getData();
			if (otherFileInTree!=null && !otherFileInTree.isCommentOnly()) {
				Object otherIdentifierInTree = getFileIdentifierAndVersion(otherFileInTree)[0];
				if (identifier.equals(otherIdentifierInTree)) {
					if (indexNumber!=null) {
						indexNumber--;
					}
					if (indexNumber==null || indexNumber<=0) {
						if (indexNumber==null) {
							duplicatesTree.getTree().select(item);
						} else {
							duplicatesTree.getTree().setSelection(item);
						}
						duplicatesTree.getTree().showItem(item);
					}
				}

				if (item.getItemCount()>0  && (indexNumber==null || indexNumber>=0)) {
					indexNumber = selectOtherIdentifierInTree(identifier, item.getItems(), indexNumber);
				}
			}
		}
		return indexNumber;
	}

	/**
	 * Save As is offered only while the name has been edited.
	 */
	@Override
	public boolean isSaveAsAllowed() {
		return isFilenameModified;
	}

	/**
	 * Workbench save; the progress monitor is not used.
	 */
	@Override
	public void doSave(IProgressMonitor monitor) {
		saveCatalogue();
	}

	@Override
	public void doSaveAs() {
		saveAsCatalogue();
	}

	/**
	 * Also drives automatic saving. Each query while modified with auto-save on cancels the job
	 * and reschedules it 2000 ms later, so the save runs once queries stop for that long. Dirty
	 * means the content changed or the name was edited.
	 */
	@Override
	public boolean isDirty() {
		if (isModified && automaticSaveEnabled) {
			automaticSaveJob.cancel();
			automaticSaveJob.schedule(2000);
		}
		
		if (isModified || isFilenameModified) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * The table takes focus whenever the editor is activated.
	 */
	@Override
	public void setFocus() {
		this.innerFilesTable.getTable().setFocus();
	}

	// expand the selected containers into their inner files, optionally copying them into an export directory
	private int expandSelectedContainers(String exportDirectoryOfCopy) {
		
		// Works on the current selection. Each selected container is replaced by a "- From <path>"
		// comment followed by its file entries, and the method returns how many rows it inserted
		// and selected. Later containers, and rows already collected, are shifted as entries are
		// added.
		int[] containerIndicesToExpand = innerFilesTable.getTable().getSelectionIndices();
		
		boolean needRefresh = false;
		List<Integer> newItemsIndexesToSelect = new ArrayList<Integer>();
		
		// locate and expand container
		for (int i = 0; i < containerIndicesToExpand.length; i++) {
			int containerIndex = containerIndicesToExpand[i];
			LocalFile containerFile = this.innerFilesList.get(containerIndex);
			String containerFileDestination = getFileDestination(containerFile);
			int addedSubFilesCount = -1;
			int addedSelectionCount = 0;
			
			// Rows that are not containers are left as they are.
			if (containerFile.isContainer()) {
				
				// duplicate selected catalog into export directory
				if (exportDirectoryOfCopy!=null) {
					// With an export folder, the nested catalogue is also created and copied there
					// under its own name.
					String copyFilename = containerFile.getName();
					try {
						LocalFile copyOfCatalogue = createCatalogueFile(exportDirectoryOfCopy, copyFilename);						
						LocalFileUtils.INSTANCE.copyFile(containerFile.getPathname(), copyOfCatalogue.getPathname(), false);
					} catch (IOException e) {
						StringBuilder errorMessage = new StringBuilder();
						errorMessage.append("Unable to copy the original catalogue \"").append(copyFilename).append("\" to the export directory");
						throw new LLTException(errorMessage.toString(), e);
					}
				}
				
				// remove from upper container list
				boolean removed = removeInnerFileInSection(containerIndex);
				// The container's row is taken over by the origin comment at the same index.
				if (removed) {
					StringBuilder commentStr = new StringBuilder(";");
					commentStr.append("- From ");
					commentStr.append(containerFile.getPathname());
					
					// add inner files from unknown catalog
					int nextPositionFile = containerIndex+1;
					// Moves from -1 to 0 because the comment replaces the removed container,
					// adding no net row; each file inserted after it adds one.
					addedSubFilesCount++;// set 0 for next count
					addCommentAtPosition(commentStr.toString(), containerIndex);
					addedSelectionCount++;
					newItemsIndexesToSelect.add(containerIndex);
					
					// add others inner files from container list
					if (containerFile.getChildCount()>0) {

						// Children become relative unless the Absolute radio is selected.
						boolean relativePath = !fileLocationsRadio[1].getSelection();
						for (AbstractFile fileToAdd : containerFile.listFiles()) {

							LocalFile localFileToAdd = (LocalFile)fileToAdd;
							
							// check if entry belongs to section else create entry in section
							String fileToAddDestination = getFileDestination(localFileToAdd);
							
							// add the file if it is allowed (may be a directive or a file entry)
							if (checkInnerFileAllowed(localFileToAdd, true) == null) {
								
								// set options
								localFileToAdd.setFromRelativePath(relativePath);
								localFileToAdd.setTerminalDestination(fileToAddDestination);
								
								if (localFileToAdd instanceof LocalInnerFile) {
									((LocalInnerFile)localFileToAdd).setParentFile(catalogueFile);
								}
								
								// Files are inserted right after the comment, in the container's
								// order.
								if (localFileToAdd.getType()!=AbstractFile.FileType.DIRECTIVE) {

									// all files from unknown catalog are added in target catalog
									addedSubFilesCount++;
									addInnerFileAtPosition(localFileToAdd, nextPositionFile);
									addedSelectionCount++;
									newItemsIndexesToSelect.add(nextPositionFile);
									nextPositionFile++;

								} else {

									 // A directive for another destination switches the target.
									 // Collected indices are shifted by the rows added so far. A
									 // new origin comment goes at the tail of the new section; if
									 // that section is new its directive is added too, hence a
									 // count of 2. Later files follow that comment.
									 if (!containerFileDestination.equals(fileToAddDestination)) {
										containerFileDestination = fileToAddDestination;

										// recalculate indexes of next container to expand
										for (int j = i+1; j < containerIndicesToExpand.length; j++) {
											int otherIndex = containerIndicesToExpand[j];
											// increase next index
											if (containerIndex<=otherIndex) {
												containerIndicesToExpand[j] = otherIndex + addedSubFilesCount;
											}
										}
										
										// recalculate indexes of next selection
										for (int j = 0; j < newItemsIndexesToSelect.size()-addedSelectionCount; j++) {
											Integer newItemIndexToSelect = newItemsIndexesToSelect.get(j);
											// increase next index
											if (containerIndex<=newItemIndexToSelect) {
												newItemIndexToSelect = newItemIndexToSelect + addedSubFilesCount;
												newItemsIndexesToSelect.set(j, newItemIndexToSelect);
											}
										}
										
										// add comment where directive can be added (at the end if does not exist)
										if (!sectionsTailPositionMap.containsKey(fileToAddDestination)) {
											// The count becomes 2 when the new section and its
											// directive are created here, and 1 when only the
											// comment is added.
											addedSubFilesCount=2;
										} else {
											addedSubFilesCount=1;
										}
										nextPositionFile = getSectionTailPosition(fileToAddDestination);
										containerIndex = nextPositionFile;
										
										addCommentAtPosition(commentStr.toString(), nextPositionFile);
										addedSelectionCount=1;
										newItemsIndexesToSelect.add(nextPositionFile);
										
										nextPositionFile++;
									 }
								}
							}
							
						}
						
						// recalculate indexes of next container to expand
						for (int j = i+1; j < containerIndicesToExpand.length; j++) {
							// After the last file, later containers and earlier new rows at or
							// after containerIndex move down by the rows added in the last
							// section.
							int otherIndex = containerIndicesToExpand[j];
							// increase next index
							if (containerIndex<=otherIndex) {
								containerIndicesToExpand[j] = otherIndex + addedSubFilesCount;
							}
						}

						// recalculate indexes of next selection
						for (int j = 0; j < newItemsIndexesToSelect.size()-addedSelectionCount; j++) {
							Integer newItemIndexToSelect = newItemsIndexesToSelect.get(j);
							// increase next index
							if (containerIndex<=newItemIndexToSelect) {
								newItemIndexToSelect = newItemIndexToSelect + addedSubFilesCount;
								newItemsIndexesToSelect.set(j, newItemIndexToSelect);
							}
						}
					}
					
					needRefresh = true;				
				}
			}
        }

		if (needRefresh) {
			// set IHM
			setModifiedCatalogue();
			refreshInnerFilesTable();

			// select all items inserted
			int[] newSelection = new int[newItemsIndexesToSelect.size()];
			int selectedPosition= 0;
			for (Iterator<Integer> itItemsIndexes = newItemsIndexesToSelect.iterator(); itItemsIndexes.hasNext();) {
				Integer newItemIndexToSelect = itItemsIndexes.next();
				newSelection[selectedPosition] = newItemIndexToSelect;
				selectedPosition++;
			}
			// All inserted rows end up selected, which lets the export loop expand nested
			// containers on its next pass.
			innerFilesTable.getTable().setSelection(newSelection);
			updateTableSelection();
		}
        
		// The export loop repeats while this is above zero.
		return newItemsIndexesToSelect.size();
	}

	/**
	 * Missing view: filter mode 2 is applied and the duplicates group hidden.
	 */
	private void filterMissing() {
		isDuplicatesFilterEnabled = false;
		isMissingFilterEnabled = true;

		// hide duplicate detail group
		duplicatesDetailGrp.setVisible(false);
		
		// filter file with missing status only
		innerFilesFilter.setFilterMode(2);
		innerFilesTable.refresh();
		updateTableSelection();
	}

	/** Build file identifier and version for duplicates detection. */
	private Object[] getFileIdentifierAndVersion(final LocalFile innerFile) {
		StringBuilder fileIdentifier = new StringBuilder();
		String version = null;
		// '_', '-' and whitespace are removed and letters upper-cased before matching: "ab-12_0045
		// 1234.m30" becomes "AB1200451234.M30".
		String cleanFilename = innerFile.getName().replaceAll("_|-|\\s", "").toUpperCase();
		Matcher tetraMatcher = TETRA_PATTERN.matcher(cleanFilename);

		if (tetraMatcher.matches()) {
			// The key joins every part except the version, so files that differ only in version
			// share it. Groups "1234567890", "0102", "APP" and ".P3A" give key "1234567890APP.P3A"
			// and version "0102".
			fileIdentifier.append(tetraMatcher.group(1)).append(tetraMatcher.group(3)).append(tetraMatcher.group(4));
			version = tetraMatcher.group(2);
		} else {
			Matcher legacyMatcher = LEGACY_PATTERN.matcher(cleanFilename);

			if (legacyMatcher.matches()) {
				if (legacyMatcher.group(1) != null) {
					fileIdentifier.append(legacyMatcher.group(1));
				}

				// Legacy key: "ABC1204560203.AGN" gives "ABC120456.AGN" with version "0203".
				fileIdentifier.append(legacyMatcher.group(2)).append(legacyMatcher.group(4));
				version = legacyMatcher.group(3);
			} else {
				// An unmatched name is keyed by the original name, not the cleaned one, with a
				// null version.
				fileIdentifier.append(innerFile.getName());
			}
		}

		return new Object[] { fileIdentifier.toString(), version };
	}

	/** Detect duplicated inner files and filter the tables to show only them. */
	private void filterDuplicates() {
		// The map is rebuilt from scratch each time. The table is unfiltered first because
		// putInDuplicatesMap reads table rows by list index.
		duplicatesMap = new HashMap<>();
		innerFilesFilter.setFilterMode(0);
		innerFilesTable.refresh();
		putAllInDuplicatesMap(null, innerFilesList, 0);

		Set<Object> duplicatesSetRoot = new HashSet<>();
		// For an identifier seen more than once, the data of every table row holding it goes into
		// the set; nested occurrences contribute their container's row.
		for (String duplicatesIdentifier : duplicatesMap.keySet()) {
			List<DuplicatesRegistry> duplicatesEntries = duplicatesMap.get(duplicatesIdentifier);
			if (duplicatesEntries.size() > 1) {
				for (DuplicatesRegistry duplicates : duplicatesEntries) {
					duplicatesSetRoot.add(duplicates.itemInInnerFilesTable.getData());
				}
			}
		}

		isDuplicatesFilterEnabled = true;
		isMissingFilterEnabled = false;
		innerFilesFilter.setFilterMode(1);
		innerFilesFilter.setDuplicatesList(duplicatesSetRoot);
		innerFilesTable.refresh();
		updateTableSelection();

		duplicatesDetailsInnerFilesFilter.setFilterMode(1);
		duplicatesDetailsInnerFilesFilter.setDuplicatesList(duplicatesSetRoot);
		// The tree shows the whole list, and its own filter narrows it to the duplicates set.
		duplicatesTree.setInput(innerFilesList);
		duplicatesTree.expandAll();
	}

	/** Reference a new file in the duplicates map. */
	private void putInDuplicatesMap(final int index, final LocalFile innerFile) {
		// Comments are skipped. The entry records the given row index, which for a nested file is
		// its top-level container's row.
		if (!innerFile.isCommentOnly()) {
			Object[] fileIdentifierAndVersion = getFileIdentifierAndVersion(innerFile);
			String fileIdentifier = (String) fileIdentifierAndVersion[0];
			String version = (String) fileIdentifierAndVersion[1];
			List<DuplicatesRegistry> duplicatesEntries;
			if (duplicatesMap.containsKey(fileIdentifier)) {
				duplicatesEntries = duplicatesMap.get(fileIdentifier);
			} else {
				duplicatesEntries = new ArrayList<>();
			}

			DuplicatesRegistry duplicatesEntry = new DuplicatesRegistry(fileIdentifier, version);
			duplicatesEntry.indexInInnerFilesList = index;
			duplicatesEntry.itemInInnerFilesTable = innerFilesTable.getTable().getItem(index);
			duplicatesEntry.localFile = innerFile;

			duplicatesEntries.add(duplicatesEntry);
			duplicatesMap.put(fileIdentifier, duplicatesEntries);
		}
	}

	/** Build duplicates map from inner files list. */
	private void putAllInDuplicatesMap(final Integer originIndex, final List<LocalFile> innerFiles, int deep) {
		// Depth guard: past 128 levels, recursion stops and an error is logged. At top level, when
		// originIndex is null, each entry uses its own index; inside a container every descendant
		// uses the container's index.
		if (deep < 128) {
			for (int index = 0; index < innerFiles.size(); index++) {
				LocalFile innerFile = innerFiles.get(index);

				if (innerFile.isContainer() && (innerFile.getChildCount() > 0)) {
					LocalFile[] subInnerFilesArray = (LocalFile[]) innerFile.listFiles();
					List<LocalFile> subInnerFilesList = Arrays.asList(subInnerFilesArray);

					if (originIndex == null) {
						putInDuplicatesMap(index, innerFile);
						putAllInDuplicatesMap(index, subInnerFilesList, ++deep);
					} else {
						putInDuplicatesMap(originIndex, innerFile);
						deep++;
						putAllInDuplicatesMap(originIndex, subInnerFilesList, deep);
					}
				} else if (originIndex == null) {
					putInDuplicatesMap(index, innerFile);
				} else {
					putInDuplicatesMap(originIndex, innerFile);
				}
			}
		} else {
			StringBuilder errorMessage = new StringBuilder();
			errorMessage.append("Too long tree or self-referenced catalogue");
			if (originIndex != null) {
				errorMessage.append(", from \"");
				errorMessage.append(innerFilesTable.getTable().getItem(originIndex).getText());
				errorMessage.append("\"");
			}
			logger.error(errorMessage.toString());
		}
	}

	/** Open a catalogue editor from current catalogue editor. */
	private void openCatalogueEditor(final LocalFile catalogueFile) {
		// Opens the file in the active page with the editor id its input reports; an init failure
		// is thrown as LLTException.
		final IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
		final IFileEditorInput editorInput = new CatalogueEditorInput(catalogueFile);

		try {
			page.openEditor(editorInput, editorInput.getEditorId());
		} catch (PartInitException e) {
			throw new LLTException(e);
		}
	}

	@Override
	public void dispose() {
		// Undoes the registrations made in init and createPartControl: the file listener and the
		// part listener.
		catalogueFile.resetAttributes();
		getEditorSite().getWorkbenchWindow().getPartService().removePartListener(this);
		FileProvider.removeFileListener(this);
		super.dispose();
	}

	@Override
	public void partActivated(final IWorkbenchPartReference partRef) {
	}

	@Override
	public void partBroughtToTop(final IWorkbenchPartReference partRef) {
	}

	/**
	 * Saves panel choices when a part closes. The toggle and options are always stored. The IP
	 * address, port and configuration are stored only when valid, and otherwise their keys are
	 * removed so the defaults apply next time. The node is flushed once, and a flush failure is
	 * logged.
	 */
	@Override
	public void partClosed(final IWorkbenchPartReference partRef) {
		PREFERENCES.putBoolean("auto-directive", automaticDirectiveBtn.getSelection());

		PREFERENCES.putBoolean("trace-ip-txt", usbMltFilesOption[0].getSelection());
		PREFERENCES.putBoolean("debug-ini", usbMltFilesOption[1].getSelection());
		PREFERENCES.putBoolean("update", usbMltFilesOption[2].getSelection());
		PREFERENCES.putBoolean("auto-reset", usbMltFilesOption[3].getSelection());
		PREFERENCES.putBoolean("auto-persistent", usbMltFilesOption[4].getSelection());
		PREFERENCES.putBoolean("auto-prod", usbMltFilesOption[5].getSelection());
		PREFERENCES.putBoolean("console", usbMltFilesOption[6].getSelection());
		PREFERENCES.putBoolean("copy", usbMltFilesOption[7].getSelection());
		PREFERENCES.putBoolean("mlt-dia", usbMltFilesOption[8].getSelection());

		// The address is stored only if it matches IPADDRESS_PATTERN, the same rule as the live
		// check.
		String ipAddress = usbIpAddressTxt.getText();
		if ((ipAddress.isEmpty()) || !IPADDRESS_PATTERN.matcher(ipAddress).matches()) {
			PREFERENCES.remove("address-ip");
		} else {
			PREFERENCES.put("address-ip", ipAddress);
		}

		String port = usbPortTxt.getText();
		if (!port.isEmpty()) {
			int portInt = Integer.parseInt(port);
			if ((portInt < 1) || (portInt > 65535)) {
				PREFERENCES.remove("port");
			} else {
				PREFERENCES.put("port", port);
			}
		} else {
			PREFERENCES.remove("port");
		}

		String configuration = getConfigurationName();
		if ((configuration.isEmpty()) || !CONFIGURATION_PATTERN.matcher(configuration).matches()) {
			PREFERENCES.remove("configuration");
		} else {
			PREFERENCES.put("configuration", configuration);
		}

		try {
			PREFERENCES.flush();
		} catch (BackingStoreException e) {
			logger.error("Unable to save preferences", e);
		}
	}

	@Override
	public void partDeactivated(final IWorkbenchPartReference partRef) {
	}

	@Override
	public void partOpened(final IWorkbenchPartReference partRef) {
	}

	@Override
	public void partHidden(final IWorkbenchPartReference partRef) {
	}

	@Override
	public void partVisible(final IWorkbenchPartReference partRef) {
	}

	@Override
	public void partInputChanged(final IWorkbenchPartReference partRef) {
	}

	/**
	 * When this catalogue was renamed elsewhere, its new name becomes the reference, and the
	 * filename state is recomputed in a UIJob on the UI thread.
	 */
	@Override
	public void fileRenamed(final FileRenamedEvent event) {
		final AbstractFile oldFile = event.getOldFile();
		final AbstractFile file = event.getFile();

		if (file.equals(catalogueFile) || oldFile.equals(catalogueFile)) {
			originFilename = file.getName();
			UIJob fileRenamedJob = new UIJob("Catalogue renamed") {
				@Override
				public IStatus runInUIThread(final IProgressMonitor monitor) {
					checkModifiedFilename();
					return Status.OK_STATUS;
				}
			};
			fileRenamedJob.schedule();
		}
	}

	/**
	 * Deleting the catalogue on disk marks the editor dirty and flags the input as new, so the
	 * next save goes through Save As.
	 */
	@Override
	public void fileDeleted(final FileDeletedEvent event) {
		final AbstractFile file = event.getFile();

		if (file.equals(catalogueFile)) {
			UIJob fileDeletedJob = new UIJob("Catalogue deleted") {
				@Override
				public IStatus runInUIThread(final IProgressMonitor monitor) {
					setModifiedCatalogue();
					editorInput.setNewFile(true);
					return Status.OK_STATUS;
				}
			};
			fileDeletedJob.schedule();
		}
	}

	@Override
	public void fileAdded(final FileAddedEvent event) {
	}

	@Override
	public void fileOpened(final FileOpenedEvent event) {
	}

	/**
	 * A refresh event for the catalogue's own path marks it modified.
	 */
	@Override
	public void directoryToRefresh(final DirectoryToRefreshEvent event) {
		final String file = event.getDirectoryPathname();

		if (file.equals(catalogueFile.getPathname())) {
			UIJob catalogueModifiedJob = new UIJob("Catalogue modified") {
				@Override
				public IStatus runInUIThread(final IProgressMonitor monitor) {
					setModifiedCatalogue();
					return Status.OK_STATUS;
				}
			};
			catalogueModifiedJob.schedule();
		}
	}

	/**
	 * Both getters delegate to the edited catalogue file.
	 */
	public FileProvider.FileBrowserType getBrowserType() {
		return catalogueFile.getBrowserType();
	}

	public String getDeviceName() {
		return catalogueFile.getDeviceName();
	}

	/** Handle removing of a file. */
	private void removeSelection() {
		// Removal ignores an empty selection.
		if (innerFilesTable.getSelection().isEmpty()) {
			return;
		}

		int originSelectedIndex = selectedIndexInDetails;
		// In a filtered view the filter is removed and multi-selection forced, so the indices read
		// below refer to the full list.
		if (isDuplicatesFilterEnabled || isMissingFilterEnabled) {
			innerFilesFilter.setFilterMode(0);
			innerFilesTable.refresh();
			isMultiSelection = true;
		}

		if (isMultiSelection) {
			final int[] selectionIndices = innerFilesTable.getTable().getSelectionIndices();
			for (int i = 0; i < selectionIndices.length; i++) {
				final int selectedIndex = selectionIndices[i];
				final boolean removed = removeInnerFileInSection(selectedIndex);
				if (removed) {
					// Later indices above a removed row drop by one; directives are not removed
					// and shift nothing. With [3, 5, 8], removing 3 gives [3, 4, 7].
					for (int j = i + 1; j < selectionIndices.length; j++) {
						final int otherIndex = selectionIndices[j];
						if (selectedIndex < otherIndex) {
							selectionIndices[j] = otherIndex - 1;
						}
					}
				}
			}
			selectedIndexInDetails = selectionIndices[0];
		} else {
			removeInnerFileInSection(selectedIndexInDetails);
		}

		restoreFilterAndSelectNext(originSelectedIndex);
	}

	/** Set filter again (modification might have change - insert) and select following file. **/
	private void restoreFilterAndSelectNext(int originSelectedIndex) {
		if (isDuplicatesFilterEnabled) {
			filterDuplicates();
			if (duplicatesTable.getItemCount() == 0) {
				hideDetails();
			}
		} else if (isMissingFilterEnabled) {
			innerFilesFilter.setFilterMode(2);
			innerFilesTable.refresh();
		} else {
			refreshInnerFilesTable();
		}

		// With more than one row, the row at the original index is selected again, clamped to the
		// table, so after a removal the following row becomes current. With one row or none, the
		// details are hidden.
		int itemCount = innerFilesTable.getTable().getItemCount();
		if (itemCount > 1) {
			if (originSelectedIndex >= itemCount) {
				originSelectedIndex = itemCount - 1;
			} else if (originSelectedIndex < 0) {
				originSelectedIndex = 0;
			}

			innerFilesTable.getTable().setSelection(originSelectedIndex);
			updateTableSelection();

			if (isDuplicatesFilterEnabled) {
				loadDuplicatesDetails(selectedFileInDetails);
			}
		} else {
			hideDetails();
		}
	}

	/** Handle adding of a file. */
	private void addFiles() {
		// Multi-select chooser starting in the catalogue's folder. Refused files are skipped after
		// their status message. Each file's section comes from its path when the toggle is on,
		// otherwise it is the last used section, and the file goes to that section's tail.
		FileDialog filePathDialog = buildFilteredFileDialog(SWT.OPEN | SWT.MULTI);
		filePathDialog.setFilterPath(catalogueFile.getParent());
		if (filePathDialog.open() == null) {
			return;
		}

		String[] selectedFiles = filePathDialog.getFileNames();
		int firstAddedIndex = -1;
		int addedFileCount = 0;
		for (String filename : selectedFiles) {
			File newInnerFile = new File(filePathDialog.getFilterPath(), filename);
			LocalFile newInnerLocalFile = (LocalFile) FileProvider.createInnerFile(newInnerFile.getAbsolutePath(), null, catalogueFile,
					FileProvider.FileBrowserType.TYPE_LOCAL, null);
			if (checkInnerFileAllowed(newInnerLocalFile, true) != null) {
				continue;
			}

			boolean relativePath = !fileLocationsRadio[1].getSelection();
			newInnerLocalFile.setFromRelativePath(relativePath);
			// The automatic destination also becomes the last used section for later additions.
			if (automaticDirectiveBtn.getSelection()) {
				lastUsedDestinationSection = TerminalFileUtils.INSTANCE.getDestinationFromSource(currentTeliumRange, newInnerLocalFile.getPathname(),
						true);
			}
			newInnerLocalFile.setTerminalDestination(lastUsedDestinationSection);
			selectedFileInDetails = newInnerLocalFile;
			selectedIndexInDetails = addInnerFileInSection(selectedFileInDetails, lastUsedDestinationSection);

			addedFileCount++;
			if (addedFileCount == 1) {
				firstAddedIndex = selectedIndexInDetails;
			}
		}

		setModifiedCatalogue();
		refreshInnerFilesTable();
		// Selects the range from the first added index over addedFileCount rows.
		innerFilesTable.getTable().setSelection(firstAddedIndex, firstAddedIndex + (addedFileCount - 1));
		updateTableSelection();
	}

	/** Handle adding of a comment. */
	private void addComment() {
		// The comment goes at the tail of the details entry's section and becomes the details
		// target, with the Comment label text as placeholder; the comment field then takes focus.
		String destination = getFileDestination(selectedFileInDetails);
		selectedIndexInDetails = getSectionTailPosition(destination);
		selectedFileInDetails = addCommentAtPosition(Messages.CatalogueEditor_Form_Comment, selectedIndexInDetails);

		setModifiedCatalogue();
		refreshInnerFilesTable();
		updateTableSelection();
		commentTxt.setFocus();
	}

	/**
	 * Test if the given local file corresponds to the opened editor's catalogue.
	 *
	 * @param localFile
	 *            : local file to test
	 * @return is same file as the local file
	 */
	private boolean isRecursiveCatalogue(final LocalFile localFile) {
		// Equality is decided by LocalFile.equals against the edited catalogue.
		return localFile.equals(catalogueFile);
	}

	/** Update the icon of radio button for automatic directive. */
	private void updateAutomaticDirectiveIcon() {
		if (automaticDirectiveBtn.getSelection()) {
			automaticDirectiveBtn.setImage(IconProvider.DIRECTIVE_AUTO_ON);
		} else {
			automaticDirectiveBtn.setImage(IconProvider.DIRECTIVE_AUTO_OFF);
		}
	}

	/**
	 * Tells if the configuration is set and invalid.
	 *
	 * @return True if configuration is not empty and invalid, False else
	 */
	private boolean isConfigurationNameInvalid() {
		// Empty counts as not invalid; exportCataloguePack checks emptiness itself for MLT/NFS.
		String configuration = getConfigurationName();
		if (!configuration.isEmpty() && !CONFIGURATION_PATTERN.matcher(configuration).matches()) {
			return true;
		} else {
			return false;
		}
	}
}
