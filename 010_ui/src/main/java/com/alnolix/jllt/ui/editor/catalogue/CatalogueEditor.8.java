package com.alnolix.jllt.ui.editor.catalogue;

import com.alnolix.jllt.core.exception.LLTException;
import com.alnolix.jllt.file.core.dao.AbstractFile;
import com.alnolix.jllt.file.core.dao.local.LocalFile;
import com.alnolix.jllt.file.core.dao.local.LocalInnerFile;
import com.alnolix.jllt.file.core.event.IFileListener;
import com.alnolix.jllt.file.core.util.FileProvider;
import com.alnolix.jllt.file.core.util.LocalFileUtils;
import com.alnolix.jllt.ui.common.TextWithEnhancedSelection;
import com.alnolix.jllt.ui.common.UIUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IPartListener2;
import org.eclipse.ui.part.EditorPart;

public class CatalogueEditor extends EditorPart implements IPartListener2, IFileListener {
	private static Logger logger = LogManager.getLogger( CatalogueEditor.class );
	
	private LocalFile catalogueFile;
	private String originFilename;
	private List<LocalFile> innerFilesList;
		
	private Map<String, Integer> sectionsTailPositionMap;
	private Map<String, List<DuplicatesRegistry>> duplicatesMap;	
	private boolean isDuplicatesFilterEnabled = false;
	private boolean isMissingFilterEnabled = false;
	
	private DuplicatesInnerFilesFilter innerFilesFilter;
	
	private boolean automaticSaveEnabled;
	
	private boolean isModified = false;
	private boolean isFilenameModified = false;
		
	AutomaticSaveJob automaticSaveJob = new AutomaticSaveJob();
	private Color originalFieldWhiteBackground;
	private Color modifiedColor;
	private Color errorColor;
		
	private Composite filenameCp;
	private TableViewer innerFilesTable;

	private LocalFile selectedFileInDetails;
	private int selectedIndexInDetails = -1;
	private boolean isMultiSelection = false;
	private boolean usbMltNfsPanelActivated = false;
	private Button expandBtn;
	private Button[] fileLocationsRadio;
	private Button[] fileDestinationsRadio;	
	private TextWithEnhancedSelection fileDestinationTxt;
	private TextWithEnhancedSelection commentTxt;
	
