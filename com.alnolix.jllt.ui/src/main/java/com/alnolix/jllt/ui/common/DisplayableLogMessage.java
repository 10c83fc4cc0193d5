package com.alnolix.jllt.ui.common;

/**
 * A log message to display with its type.
 * <p>
 */
public class DisplayableLogMessage {

    /** The log message. */
    private String logMessage;

    /** The type of the log message. */
    private UIUtil.MessageType messageType;

    /**
     * A log message with its type.
     * 
     * @param logMessage
     *            the log message
     * @param messageType
     *            the type of the log message
     */
    public DisplayableLogMessage(String logMessage, UIUtil.MessageType messageType) {
        // Both values are stored as given; null is not checked.
        this.logMessage = logMessage;
        this.messageType = messageType;
    }

    /**
     * Gets the log message.
     * 
     * @return the log message
     */
    public String getLogMessage() {
        return this.logMessage;
    }

    /**
     * Gets the type of the log message.
     * 
     * @return the type of the log message
     */
    public UIUtil.MessageType getMessageType() {
        return this.messageType;
    }

}
