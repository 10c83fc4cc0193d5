package com.alnolix.jllt.ui.editor.catalogue;

import com.alnolix.jllt.core.device.TeliumRange;
import com.alnolix.jllt.core.exception.LLTException;
import com.alnolix.jllt.file.core.dao.AbstractFile;
import com.alnolix.jllt.file.core.dao.local.LocalFile;
import com.alnolix.jllt.file.core.event.IFileListener;
import com.alnolix.jllt.file.core.filetype.FileTypeDescriptor;
import com.alnolix.jllt.file.core.filetype.FileTypeManager;
import com.alnolix.jllt.file.core.util.LocalFileUtils;
import com.alnolix.jllt.ui.Messages;
import com.alnolix.jllt.ui.browser.dragdrop.AbstractFileTransfer;
import com.alnolix.jllt.ui.browser.dragdrop.DropAbstractFileListener;
import com.alnolix.jllt.ui.common.ColumnParameters;
import com.alnolix.jllt.ui.common.IconProvider;
import com.alnolix.jllt.ui.common.PopupComposite;
import com.alnolix.jllt.ui.common.TextWithEnhancedSelection;
import com.alnolix.jllt.ui.common.UIUtil;

import java.io.File;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.eclipse.core.runtime.preferences.ConfigurationScope;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuCreator;
import org.eclipse.jface.action.IStatusLineManager;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.CoolBar;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IPartListener2;
import org.eclipse.ui.part.EditorPart;
import org.osgi.service.prefs.Preferences;

/**
 * Editor for catalogues.
 */
public class CatalogueEditor extends EditorPart implements IPartListener2, IFileListener {
   private static final String GENERIC_CATALOGUE_EXTENSION = new StringBuilder(".").append("MXX").toString();
   private boolean isModified = false;
   private boolean isFilenameModified = false;
   private TeliumRange currentTeliumRange;
   private IStatusLineManager statusLineManager;
   private SashForm filesAndDetailSash;
   private Composite filenameCp;
   private TextWithEnhancedSelection filenameTxt;
   private Label productCodeLbl;
   private CoolBar toolbar;
   private Action saveAction;

   private Action exportAction;

