package com.alnolix.jllt.ui.command.handler;

import com.alnolix.jllt.file.core.teliumparser.ContentProperty;
import com.alnolix.jllt.file.core.teliumparser.PropertyValueCouple;
import com.alnolix.jllt.ui.common.UIUtil;

import java.util.Iterator;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.action.IStatusLineManager;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IWorkbenchSite;
import org.eclipse.ui.handlers.HandlerUtil;

/**
 * Template pattern: 'copy to clipboard' command.
 * <p>
 */
public abstract class AbstractCopyToClipboardCommand extends AbstractHandler {

    /** The logger. */
    private static Logger logger = LogManager.getLogger(AbstractCopyToClipboardCommand.class);

    /**
     * Gets the specific data to copy (step 2.).
     *
     * @param couple
     *            the property-value couple
     * @return the data to copy
     */
    protected abstract String getData(PropertyValueCouple couple);

    /**
     * Gets the specific content data to copy (step 2.).
     *
     * @param property
     *            the content property
     * @return the data to copy
     */
    protected abstract String getContentData(ContentProperty property);

    /**
     * Gets the message to display in the status bar in case of success (step 4.).
     * 
     * @return the message to display in the status bar in case of success
     */
    protected abstract String getSuccessMessage();

    /**
     * 1. Go through all the selected property-value couples To copy to clipboard.<br>
     */
    @Override
    public Object execute(ExecutionEvent event) throws ExecutionException {

        // Get selection
        ISelection selection = HandlerUtil.getCurrentSelection(event);

        // A non-structured or null selection does nothing: no clipboard write and no status
        // message.
        if (selection != null && selection instanceof IStructuredSelection) {

            // Temporary buffer to fill Clipboard
            StringBuilder clipboardData = new StringBuilder();

            // Get selected rows
            IStructuredSelection structuredSelection = (IStructuredSelection) selection;

            // 2. Get the specific data to copy.<br>
            // 3. Append the new data to the textual representation of clipboard content.<br>
            Iterator<Object> iterator = structuredSelection.iterator();
            // Elements are appended in selection order with no separator added here, so any line
            // breaks must come from getData or getContentData.
            while (iterator.hasNext()) {
                final Object element = iterator.next();

                // PropertyValueCouple instance to copy into Clipboard
                if (element instanceof PropertyValueCouple) {
                    final PropertyValueCouple propertyValueCouple = (PropertyValueCouple) element;
                    clipboardData.append(getData(propertyValueCouple));

                    // ContentProperty instance to copy into Clipboard
                } else if (element instanceof ContentProperty) {
                    final ContentProperty contentProperty = (ContentProperty) element;
                    // A null return is appended by StringBuilder as the text "null", so subclasses
                    // returning null for contents put that word in the clipboard.
                    clipboardData.append(getContentData(contentProperty));
                }
            }

            // Fill Clipboard
            Clipboard clipboard = new Clipboard(Display.getCurrent());
            // The clipboard is written even when nothing was appended, in which case its contents
            // are cleared.
            if (clipboardData.length() == 0) {
                clipboard.clearContents();
            } else {
                clipboard.setContents(new Object[] { clipboardData.toString() }, new Transfer[] { TextTransfer.getInstance() });
            }
            // The SWT clipboard holds a native resource and must be disposed after each use.
            clipboard.dispose();

            // 4. Display a message in the status bar in case of success.<br>
            IWorkbenchSite activeSite = HandlerUtil.getActiveSite(event);

            // The status message is shown only when the command runs from an editor; from a view
            // the copy still happens silently.
            if (activeSite instanceof IEditorSite) {
                IEditorSite editorSite = (IEditorSite) activeSite;

                // Display a message in the status bar
                IStatusLineManager statusLineManager = editorSite.getActionBars().getStatusLineManager();
                String successMessage = getSuccessMessage();
                UIUtil.setWorkspaceStatusMessage(statusLineManager, successMessage, UIUtil.MessageType.INFO_MESSAGE);
            }
        }

        // Handlers return null as the execution result.
        return null;
    }

}
