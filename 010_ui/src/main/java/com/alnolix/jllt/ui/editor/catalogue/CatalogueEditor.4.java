package com.alnolix.jllt.ui.editor.catalogue;

import com.alnolix.jllt.core.device.TeliumRange;
import com.alnolix.jllt.core.exception.LLTException;
import com.alnolix.jllt.file.core.dao.local.LocalFile;
import com.alnolix.jllt.file.core.event.IFileListener;
import com.alnolix.jllt.file.core.util.FileProvider;
import com.alnolix.jllt.file.core.util.LocalFileUtils;
import com.alnolix.jllt.ui.Messages;
import com.alnolix.jllt.ui.browser.FileBrowser;
import com.alnolix.jllt.ui.common.IconProvider;
import com.alnolix.jllt.ui.common.TextWithEnhancedSelection;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.eclipse.core.runtime.preferences.ConfigurationScope;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.ui.IPartListener2;
import org.eclipse.ui.part.EditorPart;
import org.osgi.service.prefs.Preferences;

public class CatalogueEditor extends EditorPart implements IPartListener2, IFileListener {

    /** Logger. */
    private static Logger logger = LogManager.getLogger(CatalogueEditor.class);

    /** Eclipse preference for catalogue editor. */
    private static final Preferences PREFERENCES = ConfigurationScope.INSTANCE.getNode("com.alnolix.jllt.preferences.editor.catalogue"); //$NON-NLS-1$

    /** Catalogue file edited. */
    private LocalFile catalogueFile;

    /** List of files contained in the catalogue files. */
    private List<LocalFile> innerFilesList;

    /**
     * Map which contains the position of the tail of each section in the innerFilesList.
     */
    private Map<String, Integer> sectionsTailPositionMap;

    /**
     * Last destination section used.
     */
    private String lastUsedDestinationSection = null;

    /**
     * True as soon as the catalogue file has been modified and not yet saved. False all other times.
     */
    private boolean isModified = false;

    /** Device selected. */
    private TeliumRange currentTeliumRange;

    /** Filename composite. */
    private Composite filenameCp;

    /** Filename composite height to position the menu manager. */
    private int filenameHeight;

    /** Label that shows the current product code. */
    private Label productCodeLbl;

    /** Export catalogue Action. */
    private Action exportAction;

    /** Table which shows the files and the comment/information lines. */
    private TableViewer innerFilesTable;

    /**
     * true if USB/MLT/NFS panel is currently activated.
     */
    private boolean usbMltNfsPanelActivated = false;

    /**
     * true if USB panel is currently activated, false if it is MLT/NFS panel.
     */
    private boolean usbPanelActivated = false;

    private Group usbMltOptionsGrp;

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
    private Button[] usbMltFilesOption;

    /**
     * Text for ip address option
     */
    private TextWithEnhancedSelection usbIpAddressTxt;

    /**
     * Text for port option
     */
    private TextWithEnhancedSelection usbPortTxt;

    /**
     * Text for configuration name option
     */
    private TextWithEnhancedSelection usbMltConfigurationTxt;

    /**
     * GridData for spacing 4 widgets (excluded from the layout on the USB key panel)
     */
    private GridData usbSpan4Data;

    /**
     * GridData for spacing 4 widgets (excluded from the layout on the MLT/NFS panel)
     */
    private GridData mltSpan4Data;