   private static final Preferences PREFERENCES = ConfigurationScope.INSTANCE.getNode("com.alnolix.jllt.preferences.editor.catalogue");
   private final Transfer[] dndTransferTypes = new Transfer[]{AbstractFileTransfer.getInstance()};
   private PopupComposite cpMagicDrop;
   private CLabel magicDestinationIcon;
   private DropAbstractFileListener dropAbstractFileListener;
   private boolean usbMltNfsPanelActivated = false;
   private boolean usbPanelActivated = false; // panel option : true=Usb/ false=MLT/NFS
   private Group usbMltOptionsGrp;
   private GridData usbMltOptionsGrpData;
   private TextWithEnhancedSelection usbMltConfigurationTxt;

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
         while (interfaces.hasMoreElements()) {
            NetworkInterface interfaceN = interfaces.nextElement();

            // Avoid null hardware address / loopback interface
            byte[] hardwareAddress = interfaceN.getHardwareAddress();
            // Interfaces with no hardware address, or whose address starts with a zero byte, are
            // skipped.
            if (hardwareAddress == null || hardwareAddress[0] == 0) {
               continue;
            }

            // Keep an IPv4 non link-local address, preferring interfaces that are up
            Enumeration<InetAddress> iEnum = interfaceN.getInetAddresses();
            while (iEnum.hasMoreElements()) {
               InetAddress inetAddress = iEnum.nextElement();
               // A later address replaces an earlier one only when its interface is up. The first
               // matching address is kept even if its interface is down, and the last match on an
               // up interface wins.
               if (inetAddress instanceof Inet4Address && !inetAddress.isLinkLocalAddress() && (myIp == null || interfaceN.isUp())) {
                  myIp = inetAddress.getHostAddress();
               }
            }
         }
      } catch (SocketException e) { // Absorb
      }

      if (myIp == null) {
         // The preference "address-ip" is used when no suitable address was found, with a fixed
         // default if that preference is unset.
         myIp = PREFERENCES.get("address-ip", "10.20.30.40");
      }

      return myIp;
   }

   private void initMagicDrop() {
      // The popup shell is made 30 alpha units more transparent than its current value.
      int alpha = cpMagicDrop.getPopupShell().getAlpha() - 30;
      cpMagicDrop.getPopupShell().setAlpha(alpha);
      cpMagicDrop.setLayout(new GridLayout(1, false));

      Label label = new Label(cpMagicDrop, SWT.NONE);
      label.setText(Messages.FileBrowser_AutomaticDestination_AutomaticDestinationEnabled);

      GridData gdLabel = new GridData(SWT.LEFT, SWT.TOP, true, false);
      label.setLayoutData(gdLabel);
      UIUtil.changeFontAndStyle(label, SWT.NORMAL, SWT.BOLD);

      magicDestinationIcon = new CLabel(cpMagicDrop, 1);
      magicDestinationIcon.setImage(IconProvider.DROP_DIRECTIVE);
      UIUtil.changeFontAndStyle(magicDestinationIcon, 3, SWT.BOLD);
      GridData gdIcon = new GridData(SWT.CENTER, SWT.CENTER, true, true);
      magicDestinationIcon.setLayoutData(gdIcon);

      // Dropped files are handled by the shared drop listener, which accepts only the AbstractFile
      // transfer type.
      DropTarget dropTarget = new DropTarget(cpMagicDrop, DND.DROP_LINK | DND.DROP_COPY | DND.DROP_MOVE);
      dropTarget.setTransfer(dndTransferTypes);
      dropTarget.addDropListener(dropAbstractFileListener);
   }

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
               automaticSaveEnabled = ((MenuItem) e.getSource()).getSelection();
               if (automaticSaveEnabled) {
                  // Turning automatic save on fires a dirty-state change so the workbench checks
                  // the editor's state again.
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
      // The drop-down menu is parented to filenameCp, so filenameCp must exist before
      // createToolbar runs.
      SaveSwitchMenu saveSwitchMenu = new SaveSwitchMenu(filenameCp);
      saveAction.setMenuCreator(saveSwitchMenu);
   }

   /**
    * Renames the catalogue file using the filename available in the {@link CatalogueEditor#filenameTxt}
    *
    * @param doSave <code>true</code> to save the file after having renamed it.
    */
   protected boolean renameCatalogue(boolean doSave) {
      String currentFilename = getCurrentFilename();
      logger.debug("Renaming the current catalogue...");

      // The target sits in the same folder as the current file. It is checked before any create or
      // rename so the user can decline an overwrite.
      File renamedFile = new File(catalogueFile.getParent(), currentFilename);
      boolean renamedFileAlreadyExists = renamedFile.exists();
      if (renamedFileAlreadyExists) {
         MessageBox overwriteMessageBox = new MessageBox(filenameCp.getShell(), SWT.YES | SWT.NO | SWT.ICON_QUESTION);
         overwriteMessageBox.setText(Messages.CatalogueEditor_Toolbar_Save);
         overwriteMessageBox.setMessage(Messages.CatalogueEditor_Dialog_Rename_AlreadyExists);
         int response = overwriteMessageBox.open();
         // Declining the overwrite either falls back to save-as or returns focus to the name field
         // for editing.
         if (response == SWT.NO) {
            if (doSave) {
               return saveAsCatalogue();
            } else {
               filenameTxt.forceFocus();
               return false;
            }
         }
      }

      // A catalogue not yet on disk is created under the new name instead of being renamed.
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

      // A plain rename happens only when the file exists and the target does not. When the target
      // exists, the current file is left in place and only the displayed name changes. The old
      // target is deleted after a successful save.
      if (!isNotYetExist && !renamedFileAlreadyExists) {
         if (!catalogueFile.rename(currentFilename)) {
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

      setPartName(currentFilename);
      setTitleToolTip(catalogueFile.getPathname());
      originFilename = currentFilename;
      filenameTxt.setToolTipText(catalogueFile.getPathname());
      isFilenameModified = false;
      firePropertyChange(IEditorPart.PROP_DIRTY);

      if (doSave) {
         // The existing target file is deleted only after the save succeeds, so a failed save
         // leaves it intact.
         if (saveCatalogue() && renamedFileAlreadyExists) {
            renamedFile.delete();
         }
      }
      return true;
   }

   /**
    * Saves the changes done on the <code>innerFilesList</code>.
    */
   protected boolean saveCatalogue() {
      // A pending rename runs first without saving, to avoid recursion, since
      // renameCatalogue(true) itself calls saveCatalogue.
      if (isFilenameModified) {
         if (!renameCatalogue(false)) {
            return false;
         }
      }

      logger.debug("Saving the current catalogue...");
      boolean hasError = false;

      List<String> emptyDirectivesList = trimEmptySections();

      // A file that does not exist yet can be written only if its parent directory is writable. An
      // existing file must be writable and is deleted first so that the writer starts from an
      // empty file.
      boolean canWrite = !catalogueFile.exists() && catalogueFile.getFile().getParentFile().canWrite();
      // The delete only runs when the first test fails. A failed delete counts as unwritable, and
      // the save then falls back to the save-as dialog.
      canWrite = canWrite || catalogueFile.exists() && catalogueFile.getWritable() && catalogueFile.delete();
      hasError = !canWrite;

      boolean newFile = editorInput.isNewFile();
      if (!newFile && canWrite) {
         try {
            saveCatalogue(catalogueFile, innerFilesList);
            // Success is judged by whether the file exists again after the delete above.
            hasError = !catalogueFile.getFile().exists();
         } catch (LLTException e) {
            UIUtil.setWorkspaceStatusMessage(statusLineManager, e.getLocalizedMessage(), UIUtil.MessageType.ERROR_MESSAGE);
            hasError = true;
         }
      }
      // A new file always goes through save-as so that the user picks a location. Any earlier
      // failure goes through it as well.
      if (hasError || newFile) {
         // saveAsCatalogue calls back into this method after creating the file, so the outcome
         // reflects the second attempt.
         hasError = !saveAsCatalogue();
      }

      // Notify that the file attributes have changed :
      catalogueFile.resetAttributes();

      setTitleImage(IconProvider.getIconByFile(catalogueFile));

      // The editor is cleared as not dirty even when hasError is true.
      isModified = false;
      firePropertyChange(IEditorPart.PROP_DIRTY);

      // Empty sections were removed from innerFilesList, so the table must be rebuilt to match it.
      if (!emptyDirectivesList.isEmpty()) {
         refreshInnerFilesTable();
         updateTableSelection();
      }

      return !hasError;
   }

   private boolean saveAsCatalogue() {
      FileDialog saveAsDialog = UIUtil.buildSaveDialog(buildFilteredFileDialog(SWT.SAVE), catalogueFile.getParent(), getCurrentFilename());
      saveAsDialog.setFilterIndex(filterIndexCatalogue);
      if (saveAsDialog.open() != null) {
         LocalFileUtils fileUtil = LocalFileUtils.INSTANCE;

         String[] selectedFiles = saveAsDialog.getFileNames();
         StringBuilder catalogueFilename = new StringBuilder(selectedFiles[0]);
         String extension = fileUtil.getExtension(catalogueFilename.toString());
         // The product code label text serves as the extension when the chosen name has none or is
         // not a catalogue type. The generic extension is used when that label is empty.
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
            // An IOException here is rethrown unchecked and is not turned into a false return.
            throw new LLTException("Unable to save the catalogue", e);
         }

         String currentFilename = catalogueFile.getName();
         setPartName(currentFilename);
         setTitleToolTip(catalogueFile.getPathname());
         originFilename = currentFilename;
         loadCatalogueFilenameFields();
         isFilenameModified = false;
         // Clearing the new-file flag before saveCatalogue stops that call from opening this
         // dialog again.
         editorInput.setNewFile(false);
         return saveCatalogue();
      }
      return false;
   }

   /**
    * Writes the given inner files into the catalogue, leaving out the leading default directive.
    */
   protected void saveCatalogue(LocalFile catalogue, List<LocalFile> innerFiles) {
      boolean hasDefaultDirectiveFirst = hasDefaultDirectiveFist();
      Object[] innerFilesArray;
      if (hasDefaultDirectiveFirst) {
         // The leading default-destination directive is left out of the written file, so a list of
         // 5 writes entries 1 to 4.
         innerFilesArray = innerFiles.subList(1, innerFiles.size()).toArray();
      } else {
         innerFilesArray = innerFiles.toArray();
      }

      logger.debug("Saving...");
      FileTypeDescriptor fileTypeDescriptor = FileTypeManager.getFileTypeDescriptorByExtension(catalogue.getExtension());
      fileTypeDescriptor.executeWriter(innerFilesArray, catalogue.getFile());
      hideDetails();
   }

   /**
    * @return <code>true</code> if the first inner file is the directive of the default destination.
    */
   private boolean hasDefaultDirectiveFist() {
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
      int previousDirectiveIndex = -1;
      LocalFile previousDirectiveInnerFile = null;
      LocalFile innerFile = null;
      for (int index = 1; index < innerFilesCount; index++) {
         innerFile = innerFilesList.get(index);
         if (innerFile.getType() == AbstractFile.FileType.DIRECTIVE) {
            // Two directives in a row mean the earlier one heads an empty section. Index 0 is
            // skipped, so a directive at 0 is never recorded as empty through this test.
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
         emptyDirectivesList.add(innerFile.getTerminalDestination());
      }

      // Removal runs from the last recorded directive back to the first, so removing one entry
      // does not shift the position of an earlier one still to be removed.
      for (int i = emptyDirectivesList.size() - 1; i >= 0; i--) {
         String emptyDirective = emptyDirectivesList.get(i);
         // The map holds a position one past the directive for each destination. Subtracting 1
         // gives the directive's own index, for example 4 gives 3. Unboxing throws if the
         // destination has no entry in the map.
         int sectionIndex = sectionsTailPositionMap.remove(emptyDirective) - 1;
         innerFilesList.remove(sectionIndex);
      }
      return emptyDirectivesList;
   }

   class ExportSwitchMenu implements IMenuCreator {

      private static final int MENU_DECLINE_CATALOGUE = 0;
      private static final int MENU_CATALOGUE_PACK = 1;
      private static final int MENU_USB_KEY = 2;
      private static final int MENU_MLT_NFS = 3;
      private static final int MENU_ARCHIVE = 4;

      private final Menu exportMenu;

      public ExportSwitchMenu(Composite parent) {
         exportMenu = new Menu(parent);

         // No item is added for MENU_DECLINE_CATALOGUE or MENU_ARCHIVE, so the switch below only
         // handles the three items created here.
         addMenuItem(Messages.CatalogueEditor_Toolbar_ExportAsCataloguePack, MENU_CATALOGUE_PACK);
         addMenuItem(Messages.CatalogueEditor_Toolbar_ExportForUsbKey, MENU_USB_KEY);
         addMenuItem(Messages.CatalogueEditor_Toolbar_ExportForMltNfs, MENU_MLT_NFS);
      }

      private void addMenuItem(String subMenuLabel, int menuId) {
         MenuItem menuItem = new MenuItem(exportMenu, SWT.PUSH);
         menuItem.setText(subMenuLabel);
         menuItem.setID(menuId);
         menuItem.addSelectionListener(selectionListener);
      }

      private SelectionListener selectionListener = new SelectionAdapter() {
         @Override
         public void widgetSelected(SelectionEvent e) {
            MenuItem selectedItem = (MenuItem) e.getSource();
            switch (selectedItem.getID()) {
               // Exporting a pack closes the USB/MLT options panel and the details before
               // exporting.
               case MENU_CATALOGUE_PACK:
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

   private void showUsbMltNfsOptions(boolean isUsbPanel) {
      usbMltNfsPanelActivated = true;
      usbPanelActivated = isUsbPanel;
      detailGrp.setVisible(false);
      duplicatesDetailGrp.setVisible(false);
      // The sash gives the file list and the options panel a 5:4 split.
      filesAndDetailSash.setWeights(new int[]{5, 4});
      // With exclude set to false the group takes layout space again, so the layout must be
      // refreshed.
      usbMltOptionsGrpData.exclude = false;
      usbMltOptionsGrp.setVisible(true);
      rightPanelCp.layout(true);
      setEnableUsbOptions(isUsbPanel);
      // Tetra-only options are enabled only for ranges that are not Telium legacy.
      setEnableTetraUsbMltNfsOptions(!currentTeliumRange.isTeliumLegacy());
   }

   private void hideUsbMltNfsOptions() {
      if (usbMltNfsPanelActivated) {
         // An invalid configuration name is cleared when the panel closes.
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

   private static Logger logger = LogManager.getLogger(CatalogueEditor.class);
   private LocalFile catalogueFile;
   private String originFilename;
   private List<LocalFile> innerFilesList;
   private int filterIndexCatalogue;
   private Composite rightPanelCp;
   private Group detailGrp;
   private Group duplicatesDetailGrp;
   private Map<String, Integer> sectionsTailPositionMap;
   private CatalogueEditorInput editorInput;
   private boolean automaticSaveEnabled;
}
