package com.alnolix.jllt.core.teminalcommand.command;

import com.alnolix.jllt.core.teminalcommand.TerminalManager;
import com.alnolix.jllt.transfer.core.manager.TransferTask;

/**
 * Tells the device's protocol handler that transferTask has finished and stores its Boolean reply.
 */
public class TransferCompletedCommand extends AbstractCommand<Boolean> {

    public static final String COMMAND_NAME = CommandType.TRANSFER_COMPLETED.toString();

    private final TransferTask transferTask;

    public TransferCompletedCommand(TransferTask transfertTask, String deviceName) {
        super(COMMAND_NAME, deviceName);
        this.transferTask = transfertTask;
    }


    /**
     * Transfer completed command keep (Forever) the existing Timeout<br/>
     * transfer completed is a command which accept to wait a certain amount of time for the Terminal to reply
     * @return {@link AbstractCommand#UNLIMITED_TIMEOUT}
     */
    @Override
    public int getShiftTimeout() {
        // Same as DisconnectCommand: -3 marks that the connection timeout is not shifted.
        return AbstractCommand.UNLIMITED_TIMEOUT;
    }

    @Override
    public Boolean runCommand() {
        // The task captured at construction is passed to completeTransfer; it may be null if the
        // caller gave null.
        result = TerminalManager.getInstance(deviceName).getProtocolHandler().completeTransfer(transferTask);
        return result;
    }

}
