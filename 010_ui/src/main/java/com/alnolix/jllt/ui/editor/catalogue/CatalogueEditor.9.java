package com.alnolix.jllt.ui.editor.catalogue;

import com.alnolix.jllt.core.device.TeliumRange;
import com.alnolix.jllt.core.exception.LLTException;
import com.alnolix.jllt.file.core.dao.AbstractFile;
import com.alnolix.jllt.file.core.dao.local.LocalFile;
import com.alnolix.jllt.file.core.event.DirectoryToRefreshEvent;
import com.alnolix.jllt.file.core.event.FileAddedEvent;
import com.alnolix.jllt.file.core.event.FileDeletedEvent;
import com.alnolix.jllt.file.core.event.FileOpenedEvent;
import com.alnolix.jllt.file.core.event.FileRenamedEvent;
import com.alnolix.jllt.file.core.event.IFileListener;
import com.alnolix.jllt.file.core.util.FileProvider;
import com.alnolix.jllt.file.core.util.TerminalFileUtils;
import com.alnolix.jllt.ui.Messages;
import com.alnolix.jllt.ui.common.IconProvider;
import com.alnolix.jllt.ui.common.TextWithEnhancedSelection;
import com.alnolix.jllt.ui.common.editor.IFileEditorInput;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.preferences.ConfigurationScope;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.IPartListener2;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPartReference;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.EditorPart;
import org.eclipse.ui.progress.UIJob;
import org.osgi.service.prefs.BackingStoreException;
import org.osgi.service.prefs.Preferences;

public class CatalogueEditor extends EditorPart implements IPartListener2, IFileListener {
	private static Logger logger = LogManager.getLogger(CatalogueEditor.class);

	private static final Preferences PREFERENCES = ConfigurationScope.INSTANCE.getNode("com.alnolix.jllt.preferences.editor.catalogue");

	/**
	 * Legacy names, after cleanup: an optional prefix of non-digits ending in two digits, an
	 * optional 4-digit block, a 4-digit version, then a three-character extension. For example
	 * "ABC1204560203.AGN" gives groups "ABC12", "0456", "0203" and ".AGN".
	 */
	private static final Pattern LEGACY_PATTERN = Pattern.compile("(\\D*\\d{2})?(\\d{4})?(\\d{4})(\\.\\w{3})");

	/**
	 * Names ending in ".P3" plus one character: 6 to 10 digits, a 4 to 6 digit version, a free
	 * tail, then the extension. For example "12345678900102APP.P3A" gives "1234567890", "0102",
	 * "APP" and ".P3A", because the first group takes the most digits it can.
	 */
	private static final Pattern TETRA_PATTERN = Pattern.compile("(\\d{6,10})(\\d{4,6})(\\w+)(\\.P3\\w)", Pattern.CASE_INSENSITIVE);

	private LocalFile catalogueFile;
	private String originFilename;
	private List<LocalFile> innerFilesList;

	/**
	 * One occurrence of an inner file in the duplicates detection. It holds the row of the
	 * top-level table that the occurrence belongs to, so a nested file points at its enclosing
	 * container's row.
	 */
	class DuplicatesRegistry {
		String identifier;
		String version;
		int indexInInnerFilesList;
		TableItem itemInInnerFilesTable;
		LocalFile localFile;

		DuplicatesRegistry(final String pIdent, final String pVers) {
			identifier = pIdent;
			version = pVers;
		}
	}

	/** Duplicates detection results : key is application's identifier. */
	private Map<String, List<DuplicatesRegistry>> duplicatesMap;

	private boolean isDuplicatesFilterEnabled = false;
	private boolean isMissingFilterEnabled = false;
	private DuplicatesInnerFilesFilter innerFilesFilter;
	private DuplicatesInnerFilesFilter duplicatesDetailsInnerFilesFilter;
	private String lastUsedDestinationSection = null;
	private TeliumRange currentTeliumRange;
	private TableViewer innerFilesTable;
	private Button automaticDirectiveBtn;

	private LocalFile selectedFileInDetails;
	private int selectedIndexInDetails = -1;
	private boolean isMultiSelection = false;
	private Button[] usbMltFilesOption;
	private TextWithEnhancedSelection usbIpAddressTxt;
	private TextWithEnhancedSelection usbPortTxt;
	/**
	 * Letters, digits, underscore, hyphen and space only. An empty name also matches this pattern,
	 * so callers check for emptiness separately.
	 */
	private static final Pattern CONFIGURATION_PATTERN = Pattern.compile("(\\w|-| )*", Pattern.CASE_INSENSITIVE);
	private Button[] fileLocationsRadio;
	private TextWithEnhancedSelection commentTxt;
	private Table duplicatesTable;
	private TreeViewer duplicatesTree;

