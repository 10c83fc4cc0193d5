/*
 * Supplies the rows of the details table and keeps them in step with file events. The provider
 * registers itself as a file listener on construction and copies the viewer's input array into the
 * rows list on each input change, then hands that list to the viewer. Rename, delete, add and
 * directory-refresh events each schedule a UIJob, so the list and table are touched only on the UI
 * thread, after checking the table is not disposed. dispose must be called to unregister the
 * listener.
 */
package com.alnolix.jllt.ui.browser;

import com.alnolix.jllt.file.core.dao.AbstractFile;
import com.alnolix.jllt.file.core.event.DirectoryToRefreshEvent;
import com.alnolix.jllt.file.core.event.FileAddedEvent;
import com.alnolix.jllt.file.core.event.FileDeletedEvent;
import com.alnolix.jllt.file.core.event.FileOpenedEvent;
import com.alnolix.jllt.file.core.event.FileRenamedEvent;
import com.alnolix.jllt.file.core.event.IFileListener;
import com.alnolix.jllt.file.core.util.FileProvider;
import com.alnolix.jllt.ui.Messages;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.progress.UIJob;

/**
 * 
 * Details table content provider.<br>
 *
 */
public class DetailsContentProvider implements IStructuredContentProvider, IFileListener {

	private static Logger logger = LogManager.getLogger(DetailsContentProvider.class);

	private final TableViewer tableViewer;
	private final FileBrowser fileBrowser;

	/** The rows: the files of the input, with the files added or deleted since (a refresh lists them again) */
	private final List<Object> rows = new ArrayList<Object>();

	public DetailsContentProvider(TableViewer tableViewer, FileBrowser fileBrowser) {
		this.tableViewer = tableViewer;
		this.fileBrowser = fileBrowser;

		// The listener stays registered until dispose is called. A provider created without a
		// matching dispose keeps receiving events.
		FileProvider.addFileListener(this);
	}

