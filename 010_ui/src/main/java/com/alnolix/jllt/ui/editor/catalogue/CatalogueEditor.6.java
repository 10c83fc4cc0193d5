package com.alnolix.jllt.ui.editor.catalogue;

import com.alnolix.jllt.core.device.TeliumRange;
import com.alnolix.jllt.file.core.dao.AbstractFile;
import com.alnolix.jllt.file.core.dao.local.LocalFile;
import com.alnolix.jllt.file.core.dao.local.LocalInnerFile;
import com.alnolix.jllt.file.core.event.IFileListener;
import com.alnolix.jllt.file.core.teliumparser.impl.ProductCodeUtils;
import com.alnolix.jllt.file.core.util.FileProvider;
import com.alnolix.jllt.file.core.util.TerminalFileUtils;
import com.alnolix.jllt.transfer.core.manager.TransferManager;
import com.alnolix.jllt.ui.browser.dragdrop.AbstractFileTransfer;
import com.alnolix.jllt.ui.browser.dragdrop.DragAbstractFileListener;
import com.alnolix.jllt.ui.browser.dragdrop.DropAbstractFileListener;
import com.alnolix.jllt.ui.common.PopupComposite;
import com.alnolix.jllt.ui.common.TextWithEnhancedSelection;
import com.alnolix.jllt.ui.common.UIUtil;

import java.io.File;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSourceEvent;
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
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.IPartListener2;
import org.eclipse.ui.part.EditorPart;

/**
 * Editor for catalogue files.
 *
 */
public class CatalogueEditor extends EditorPart implements IPartListener2, IFileListener {
    private LocalFile catalogueFile;
    private List<LocalFile> innerFilesList;
    private boolean isDuplicatesFilterEnabled = false;
    private boolean isMissingFilterEnabled = false;
    private DuplicatesInnerFilesFilter innerFilesFilter;

    // Details part
    private TeliumRange currentTeliumRange;
    private CLabel allTab, duplicatesTab, missingTab;
    private boolean automaticPrefixActivated = false;
    private Composite filenameCp;
    private CLabel automaticPrefixBtn;
    private TextWithEnhancedSelection filenameTxt;
    private Label productCodeLbl;
    private Button productCodeBtn;
    private PopupComposite productCodePopup;
    private TableViewer productCodeTable;
    private TableViewer innerFilesTable;
    private Button automaticDirectiveBtn;
    private Button addFileBtn, addCommentBtn;
    private LocalFile selectedFileInDetails;
    private int selectedIndexInDetails = -1;

    private final SelectionListener innerFilesTableSelectionChangedListener = new SelectionAdapter() {
        @Override
        public void widgetSelected(SelectionEvent e) {
            updateTableSelection();
        }
    };

    // Drag'n Drop part
    private static int[] dragOriginSelection;
    private static Table dragFromThisTable;
    private static int[] droppedSelection;
    private final Transfer[] dndTransferTypes = new Transfer[] { AbstractFileTransfer.getInstance() };
    private PopupComposite cpMagicDrop;
    private DragAbstractFileListener dragAbstractFileListener;
    private DropAbstractFileListener dropAbstractFileListener;
    private TransferManager transferManager;

    // USB/MLT options
    private Group usbMltOptionsGrp;
    private GridData usbMltOptionsGrpData;
    private Button[] usbMltFilesOption;
    private TextWithEnhancedSelection usbIpAddressTxt;
    private TextWithEnhancedSelection usbPortTxt;
    private Button usbMltExportBtn;
    private Button usbMltCancelBtn;

    // Commands
    private Button removeBtn;
    private Button expandBtn;

    // Selected file details
    private TextWithEnhancedSelection filePathTxt;
    private Button filePathBtn;
    private Button[] fileLocationsRadio;
    private Button[] fileDestinationsRadio;
    private TextWithEnhancedSelection fileDestinationTxt;
    private TextWithEnhancedSelection commentTxt;

    // Duplicates list
    private Group duplicatesDetailGrp;
    private Table duplicatesTable;
    private Button removeDuplicatesSelectionBtn;
    private TreeViewer duplicatesTree;

    /**
     * Duplicates entry in the duplicates list
     */
    class DuplicatesRegistry {
        /**
         * Identifier and version of the duplicate item
         */
        String identifier, version;

        /**
         * File in innerFilesList
         */
        int indexInInnerFilesList;

        /**
         * Item in innerFilesTable which used the duplicates
         */
        TableItem itemInInnerFilesTable;

        /**
         * File holding the duplicate
         */
        LocalFile localFile;

        DuplicatesRegistry(String identifier, String version) {
            this.identifier = identifier;
            this.version = version;
        }
    }

