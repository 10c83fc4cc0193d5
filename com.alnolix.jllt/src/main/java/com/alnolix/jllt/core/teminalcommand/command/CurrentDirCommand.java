/*
 * Fetches the current directory string from one device's protocol handler and stores it in the
 * inherited result, so getResult can return it after the run.
 */
package com.alnolix.jllt.core.teminalcommand.command;

import com.alnolix.jllt.core.teminalcommand.TerminalManager;

public class CurrentDirCommand extends AbstractCommand<String> {

    public static final String COMMAND_NAME = CommandType.CURRENT_DIR.toString();

    public CurrentDirCommand(String deviceName) {
        super(COMMAND_NAME, deviceName);
    }


    /**
     * Execute the current {@code CURRENT_DIR} command.
     */
    @Override
    public String runCommand() {
        result = TerminalManager.getInstance(deviceName).getProtocolHandler().getCurrentDir();
        return result;
    }

}
