/*
 * Read-only view of a transfer, either a single task or a batch of tasks, giving its files,
 * labels, direction, state, progress, retry count and child entries.
 */
package com.alnolix.jllt.transfer.core.manager;

import com.alnolix.jllt.file.core.dao.AbstractFile;

import java.util.Set;

public interface ITransferTaskInformation {
    AbstractFile getLocalFile();

    String getLocalLabel();

    AbstractFile getTerminalFile();

    String getTerminalLabel();

    TransferTask.TransferDirection getDirection();

    TransferTask.TransferState getState();

    boolean isFinished();

    String getErrorMessage();

    String getDeviceLabel();

    Set<ITransferTaskInformation> getChildren();

    Byte getProgression();

    int getRetryCount();

    boolean isExportDestination();
}
