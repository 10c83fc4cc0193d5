package com.alnolix.jllt.ui.editor.catalogue;

import com.alnolix.jllt.core.device.TeliumRange;
import com.alnolix.jllt.file.core.dao.local.LocalFile;
import com.alnolix.jllt.file.core.event.IFileListener;
import com.alnolix.jllt.file.core.filetype.FileTypeDescriptor;
import com.alnolix.jllt.file.core.filetype.FileTypeManager;
import com.alnolix.jllt.file.core.util.FileProvider;
import com.alnolix.jllt.transfer.core.manager.TransferManager;
import com.alnolix.jllt.ui.browser.dragdrop.AbstractFileTransfer;
import com.alnolix.jllt.ui.browser.dragdrop.DragAbstractFileListener;
import com.alnolix.jllt.ui.browser.dragdrop.DropAbstractFileListener;
import com.alnolix.jllt.ui.common.IconProvider;
import com.alnolix.jllt.ui.common.PopupComposite;
import com.alnolix.jllt.ui.common.TextWithEnhancedSelection;
import com.alnolix.jllt.ui.common.UIUtil;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.regex.Pattern;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.preferences.ConfigurationScope;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IStatusLineManager;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.CoolBar;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IPartListener2;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.part.EditorPart;
import org.eclipse.ui.progress.UIJob;
import org.osgi.service.prefs.Preferences;

public class CatalogueEditor extends EditorPart implements IPartListener2, IFileListener {
    /**
     * Records one inner file by identifier and version, together with its table row, its file and
     * its position in the inner files list. Those links are only as current as the moment the
     * entry was filled.
     */
    class DuplicatesRegistry            { String identifier;                TableItem itemInInnerFilesTable;
                                          String version;                   LocalFile localFile;
                                          int indexInInnerFilesList;
                                        DuplicatesRegistry(String identifier, String version) {
                                            this.identifier = identifier;
                                            this.version = version;
                                        }
    }

    private static Logger logger = LogManager.getLogger(CatalogueEditor.class);

    public static final String ID = CatalogueEditor.class.getName();

    /**
     * As a compile-time false constant, any code guarded by it is never executed.
     */
    private static final boolean VERBOSE_LOG_ENABLED = false;
    /**
     * Delay in milliseconds before an automatic save runs.
     */
    private static final int                AUTO_SAVE_DELAY = 2000;
    private static final String             EXTENSION_SEPARATOR = ".";
    private static final String             EXTENSION_TETRA_ESSP = "P3T";

//  USB/MLT option files
    private static final String             OPTFILE_USB_TRACES_IP_TXT = "TRACES_IP.TXT";
    private static final String             OPTFILE_USB_DEBUG_INI = "DEBUG.INI";
    private static final String             OPTFILE_MLT_UPDATE = "update";
    private static final String             OPTFILE_USB_AUTO_RESET = "auto-reset";
    private static final String             OPTFILE_USB_AUTO_PERSISTENT = "auto-persistent";
    private static final String             OPTFILE_USB_AUTO_PROD = "auto-prod";
    private static final String             OPTFILE_USB_CONSOLE = "console";

// USB/MLT summary files
    private static final String             OPTFILE_USBMLT_MLT_DIA = "MLT.DIA";
    private static final String             OPTFILE_USBMLT_LOGPROD_DIA = "LOGPROD.DIA";
    private static final String             USBMLT_LOGPROD_DIA_PREFIX = ".BIN";
    private static final String             USBMLT_SUMMARY_FILE_CRC = ";0000";

