/*
 * Supplies a JFace tree viewer with local file nodes and keeps it in step with file change
 * notifications from FileProvider. Children come from listing a directory or, for a file whose
 * extension is registered as a container, from that file type's browser, while getElements also
 * accepts a plain List and returns its items. The constructor registers the instance as a file
 * listener and dispose unregisters it, so dispose must be called to stop updates. Rename, delete,
 * add and directory-refresh events each schedule a UIJob that changes the viewer on the UI thread,
 * and the job cancels itself if the tree was disposed first.
 */
package com.alnolix.jllt.ui.view.localbrowser;

import com.alnolix.jllt.file.core.dao.AbstractFile;
import com.alnolix.jllt.file.core.dao.IContainerFile;
import com.alnolix.jllt.file.core.dao.IRootsFile;
import com.alnolix.jllt.file.core.event.DirectoryToRefreshEvent;
import com.alnolix.jllt.file.core.event.FileAddedEvent;
import com.alnolix.jllt.file.core.event.FileDeletedEvent;
import com.alnolix.jllt.file.core.event.FileOpenedEvent;
import com.alnolix.jllt.file.core.event.FileRenamedEvent;
import com.alnolix.jllt.file.core.event.IFileListener;
import com.alnolix.jllt.file.core.filetype.FileTypeDescriptor;
import com.alnolix.jllt.file.core.filetype.FileTypeManager;
import com.alnolix.jllt.file.core.util.FileProvider;
import com.alnolix.jllt.ui.Messages;
import com.alnolix.jllt.ui.browser.IBrowserContentProvider;

import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.ui.progress.UIJob;

/**
 * Content Provider for Local File Browser
 */
public class LocalBrowserContentProvider implements IBrowserContentProvider, IFileListener {

    /**
     * Viewer that every scheduled event job updates; fixed at construction.
     */
    private final TreeViewer treeViewer;
    /**
     * Current input when it is an IRootsFile, otherwise null; dispose also clears it.
     */
    private IRootsFile browserRoots;

    /**
     * Default Constructor
     *
     * @param viewer the viewer to set
     */
    public LocalBrowserContentProvider(final TreeViewer viewer) {
        treeViewer = viewer;
        // Events can arrive from the moment the provider exists and keep arriving until dispose
        // removes the listener.
        FileProvider.addFileListener(this);
    }

    /* (non-Javadoc)
     * @see org.eclipse.jface.viewers.IContentProvider#inputChanged(org.eclipse.jface.viewers.Viewer, java.lang.Object, java.lang.Object)
     */
    @Override
    public void inputChanged(final Viewer viewer, final Object oldInput, final Object newInput) {
        // Every input this viewer receives must be an IRootsFile and also an AbstractFile, since
        // updateElement casts it to both.
        // The catalogue editor's duplicates tree takes the list of inner files instead.
        browserRoots = newInput instanceof IRootsFile ? (IRootsFile) newInput : null;
    }

    /**
     * Whatever index is asked for, the element placed there is the roots input itself, under its
     * parent as FileProvider reports it.
     */
    @Override
    public void updateElement(final int index) {
        AbstractFile roots = (AbstractFile) browserRoots;
        final AbstractFile parent = FileProvider.getParentFile(roots);
        treeViewer.replace(parent, index, roots);
    }

    @Override
    public Object[] getChildren(final Object parent) {
        // Elements must be AbstractFile instances; anything else fails here with a
        // ClassCastException.
        AbstractFile parentFile = (AbstractFile) parent;
        // Directories are listed directly; any other file is tried as a container, and a plain
        // file ends up with an empty array.
        if (parentFile.isDirectory()) {
            AbstractFile[] files = parentFile.listFiles();
            return files;
        }
        return getInnerFilesByContainerFile(parentFile);
    }

    /**
     * Only extensions that FileTypeManager registers as containers yield children, read through
     * that type's descriptor; all others get an empty array rather than null, so the viewer simply
     * shows no children.
     */
    @Override
    public Object[] getInnerFilesByContainerFile(final AbstractFile parentFile) {
        final String extension = parentFile.getExtension();

        if (FileTypeManager.isContainer(extension)) {
            FileTypeDescriptor containerDescriptor = FileTypeManager.getFileTypeDescriptorByExtension(extension);
            // A container extension is taken to mean the object implements IContainerFile; if not,
            // the cast throws.
            AbstractFile[] innerFiles = containerDescriptor.executeBrowser((IContainerFile) parentFile);
            return innerFiles;
        }
        return new Object[0];
    }

    @Override
    public Object getParent(final Object child) {
        AbstractFile file = (AbstractFile) child;

        // A file that no longer exists reports no parent, so the viewer stops walking upward from
        // it.
        if (!file.exists()) {
            return null;
        }
        return FileProvider.getParentFile(file);
    }

	/* (non-Javadoc)
     * @see org.eclipse.jface.viewers.ITreeContentProvider#hasChildren(java.lang.Object)
	 */