	private CatalogueEditorInput editorInput;

	/** Build file identifier and version for duplicates detection. */
	private Object[] getFileIdentifierAndVersion(final LocalFile innerFile) {
		// Returns {identifier, version}. Files that share an identifier but come from different
		// entries are reported as duplicates. The version is null when neither pattern matches.
		StringBuilder fileIdentifier = new StringBuilder();
		String version = null;
		// Underscores, hyphens and whitespace are dropped and case is folded, so spelling variants
		// of one name give the same identifier.
		String cleanFilename = innerFile.getName().replaceAll("_|-|\\s", "").toUpperCase();
		Matcher tetraMatcher = TETRA_PATTERN.matcher(cleanFilename);

		if (tetraMatcher.matches()) {
			// The version group is left out of the identifier, so two versions of the same file
			// collide on one key.
			fileIdentifier.append(tetraMatcher.group(1)).append(tetraMatcher.group(3)).append(tetraMatcher.group(4));
			version = tetraMatcher.group(2);
		} else {
			Matcher legacyMatcher = LEGACY_PATTERN.matcher(cleanFilename);

			if (legacyMatcher.matches()) {
				if (legacyMatcher.group(1) != null) {
					fileIdentifier.append(legacyMatcher.group(1));
				}

				// With the "ABC1204560203.AGN" example, the identifier is "ABC120456.AGN" and the
				// version is "0203".
				fileIdentifier.append(legacyMatcher.group(2)).append(legacyMatcher.group(4));
				version = legacyMatcher.group(3);
			} else {
				// Unmatched names use the raw, uncleaned name, so only exact name matches count as
				// duplicates here.
				fileIdentifier.append(innerFile.getName());
			}
		}

		return new Object[] { fileIdentifier.toString(), version };
	}

	/** Detect duplicated inner files and filter the tables to show only them. */
	private void filterDuplicates() {
		duplicatesMap = new HashMap<>();
		// The filter is cleared before the map is built. This keeps table item indices aligned
		// with innerFilesList indices, which putInDuplicatesMap relies on in getItem(index).
		innerFilesFilter.setFilterMode(0);
		innerFilesTable.refresh();
		putAllInDuplicatesMap(null, innerFilesList, 0);

		Set<Object> duplicatesSetRoot = new HashSet<>();
		for (String duplicatesIdentifier : duplicatesMap.keySet()) {
			List<DuplicatesRegistry> duplicatesEntries = duplicatesMap.get(duplicatesIdentifier);
			// Only identifiers seen more than once are kept. Their top-level rows are collected,
			// so a container is shown when any nested file is duplicated.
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
		// The details tree takes the full list, and duplicatesDetailsInnerFilesFilter narrows it
		// to the same rows as the main table.
		duplicatesTree.setInput(innerFilesList);
		duplicatesTree.expandAll();
	}

	/** Reference a new file in the duplicates map. */
	private void putInDuplicatesMap(final int index, final LocalFile innerFile) {
		// Comment-only entries carry no file name and are never counted as duplicates.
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
			// The index must refer to an unfiltered table row; otherwise getItem can fail or pick
			// the wrong row.
			duplicatesEntry.itemInInnerFilesTable = innerFilesTable.getTable().getItem(index);
			duplicatesEntry.localFile = innerFile;

			duplicatesEntries.add(duplicatesEntry);
			duplicatesMap.put(fileIdentifier, duplicatesEntries);
		}
	}

