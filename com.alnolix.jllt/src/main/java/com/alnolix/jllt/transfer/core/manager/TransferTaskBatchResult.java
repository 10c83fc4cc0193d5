/*
 * Groups transfer tasks of one direction into a batch and derives the batch's progress, completion
 * and error state from the tasks' own states. Tasks are added, removed or merged in from another
 * batch. Remaining work is the count of tasks still PENDING or PROCESSING, which drives
 * isFinished, setDone and getProgression. Once the batch state is ERROR, setState changes nothing.
 */
package com.alnolix.jllt.transfer.core.manager;

import com.alnolix.jllt.core.Messages;
import com.alnolix.jllt.core.device.DeviceManager;
import com.alnolix.jllt.file.core.dao.local.LocalFile;
import com.alnolix.jllt.file.core.dao.terminal.TerminalFile;
import com.alnolix.jllt.transfer.core.manager.TransferTask.TransferDirection;
import com.alnolix.jllt.transfer.core.manager.TransferTask.TransferState;

import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class TransferTaskBatchResult implements ITransferTaskInformation {

    private static final int         CENT_PERCENT = 100;

    private static Logger            logger       = LogManager.getLogger(TransferTaskBatchResult.class);

    private TransferDirection        direction;

    private String                   deviceLabel;

    private TransferState            state;

    /**
     * Insertion-ordered set; adding a task that is already present by equals leaves the set
     * unchanged.
     */
    private final Set<ITransferTaskInformation> transferTasks;

    private LocalFile                parentContainerFile;

    private String                   errorMessage;

    private boolean                  isAlreadyDisplayed = false;

    /**
     * Cached total, filled lazily by getTransferTaskCount.
     */
    private Integer                  transferTaskCount;

    public TransferTaskBatchResult(TransferDirection direction) {
        this.direction = direction;
        this.state = TransferState.PENDING;
        this.deviceLabel = null;
        transferTasks = new LinkedHashSet<ITransferTaskInformation>();
    }

    public TransferTaskBatchResult(TransferDirection direction, LocalFile containerFile) {
        this(direction);
        this.parentContainerFile = containerFile;
    }

    /**
     * Copies the other batch's tasks in; this batch's state, count and error message are not
     * touched.
     */
    public void mergeTransferTask(TransferTaskBatchResult transferTaskResult) {
        this.transferTasks.addAll(transferTaskResult.transferTasks);
    }

    public void addTransferTask(TransferTask transferTask) {
        transferTasks.add(transferTask);
    }

    public void removeTransferTask(TransferTask transferTask) {
        transferTasks.remove(transferTask);
    }

    public int getRemainingTransferTask() {
        int countRemaining = 0;
        for (ITransferTaskInformation transferTask : transferTasks) {
            if (transferTask.getState() == TransferState.PENDING
                    || transferTask.getState() == TransferState.PROCESSING) {
                countRemaining++;
            }
        }
        return countRemaining;
    }

    public int getTransferTaskCount() {
        // Set once from the current size when null or 0 and then kept: with 3 tasks it returns 3,
        // and it stays 3 after a fourth is added unless reset to 0 or null.
        if (this.transferTaskCount == null || this.transferTaskCount == 0)
            this.transferTaskCount = transferTasks.size();
        return transferTaskCount;
    }

    public void setTransferTaskCount(Integer transferTaskCount) {
        this.transferTaskCount = transferTaskCount;
    }

    /**
     * True only if every task is DONE with no error message, so an empty batch gives true;
     * errorMessage ends up holding the message of the last non-qualifying task visited, which may
     * be null.
     */
    public boolean isAllDoneWithoutError() {
        int countDone = 0;
        for (ITransferTaskInformation transferTask : transferTasks) {
            if (transferTask.getState() == TransferState.DONE && transferTask.getErrorMessage() == null) {
                countDone++;
            } else {
                errorMessage = transferTask.getErrorMessage();
            }
        }
        if (countDone == transferTasks.size()) {
            return true;
        }
        return false;
    }

    @Override
    public Set<ITransferTaskInformation> getChildren() {
        return transferTasks;
    }

    @Override
    public String getErrorMessage() {
        // Null becomes "" and is stored, so this never returns null.
        if (errorMessage == null)
            errorMessage = "";
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    @Override
    public TransferState getState() {
        return state;
    }

    public void setState(TransferState state) {
        // ERROR is final: once it is set, every later call is ignored.
        if (this.state != TransferState.ERROR) {
            this.state = state;
        }
    }

    public void setStarted() {
        setState(TransferState.PROCESSING);
    }

    public void setDone() {
        // Moves to DONE only when no task is PENDING or PROCESSING, and only if the state is not
        // already ERROR.
        if (isFinished())
            setState(TransferState.DONE);
    }

    @Override
    public boolean isFinished() {
        // With no tasks at all this is true.
        boolean finished = getRemainingTransferTask() == 0;
        return finished;
    }

    @Override
    public String getDeviceLabel() {
        return deviceLabel;
    }

    public void setDeviceLabelByName(String deviceName) {
        // Looks the device up by name through DeviceManager and stores its label, not the name.
        this.deviceLabel = DeviceManager.getDevice(deviceName).getDeviceLabel();
    }

    public void setParentContainerFile(LocalFile parentContainerFile) {
        this.parentContainerFile = parentContainerFile;
    }

    @Override
    public LocalFile getLocalFile() {
        return parentContainerFile;
    }

    @Override
    public TerminalFile getTerminalFile() {
        return null;
    }

    @Override
    public TransferDirection getDirection() {
        return direction;
    }

    @Override
    public String getLocalLabel() {
        // A download into a known container shows the container's name; otherwise the label is a
        // localized message bound with the task count and the plural suffix "s".
        if (direction.isDownload()) {
            if (parentContainerFile != null) {
                return parentContainerFile.getName();
            }
            String label = Messages.bind(Messages.TransferTask_DownloadOfFile, transferTasks.size(), "s");
            return label;
        } else {
            String label = Messages.bind(Messages.TransferTask_UploadOfFile, transferTasks.size(), "s");
            return label;
        }
    }

    @Override
    public String getTerminalLabel() {
        return null;
    }

    @Override
    public Byte getProgression() {
        int remainingTransferTask = getRemainingTransferTask();
        byte progression;
        // A positive remaining count means there is at least one task, so totalCount is never zero
        // here. With 10 tasks and 4 remaining: (10 - 4) * 100 / 10 = 60. No remaining tasks,
        // including an empty batch, give 100.
        if (remainingTransferTask > 0) {
            int totalCount = transferTasks.size();
            progression = (byte) ((totalCount - remainingTransferTask) * CENT_PERCENT / totalCount);
        } else {
            progression = CENT_PERCENT;
        }
        return progression;
    }

    @Override
    public int getRetryCount() {
        return 0;
    }

    public boolean isAlreadyDisplayed() {
        return isAlreadyDisplayed;
    }

    public void setAlreadyDisplayed(boolean isAlreadyDisplayed) {
        this.isAlreadyDisplayed = isAlreadyDisplayed;
    }

    @Override
    public boolean isExportDestination() {
        return false;
    }
}
