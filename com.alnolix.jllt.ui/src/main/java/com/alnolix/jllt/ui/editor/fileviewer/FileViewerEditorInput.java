package com.alnolix.jllt.ui.editor.fileviewer;

import com.alnolix.jllt.file.core.dao.AbstractFile;
import com.alnolix.jllt.ui.common.editor.IFileEditorInput;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IPersistableElement;

/**
 * Input class for {@link FileViewerEditor}
 * 
 */
public class FileViewerEditorInput implements IFileEditorInput {
    /**
     * File to view
     */
    private final AbstractFile file;

    /** true when this input is attached to a new file */
    private boolean newFile;
    /**
     * Label of the device hosting the file, if any
     */
    private final String deviceLabel;

    /**
     * File content to display when the file was downloaded from the terminal
     */
    private byte[] uploadedContent;

    /**
     * Create a new FileEditorInput
     * 
     * @param file
     *            the file
     * @param deviceLabel
     *            Device against which the file is hosted
     */
    public FileViewerEditorInput(AbstractFile file, String deviceLabel) {
        this.file = file;
        this.deviceLabel = deviceLabel;
    }

    /**
     * Create a new FileEditorInput
     * 
     * @param file
     *            the file
     * @param content
     *            the file content
     * @param deviceLabel
     *            Device against which the file is hosted
     */
    public FileViewerEditorInput(AbstractFile file, byte[] content, String deviceLabel) {
        // With the two-argument constructor the content stays null, so the editor reads the file
        // itself.
        this(file, deviceLabel);
        uploadedContent = content;
    }

    @Override
    public Object getAdapter(@SuppressWarnings("rawtypes") Class adapter) {
        return null; // Nothing to do
    }

    @Override
    public boolean exists() {
        // With exists false and no persistable element, the input is neither listed among recent
        // editors nor restored on restart.
        return false; // Nothing to do
    }

    @Override
    public ImageDescriptor getImageDescriptor() {
        return null; // Nothing to do
    }

    @Override
    public String getToolTipText() {
        return file.getPathname();
    }

    @Override
    public String getName() {
        // For example, file "log.txt" with label "T1" gives "log.txt - T1", and a null label gives
        // just "log.txt".
        StringBuilder name = new StringBuilder();
        name.append(file.getName());
        if (deviceLabel != null) {
            name.append(" - ").append(deviceLabel); //$NON-NLS-1$
        }
        return name.toString();
    }

    @Override
    public IPersistableElement getPersistable() {
        return null;
    }

    /**
     * Get the file
     * 
     * @return the file
     */
    public AbstractFile getFile() {
        return file;
    }

    /**
     * Get the uploaded file content
     * 
     * @return the uploaded file
     */
    public byte[] getUploadedContent() {
        return uploadedContent;
    }

    @Override
    public String getEditorId() {
        return FileViewerEditor.ID;
    }

    @Override
    public void setNewFile(boolean isNewFile) {
        this.newFile = isNewFile;
    }

    @Override
    public boolean isNewFile() {
        return newFile;
    }

    @Override
    public int hashCode() {
        // Equality and hash use only the file, ignoring uploaded content and device label, so the
        // workbench reuses an open editor for the same file.
        return file.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof FileViewerEditorInput) {
            AbstractFile editorFile = ((FileViewerEditorInput)o).getFile();
            return file.equals(editorFile);
        }
        return false;
    }
}
