package com.alnolix.jllt.core.teminalcommand.command;

import com.alnolix.jllt.core.teminalcommand.TerminalManager;

public class DisconnectCommand extends AbstractCommand<Boolean> {

    public static final String COMMAND_NAME = CommandType.DISCONNECT.toString();

    /**
     * Delay (in milliseconds) waited when a disconnect command is created
     */
    private static final int DISCONNECT_DELAY = 100;


    /**
     * Construction itself blocks the calling thread for up to DISCONNECT_DELAY (100 ms).
     */
    public DisconnectCommand(String deviceName) {
        super(COMMAND_NAME, deviceName);

        // wait() must hold this object's monitor, otherwise it throws
        // IllegalMonitorStateException.
        synchronized (this) {
            try {
                // Returns early if notified or interrupted; the interrupt is swallowed and the
                // interrupt flag stays cleared.
                wait(DISCONNECT_DELAY);
            } catch (InterruptedException ie) {}
        }
    }


    /**
     * Disconnect command keep (Forever) the existing Timeout<br/>
     * Disconnect is a command which accept to wait a certain amount of time for the Terminal to reply
     * @return {@link AbstractCommand#UNLIMITED_TIMEOUT}
     */
    @Override
    public int getShiftTimeout() {
        return AbstractCommand.UNLIMITED_TIMEOUT;
    }

    @Override
    public Boolean runCommand() {
        // The false argument is passed through to the handler's disconnect unchanged.
        result = TerminalManager.getInstance(deviceName).getProtocolHandler().disconnect(false);
        return result;
    }

}