	/** Build duplicates map from inner files list. */
	private void putAllInDuplicatesMap(final Integer originIndex, final List<LocalFile> innerFiles, int deep) {
		// The depth cap of 128 stops the recursion when a catalogue contains itself directly or
		// through nested catalogues. It logs an error instead of overflowing the stack.
		if (deep < 128) {
			for (int index = 0; index < innerFiles.size(); index++) {
				LocalFile innerFile = innerFiles.get(index);

				if (innerFile.isContainer() && (innerFile.getChildCount() > 0)) {
					LocalFile[] subInnerFilesArray = (LocalFile[]) innerFile.listFiles();
					List<LocalFile> subInnerFilesList = Arrays.asList(subInnerFilesArray);

					// At the top level each file uses its own index. Below that, every descendant
					// is recorded under the index of the top-level entry it came from.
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
		// Listeners are removed so that file events and part events stop reaching this closed
		// editor.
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

	@Override
	public void partClosed(final IWorkbenchPartReference partRef) {
		PREFERENCES.putBoolean("auto-directive", automaticDirectiveBtn.getSelection());

		// The option buttons map by position to these preference keys, so indices 0 to 8 must keep
		// the order used when the buttons are built.
		PREFERENCES.putBoolean("trace-ip-txt", usbMltFilesOption[0].getSelection());
		PREFERENCES.putBoolean("debug-ini", usbMltFilesOption[1].getSelection());
		PREFERENCES.putBoolean("update", usbMltFilesOption[2].getSelection());
		PREFERENCES.putBoolean("auto-reset", usbMltFilesOption[3].getSelection());
		PREFERENCES.putBoolean("auto-persistent", usbMltFilesOption[4].getSelection());
		PREFERENCES.putBoolean("auto-prod", usbMltFilesOption[5].getSelection());
		PREFERENCES.putBoolean("console", usbMltFilesOption[6].getSelection());
		PREFERENCES.putBoolean("copy", usbMltFilesOption[7].getSelection());
		PREFERENCES.putBoolean("mlt-dia", usbMltFilesOption[8].getSelection());

		String ipAddress = usbIpAddressTxt.getText();
		// An empty or malformed address removes the stored value rather than saving it.
		if ((ipAddress.isEmpty()) || !IPADDRESS_PATTERN.matcher(ipAddress).matches()) {
			PREFERENCES.remove("address-ip");
		} else {
			PREFERENCES.put("address-ip", ipAddress);
		}

		String port = usbPortTxt.getText();
		if (!port.isEmpty()) {
			int portInt = Integer.parseInt(port);
			// Ports outside 1 to 65535 are not kept.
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
			// Nothing is written to the preference store until flush succeeds. A failure is only
			// logged, so the editor still closes.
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

	@Override
	public void fileRenamed(final FileRenamedEvent event) {
		final AbstractFile oldFile = event.getOldFile();
		final AbstractFile file = event.getFile();

		// The old name is checked too, because after a rename the catalogue may compare equal to
		// either the old file or the new one.
		if (file.equals(catalogueFile) || oldFile.equals(catalogueFile)) {
			originFilename = file.getName();
			// UIJob runs checkModifiedFilename on the UI thread, whatever thread delivered the
			// file event.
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

	@Override
	public void fileDeleted(final FileDeletedEvent event) {
		final AbstractFile file = event.getFile();

		if (file.equals(catalogueFile)) {
			UIJob fileDeletedJob = new UIJob("Catalogue deleted") {
				@Override
				public IStatus runInUIThread(final IProgressMonitor monitor) {
					setModifiedCatalogue();
					// The input is flagged as a new file because the catalogue on disk no longer
					// exists.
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

	@Override
	public void directoryToRefresh(final DirectoryToRefreshEvent event) {
		final String file = event.getDirectoryPathname();

		// A refresh of the catalogue's own path is treated as an outside change, and the editor is
		// marked modified.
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

	public FileProvider.FileBrowserType getBrowserType() {
		return catalogueFile.getBrowserType();
	}

	public String getDeviceName() {
		return catalogueFile.getDeviceName();
	}

	/** Handle removing of a file. */
	private void removeSelection() {
		if (innerFilesTable.getSelection().isEmpty()) {
			return;
		}

		// The original index is kept so that a nearby row can be selected after removal.
		int originSelectedIndex = selectedIndexInDetails;
		// With a filter on, selection indices refer to the filtered view. Clearing the filter
		// first makes them match the full list, and the multi-index path is then always used.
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
					// After each removal, later indices above the removed one shift down by one,
					// so they still point at the same files. For example, selection [2, 5] becomes
					// [2, 4] after row 2 is removed.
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
		// The active filter is rebuilt because inserts and removals change which rows are
		// duplicated or missing.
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

		int itemCount = innerFilesTable.getTable().getItemCount();
		// Out-of-range indices are clamped to the table bounds. With one row or none, the details
		// panel is hidden instead.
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
			// Files rejected by checkInnerFileAllowed are skipped silently and are not counted.
			if (checkInnerFileAllowed(newInnerLocalFile, true) != null) {
				continue;
			}

			// Radio index 1 selects absolute paths; any other choice stores the path as relative.
			boolean relativePath = !fileLocationsRadio[1].getSelection();
			newInnerLocalFile.setFromRelativePath(relativePath);
			// With automatic directive off, the last used destination is reused for every file in
			// this batch.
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
		// This selects addedFileCount consecutive rows starting at the first added index, which
		// assumes the added files sit next to each other.
		innerFilesTable.getTable().setSelection(firstAddedIndex, firstAddedIndex + (addedFileCount - 1));
		updateTableSelection();
	}

	/** Handle adding of a comment. */
	private void addComment() {
		String destination = getFileDestination(selectedFileInDetails);
		// The comment goes at the end of the section of the currently selected file.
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
		String configuration = getConfigurationName();
		// An empty name is allowed; only a non-empty name that fails the pattern is invalid.
		if (!configuration.isEmpty() && !CONFIGURATION_PATTERN.matcher(configuration).matches()) {
			return true;
		} else {
			return false;
		}
	}
}
