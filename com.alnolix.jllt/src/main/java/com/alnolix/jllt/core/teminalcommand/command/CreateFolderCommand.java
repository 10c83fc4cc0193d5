/*
 * Asks one device's protocol handler to create a folder whose path is fixed at construction, and
 * keeps the Boolean outcome in the inherited result so getResult can return it later.
 */
package com.alnolix.jllt.core.teminalcommand.command;

import com.alnolix.jllt.core.teminalcommand.TerminalManager;

public class CreateFolderCommand extends AbstractCommand<Boolean> {

    public static final String COMMAND_NAME = CommandType.CREATE_FOLDER.toString();

    private final String newFolderPathname;

    public CreateFolderCommand(String newFolderPathname, String deviceName) {
        super(COMMAND_NAME, deviceName);
        this.newFolderPathname = newFolderPathname;
    }


    @Override
    public Boolean runCommand() {
        // The manager and handler are looked up again from the device name on each run, not kept
        // by the command.
        result = TerminalManager.getInstance(deviceName).getProtocolHandler().createFolder(newFolderPathname);
        return result;
    }

}
