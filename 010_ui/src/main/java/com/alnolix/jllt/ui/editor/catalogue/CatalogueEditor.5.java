package com.alnolix.jllt.ui.editor.catalogue;

import com.alnolix.jllt.file.core.dao.AbstractFile;
import com.alnolix.jllt.file.core.dao.local.LocalFile;
import com.alnolix.jllt.file.core.event.IFileListener;
import com.alnolix.jllt.file.core.teliumparser.impl.ProductCodeUtils;
import com.alnolix.jllt.file.core.util.FileProvider;
import com.alnolix.jllt.ui.Messages;
import com.alnolix.jllt.ui.common.DisplayableLogMessage;
import com.alnolix.jllt.ui.common.TextWithEnhancedSelection;
import com.alnolix.jllt.ui.common.UIUtil;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.eclipse.jface.action.IStatusLineManager;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.IPartListener2;
import org.eclipse.ui.part.EditorPart;

public class CatalogueEditor extends EditorPart implements IPartListener2, IFileListener {
	
	private LocalFile catalogueFile;
	private List<LocalFile> innerFilesList;
	private Map<String, Integer> sectionsTailPositionMap;

	private DuplicatesInnerFilesFilter innerFilesFilter;
	private InnerFilesContentProvider contentProvider;
	private InnerFilesLabelProvider labelProvider;
	
	private String lastUsedDestinationSection = null;
	
	private IStatusLineManager statusLineManager;
	private Composite filesCp;
	private Label productCodeLbl;
	
	private TableViewer innerFilesTable;
	private LocalFile selectedFileInDetails;
	private int selectedIndexInDetails = -1;
	private boolean isMultiSelection = false;
	
	private Group detailGrp;
	private Button removeBtn;
	private Label filePathLbl;
	private TextWithEnhancedSelection filePathTxt;
	private Button filePathBtn;
	private Label commentLbl;
	private TextWithEnhancedSelection commentTxt;
	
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
	
	private void refreshInnerFilesTable() {
		this.innerFilesTable.setInput(innerFilesList);	
		this.innerFilesTable.getTable().setSelection(this.selectedIndexInDetails);
	}
	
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
	
	private ProductCodeUtils.TeliumProduct getTeliumProduct(String catalogueExtension) {
		// The catalogue extension has its dots removed to get the product code, e.g. ".ABC" gives
		// "ABC".
		String productCode = catalogueExtension.replace(".", ""); //$NON-NLS-1$ //$NON-NLS-2$
		ProductCodeUtils.TeliumProduct teliumProduct = ProductCodeUtils.getProductFromCode(productCode);
		return teliumProduct;
	}
	
	/**
	 * Lists and map are created only on the first call, and the default destination's section is
	 * opened first so it always comes first in the list.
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
			// Recursive references are still listed, but marked in error, so the catalogue can be
			// saved without them.
			if ( !this.isRecursiveCatalogue(localInnerFile) ) {
				if ( localInnerFile.getType() != AbstractFile.FileType.DIRECTIVE ) {
					this.addInnerFileInSection(localInnerFile, fileDestination);
				}
				else {
					// A directive entry is not copied; it only makes sure its destination's
					// section exists, so following files without a destination go into it.
					this.getSectionTailPosition(fileDestination);
				}
			}
			else {
				this.addInnerFileErrorRecusive(localInnerFile, this.getSectionTailPosition(fileDestination));
			}
		}
	}
	
	/**
	 * Marks the entry in error: the pathname gets a " !" suffix, the error text is put in front of
	 * any existing comment, the child count is reset to 0 and the catalogue is flagged as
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
	 * Files without a destination inherit the last destination seen while reading, or the product
	 * default if none was seen yet; this relies on files being passed in catalogue order.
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
	 * Sections are kept as ranges of innerFilesList, each opened by a "-e" directive entry; the
	 * map holds, per destination, the index just past that section's last entry, so a new file
	 * inserted there lands at the end of its section.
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
	
	private String getCommentDirectiveFromDestination(String destination) {
    	// trim leading and trailing \ or /
    	String destinationDirective = destination.replaceAll("^(\\\\|/)+", "").replaceAll("(\\\\|/)+$", "");   	//$NON-NLS-1$ //$NON-NLS-2$
    	String destinationStr = "-e".concat(destinationDirective); //$NON-NLS-1$
    	return destinationStr;
	}
	
	private Integer addInnerFileInSection(LocalFile innerFileToAdd, String destination) {
		Integer addPosition = this.getSectionTailPosition(destination);
		this.addInnerFileAtPosition(innerFileToAdd, addPosition);
		return addPosition;
	}
	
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
	 * Returns null when the file is accepted; comment-only entries are accepted without any check.
	 * A missing file or a directory only gives a warning, while a null or recursive file gives an
	 * error.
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
	
	private boolean removeInnerFileInSection(int indexToRemove) {
		// Directive entries are never removed here, so a section header stays even when its
		// section becomes empty; false tells the caller nothing changed.
		if ( !this.innerFilesList.isEmpty() && this.innerFilesList.get(indexToRemove).getType() != AbstractFile.FileType.DIRECTIVE ) {
			this.innerFilesList.remove(indexToRemove);
			
			// update tail positions
			for ( String section : this.sectionsTailPositionMap.keySet() ) {
				Integer sectionTailPosition = this.sectionsTailPositionMap.get(section);
				// Mirror of the insert update: tails at or after the removed index move down by
				// one, e.g. removing index 4 turns tail 4 into 3 and tail 7 into 6.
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
	 * Replaces in place, so section tails stay valid without any adjustment.
	 */
	private void replaceInnerFileInSection(int indexToReplace, LocalFile innerFile ) {
		this.innerFilesList.set(indexToReplace, innerFile);
		this.setModifiedCatalogue();
	}

}
