/*
 * Shows a file's content read-only in a wrapping, scrollable monospaced text widget. The editor
 * input supplies the file and, optionally, bytes already fetched; init stores both, so it must run
 * before createPartControl, which uses the bytes if present and otherwise reads the file through
 * its type's reader or as raw bytes. NUL characters are replaced and line endings unified before
 * display. The editor listens for device events from createPartControl until dispose and closes
 * itself when the device hosting the file is removed.
 */
package com.alnolix.jllt.ui.editor.fileviewer;

import com.alnolix.jllt.core.device.DeviceManager;
import com.alnolix.jllt.core.device.event.DeviceAddedEvent;
import com.alnolix.jllt.core.device.event.DeviceDescriptionChangeEvent;
import com.alnolix.jllt.core.device.event.DeviceRemovedEvent;
import com.alnolix.jllt.core.device.event.DeviceStateChangedEvent;
import com.alnolix.jllt.core.device.event.IDeviceListener;
import com.alnolix.jllt.core.util.StringUtils;
import com.alnolix.jllt.file.core.dao.AbstractFile;
import com.alnolix.jllt.file.core.filetype.FileTypeDescriptor;
import com.alnolix.jllt.file.core.filetype.FileTypeManager;
import com.alnolix.jllt.ui.Messages;
import com.alnolix.jllt.ui.common.IconProvider;
import com.alnolix.jllt.ui.common.UIUtil;

import java.io.File;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.part.EditorPart;

/**
 * Text viewer
 *
 */
public class FileViewerEditor extends EditorPart implements IDeviceListener {
    /**
     * Editor identifier
     */
    public static final String ID = FileViewerEditor.class.getName();
    /**
     * File to be viewed
     */
    private AbstractFile file;
    /**
     * File content to display when the file was downloaded from the terminal
     */
    private byte[] uploadedContent;
    /**
     * Text widget
     */
    private Text text;

    @Override
    public void init(IEditorSite site, IEditorInput input) throws PartInitException {
        // Any input other than FileViewerEditorInput throws ClassCastException here; the file must
        // be non-null because the title tooltip and icon read from it.
        FileViewerEditorInput editorInput = (FileViewerEditorInput) input;
        file = editorInput.getFile();
        uploadedContent = editorInput.getUploadedContent();

        setSite(site);
        setInput(input);
        setPartName(input.getName());
        setTitleToolTip(file.getPathname());
        setTitleImage(IconProvider.getIconByFile(file));
    }

    @Override
    public void createPartControl(Composite parent) {
        // The widget is created before the content is loaded because getFileContent disables it
        // when reading fails.
        text = new Text(parent, SWT.MULTI | SWT.BORDER | SWT.WRAP | SWT.V_SCROLL);

        String fileContent;
        if (uploadedContent != null) {
            // Decoded with the platform default charset, since no charset is given.
            fileContent = new String(uploadedContent);
        } else {
            fileContent = getFileContent();
        }
        // Replace null characters and normalize line endings
        fileContent = fileContent.replace('\0', '.');
        // Alternatives are tried left to right, so a CRLF pair becomes one separator rather than
        // two; for example "a\r\nb\rc" yields a, b and c each separated by
        // StringUtils.LINE_SEPARATOR.
        fileContent = fileContent.replaceAll("\\r\\n|\\r|\\n", StringUtils.LINE_SEPARATOR); //$NON-NLS-1$

        text.setEditable(false);
        text.setBackground(UIUtil.getSystemColor(SWT.COLOR_LIST_BACKGROUND));
        text.setFont(UIUtil.FONT_MONOSPACED);
        text.setText(fileContent);

        // Registered only once the widget exists; dispose removes the listener again.
        DeviceManager.addDeviceListener(this);
    }

    private String getFileContent() {
        String fileContent = null;
        String extension = file.getExtension();
        try {
            // A file without an extension skips the type lookup and is read as raw bytes.
            if (!extension.isEmpty()) {
                FileTypeDescriptor descriptor = FileTypeManager.getFileTypeDescriptorByExtension(file
                                                                                                 .getExtension());
                if (descriptor != null) {
                    // The reader's result is cast to String; a null result, like a missing
                    // descriptor, falls back to the raw bytes below.
                    fileContent = (String)descriptor.executeReader((File)file.getFile());
                }
            }
            if (fileContent == null) {
                fileContent = new String(file.getBinaryFileContent());
            }
        } catch (Exception e) {
            // Any read failure, including a failed cast, replaces the content with a localized
            // message naming the path and the cause, shown in a disabled widget.
            text.setEnabled(false);
            fileContent = NLS.bind(Messages.FileViewerEditor_UnableToOpenTheFile, file.getPathname(), e
                                                                                                           .getLocalizedMessage());
        }
        return fileContent;
    }

    @Override
    public void deviceAdded(DeviceAddedEvent event) {
        // Nothing to do
    }

    @Override
    public void deviceStateChanged(DeviceStateChangedEvent event) {
        // Nothing to do
    }

    @Override
    public void deviceDescriptionChange(DeviceDescriptionChangeEvent event) {
        // Nothing to do
    }

    @Override
    public void deviceRemoved(DeviceRemovedEvent event) {
        // Only the device hosting this file matters; a file whose device name is null never
        // matches and stays open.
        if (!event.getDevice().getName().equals(file.getDeviceName())) {
            return;
        }
        UIUtil.closeThisEditor(this);
    }

    @Override
    public void setFocus() {
        text.setFocus();
    }

    @Override
    public void doSave(IProgressMonitor monitor) {
        // Nothing to do
    }

    @Override
    public void doSaveAs() {
        // Nothing to do
    }

    @Override
    public boolean isSaveAsAllowed() {
        // file edition is not allowed
        return false;
    }

    @Override
    public boolean isDirty() {
        // file edition is not allowed
        return false;
    }

    @Override
    public void dispose() {
        DeviceManager.removeDeviceListener(this);
        super.dispose();
    }
}
