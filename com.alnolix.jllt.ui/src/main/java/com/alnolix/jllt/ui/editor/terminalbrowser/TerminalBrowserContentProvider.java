/*
 * Feeds a JFace tree viewer with the files of a terminal browser and keeps the tree in step with
 * file events. The viewer's input is taken as the roots file. Top-level elements and children come
 * from directory listings or, for files whose extension is registered as a container type, from
 * that type's browser. Parent lookups are cached by parent path. The constructor registers the
 * provider as a file listener and dispose unregisters it; add, delete and rename events become UI
 * jobs that update the tree unless its widget has been disposed.
 */
package com.alnolix.jllt.ui.editor.terminalbrowser;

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

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.ui.progress.UIJob;

/**
 * Provider which provide contents browser navigation.
 */
class TerminalBrowserContentProvider implements IBrowserContentProvider, IFileListener {
    /** Logger. */
    private static Logger logger = LogManager.getLogger(TerminalBrowserContentProvider.class);
    
    /** Tree viewer. */
    private final TreeViewer treeViewer;
    
    /** Name of the device. */
    private final String deviceName;
    
    /** Browser roots. */
    private IRootsFile browserRoots;
    
    /** Parent cache. */
    private final Map<String, AbstractFile> parentCache = new HashMap<String, AbstractFile>();
    
    /**
     * Constructor.
     * @param viewer tree viewer
     * @param deviceName name of device
     */
    protected TerminalBrowserContentProvider(TreeViewer viewer, String deviceName) {
        this.treeViewer = viewer;
        this.deviceName = deviceName;
        // Registration happens on construction, so dispose must be called to take this provider
        // off the listener list.
        FileProvider.addFileListener(this);
    }
    