    /**
     * These ids index usbMltFilesOption, so they must stay contiguous from 0 to 8 and the array
     * must have one button per id.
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

    private static final Preferences        PREFERENCES = ConfigurationScope.INSTANCE.getNode("com.alnolix.jllt.preferences.editor.catalogue");
    public static final String              PREFERENCES_AUTO_DIRECTIVE  = "auto-directive";
    public static final String              PREFERENCES_CHECK_TRACEIP = "trace-ip-txt";
    public static final String              PREFERENCES_CHECK_DEBUGINI = "debug-ini";
    public static final String              PREFERENCES_CHECK_UPDATE = "update";
    public static final String              PREFERENCES_CHECK_AUTORESET = "auto-reset";
    public static final String              PREFERENCES_CHECK_AUTOPROD = "auto-prod";
    public static final String              PREFERENCES_CHECK_AUTOPERSISTENT = "auto-persistent";
    public static final String              PREFERENCES_CHECK_CONSOLE = "console";
    public static final String              PREFERENCES_CHECK_COPY = "copy";
    public static final String              PREFERENCES_CHECK_SUMMARY = "mlt-dia";
    public static final String              PREFERENCES_TRACEIP_IPADDRESS = "address-ip";
    public static final String              PREFERENCES_TRACEIP_PORT = "port";
    public static final String              PREFERENCES_USB_CONFIGURATION = "configuration";

    /**
     * Evaluates to ".MXX".
     */
    private static final String             GENERIC_CATALOGUE_EXTENSION = new StringBuilder(EXTENSION_SEPARATOR).append("MXX").toString();
    public static final String              USBMLT_ROOTDIR_LEGACY = "TELIUM";
    public static final String              USBMLT_ROOTDIR_TETRA = "TELIUM3";
    /**
     * A relative subdirectory ending in "/", meant to be appended after a root directory name.
     */
    public static final String              USBMLT_SUBDIR_IMPORT = "HOST/";
    /**
     * Both dialog list strings begin with CRLF, so each entry starts on its own line in a message.
     */
    private static final String             DIALOG_LIST_OTHERS = "\r\n- ...";
    private static final String             DIALOG_LIST_FILES = "\r\n- ";
    /**
     * Added to an entry's comment to flag a file in error.
     */
    private static final String             FILE_IN_ERROR_PREFIX_COMMENT = " !";
    private static final String             COMMENT_MODIFIED = " (modified)";
    private static final String             COMMENT_CATALOGUE_PACK_FROM = "= Catalogue Pack from ";
    private static final String             COMMENT_FROM = "- From ";

    private static final String             DEFAULT_IPADDRESS = "10.20.30.40";
    private static final String             DEFAULT_PORT = "514";
    private static final Pattern            IPADDRESS_PATTERN = Pattern.compile("^([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])$");
    /**
     * Highest valid port number. A port must not exceed this value.
     */
    private static final int                PORT_MAX = 65535;
    /**
     * Matches [<configurationID>]<applicationID><version> plus a three-character extension. For
     * example, "AB1200451234.M30" gives "AB12", "0045", "1234" and ".M30". Both leading groups are
     * optional.
     */
    private static final Pattern            LEGACY_PATTERN = Pattern.compile("(\\D*\\d{2})?(\\d{4})?(\\d{4})(\\.\\w{3})");  // [<configurationID>]<applicationID><version>
    /**
     * Greedy and case-insensitive. For "12345678901234APP.P3T", the first group takes ten digits
     * "1234567890", the second takes "1234", then "APP" and ".P3T".
     */
    private static final Pattern            TETRA_PATTERN = Pattern.compile("(\\d{6,10})(\\d{4,6})(\\w+)(\\.P3\\w)", Pattern.CASE_INSENSITIVE);

    // Data
    private LocalFile                       catalogueFile;
    private String                          originFilename;
    private List<LocalFile>                 innerFilesList;
    private Map<String, Integer>            sectionsTailPositionMap;
    private Map<String, List<DuplicatesRegistry>> duplicatesMap;
    /**
     * Both filters start disabled, so the full inner file list is shown at first.
     */
    private boolean                         isDuplicatesFilterEnabled = false;
    private boolean                         isMissingFilterEnabled = false;
    private DuplicatesInnerFilesFilter      innerFilesFilter;
    private DuplicatesInnerFilesFilter      duplicatesDetailsInnerFilesFilter;
    private InnerFilesContentProvider       contentProvider;
    private InnerFilesLabelProvider         labelProvider;
    /**
     * Stays null until a destination section has been used.
     */
    private String                          lastUsedDestinationSection = null;
    private boolean                         automaticSaveEnabled;