    /**
     * Switches the shared options group between the USB key and MLT/NFS layouts. The two span
     * GridData objects are excluded alternately so only one filler takes space, and the group is
     * re-laid out so hidden widgets leave no gap.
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
        // The summary checkbox is forced on and disabled for MLT/NFS. On a USB key it takes the
        // saved "mlt-dia" preference, which defaults to true.
        this.usbMltFilesOption[8].setGrayed(!isUsbPanel);
        this.usbMltFilesOption[8].setEnabled(isUsbPanel);
        if (isUsbPanel) {
            final boolean checkValue = PREFERENCES.getBoolean("mlt-dia", true); //$NON-NLS-1$
            this.usbMltFilesOption[8].setSelection(checkValue);
        } else {
            this.usbMltFilesOption[8].setSelection(true);
        }
        this.usbSpan4Data.exclude = isUsbPanel;
        this.mltSpan4Data.exclude = !isUsbPanel;

        for (final Button button : usbMltFilesOption) {
            button.requestLayout();
        }
        this.usbMltOptionsGrp.layout(true, true);
    }

    /**
     * When disabled (legacy ranges, by the file names used), the summary option is labelled
     * LOGPROD.DIA instead of MLT.DIA. Index 7, the HOST copy option, is not affected.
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

        this.exportAction = new Action(Messages.CatalogueEditor_Toolbar_Export, IAction.AS_DROP_DOWN_MENU) {
 
            @Override
            public void run() {
                final Menu menu = exportAction.getMenuCreator().getMenu(null);
                Point point = productCodeLbl.getLocation();
                point = filenameCp.toDisplay(point);
                // The drop-down opens under the product code label, shifted 70 pixels left and
                // pushed down by the filename composite height.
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

        logger.debug("Exporting Catalogue Pack...");

        String title;

        if (!this.usbMltNfsPanelActivated) {
            title = Messages.CatalogueEditor_Toolbar_ExportAsCataloguePack;
        } else {
            final MessageBox configurationNameError = new MessageBox(filenameCp.getShell(), SWT.ICON_ERROR | SWT.OK);
            if (this.usbPanelActivated) {
                title = Messages.CatalogueEditor_Toolbar_ExportForUsbKey;
            } else {
                title = Messages.CatalogueEditor_Toolbar_ExportForMltNfs;
                // For MLT/NFS the configuration name is required, because it names the export
                // sub-directory. On a USB key it is optional but must still be valid when given.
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
        // The export layout depends on the product shown in the label, not on currentTeliumRange:
        // TELIUM versus TELIUM3 directory, LOGPROD.DIA versus MLT.DIA summary.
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
            // usbDir is relative (e.g. "TELIUM3/CFG1/" for a non-legacy USB export with
            // configuration CFG1) and is empty for a plain catalogue pack, which then uses the
            // selected directory itself.
            catalogueDirectoryFile = new File(catalogueDirectoryFile, usbDir.toString());
            catalogueDirectoryFile.mkdirs();
            if (catalogueDirectoryFile.exists() && catalogueDirectoryFile.isDirectory() && catalogueDirectoryFile.canWrite()) {

                // A directory that is empty, or just created by mkdirs, is used without asking.
                // Otherwise the user must confirm writing into it.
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
                    // A new catalogue file is created for a plain catalogue pack or a USB key. For
                    // MLT/NFS no catalogue is written, and newCatalogue stays null.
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
                    if (this.usbPanelActivated && this.usbMltFilesOption[7].getSelection()) {
                        parentDirectoryOfCopy = catalogueDirectoryFile.getAbsolutePath();
                    }

                    // Backup some members because they are altered to fill the new catalogue file
                    final List<LocalFile> backupInnerFilesList = new ArrayList<LocalFile>(this.innerFilesList);
                    final Map<String, Integer> backupSectionsTailPositionMap =
                            new HashMap<String, Integer>(this.sectionsTailPositionMap);
                    final List<LocalFile> missingInnerFilesList = new ArrayList<LocalFile>();
                    // Adding the summary file and comments marks the editor as modified. The flag
                    // is saved here so the export leaves the dirty state as it was.
                    final boolean backupModified = this.isModified;

                    // Call expandSelectedContainers to alter the current inner files list
                    this.innerFilesTable.getTable().selectAll();
                    // Each pass expands the selected containers into their inner files and returns
                    // how many it expanded; looping until it returns 0 also flattens containers
                    // nested inside containers. When parentDirectoryOfCopy is set (USB key with
                    // the HOST copy option), it is passed through so the expansion can copy into
                    // that directory.
                    while (expandSelectedContainers(parentDirectoryOfCopy) > 0) {
                        // Do nothing
                    }
                    this.innerFilesTable.getTable().deselectAll();

                    final boolean buildSummaryFile = this.usbMltNfsPanelActivated && this.usbMltFilesOption[8].getSelection();
                    String esspFilename = ""; //$NON-NLS-1$

                    final StringBuilder summaryFileContent = new StringBuilder();
                    // On non-legacy ranges, the summary starts from the MLT.DIA template with its
                    // name, date and time filled in. The file names are then appended one per
                    // line.
                    if (buildSummaryFile && !isLegacyExport) {
                        summaryFileContent.append(getFileContent("MLT.DIA")); //$NON-NLS-1$
                    }

                    // Copy each file into the selected directory
                    int start = 0;
                    // When the list starts with a default directive, that entry is not a file to
                    // copy, so the copy loop begins at index 1.
                    if (hasDefaultDirectiveFist()) {
                        start++;
                    }
                    final LocalFileUtils fileUtils = LocalFileUtils.INSTANCE;
                    final StringBuilder catalogueFilepath =
                            new StringBuilder(catalogueDirectoryFile.getAbsolutePath()).append(fileUtils
                                    .getDirSeparator());
                    for (int index = start; index < this.innerFilesList.size(); index++) {
                        final LocalFile innerFile = this.innerFilesList.get(index);
                        if (!innerFile.isCommentOnly()) {
                            if (innerFile.exists()) {
                                // Create a new LocalFile for the copy so that the original one stays unchanged
                                final LocalFile innerFileModified = FileProvider.createLocalFile(innerFile.getFile());
                                innerFileModified.setComment(innerFile.getComment());
                                innerFileModified.setTerminalDestination(innerFile.getTerminalDestination());

                                final StringBuilder newFilepath = new StringBuilder(catalogueFilepath);
                                // On the USB or MLT/NFS panels, a file aimed at the terminal's
                                // /import/ directory is copied into a HOST sub-directory of the
                                // export directory.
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
                                // resetAttributes drops the cached name, and calling getName right
                                // after recomputes it from the original file before setPathname
                                // moves the entry to its copied location.
                                innerFileModified.resetAttributes(); // To force the recomputation of the filename
                                innerFileModified.getName();
                                innerFileModified.setPathname(newFilepath.toString());
                                // For MLT/NFS, newCatalogue is null here, so the copies get a null
                                // parent file.
                                innerFileModified.setParentFile(newCatalogue);
                                innerFileModified.setFromRelativePath(true);

                                // Save the new LocalFile in place of the old one in the list
                                this.innerFilesList.set(index, innerFileModified);

                                if (buildSummaryFile) {
                                    final String filename = innerFileModified.getName();
                                    summaryFileContent.append(filename);
                                    // Legacy summaries (LOGPROD.DIA) use "name;0000" lines ending
                                    // in CRLF, while MLT.DIA uses bare LF lines.
                                    if (isLegacyExport) {
                                        summaryFileContent.append(";0000"); //$NON-NLS-1$
                                        summaryFileContent.append("\r\n"); //$NON-NLS-1$
                                    } else {
                                        summaryFileContent.append('\n');
                                    }
                                    // The last P3T file copied replaces the *essp* placeholder of
                                    // the MLT.DIA template. If there is none, the placeholder is
                                    // replaced by an empty string.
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

                        // The legacy summary ends with a line for the configuration binary, e.g.
                        // configuration "CFG1" gives "CFG1.BIN;0000".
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
                        // addInnerFileAtPosition presumably relies on the last used destination
                        // section, so it is set to the summary's section first.
                        this.lastUsedDestinationSection = terminalDestination;
                        addInnerFileAtPosition(summaryLocalFile, addPosition);
                        addCommentAtPosition("Configuration summary", addPosition); //$NON-NLS-1$
                    }

                    // Save the new catalogue file with a comment giving its origin
                    if (this.usbPanelActivated || !this.usbMltNfsPanelActivated) {
                        final StringBuilder cataloguePackComment = new StringBuilder();
                        cataloguePackComment.append("= Catalogue Pack from "); //$NON-NLS-1$
                        cataloguePackComment.append(newCatalogue.getPathname());
                        if (backupModified) {
                            cataloguePackComment.append(" (modified)"); //$NON-NLS-1$
                        }
                        // Position 1 places the origin comment just after the first entry, which
                        // is presumably the default directive that the copy loop skips.
                        addCommentAtPosition(cataloguePackComment.toString(), 1);
                        saveCatalogue(newCatalogue, this.innerFilesList);
                    }

                    // Create the additional files for USB key or MLT/NFS
                    if (this.usbMltNfsPanelActivated && !isLegacyExport) {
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
                                        new File(catalogueDirectoryFile, "auto-reset").createNewFile(); //$NON-NLS-1$
                                    }
                                    if (this.usbMltFilesOption[4].getSelection()) {
                                        new File(catalogueDirectoryFile, "auto-persistent").createNewFile(); //$NON-NLS-1$
                                    }
                                    if (this.usbMltFilesOption[5].getSelection()) {
                                        new File(catalogueDirectoryFile, "auto-prod").createNewFile(); //$NON-NLS-1$
                                    }
                                    if (this.usbMltFilesOption[6].getSelection()) {
                                        // The console marker goes into the directory chosen by the
                                        // user, not into the TELIUM3/configuration sub-directory.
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
                    this.sectionsTailPositionMap = backupSectionsTailPositionMap;

                    // Restore the dirty state as it was before the export
                    this.isModified = backupModified;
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

                    // An MLT/NFS export has no catalogue to open, so only OK is offered and the
                    // report shows the chosen directory. Otherwise Yes opens the new catalogue.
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
                        // At most 20 missing files are listed. If there are more, one "- ..." line
                        // ends the list.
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

                    if (reportMessageBox.open() == SWT.YES) {
                        openCatalogueEditor(newCatalogue);
                    }
                    // Returns true whenever a directory was chosen, even if the user declined to
                    // write into a non-empty one or the directory was not writable.
                    return true;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Reads a template from "ressources/" on the class path and fills its *placeholders*. The
     * replacement values go straight into replaceAll, so a '$' or '\' typed in the IP, port or
     * name fields is treated as a group reference or escape. The bytes are decoded, and later
     * encoded, with the platform default charset.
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
                // Date and time come from a single Date, so both fields describe the same instant
                // (e.g. 20240102 and 134501).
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

    private String getConfigurationName() {
        // Trimmed, so a name made only of spaces counts as empty.
        return this.usbMltConfigurationTxt.getText().trim();
    }

    /**
     * createNewFile leaves an existing file with the same name as it is. The caller then
     * overwrites it with saveCatalogue.
     */
    private LocalFile createCatalogueFile(final String parentDirectory, final String catalogueFilename)
            throws IOException {
        final File newCatalogueFile = new File(parentDirectory, catalogueFilename);
        newCatalogueFile.createNewFile();
        final LocalFile newCatalogue = FileProvider.createLocalFile(newCatalogueFile);
        return newCatalogue;
    }

}
