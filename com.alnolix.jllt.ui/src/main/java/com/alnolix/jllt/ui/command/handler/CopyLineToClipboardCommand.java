package com.alnolix.jllt.ui.command.handler;

import com.alnolix.jllt.core.util.StringUtils;
import com.alnolix.jllt.file.core.teliumparser.ContentProperty;
import com.alnolix.jllt.file.core.teliumparser.PropertyValueCouple;
import com.alnolix.jllt.ui.Messages;

/**
 * Copies the selected lines of a properties editor into the clipboard.
 * <p>
 */
public class CopyLineToClipboardCommand extends AbstractCopyToClipboardCommand {

    /**
     * The command identifier, as defined in the plugin.xml file.
     */
    public static final String ID = CopyLineToClipboardCommand.class.getName();

    /**
     * Gets the key/value line data to copy.
     *
     * @param couple
     *            the property-value couple
     * @return the data to copy
     */
    @Override
    protected String getData(PropertyValueCouple couple) {
        // The -1 and the two true flags are passed as given; the text of the whole line comes from
        // the couple.
        return couple.getPropertyValueCoupleString(-1, true, true).toString();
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
        // A content is written as a header line of key, a tab and the optional display key,
        // followed by each of its values.
        final StringBuilder contentData = new StringBuilder();

        // Content header
        contentData.append(property.getKey()).append("\t");
        // A null display key leaves the header as the key and a tab only.
        final String keyToDisplay = property.getKeyToDisplay();
        if (keyToDisplay != null) {
            contentData.append(keyToDisplay);
        }
        contentData.append(StringUtils.LINE_SEPARATOR);

        // Content
        for (final Object value : property.getAllValues()) {

            // Property type value
            if (value instanceof ContentProperty) {
                // Nested contents recurse, so a tree of any depth is flattened into the text in
                // order.
                contentData.append(getContentData((ContentProperty) value));

                // Property-value couple
            } else if (value instanceof PropertyValueCouple) {
                // Each couple line goes through getData, so it is formatted the same way as a
                // directly selected line.
                contentData.append(getData((PropertyValueCouple) value));
            }

        }

        return contentData.toString();
    }

    /**
     * Gets the message to display in the status bar in case of success (step 4.).
     * 
     * @return the message to display in the status bar in case of success
     */
    @Override
    protected String getSuccessMessage() {
        return Messages.PropertiesViewer_StatusBar_CopyLineDone;
    }

}