    class AutomaticSaveJob extends UIJob {
        public AutomaticSaveJob() {
            super("Automatic save job (catalogue editor)");
        }

        @Override
        public IStatus runInUIThread(IProgressMonitor monitor) {
            // The job can fire after the editor has closed, so a disposed filename field means
            // there are no widgets left to save from, and the job reports cancellation.
            if(!monitor.isCanceled() && !filenameTxt.isDisposed()) {
                // A catalogue not yet on disk whose name was edited goes through the rename path,
                // so it is first written under the new name. Otherwise it is saved in place.
                final boolean isNotYetExist = !catalogueFile.exists();
                // isFilenameModified is only read here together with the existence check, so an
                // existing file is always saved in place.
                if(isNotYetExist && isFilenameModified) {
                    renameCatalogue(true);
                }
                else {
                    // Any other case, including a file that already exists, just writes the
                    // current content.
                    saveCatalogue();
                }
                return Status.OK_STATUS;
            }
            return Status.CANCEL_STATUS;
        }
    }
    /*package visible*/ AutomaticSaveJob automaticSaveJob = new AutomaticSaveJob();

    private TeliumRange                     currentTeliumRange;

    private IStatusLineManager              statusLineManager;

    private static final int                FILES_SASH_REPARTITION = 5;
    private static final int                DETAIL_SASH_REPARTITION = 4;

    private static SortedMap<String, FileTypeDescriptor> extensionToFileType;
    private int                             filterIndexCatalogue;

    private SashForm                        filesAndDetailSash;
    private Composite                       filesCp;

    private Composite                       tabCp;
    private CLabel                          allTab;
    private CLabel                          duplicatesTab;
    private CLabel                          missingTab;
    private boolean                         isModified = false;
    private boolean                         isFilenameModified = false;