	// for duplicates 
	private Group duplicatesDetailGrp;
	private Table duplicatesTable;
	private Button removeDuplicatesSelectionBtn;
	private Label duplicatesSeparator;
	private TreeViewer duplicatesTree;
	// set on modify
	private void setModifiedCatalogue() {
		// The dirty event is fired only on the first change, so repeated edits do not spam
		// listeners or restart state.
		if (!isModified) {// protect against repeated events
			logger.debug("Catalogue is modified");
			isModified = true;
			this.firePropertyChange(PROP_DIRTY);
		}
	}
	// set on modified field
	private void checkModifiedFilename() {
		String currentFilename = this.getCurrentFilename();
		if (currentFilename !=null && !currentFilename.isEmpty()) {

			// The tab title follows the typed name only for a catalogue not yet on disk.
			if (!catalogueFile.exists()) {
				setPartName(currentFilename);
				setTitleToolTip(currentFilename);
			}
			
			// The dirty state is refired even when only the name changed, because isDirty also
			// counts a modified filename.
			isFilenameModified = !currentFilename.equals(originFilename);

			// An invalid name shows the error color, even if it also differs from the original
			// name.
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
	 * The comment is stored with a leading ";" marker added to the typed text.
	 */
	private String getCommentValue() {
		StringBuilder comment = new StringBuilder();
		comment.append(";").append(commentTxt.getText());
		return comment.toString();
	}
					
	private void updateInnerFilePath(File newInnerFile) {
		
		LocalFile newInnerLocalFile = (LocalFile) FileProvider.createInnerFile(newInnerFile.getAbsolutePath(), null,
				catalogueFile, FileProvider.FileBrowserType.TYPE_LOCAL, null);

		// When the file is refused, the fields are reloaded from the current entry, which undoes
		// the user's edit in the panel.
		if (checkInnerFileAllowed(newInnerLocalFile, true) == null) {// check the file is allowed
			
			boolean relativePath = fileLocationsRadio[0].getSelection();
			newInnerLocalFile.setFromRelativePath(relativePath);

			newInnerLocalFile.setComment(commentTxt.getText());
			
			loadLocation(newInnerLocalFile);

			// set model
			selectedFileInDetails = newInnerLocalFile;
			replaceInnerFileInSection(selectedIndexInDetails, newInnerLocalFile);

			// While a filter is active the table is not refreshed, so the filtered view is left as
			// it was.
			if (!isDuplicatesFilterEnabled && !isMissingFilterEnabled) {
				// set IHM
				refreshInnerFilesTable();
			}
		} else {// not allowed: restore the previous location
			loadLocation(selectedFileInDetails);
		}
	}
	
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
			
			// Refreshing the table rebuilds its rows, so the adjusted indices are reapplied
			// afterwards and the details panel is reloaded from that new selection.
			refreshInnerFilesTable();
			innerFilesTable.getTable().setSelection(selectionIndices);
			updateTableSelection();
			
		} else {
			
			// A directive opens a section. Changing it applies the new destination to every row
			// that follows it, up to the section tail, as a multi selection.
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
	 * Moves a non-directive file into the section for newDestination and returns its index
	 * afterwards. The insert happens before the remove. If the insert lands at or before the old
	 * row, the old row shifts down by one. Example: moving from 5 to insert position 2 removes row
	 * 6 and returns 2. Moving from 2 to insert position 7 removes row 2, shifting the insert back,
	 * and returns 6.
	 */
	private int changeDestination(String newDestination, LocalFile selectedFile, int selectedFileIndex){
		// change destination and update selected index
		String currentDestination = getFileDestination(selectedFile);
		// Nothing changes when the destination is the same or the entry is a directive, and the
		// index comes back as given.
		if (!currentDestination.equals(newDestination)
			&& selectedFile.getType()!=AbstractFile.FileType.DIRECTIVE) {
			
			selectedFile.setTerminalDestination(newDestination);	
			Integer newPosition = addInnerFileInSection(selectedFile, newDestination);
			if (newPosition <= selectedFileIndex) {
				selectedFileIndex++;
				newPosition++;
			}
			removeInnerFileInSection(selectedFileIndex);
			selectedFileIndex = newPosition-1;
		}
		return selectedFileIndex;
	}
	
	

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
				Iterator<LocalFile> itSelectedFile = tableSelection.iterator();
				while (itSelectedFile.hasNext()) {
					LocalFile localFile = (LocalFile) itSelectedFile.next();

					// location button
					if (locationState>-2) {

						boolean selectedFileRelativeLocation = localFile.isFromRelativePath();
						// A file on a different drive than the catalogue forces -3, so no location
						// radio is preselected.
						boolean isSameDrive = localFile.getDrive().equals(catalogueFile.getDrive());
						if (!isSameDrive) {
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

				// Expand is offered when at least one container is selected. Duplicate details are
				// never shown for a multi selection.
				expandBtn.setVisible(containerCount>0);
				
				// no duplicate in multi selection
				duplicatesDetailGrp.setVisible(false);
				
			} else {

				/* Unique selection */
				
				// load panel of present selection
				selectedIndexInDetails = innerFilesTable.getTable().getSelectionIndex();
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
	 * Fills the duplicates table with every registry sharing the file's identifier. Each one is
	 * checked for removal except the one chosen as latest.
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
		
		height = duplicatesDetailGrp.getSize().y - top -10;
		duplicatesTree.getControl().setBounds(bounds.x, top, bounds.width, height);

        // expand nodes tree
        duplicatesTree.expandAll();
        
        // select current file
        selectOtherIdentifierInTree((String) identifierAndVersion[0], duplicatesTree.getTree().getItems(), null);
}
	
	/**
	 * Walks the tree depth first. With a null indexNumber it selects every node whose identifier
	 * matches. With a number n it counts matches down and makes the nth one the only selection.
	 * The returned count lets the recursion stop early once it goes negative.
	 */
	private Integer selectOtherIdentifierInTree(String identifier, TreeItem[] items, Integer indexNumber) {

		for (int i = 0; i < items.length && (indexNumber==null || indexNumber>=0); i++) {
			TreeItem item = items[i];
			
			LocalFile otherFileInTree = (LocalFile) item.getData();
			// Comment-only entries have no identifier, and their children are not visited.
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
	

	
	@Override
	public boolean isSaveAsAllowed() {
		return isFilenameModified;
	}
	
	@Override
	public void doSave(IProgressMonitor monitor) {
		saveCatalogue();
	}
	
	@Override
	public void doSaveAs() {
		saveAsCatalogue();
	}
	
	/**
	 * isDirty is polled by the workbench, so each call while modified restarts the automatic save
	 * 2000 ms out. The save runs only after the polls have stopped for that long.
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
	
	@Override
	public void setFocus() {
		this.innerFilesTable.getTable().setFocus();
	}
	
	// expand the selected containers into their inner files, optionally copying them into an export directory
	private int expandSelectedContainers(String exportDirectoryOfCopy) {
		
		int[] containerIndicesToExpand = innerFilesTable.getTable().getSelectionIndices();
		
		boolean needRefresh = false;
		List<Integer> newItemsIndexesToSelect = new ArrayList<Integer>();
		
		// locate and expand container
		for (int i = 0; i < containerIndicesToExpand.length; i++) {
			int containerIndex = containerIndicesToExpand[i];
			LocalFile containerFile = this.innerFilesList.get(containerIndex);
			String containerFileDestination = getFileDestination(containerFile);
			// The count starts at -1 because the container row is removed and replaced by a
			// comment, a net change of zero. Each inserted file then adds one.
			int addedSubFilesCount = -1;
			int addedSelectionCount = 0;
			
			if (containerFile.isContainer()) {
				
				// duplicate selected catalog into export directory
				if (exportDirectoryOfCopy!=null) {
					String copyFilename = containerFile.getName();
					try {
						LocalFile copyOfCatalogue = createCatalogueFile(exportDirectoryOfCopy, copyFilename);						
						LocalFileUtils.INSTANCE.copyFile(containerFile.getPathname(), copyOfCatalogue.getPathname(), false);
					} catch (IOException e) {
						StringBuilder errorMessage = new StringBuilder();
						errorMessage.append("Unable to copy the original catalogue \"").append(copyFilename).append("\" to the export directory");
						// The copy failure is rethrown unchecked, which stops the loop. Containers
						// expanded before it stay expanded in the model.
						throw new LLTException(errorMessage.toString(), e);
					}
				}
				
				// remove from upper container list
				boolean removed = removeInnerFileInSection(containerIndex);
				if (removed) {
					StringBuilder commentStr = new StringBuilder(";");
					commentStr.append("- From ");
					commentStr.append(containerFile.getPathname());
					
					// add inner files from unknown catalog
					int nextPositionFile = containerIndex+1;
					addedSubFilesCount++;// set 0 for next count
					addCommentAtPosition(commentStr.toString(), containerIndex);
					addedSelectionCount++;
					newItemsIndexesToSelect.add(containerIndex);
					
					// add others inner files from container list
					if (containerFile.getChildCount()>0) {

						// Expanded entries are relative unless the absolute location radio is
						// selected.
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
								
								if (localFileToAdd.getType()!=AbstractFile.FileType.DIRECTIVE) {

									// all files from unknown catalog are added in target catalog
									addedSubFilesCount++;
									addInnerFileAtPosition(localFileToAdd, nextPositionFile);
									addedSelectionCount++;
									newItemsIndexesToSelect.add(nextPositionFile);
									nextPositionFile++;

								} else {

									 // A directive whose destination differs from the current one
									 // sends the following files to that section's tail. The
									 // indices already collected are shifted by the rows added so
									 // far before the jump.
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
											addedSubFilesCount=2;
										} else {
											addedSubFilesCount=1;
										}
										nextPositionFile = getSectionTailPosition(fileToAddDestination);
										// Later indices are now shifted relative to the new
										// insertion point rather than the original container row.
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
			innerFilesTable.getTable().setSelection(newSelection);
			updateTableSelection();
		}
        
		return newItemsIndexesToSelect.size();
	}
	
	
	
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

	/**
	 * One occurrence of an identifier/version, pointing back to its row and file. It is used to
	 * show and uncheck duplicates.
	 */
	class DuplicatesRegistry {
		String identifier;
		String version;

		int indexInInnerFilesList;
		// reference for change check status
		TableItem itemInInnerFilesTable;
		LocalFile localFile;

		DuplicatesRegistry(String identifier, String version) {
			this.identifier = identifier;
			this.version = version;
		}
	}
}
