/*
 * Lists files on one device as a TerminalFile array and keeps the array in the inherited result; a
 * null directory selects the handler's no-argument list call.
 */
package com.alnolix.jllt.core.teminalcommand.command;

import com.alnolix.jllt.core.teminalcommand.TerminalManager;
import com.alnolix.jllt.file.core.dao.terminal.TerminalFile;

public class ListCommand extends AbstractCommand<TerminalFile[]> {

    public static final String COMMAND_NAME = CommandType.LIST.toString();

    private final String parentDir;

    public ListCommand(String parentDir, String deviceName) {
        super(COMMAND_NAME, deviceName);
        this.parentDir = parentDir;
    }


    @Override
    public TerminalFile[] runCommand() {
        if (parentDir == null) {
            result = TerminalManager.getInstance(deviceName).getProtocolHandler().list();
        } else {
            result = TerminalManager.getInstance(deviceName).getProtocolHandler().list(parentDir);
        }

        return result;
    }

    /**
     * Pads the timeout by 5, against 3 for connect and the base default of 0.
     */
    @Override
    public int getShiftTimeout() {
        return 5;
    }
}
