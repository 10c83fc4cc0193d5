package com.alnolix.jllt.ui.command.handler;

import com.alnolix.jllt.file.core.teliumparser.ContentProperty;
import com.alnolix.jllt.file.core.teliumparser.PropertyValueCouple;
import com.alnolix.jllt.ui.Messages;

/**
 * Copies the parsed values of the selected properties into the clipboard.
 * <p>
 */
public class CopyParsedValueToClipboardCommand extends AbstractCopyToClipboardCommand {

    /**
     * The command identifier, as defined in the plugin.xml file.
     */
    public static final String ID = CopyParsedValueToClipboardCommand.class.getName();

    /**
     * Gets the parsed value data to copy.
     *
     * @param couple
     *            the property-value couple
     * @return the data to copy
     */
    @Override
    protected String getData(PropertyValueCouple couple) {
        // Index 1 of the displayed values is taken as the parsed value; the array must hold at
        // least two entries.
        String valueToCopy = couple.getValuesToDisplay()[1];
        if (valueToCopy == null) {
            // When there is no parsed value, the raw value is copied instead.
            valueToCopy = couple.getValue();
        }
        // Couples are concatenated with nothing between them, so several selected values run
        // together.
        return valueToCopy;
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
        // No parsed value for a content
        return "";
    }

    /**
     * Gets the message to display in the status bar in case of success (step 4.).
     * 
     * @return the message to display in the status bar in case of success
     */
    @Override
    protected String getSuccessMessage() {
        return Messages.PropertiesViewer_StatusBar_CopyParsedValueDone;
    }

}