    /** {@inheritDoc} */
    @Override
    public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
        // Any input that is not an IRootsFile throws ClassCastException here; a null input is
        // simply stored as null.
        browserRoots = (IRootsFile) newInput;
    }
    
    /** {@inheritDoc} */
    @Override
    public void updateElement(int index) {
        AbstractFile roots = (AbstractFile) browserRoots;
        AbstractFile parent = FileProvider.getParentFile(roots);
        // The index is only passed through: the viewer's child at that index under the roots'
        // parent is replaced with the roots file itself, so this relies on inputChanged having
        // stored the roots first.
        treeViewer.replace(parent, index, roots);
    }

    /** {@inheritDoc} */
    @Override
    public Object[] getChildren(Object parent) {
        AbstractFile parentFile = (AbstractFile) parent;
        // Directories list their own files; any other file is treated as a possible container.
        if (parentFile.isDirectory()) {
            AbstractFile[] files = parentFile.listFiles();
            return files;
        } else {
            return getInnerFilesByContainerFile(parentFile);
        }
    }
    
    @Override
    public Object[] getInnerFilesByContainerFile(AbstractFile parentFile) {
        String extension = parentFile.getExtension();
        // Only extensions registered as containers are browsed; a plain file with an unregistered
        // extension gets an empty array and so shows no children.
        if (FileTypeManager.isContainer(extension)) {
            FileTypeDescriptor containerDescriptor = FileTypeManager.getFileTypeDescriptorByExtension(extension);
            // The cast assumes that every file whose extension is a container type is an
            // IContainerFile; any other file type would throw ClassCastException.
            AbstractFile[] innerFiles = containerDescriptor.executeBrowser((IContainerFile) parentFile);
            return innerFiles;
        } else {
            return new Object[0];
        }
    }

    /** {@inheritDoc} */
    @Override
    public Object getParent(Object child) {
        AbstractFile file = (AbstractFile) child;
        // The cache key is the child's parent path, so siblings share one lookup: the first child
        // of a directory calls FileProvider and later ones reuse the stored object. Entries stay
        // for the provider's lifetime, and a stored null parent is also served from the cache.
        if (parentCache.containsKey(file.getParent())) {
            return parentCache.get(file.getParent());
        } else {
            AbstractFile parentFile = FileProvider.getParentFile(file);
            parentCache.put(file.getParent(), parentFile);
            return parentFile;
        }
    }

    /** {@inheritDoc} */
    @Override
    public boolean hasChildren(Object parent) {
        // A null element has no children; otherwise the file's own flag answers, without listing
        // its contents.
        if (parent == null) {
            return false;
        }
        AbstractFile file = (AbstractFile) parent;
        return file.hasChild();
    }

    /** {@inheritDoc} */
    @Override
    public Object[] getElements(Object parent) {
        // The input's top-level elements are its children, so the roots file itself never appears
        // as a node.
        return getChildren(parent);
    }
    
    /**
     * Return the type of browser.
     * @return the type of browser
     */
    @Override
    public FileProvider.FileBrowserType getBrowserType() {
        return FileProvider.FileBrowserType.TYPE_TERMINAL;
    }
    
    public String getDeviceName() {
        return deviceName;
    }
    
    /** {@inheritDoc} */
    @Override
    public void fileRenamed(FileRenamedEvent event) {
        // treeViewer is final and set only in the constructor, so this check only matters for a
        // provider built with a null viewer.
        if (this.treeViewer != null) {
            // The change runs in a UIJob so the viewer is touched on the UI thread; a rename
            // refreshes the whole tree because the event's file is not used.
            UIJob renameJob = new UIJob(Messages.Job_RenameAction) {
                @Override
                public IStatus runInUIThread(IProgressMonitor monitor) {
                    // The job may run after the tree's widget has been disposed; it then cancels
                    // instead of touching that widget.
                    if (treeViewer.getTree().isDisposed()) {
                        return Status.CANCEL_STATUS;
                    }
                    treeViewer.refresh();
                    if (logger.isDebugEnabled()) {
                        logger.debug("File rename job"); //$NON-NLS-1$
                    }
                    return Status.OK_STATUS;
                }
            };
            renameJob.schedule();
        }
    }
    
    /** {@inheritDoc} */
    @Override
    public void fileDeleted(FileDeletedEvent event) {
        if (this.treeViewer != null) {
            // Kept in final locals so the anonymous job can read them when it runs later.
            final AbstractFile file = event.getFile();
            UIJob deleteJob = new UIJob(Messages.Job_DeleteAction) {
                /** {@inheritDoc} */
                @Override
                public IStatus runInUIThread(IProgressMonitor monitor) {
                    if (treeViewer.getTree().isDisposed()) {
                        return Status.CANCEL_STATUS;
                    }
                    // Only the deleted element is removed from the viewer; its parent is not
                    // refreshed.
                    treeViewer.remove(file);
                    if (logger.isDebugEnabled()) {
                        logger.debug("File delete job"); //$NON-NLS-1$
                    }
                    return Status.OK_STATUS;
                }
            };
            deleteJob.schedule();
        }
    }
    
    /** {@inheritDoc} */
    @Override
    public void fileOpened(FileOpenedEvent event) {
    }
    
    /** {@inheritDoc} */
    @Override
    public void fileAdded(FileAddedEvent event) {
        if (this.treeViewer != null) {
            final AbstractFile file = event.getFile();
            // The parent comes from the event rather than from getParent, so the parent cache is
            // neither used nor updated.
            final AbstractFile parent = event.getParentFile();
            UIJob addJob = new UIJob(Messages.Job_AddAction) {
                /** {@inheritDoc} */
                @Override
                public IStatus runInUIThread(IProgressMonitor monitor) {
                    if (treeViewer.getTree().isDisposed()) {
                        return Status.CANCEL_STATUS;
                    }
                    // The new file is inserted under the event's parent without querying
                    // getChildren again.
                    treeViewer.add(parent, file);
                    if (logger.isDebugEnabled()) {
                        logger.debug("File add job"); //$NON-NLS-1$
                    }
                    return Status.OK_STATUS;
                }
            };
            addJob.schedule();
        }
    }

    /** {@inheritDoc} */
    @Override
    public void directoryToRefresh(DirectoryToRefreshEvent event) {
    }
    
    /** {@inheritDoc} */
    @Override
    public void dispose() {
        // Unregistering stops new events; jobs that are already scheduled still run and rely on
        // the disposed-tree check. The parent cache is left as it is.
        FileProvider.removeFileListener(this);
        browserRoots = null;
    }
}
