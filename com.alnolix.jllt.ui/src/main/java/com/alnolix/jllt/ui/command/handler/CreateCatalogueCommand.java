/*
 * Creates a catalogue in the folder of the single selected file, or in the root "/" when the
 * selection is not structured, then opens it in the catalogue editor. The first free name "New
 * Catalogue N.MXX" is chosen by probing the disk. The new path is handed to the editor as a new
 * file.
 */
package com.alnolix.jllt.ui.command.handler;

import com.alnolix.jllt.core.exception.LLTException;
import com.alnolix.jllt.file.core.dao.IInnerFile;
import com.alnolix.jllt.file.core.dao.local.LocalFile;
import com.alnolix.jllt.file.core.util.FileProvider;
import com.alnolix.jllt.ui.common.editor.IFileEditorInput;
import com.alnolix.jllt.ui.editor.catalogue.CatalogueEditorInput;

import java.io.File;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.HandlerUtil;

/**
 * Creates a catalogue file in the browser.
 */
public class CreateCatalogueCommand extends AbstractHandler {

    /** The command identifier, as defined in the plugin.xml file. */
    public static final String ID = CreateCatalogueCommand.class.getName();

    /** The logger. */
    private static Logger logger = LogManager.getLogger(CreateCatalogueCommand.class);

    /** The new catalogue file name prefix. */
    private static final String NEW_CATALOGUE_FILENAME_PREFIX = "New Catalogue ";

    /**
     * Returns null on success and throws LLTException for a multi-selection, an inner-file folder
     * or an editor that fails to open.
     */
    @Override
    public Object execute(ExecutionEvent event) throws ExecutionException {

        // Get selection
        ISelection selection = HandlerUtil.getCurrentSelection(event);

        // Selected files, or the root directory without a structured selection
        LocalFile selectedFile = null;
        final Object[] selectedFiles;
        // A null selection also fails this instanceof test, so it falls back to the root folder
        // like any non-structured selection.
        if (selection instanceof IStructuredSelection) {
            IStructuredSelection selectedFilesIS = (IStructuredSelection) selection;
            selectedFiles = selectedFilesIS.toArray();
        } else {
            final LocalFile rootFile = FileProvider.createLocalFile("/");
            selectedFiles = new LocalFile[] { rootFile };
        }

        // Create a catalogue from only one file
        final int selectedFilesCount = selectedFiles.length;
        // An empty structured selection is rejected too, since a count of 0 differs from 1.
        if (selectedFilesCount != 1) {
            throw new LLTException("Unable to create a catalogue from multi-selection");
        }
        selectedFile = (LocalFile) selectedFiles[0];

        // Find a directory from the selected file
        while (!selectedFile.isDirectory()) {
            // Each pass climbs one level, so a selected "/data/logs/a.txt" stops at "/data/logs".
            selectedFile = (LocalFile) selectedFile.getParentFile();
        }
        final String selectedDirectoryPathname = selectedFile.getPathname();
        if (logger.isDebugEnabled()) {
            StringBuilder log = new StringBuilder();
            log.append("Create catalogue from ");
            log.append(selectedDirectoryPathname);
            logger.debug(log);
        }

        // Cannot create a catalogue inside an inner file
        if (selectedFile instanceof IInnerFile) {
            // The test runs after the climb, so it applies to the folder that was found, not to
            // the selected item.
            throw new LLTException("Unable to create a catalogue from here");
        }

        // Create new catalogue file with the first free name
        int fileIndice = 0;
        File catalogueFileTest;
        // The index is pre-incremented, so numbering starts at 1. If names 1 and 2 already exist,
        // the third pass yields "New Catalogue 3.MXX".
        do {
            StringBuilder newCatalogueFilename = new StringBuilder(NEW_CATALOGUE_FILENAME_PREFIX);
            newCatalogueFilename.append(++fileIndice);
            newCatalogueFilename.append(".").append("MXX");
            catalogueFileTest = new File(selectedFile.getFile(), newCatalogueFilename.toString());
        } while (catalogueFileTest.exists());
        // Only the path is wrapped here, and this method writes nothing to disk.
        final LocalFile catalogueLocalFile = FileProvider.createLocalFile(catalogueFileTest);

        // Open editor
        IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();

        // Editor input for the new file
        final IFileEditorInput editorInput = new CatalogueEditorInput(catalogueLocalFile);
        // The flag is set before opening, so the editor receives the input already marked as new.
        editorInput.setNewFile(true);

        try {
            page.openEditor(editorInput, editorInput.getEditorId()).setFocus();
        } catch (PartInitException e) {
            // The workbench failure is kept as the cause of the wrapped exception.
            throw new LLTException("Unable to open catalogue editor", e);
        }

        return null;
    }

}