    @Override
    public boolean hasChildren(final Object parent) {
        // A null element has no children; any other element must be an AbstractFile, and the
        // answer comes from hasChild without listing anything.
        if (null == parent) {
            return false;
        }
        AbstractFile file = (AbstractFile) parent;
        return file.hasChild();
    }

    @Override
    public Object[] getElements(final Object parent) {
        // A List input is shown flat as its own items; any other input is treated as a file whose
        // children form the top level.
        if (parent instanceof List) {
            return ((List<?>) parent).toArray();
        }
        return getChildren(parent);
    }

    @Override
    public FileProvider.FileBrowserType getBrowserType() {
        return FileProvider.FileBrowserType.TYPE_LOCAL;
    }

    @Override
    public String getDeviceName() {
        return null;
    }

    @Override
    public void fileRenamed(final FileRenamedEvent event) {
        // The event's file is read now, on the notifying thread, and captured for the job that
        // runs later on the UI thread.
        if (treeViewer != null) {
            final AbstractFile newFile = event.getFile();
            UIJob renameJob = new UIJob(Messages.Job_RenameAction) {
                @Override
                public IStatus runInUIThread(final IProgressMonitor monitor) {
                    // The job may run after the view has closed, and touching a disposed SWT tree
                    // throws, so it cancels instead.
                    if (treeViewer.getTree().isDisposed()) {
                    	return Status.CANCEL_STATUS;
                    }
                	// The whole tree is refreshed rather than a single node, since the event only
                	// carries the new file.
                	treeViewer.refresh();
                    if (event.isLogEventAndReveal()) {
                        treeViewer.reveal(newFile);
                    }
                    return Status.OK_STATUS;
                }
            };
            renameJob.schedule();
        }
    }

    @Override
    public void fileDeleted(final FileDeletedEvent event) {
        if (treeViewer != null) {
            final AbstractFile file = event.getFile();
            UIJob deleteJob = new UIJob(Messages.Job_DeleteAction) {
                @Override
                public IStatus runInUIThread(final IProgressMonitor monitor) {
                	if (treeViewer.getTree().isDisposed()) {
                		return Status.CANCEL_STATUS;
                	}
                	// The file's item is dropped wherever the viewer finds it; the parent is not
                	// refreshed.
                	treeViewer.remove(file);
                    return Status.OK_STATUS;
                }
            };
            deleteJob.schedule();
        }
    }

    @Override
    public void fileAdded(final FileAddedEvent event) {
        if (treeViewer != null) {
            final AbstractFile file = event.getFile();
            final AbstractFile parent = event.getParentFile();

            UIJob addJob = new UIJob(Messages.Job_AddAction) {
                @Override
                public IStatus runInUIThread(final IProgressMonitor monitor) {
                	if (treeViewer.getTree().isDisposed()) {
                		return Status.CANCEL_STATUS;
                	}
                	// Removing first keeps a file that is already shown from being added a second
                	// time; the parent refresh then resyncs its children with what is on disk.
                	treeViewer.remove(file);
                    treeViewer.add(parent, file);
                    treeViewer.refresh(parent);
                    if (event.isLogEventAndReveal()) {
                        treeViewer.reveal(file);
                    }
                    return Status.OK_STATUS;
                }
            };
            addJob.schedule();
        }
    }

    @Override
    public void fileOpened(final FileOpenedEvent event) { // not used here
    }

    @Override
    public void directoryToRefresh(final DirectoryToRefreshEvent event) {
        if (treeViewer != null) {
            // Only the pathname travels with the event; file objects are built inside the job.
            final String directoryPathname = event.getDirectoryPathname();

            UIJob refreshDirJob = new UIJob(Messages.Job_DirectoryToRefreshAction) {
                @Override
                public IStatus runInUIThread(final IProgressMonitor monitor) {
                	if (treeViewer.getTree().isDisposed()) {
                		return Status.CANCEL_STATUS;
                	}
                    // Example: "/data/logs" gives dirFile for /data/logs and parentDirFile for
                    // /data; the directory's item is removed, re-added under /data, and /data is
                    // refreshed, the same pattern as fileAdded.
                    AbstractFile dirFile = FileProvider.createLocalFile(directoryPathname);
                    AbstractFile parentDirFile = FileProvider.createLocalFile(dirFile.getParent());

                    treeViewer.remove(dirFile);
                    treeViewer.add(parentDirFile, dirFile);
                    treeViewer.refresh(parentDirFile);

                    if (event.isRevealDirectory()) {
                    	treeViewer.reveal(dirFile);
                    }
                    return Status.OK_STATUS;
                }
            };
            refreshDirJob.schedule();
        }
    }

	/* (non-Javadoc)
     * @see org.eclipse.jface.viewers.IContentProvider#dispose()
	 */

    @Override
    public void dispose() {
        // After this, events no longer schedule jobs against this viewer.
        FileProvider.removeFileListener(this);

        browserRoots = null;
    }
}
