package com.alnolix.jllt.ui.editor.catalogue;

import com.alnolix.jllt.core.device.TeliumRange;
import com.alnolix.jllt.core.util.StringUtils;
import com.alnolix.jllt.file.core.dao.AbstractFile;
import com.alnolix.jllt.file.core.dao.local.LocalDestinationDirective;
import com.alnolix.jllt.file.core.dao.local.LocalFile;
import com.alnolix.jllt.file.core.event.IFileListener;
import com.alnolix.jllt.file.core.filetype.FileTypeDescriptor;
import com.alnolix.jllt.file.core.teliumparser.impl.ProductCodeUtils;
import com.alnolix.jllt.file.core.util.FileProvider;
import com.alnolix.jllt.file.core.util.LocalFileUtils;
import com.alnolix.jllt.transfer.core.manager.TransferManager;
import com.alnolix.jllt.ui.Messages;
import com.alnolix.jllt.ui.common.DisplayableLogMessage;
import com.alnolix.jllt.ui.common.PopupComposite;
import com.alnolix.jllt.ui.common.TextWithEnhancedSelection;
import com.alnolix.jllt.ui.common.UIUtil;

import java.io.File;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.StringTokenizer;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.CoolBar;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.ui.IPartListener2;
import org.eclipse.ui.part.EditorPart;

public class CatalogueEditor extends EditorPart implements IPartListener2, IFileListener {
    private static final String GENERIC_CATALOGUE_EXTENSION = new StringBuilder(".").append("MXX").toString();

    private LocalFile catalogueFile;
    private String originFilename;
    private List<LocalFile> innerFilesList;
    private Map<String, Integer> sectionsTailPositionMap;
    private boolean isDuplicatesFilterEnabled = false;
    private boolean isMissingFilterEnabled = false;
    private DuplicatesInnerFilesFilter innerFilesFilter;
    private TeliumRange currentTeliumRange;

    private static SortedMap<String, FileTypeDescriptor> extensionToFileType;
    private int filterIndexCatalogue;

    private SashForm filesAndDetailSash;
    private Composite filesCp;
    private boolean automaticPrefixActivated = false;
    private Color originalFieldWhiteBackground;
    private Color originalFieldBlackForeground;
    private Color originalFieldGrayBackground;
    private Color errorColor;
    private int originalAutomaticPrefixFontHeight;
    private Composite filenameCp;
    private CLabel automaticPrefixBtn;
    private TextWithEnhancedSelection filenameTxt;
    private Label productCodeLbl;
    private Button productCodeBtn;
    private CoolBar toolbar;

    private TableViewer innerFilesTable;
    private Button automaticDirectiveBtn;
    private Button addFileBtn;
    private Button addCommentBtn;
    private LocalFile selectedFileInDetails;
    private int selectedIndexInDetails = -1;
    private boolean isMultiSelection = false;

    private PopupComposite cpMagicDrop;
    private CLabel magicDestinationIcon;

    private TransferManager transferManager;
    private boolean usbMltNfsPanelActivated = false;
    private GridData usbMltOptionsGrpData;
    private Group detailGrp;
    private Button removeBtn;
    private Button expandBtn;
    private Label filePathLbl;
    private TextWithEnhancedSelection filePathTxt;
    private Button filePathBtn;
    private Group fileLocationGrp;
    private Button[] fileLocationsRadio;
    private Group fileDestinationGrp;
    private Button[] fileDestinationsRadio;
    private TextWithEnhancedSelection fileDestinationTxt;
    private Label commentLbl;
    private TextWithEnhancedSelection commentTxt;

    private Table duplicatesTable;