    /**
     * mouseDown first resets all three tabs to normal style, then mouseUp highlights only the
     * clicked tab. This relies on SWT delivering the down event before the up event.
     */
    private final MouseListener             tabMouseListener = new MouseListener() {
        @Override
        public void mouseUp(MouseEvent e) {
            Control control = (Control)e.widget;
            control.setBackground(UIUtil.getSystemColor(SWT.COLOR_LIST_SELECTION));
            control.setForeground(originalFieldWhiteBackground);
            UIUtil.changeFontAndStyle(control, 0, SWT.BOLD);
            // Packing both the tab and its container lets the bold font resize the label without
            // clipping.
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

    private boolean                         automaticPrefixActivated = false;
    private Color                           originalFieldWhiteBackground;
    private Color                           originalFieldBlackForeground;
    private Color                           originalFieldGrayBackground;
    private Color                           modifiedColor;
    private Color                           errorColor;
    private int                             originalAutomaticPrefixFontHeight;
    private Composite                       filenameCp;
    private CLabel                          automaticPrefixBtn;
    private TextWithEnhancedSelection       filenameTxt;
    private int                             filenameHeight;
    private Label                           productCodeLbl;
    private Button                          productCodeBtn;
    private PopupComposite                  productCodePopup;
    private TableViewer                     productCodeTable;

    private CoolBar                         toolbar;
    private Action                          saveAction;
    private Action                          exportAction;

    private TableViewer                     innerFilesTable;

    private Button                          automaticDirectiveBtn;
    private Button                          addFileBtn;
    private Button                          addCommentBtn;

    private LocalFile                       selectedFileInDetails;
    /**
     * -1 means no inner file is selected in the details panel.
     */
    private int                             selectedIndexInDetails = -1;
    /**
     * True when more than one inner file is selected in the table.
     */
    private boolean                         isMultiSelection = false;
    private final SelectionListener         innerFilesTableSelectionChangedListener = new SelectionAdapter() {
        @Override
        public void widgetSelected(SelectionEvent e) {
            updateTableSelection();
        }
    };

    // Drag and drop state
    private static int[] dragOriginSelection;
    private static Table dragFromThisTable;
    private static int[] droppedSelection;
    /**
     * A drop may copy, move or link. The only transfer type accepted is the abstract file
     * transfer.
     */
    private final int                       dndOperations = DND.DROP_COPY | DND.DROP_MOVE | DND.DROP_LINK;
    private final Transfer[]                dndTransferTypes = new Transfer[] { AbstractFileTransfer.getInstance() };

    private PopupComposite                  cpMagicDrop;
    private CLabel                          magicDestinationIcon;
    private DragAbstractFileListener        dragAbstractFileListener;
    private DropAbstractFileListener        dropAbstractFileListener;
    private TransferManager                 transferManager;

// USB/MLT panel
    private boolean                         usbMltNfsPanelActivated = false;
    private boolean                         usbPanelActivated = false;
    private Group                           usbMltOptionsGrp;
    private GridData                        usbMltOptionsGrpData;
    private Button[]                        usbMltFilesOption;
    private TextWithEnhancedSelection       usbIpAddressTxt;
    private TextWithEnhancedSelection       usbPortTxt;
    private Label                           usbMltConfigurationLbl;
    private TextWithEnhancedSelection       usbMltConfigurationTxt;
    /**
     * Accepts only word characters, hyphens and spaces. An empty configuration also matches,
     * because the group may repeat zero times.
     */
    private final static Pattern            CONFIGURATION_PATTERN = Pattern.compile("(\\w|-| )*", Pattern.CASE_INSENSITIVE);
    private Button                          usbMltExportBtn;
    private Button                          usbMltCancelBtn;

// Details panel

    private Composite                       rightPanelCp;
    private Group                           detailGrp;
    private Button                          removeBtn;
    private Button                          expandBtn;
    private Label                           filePathLbl;
    private TextWithEnhancedSelection       filePathTxt;
    private Button                          filePathBtn;
    private Group                           fileLocationGrp;
    private Button[]                        fileLocationsRadio;
    private Group                           fileDestinationGrp;
    private Button[]                        fileDestinationsRadio;
    private TextWithEnhancedSelection       fileDestinationTxt;
    private Label                           commentLbl;
    private TextWithEnhancedSelection       commentTxt;

    /**
     * Radio buttons also fire when they are deselected, so only the newly selected button updates
     * the destination.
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

    private Group                           duplicatesDetailGrp;
    private Table                           duplicatesTable;
    private Button                          removeDuplicatesSelectionBtn;
    private Label                           duplicatesSeparator;
    private TreeViewer                      duplicatesTree;

    private CatalogueEditorInput            editorInput;

    private GridData                        usbSpan4Data;
    private GridData                        mltSpan4Data;

    public CatalogueEditor() {
        super();
        // The map is static but reassigned by every new editor, so all instances see the value
        // fetched by the latest one.
        extensionToFileType = FileTypeManager.getExtensionToFileType();
        // Passing null gets the shared TransferManager instance with no specific argument.
        transferManager = TransferManager.getInstance(null);
    }

    @Override
    public void init(IEditorSite site, IEditorInput input) throws PartInitException {
        // The input must be a CatalogueEditorInput, or this cast throws ClassCastException and the
        // editor fails to open.
        editorInput = (CatalogueEditorInput) input;
        catalogueFile = ((CatalogueEditorInput) input).getCatalogueFile();

        // EditorPart requires the site and input to be set during init before the part is used.
        setSite(site);
        setInput(input);

        setPartName(input.getName());
        setTitleToolTip(catalogueFile.getPathname());
        setTitleImage(IconProvider.getIconByFile(catalogueFile));

        contentProvider = new InnerFilesContentProvider();
        labelProvider = new InnerFilesLabelProvider();
        innerFilesFilter = new DuplicatesInnerFilesFilter();
        duplicatesDetailsInnerFilesFilter = new DuplicatesInnerFilesFilter();

        // Every editor instance registers itself here for file events.
        FileProvider.addFileListener(this);
    }

}