	@Override
	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		rows.clear();
		if (newInput instanceof Object[]) {
			// The input array is copied, so later adds and removes change only this list, not the
			// caller's array.
			rows.addAll(Arrays.asList((Object[]) newInput));
		}
	}

	@Override
	public Object[] getElements(Object inputElement) {
		if (inputElement instanceof Object[]) {
			// Returns a fresh array of the current rows. Any non-array input, including null after
			// setInput(null), yields no rows.
			return rows.toArray();
		}
		else {
			return new Object[0];
		}
	}

	public FileProvider.FileBrowserType getBrowserType() {
		return fileBrowser.getBrowserType();
	}

	public String getDeviceName() {
		return fileBrowser.getDeviceName();
	}

	@Override
	public void fileRenamed(final FileRenamedEvent event) {
		if (logger.isDebugEnabled()) {
			logger.debug("DetailsContentProvider.fileRenamed()");
		}

		if (tableViewer != null) {
			final AbstractFile file = event.getFile();

			UIJob renameJob = new UIJob(Messages.Job_RenameAction) {

				@Override
				public IStatus runInUIThread(IProgressMonitor monitor) {
					// Events may arrive after the view closes; cancelling here avoids touching a
					// disposed widget.
					if (tableViewer.getTable().isDisposed()) {
						return Status.CANCEL_STATUS;
					}
					// update redraws the labels of the file's row, and refresh re-reads that row.
					// reveal scrolls to it only when the event asks for that.
					tableViewer.update(file, null);
					tableViewer.refresh(file);
					if (event.isLogEventAndReveal()) {
						tableViewer.reveal(file);
					}

					return Status.OK_STATUS;
				}
			};
			renameJob.schedule();
		}
	}

	@Override
	public void fileDeleted(final FileDeletedEvent event) {
		if (logger.isDebugEnabled()) {
			logger.debug("DetailsContentProvider.fileDeleted()");
		}

		if (tableViewer != null) {
			final AbstractFile file = event.getFile();

			UIJob deleteJob = new UIJob(Messages.Job_DeleteAction) {

				@Override
				public IStatus runInUIThread(IProgressMonitor monitor) {
					if (tableViewer.getTable().isDisposed()) {
						return Status.CANCEL_STATUS;
					}

					// The parent of the first row is taken as the directory currently shown.
					TableItem[] tableItems = tableViewer.getTable().getItems();

					if (tableItems.length > 0 && !tableItems[0].isDisposed()) {

						AbstractFile tableFile = (AbstractFile) tableItems[0].getData();

						// The displayed directory lies inside the deleted one: clear the table
						if (isSameOrInside(tableFile.getParent(), file.getPathname())) {
							// A null input clears the rows through inputChanged, after which
							// getElements returns nothing.
							tableViewer.setInput(null);
							tableViewer.setItemCount(0);
						}
					}

					// The file is also dropped from rows, so a later getElements call does not
					// bring it back.
					rows.remove(file);
					tableViewer.remove(file);

					return Status.OK_STATUS;
				}
			};
			deleteJob.schedule();
		}
	}

	@Override
	public void fileAdded(final FileAddedEvent event) {
		if (logger.isDebugEnabled()) {
			logger.debug("DetailsContentProvider.fileAdded()");
		}

		if (tableViewer != null) {
			final AbstractFile file = event.getFile();

			UIJob addJob = new UIJob(Messages.Job_AddAction) {

				@Override
				public IStatus runInUIThread(IProgressMonitor monitor) {
					if (tableViewer.getTable().isDisposed()) {
						return Status.CANCEL_STATUS;
					}

					// Only files whose parent string exactly equals the path bar value are shown.
					// A file added in any other directory is ignored.
					if (file.getParent().equals(fileBrowser.getPathBarValue())) {

						// Removing the file first keeps a repeated add event from listing the same
						// file twice.
						rows.remove(file);
						tableViewer.remove(file);

						rows.add(file);
						tableViewer.add(file);

						if (event.isLogEventAndReveal()) {
							tableViewer.reveal(file);
						}
					}

					return Status.OK_STATUS;
				}
			};
			addJob.schedule();
		}
	}

	@Override
	public void fileOpened(FileOpenedEvent event) {
	}

	@Override
	public void directoryToRefresh(final DirectoryToRefreshEvent event) {
		if (tableViewer != null) {
			String directoryPathname = event.getDirectoryPathname();
			// The directory is wrapped as a local file. refresh and reveal act only on a row whose
			// element equals it, so nothing happens if no such row is shown.
			final AbstractFile dirFile = FileProvider.createLocalFile(directoryPathname);

			UIJob refreshDirJob = new UIJob(Messages.Job_DirectoryToRefreshAction) {

				@Override
				public IStatus runInUIThread(IProgressMonitor monitor) {
					if (tableViewer.getTable().isDisposed()) {
						return Status.CANCEL_STATUS;
					}
					tableViewer.refresh(dirFile);
					if (event.isRevealDirectory()) {
						tableViewer.reveal(dirFile);
					}
					return Status.OK_STATUS;
				}
			};
			refreshDirJob.schedule();
		}
	}

	public void dispose() {
		FileProvider.removeFileListener(this);
	}

	/**
	 * Returns true when path is dir itself or lies under it, accepting / or \ as separators. With
	 * dir "C:/a/b", both "C:/a/b" and "C:/a/b/c" match. "C:/a/bc" does not, since the character
	 * after the prefix is 'c'.
	 */
	private static boolean isSameOrInside(String path, String dir) {
		if (!path.startsWith(dir)) {
			return false;
		}
		// A dir ending in a separator already marks the boundary, so the prefix match alone is
		// enough.
		if (path.length() == dir.length() || dir.endsWith("/") || dir.endsWith("\\")) {
			return true;
		}
		char next = path.charAt(dir.length());
		return next == '/' || next == '\\';
	}

}
