package com.alnolix.jllt.core.teminalcommand.command;

import com.alnolix.jllt.core.teminalcommand.TerminalManager;

/**
 * Runs CONNECT on the protocol handler of the TerminalManager instance for deviceName.
 */
public class ConnectCommand extends AbstractCommand<Boolean> {

    public static final String COMMAND_NAME = CommandType.CONNECT.toString();

    public ConnectCommand(String deviceName) {
        super(COMMAND_NAME, deviceName);
    }

    /**
     * Give timeout padding for Connect command.
     * @return  an integer holding timeout padding of current command.
     */
    @Override
    public int getShiftTimeout() {
        // Three units of timeout padding; only ListCommand gives more (5).
        return 3;
    }

    /**
     * Execute the current {@code CONNECT} command.
     */
    @Override
    public Boolean runCommand() {
        // The handler's answer is kept in result and returned, so getResult() gives the same value
        // afterwards.
        result = TerminalManager.getInstance(deviceName).getProtocolHandler().connect();
        return result;
    }

}