	private void addFormListeners() {

		// Toggle the automatic prefix
		automaticPrefixBtn.addMouseListener(new MouseListener() {
			@Override
			public void mouseUp(MouseEvent e) {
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
				// The popup is 246 pixels wide and is right-aligned to the product code button,
				// overhanging it by 2 pixels. It opens just below the button.
				int width = 246, left = location.x + sizeBtn.x - width + 2, top = location.y + sizeBtn.y;

				productCodePopup.setSize(new Point(width, innerFilesTable.getTable().getSize().y));
				Point point = new Point(left, top);
				productCodePopup.show(point);

				// Define product code selection
				int selection = -1;
				// The loop stops at the first row whose third column ends with the current label
				// text. If nothing matches, the selection stays at -1.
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
		productCodeBtn.addMouseListener(productCodeSelection);
		productCodeLbl.addMouseListener(productCodeSelection);

		productCodeTable.getTable().addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				ProductCodeUtils.TeliumProduct product = (ProductCodeUtils.TeliumProduct) e.item.getData();
				// The label holds the code with a leading dot, which matches the suffix test used
				// when the popup opens.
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

			@Override
			public void keyReleased(KeyEvent e) {
				// Handle delete key
				if (e.character == SWT.DEL && removeBtn.isEnabled()) {
					removeSelection();
				}
				// Handle Insert or modifier+Insert
				else if (e.keyCode == SWT.INSERT) {
					// A plain Insert adds files, and Insert with any modifier adds a comment. Each
					// action works only while its button is enabled.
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
				// A double-click opens only entries that are containers. This assumes the
				// selection is not empty.
				if (selectedLocalFile.isContainer()) {
					openCatalogueEditor(selectedLocalFile);
				}
			}
		});

		innerFilesTable.getTable().addSelectionListener(innerFilesTableSelectionChangedListener);

		dragAbstractFileListener = new DragAbstractFileListener(innerFilesTable, null) {
			@Override
			public void dragStart(DragSourceEvent event) {
				super.dragStart(event);

				updateTableSelection();
				// These static fields record that the drag started here, so the drop side can tell
				// an internal move from an external drag. dragFinished clears the source table
				// again.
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
				// The automatic-destination popup is shown only for drags that come from outside
				// this table. Reordering inside the table never uses it.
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
				// Drops are refused while the duplicates or missing filter is active, because the
				// visible rows then do not match innerFilesList indexes. Otherwise, an
				// automatic-directive drop from another view is always accepted, regardless of the
				// parent check.
				if (!isDuplicatesFilterEnabled && !isMissingFilterEnabled) {
					if (automaticDirectiveBtn.getSelection() && dragFromThisTable != innerFilesTable.getTable()
							|| super.validateDrop(target, operation, transferType)) {
						return true;
					}
				}
				return false;
			}

			@Override
			public boolean performDrop(Object data) {
				// Drop handling. Each dragged entry is re-created as a new inner file of this
				// catalogue, so the source object itself is never inserted. droppedSelection
				// collects the table indexes of the inserted copies so they can be reselected once
				// the drop is complete.
				Set<AbstractFile> dragSourceToCopy = transferManager.getDragSources();
				int dragSize = dragSourceToCopy.size();
				droppedSelection = new int[dragSize];
				int indexToAdd = 0, i;
				String targetDestination = null;
				// shiftIndex is added to the anchor index, so by default each entry lands after
				// the row under the cursor. It then grows by one per entry so that several dropped
				// files keep their order: with an anchor of 4 and three files, the files go to 5,
				// 6 and 7.
				int shiftIndex = 1;
				// In automatic directive mode, a drop from another view ignores the row under the
				// cursor. Each file's position is computed from its destination section further
				// down.
				if (automaticDirectiveBtn.getSelection() && dragFromThisTable != innerFilesTable.getTable()) {
					cpMagicDrop.hide();
				} else {
					// Compute the position of the dropped items
					DropTargetEvent event = getCurrentEvent();
					// Plain drops anchor on the row under the cursor. This lookup assumes the drop
					// lands on an existing row, because its index is used directly to read
					// innerFilesList.
					indexToAdd = innerFilesTable.getTable().indexOf((TableItem) event.item);
					targetDestination = getFileDestination(innerFilesList.get(indexToAdd));
					int location = determineLocation(event);
					// Location 1 with an anchor past the first two rows inserts at the anchor
					// itself rather than after it. In every other case the default offset of one
					// is kept.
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
					// The location radio is read for every file, so all dropped entries share the
					// relative or absolute choice that is current at drop time.
					boolean relativePath = !fileLocationsRadio[1].getSelection();
					copyLocalFile.setFromRelativePath(relativePath);
					// A comment-only entry has no source path to derive a destination from. It
					// therefore takes the destination of the file shown in the details pane. Real
					// files get a destination computed for the current Telium range.
					if (automaticDirectiveBtn.getSelection() && dragFromThisTable != innerFilesTable.getTable()) {
						if (localFile.isCommentOnly()) {
							targetDestination = getFileDestination(selectedFileInDetails);
						} else {
							// Compute destination
							targetDestination = TerminalFileUtils.INSTANCE.getDestinationFromSource(currentTeliumRange,
									localFile.getPathname(), true);
						}
						// The insertion point becomes the tail of the target section, and the
						// offset is reset so the file goes exactly there.
						indexToAdd = getSectionTailPosition(targetDestination);
						shiftIndex = 0;
					}
					copyLocalFile.setTerminalDestination(targetDestination);
					// A catalogue that would end up containing itself is still inserted, but
					// through the error path, so it takes the same index as a normal entry.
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
				// Within-table drag (a move): the copies are already inserted, so the originals
				// must now be removed. Original indexes past the anchor are first pushed down by
				// the number of inserted entries. For example, with originals [6, 7], an anchor of
				// 3 and two dropped files, the originals become [8, 9].
				if (dragFromThisTable == innerFilesTable.getTable()) {
					// Shift the originally selected items located after the drop position
					for (i = 0; i < dragOriginSelection.length; i++) {
						int dragIndex = dragOriginSelection[i];
						if (dragIndex > indexToAdd) {
							dragOriginSelection[i] = dragIndex + dragSize;
						}
					}
					// removeSelection works on the table selection, so the originals must be
					// selected, and the details synced, before it runs.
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
				// The parent drop handler runs last, after the table has reached its final state.
				return super.performDrop(data);
			}

			@Override
			protected void changeOperationForTransfer(DropTargetEvent event) {
				// Every drop is reported as a link, whatever operation the user requested.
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
				// The width hint is recomputed from the group's preferred size on every parent
				// resize, so the options group never gets squeezed.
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
				TableItem[] selectedItems =  duplicatesTable.getSelection();
				if (selectedItems.length > 0) {
					DuplicatesRegistry duplicatesRegistry = (DuplicatesRegistry) selectedItems[0].getData();
					boolean grayed = false;
					// An entry whose file belongs to a different catalogue counts as grayed. The
					// tree is expanded for such entries and collapsed for local ones.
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
				List<Integer> itemIndexesToRemove = new LinkedList<Integer>();
				// The details index is captured before any removal changes it, so the next entry
				// can be selected afterwards.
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
					// The filter is cleared before removing, because the stored indexes refer to
					// the unfiltered innerFilesList. The filter is restored afterwards.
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
				expandSelectedContainers(null);
			}
		});

		// Other listeners for selected files
		filePathTxt.addFocusListener(new FocusAdapter() {
			@Override
			public void focusLost(FocusEvent e) {
				if (filePathTxt.isVisible() && filePathTxt.getEditable()) {
					String filePathStr = filePathTxt.getText();
					boolean isEmptyFilePath = filePathStr.isEmpty();
					setEnableLocation(!isEmptyFilePath);
					if (!isEmptyFilePath) {
						File newInnerFile = new File(filePathStr);
						// A path that is relative or does not exist is resolved against the
						// catalogue's own directory.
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
		fileLocationsRadio[0].addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Radio buttons fire on deselection too, so only the newly selected button acts.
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
		fileDestinationTxt.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				// Typing a custom destination selects the custom radio (index 2) automatically.
				if (!fileDestinationTxt.getText().isEmpty()
						&& !fileDestinationsRadio[2].getSelection()) {
					UIUtil.setRadioSelection(fileDestinationsRadio, 2);
				}
			}
		});
		fileDestinationTxt.addFocusListener(new FocusAdapter() {
			@Override
			public void focusLost(FocusEvent e) {
				// If the custom field is left empty while custom is selected, the stored
				// destination is reloaded.
				if (fileDestinationTxt.getText().isEmpty()
						&& fileDestinationsRadio[2].getSelection()) {
					loadDestination(selectedFileInDetails);
				}
			}
		});
		commentTxt.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				// Comment edits are written back only while the field is enabled and editable.
				// This stops updates made by code when the details are loaded from being stored
				// again.
				if (commentTxt.getEnabled() && commentTxt.getEditable()) {
					selectedFileInDetails.setComment(getCommentValue());
					replaceInnerFileInSection(selectedIndexInDetails, selectedFileInDetails);
					refreshInnerFilesTable();
				}
			}
		});
	}

}
