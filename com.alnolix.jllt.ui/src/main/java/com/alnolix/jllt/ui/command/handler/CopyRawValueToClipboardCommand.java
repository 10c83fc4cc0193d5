package com.alnolix.jllt.ui.command.handler;

import com.alnolix.jllt.file.core.teliumparser.ContentProperty;
import com.alnolix.jllt.file.core.teliumparser.PropertyValueCouple;
import com.alnolix.jllt.ui.Messages;

/**
 * Copies the raw values of the selected properties into the clipboard.
 * <p>
 */
public class CopyRawValueToClipboardCommand extends AbstractCopyToClipboardCommand {

    /**
     * The command identifier, as defined in the plugin.xml file.
     */
    public static final String ID = CopyRawValueToClipboardCommand.class.getName();

    /**
     * Gets the raw value data to copy.
     *
     * @param couple
     *            the property-value couple
     * @return the data to copy
     */
    @Override
    protected String getData(PropertyValueCouple couple) {
        // The raw value is copied as is, and several selected values are joined with no separator.
        return couple.getValue();
    }

    /**
     * Gets the content data to copy (step 2.).
     *
     * @param property
     *            the content property
     * @return the data to copy
     */
    @Override
    protected String getContentData(ContentProperty property) {
        // No raw value for a content
        return "";
    }

    /**
     * Gets the message to display in the status bar in case of success (step 4.).
     * 
     * @return the message to display in the status bar in case of success
     */
    @Override
    protected String getSuccessMessage() {
        return Messages.PropertiesViewer_StatusBar_CopyRawValueDone;
    }

}