    private void setMagicDestinationText(Set<AbstractFile> sourceFiles) {
        Set<String> dropDestinations = transferManager.getDestinationsFromSourceFiles(sourceFiles, currentTeliumRange);
        StringBuilder destinationText = new StringBuilder();
        if (!dropDestinations.isEmpty()) {
            for (String destination : dropDestinations) {
                if (destination == null) {
                    // A null destination means the catalogue defines it, and a lone ";" means the
                    // destination follows from the previous directive. Both are shown as readable
                    // messages, one per line.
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

    private Point setupMagicDropPosition() {
        int width = filesCp.getBounds().width;
        int height = filesCp.getBounds().height;
        // The drop overlay covers the whole file area. The screen origin of that area is returned
        // so the popup can be placed there.
        cpMagicDrop.setBounds(0, 0, width, height);
        Point location = filesCp.toDisplay(0, 0);
        return location;
    }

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

    private LocalFile addCommentAtPosition(String comment, int positionIndex) {
        // The destination is worked out from the new file, presumably from its position in the
        // section, and stored before the file is inserted.
        LocalFile newCommentFile = (LocalFile) FileProvider.createInnerFile(null, comment, catalogueFile,
                FileProvider.FileBrowserType.TYPE_LOCAL, null);
        String fileDestination = getFileDestination(newCommentFile);
        newCommentFile.setTerminalDestination(fileDestination);
        addInnerFileAtPosition(newCommentFile, positionIndex);
        return newCommentFile;
    }

    private void changeFilePath() {
        // Backup the selected index in details before the filter to select the
        // next line after when filter is applied
        int originSelectedIndex = selectedIndexInDetails;

        FileDialog filePathDialog = buildFilteredFileDialog(SWT.OPEN);
        filePathDialog.setFilterPath(selectedFileInDetails.getFile().getParentFile().toPath().normalize().toString());
        if (filePathDialog.open() != null) {
            String[] selectedFiles = filePathDialog.getFileNames();
            // Only the first selected name is used; the dialog is opened without multi-selection
            // here.
            File newInnerFile = new File(filePathDialog.getFilterPath(), selectedFiles[0]);
            changeFilePath(newInnerFile);
            restoreFilterAndSelectNext(originSelectedIndex);
        }
    }

    private void changeFilePath(File replaceByInnerFile) {
        // The filter is cleared first so that table indices match innerFilesList while the path is
        // replaced.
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
            // Once no duplicates remain, the detail panel is hidden so it does not show a row that
            // has been filtered out.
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

    private void changeLocation(boolean toRelativePath) {
        if (innerFilesTable.getSelection().isEmpty()) {
            return;
        }
        if (isMultiSelection) {
            // In multi-selection the details panel is not updated; each selected entry is changed
            // directly and written back to its section.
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

        // Relative paths need the file and the catalogue to be on the same drive. Otherwise the
        // relative option is disabled and the file is forced, and updated, to an absolute path.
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
        // Two slots are added beyond one per known extension: the "suitable" combined filter and
        // the all-files filter. The dialog opens on the suitable filter at index i.
        String[] filterExtensionsStr = new String[extensionSet.size() + 2];
        String[] filterNamesStr = new String[extensionSet.size() + 2];
        int i = 0;
        for (Iterator<String> itExtensions = extensionSet.iterator(); itExtensions.hasNext(); i++) {
            String extension = itExtensions.next();
            FileTypeDescriptor descriptor = extensionToFileType.get(extension);
            // Records which filter index is the catalogue type, so other code can preselect it.
            if ("catalogue".equals(descriptor.getType())) {
                filterIndexCatalogue = i;
            }
            String expectedTeliumRange = descriptor.getExpectedTeliumRange();
            if (expectedTeliumRange != null) {
                // A descriptor can list several ranges separated by commas; its extension filter
                // is added to the legacy list or the other list once per range. The extension can
                // therefore appear in both lists.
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
        filterExtensionsStr[i] = buildSuitableFilterExtension(legacyFilters, tetraFilters);
        filterNamesStr[i] = Messages.CatalogueEditor_Dialog_SuitableFilter;
        filterExtensionsStr[i + 1] = "*";
        filterNamesStr[i + 1] = Messages.CatalogueEditor_Dialog_AllFiles;
        filePathDialog.setFilterExtensions(filterExtensionsStr);
        filePathDialog.setFilterNames(filterNamesStr);
        filePathDialog.setFilterIndex(i);
        return filePathDialog;
    }

    private String buildSuitableFilterExtension(StringBuilder legacyFilters, StringBuilder tetraFilters) {
        StringBuilder suitableFilter = new StringBuilder();

        boolean isGenericCatalogue = GENERIC_CATALOGUE_EXTENSION.equals(productCodeBtn.getText());

        // The generic catalogue extension is always accepted. The current product code, or the
        // "M??" wildcard for the generic catalogue, comes next, and then range-specific file
        // types.
        suitableFilter.append('*').append(GENERIC_CATALOGUE_EXTENSION).append(';');

        if (!isGenericCatalogue) {
            suitableFilter.append('*').append(productCodeLbl.getText());
        } else {
            suitableFilter.append('*').append("M??");
        }

        ProductCodeUtils.TeliumProduct teliumProduct = getTeliumProduct(productCodeLbl.getText());
        // The generic catalogue takes both the legacy and the non-legacy types. Otherwise only the
        // types matching the product's range are added. teliumProduct is assumed to be non-null
        // whenever the catalogue is not generic.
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

    protected void loadDetails(LocalFile selectedFile) {
        if (usbMltNfsPanelActivated) {
            return;
        }
        // Directive entries have no path or comment to edit, so those controls are hidden.
        if (((Object) selectedFile instanceof LocalDestinationDirective)) {
            removeBtn.setVisible(false);
            filePathLbl.setVisible(false);
            filePathTxt.setVisible(false);
            filePathBtn.setVisible(false);
            commentLbl.setVisible(false);
            commentTxt.setVisible(false);
        }
        // The first time the panel is shown, the sash is split 5:4 between the file list and the
        // details.
        if (!detailGrp.getVisible()) {
            usbMltOptionsGrpData.exclude = true;
            detailGrp.setVisible(true);
            filesAndDetailSash.setWeights(new int[] { 5, 4 });
        }
        expandBtn.setVisible(selectedFile.isContainer());
        // The destination fields are reset before loading, so a destination that matches neither
        // radio shows only in the free text field.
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

        // The comment field is disabled while its text is set, then enabled again.
        commentTxt.setEnabled(false);
        if (selectedFile.hasComment()) {
            commentTxt.setText(selectedFile.getCommentWithoutSemicolon());
        } else {
            commentTxt.setText("");
        }
        commentTxt.setEnabled(true);
    }

    private void loadDestination(LocalFile innerLocalFile) {
        String terminalDestination = getFileDestination(innerLocalFile);
        // A null destination leaves the defaults set by the caller in place.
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

    private void hideDetails() {
        usbMltOptionsGrpData.exclude = true;
        detailGrp.setVisible(false);
        filesAndDetailSash.setWeights(new int[] { 1, 0 });
    }

    private String updatePrefixLabel() {
        String buttonText = null;
        Font font = automaticPrefixBtn.getFont();
        FontData fontData = font.getFontData()[0];
        ProductCodeUtils.TeliumProduct teliumProduct = getTeliumProduct(productCodeLbl.getText());
        if (teliumProduct != null) {
            TeliumRange teliumRange = teliumProduct.getRange();
            // The destination labels, the loaded destination and the USB panel options are updated
            // only when the range really changes, so repeated calls with the same product code
            // skip the rewrite of all inner files.
            if (!teliumRange.equals(currentTeliumRange)) {
                currentTeliumRange = teliumRange;
                updateDestinationLabels();
                loadDestination(selectedFileInDetails);
                if (usbMltNfsPanelActivated) {
                    setEnableTetraUsbMltNfsOptions(!currentTeliumRange.isTeliumLegacy());
                }
            }
            String filenameTxtStr = filenameTxt.getText();
            if (automaticPrefixActivated) {
                buttonText = teliumProduct.getPrefixLabel();
                automaticPrefixBtn.setText(buttonText);
                // The prefix is stripped from the text field only when it is literally at the
                // start, so the field never holds a duplicated prefix once the separate prefix
                // label shows it.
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
            // A new Font is built from the modified FontData each time, because FontData changes
            // have no effect on an existing Font.
            font = new Font(automaticPrefixBtn.getDisplay(), fontData);
            automaticPrefixBtn.setFont(font);
            updateFilenameSize();
        }
        // Returns null when the product code is not recognised or the automatic prefix is off,
        // which callers treat as "no prefix".
        return buttonText;
    }

    private void updateDestinationLabels() {
        // The two radio labels double as the canonical destination strings that loadDestination
        // compares against, so they must be set before any destination is loaded.
        if (currentTeliumRange.isTeliumLegacy()) {
            fileDestinationsRadio[0].setText("/SWAP/");
            fileDestinationsRadio[1].setText("/HOST/");
            // Destinations are rewritten in both directions so a catalogue keeps its meaning when
            // the product range switches. With a legacy range "/package/" becomes "/SWAP/" and
            // "/import/" becomes "/HOST/"; with any other range the reverse applies.
            replaceAllDestinationsAndDirective("/package/", "/SWAP/");
            replaceAllDestinationsAndDirective("/import/", "/HOST/");
        } else {
            fileDestinationsRadio[0].setText("/package/");
            fileDestinationsRadio[1].setText("/import/");
            replaceAllDestinationsAndDirective("/SWAP/", "/package/");
            replaceAllDestinationsAndDirective("/HOST/", "/import/");
        }
    }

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
        // The tail position of the section moves from the old destination key to the new one,
        // keeping its index. This assumes sectionsTailPositionMap already has an entry for
        // pathFrom whenever any file used that destination; a missing key would fail on the
        // intValue call.
        if (found) {
            // Update position of tail section
            int index = sectionsTailPositionMap.get(pathFrom).intValue();
            sectionsTailPositionMap.remove(pathFrom);
            sectionsTailPositionMap.put(pathTo, index);
            refreshInnerFilesTable();
            updateTableSelection();
        }
    }

    private void loadCatalogueFilenameFields() {
        originFilename = catalogueFile.getName();
        ProductCodeUtils.TeliumProduct teliumProduct = getTeliumProduct(catalogueFile.getExtension());
        // The automatic prefix is turned on only if the existing catalogue name already carries
        // the product prefix; updatePrefixLabel must run before the filename is split so that the
        // prefix length is known.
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

    private String getFilenameWithoutExtension(String filename, String prefix) {
        // Assumes the name contains a dot; with no dot, lastIndexOf returns -1 and substring
        // throws.
        String filenameWithoutExtension = filename.substring(0, filename.lastIndexOf("."));
        // Example: with prefix "ABC" and name "ABCdemo.M30", the result is "demo".
        if ((automaticPrefixActivated) && (prefix != null))
            filenameWithoutExtension = filenameWithoutExtension.substring(prefix.length());
        return filenameWithoutExtension;
    }

    private String getCurrentFilename() {
        StringBuilder currentFilename = new StringBuilder();
        if (automaticPrefixActivated) {
            // Calling updatePrefixLabel here also refreshes the label and range state as a side
            // effect of reading the name.
            currentFilename.append(updatePrefixLabel());
        }
        currentFilename.append(filenameTxt.getText());
        currentFilename.append(productCodeLbl.getText());
        return currentFilename.toString();
    }

    private void updateFilenameSize() {
        // Update size
        automaticPrefixBtn.pack();
        productCodeLbl.pack();

        int prefixWidth = automaticPrefixBtn.getSize().x;
        // The text field takes whatever width is left after the prefix, product code label,
        // product code button, toolbar and a fixed 6-pixel gap. The widgets after it are then
        // shifted to follow it left to right.
        int filenameWidth = filenameCp.getSize().x - prefixWidth - productCodeLbl.getSize().x - productCodeBtn.getSize().x
                - toolbar.getSize().x - 6;

        filenameTxt.setSize(filenameWidth, filenameTxt.getSize().y);
        filenameTxt.setLocation(automaticPrefixBtn.getLocation().x + prefixWidth, filenameTxt.getLocation().y);
        productCodeLbl.setLocation(filenameTxt.getLocation().x + filenameWidth, productCodeLbl.getLocation().y);
        productCodeBtn.setLocation(productCodeLbl.getLocation().x + productCodeLbl.getSize().x,
                productCodeLbl.getLocation().y);
    }
}
