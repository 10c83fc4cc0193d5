package com.alnolix.jllt.transfer.core.manager;

import com.alnolix.jllt.core.Messages;
import com.alnolix.jllt.core.device.TeliumRange;
import com.alnolix.jllt.core.exception.LLTException;
import com.alnolix.jllt.core.teminalcommand.TerminalManager;
import com.alnolix.jllt.file.core.dao.AbstractFile;
import com.alnolix.jllt.file.core.dao.IContainerFile;
import com.alnolix.jllt.file.core.filetype.FileTypeManager;
import com.alnolix.jllt.file.core.util.FileProvider;
import com.alnolix.jllt.file.core.util.FileProvider.FileBrowserType;
import com.alnolix.jllt.file.core.util.LocalFileUtils;
import com.alnolix.jllt.file.core.util.TerminalFileUtils;
import com.alnolix.jllt.transfer.core.actionshistory.ActionsHistory;
import com.alnolix.jllt.transfer.core.actionshistory.ActionsHistoryManager;
import com.alnolix.jllt.transfer.core.actionshistory.ActionsHistoryManager.ActionEntrySeverity;
import com.alnolix.jllt.transfer.core.event.ITransferTaskListener;
import com.alnolix.jllt.transfer.core.event.TransferTaskAddedEvent;
import com.alnolix.jllt.transfer.core.event.TransferTaskChangedEvent;
import com.alnolix.jllt.transfer.core.event.TransferTaskClearedEvent;
import com.alnolix.jllt.transfer.core.event.TransferTaskProgressEvent;
import com.alnolix.jllt.transfer.core.event.TransferTaskRemovedEvent;
import com.alnolix.jllt.transfer.core.manager.TransferTask.TransferDirection;
import com.alnolix.jllt.transfer.core.manager.TransferTask.TransferState;

import java.io.File;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.ListenerList;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

/**
 * The Class TransferManager.
 * 
 * Note: there is one instance per device name, plus an overall instance (empty device name) whose listeners are
 * notified of the events of every instance.
 */
public class TransferManager {

    private static Logger logger = LogManager.getLogger(TransferManager.class);

    public static final String ERROR_NOT_INTENDED_FOR_TELIUM_RANGE =
            Messages.TransferManager_Error_NotIntendedForThisTeliumRange;

    private final static String OVERALL_ID = "";
    protected static Map<String, TransferManager> instances = new HashMap<String, TransferManager>();
    private static boolean hasOverallInstance = false;

    private static AbstractFile localDestination;
    private AbstractFile terminalDestination;

    private Set<AbstractFile> dragSources = null;
    private Boolean isForceUppercase = null;

    private final String deviceName;

    public String errorMessage_catalogDoesntMatchProductCode =
            Messages.TransferManager_Error_CatalogDoesntMatchProductCode;
    private boolean isErrorMessageCatalogUpdated = false;

    private boolean isBusy = false;
    private final Map<String, Deque<TransferTask>> tasks = new HashMap<String, Deque<TransferTask>>();
    private Deque<TransferTask> currentTasksToProcess;
    private String lastDestPath;
    private TransferDirection lastDirection;

    private TransferTask lastProcessingTask;

    private final Deque<TransferTask> tasksToDisplay = new ArrayDeque<TransferTask>();
    private final ListenerList listeners = new ListenerList();
    private final Job transferJob;

    class RetryTimerTask implements Runnable {
        @Override
        public void run() {
            logger.debug(new StringBuilder("~~ retry isBusy=").append(isBusy).append(" taskToProcess=")
                .append(currentTasksToProcess.size()).append(" tasks=").append(tasks.size()).toString());
            // A task that has ended inside the job leaves isBusy set; its retry moves the queue on
            if ((!isBusy || lastProcessingTask.isFinished()) && (!currentTasksToProcess.isEmpty() || !tasks.isEmpty())) {
                nextTransferTask();
            }
        }
    };

    private final Runnable nextTransferTaskRetry = new RetryTimerTask();
    private final ScheduledExecutorService execService = Executors.newSingleThreadScheduledExecutor();
    private ScheduledFuture<?> future;
    private static final int RETRY_DELAY = 500;

    private static final int TRANSFER_MAX_RETRIES = 2;

    /**
     * Instantiates a new transfer manager.
     * 
     * @param deviceName
     *            the device name
     */
    private TransferManager(String deviceName) {
        this.deviceName = deviceName;
        // The empty device name marks the overall instance; once it exists, every fire method also
        // notifies its listeners.
        if (OVERALL_ID.equals(deviceName)) {
            hasOverallInstance = true;
        }
        // Registered before the job is built, so a later getInstance with the same name returns
        // this object.
        instances.put(deviceName, this);

        transferJob = new Job(Messages.TransferManager_ProcessingTransferJob) {
            @Override
            protected IStatus run(IProgressMonitor monitor) {
                // The job only works when not busy and a destination queue is selected; an empty
                // or null queue means the batch for lastDestPath is finished, so the else branch
                // refreshes and drops it.
                if (!isBusy && currentTasksToProcess != null && !currentTasksToProcess.isEmpty()) {
                    monitor.beginTask(Messages.TransferManager_ProcessingTransferJob, 2);

                    // Set before popping so concurrent addTransferTask calls do not schedule a
                    // second run; it is cleared again only by nextTransferTask,
                    // forceProcessingNext or removeAllTransferTask.
                    isBusy = true;
                    logger.debug("isBusy = true");

                    lastProcessingTask = currentTasksToProcess.pop();
                    try {
                        monitor.worked(1);
                        // Only PENDING tasks are sent; a task already processed, in error or
                        // otherwise changed is skipped and the queue advances.
                        if (lastProcessingTask.getState() == TransferState.PENDING) {
                            if (lastProcessingTask.isDownload()) {
                                TerminalManager.getInstance(deviceName).getProtocolHandler().download(
                                    lastProcessingTask);
                            } else if (lastProcessingTask.isUpload()) {
                                TerminalManager.getInstance(deviceName).getProtocolHandler().upload(
                                    lastProcessingTask);
                            }
                        } else {
                            // to avoid same execution Task twice
                            nextTransferTask();
                        }
                        monitor.worked(1);

                    } catch (Exception e) {
                        // A handler that already reported its own error keeps that message; only
                        // unreported failures get the generic message and go through the retry
                        // path.
                        if (lastProcessingTask.getState() != TransferState.ERROR) {
                            reportTransferError(lastProcessingTask, Messages.bind(Messages.TransferManager_Error, e
                                .getLocalizedMessage()));
                        }
                    }

                } else {
                    // task queue is empty
                    logger.debug("Tasks to process are empty");
                    logger.debug("~~ Finish");

                    // A null direction means no batch was ever selected, so the refresh still
                    // happens for that case; after an upload-only batch no refresh is fired.
                    if (lastDirection == null || lastDirection.isDownload()) {
                        // refresh directory
                        FileProvider.fireDirectoryToRefresh(lastDestPath, deviceName);
                    }
                    // Removing the finished destination lets nextTransferTask pick the next
                    // destination key; with an empty map the manager goes idle.
                    final boolean allEnded;
                    synchronized (TransferManager.this) {
                        tasks.remove(lastDestPath);
                        allEnded = tasks.isEmpty();
                    }
                    if (allEnded) {
                        fireAllTransferEnded();
                    }
                }
                monitor.done();
                return Status.OK_STATUS;
            }
        };
    }

    /**
     * Gets the single instance of TransferManager.
     * 
     * @param deviceName
     *            device name
     * @return single instance of TransferManager
     */
    public static TransferManager getInstance(String deviceName) {
        // A null device name maps to the overall instance, so getInstance(null) and
        // getInstance("") return the same manager.
        if (deviceName == null) {
            deviceName = OVERALL_ID;
        }
        TransferManager instance = instances.get(deviceName);
        // Created lazily and not synchronized; two threads asking for a new name at once can each
        // build an instance, the later put winning.
        if (instance == null) {
            instance = new TransferManager(deviceName);
        }
        return instance;
    }

    /**
     * For the clean-up process only.
     * Unregister the TransferManager instance created using the device name.
     *
     * @param deviceName the device name
     */
    public static void unregisterInstance(String deviceName) {
        // The removed instance keeps its executor and job; callers must not hold on to it for
        // further transfers.
        instances.remove(deviceName);
    }

    /**
     * Adds the transfer task listener.
     * 
     * @param listener
     *            the listener
     */
    public void addTransferTaskListener(ITransferTaskListener listener) {
        listeners.add(listener);
    }

    /**
     * Removes the transfer task listener.
     * 
     * @param listener
     *            the listener
     */
    public void removeTransferTaskListener(ITransferTaskListener listener) {
        listeners.remove(listener);
    }

    /**
     * Adds the transfer task.
     * 
     * @param transferTask
     *            the transfer task
     */
    public void addTransferTask(TransferTask transferTask) {
        addTransferTask(transferTask, true);
    }

    /**
     * Adds the transfer task.
     * 
     * @param transferTask
     *            the transfer task
     * @param notify
     *            true to notify the listeners. False otherwise
     */
    public void addTransferTask(TransferTask transferTask, boolean notify) {
        // A task without a device name inherits this manager's, so the protocol handler of this
        // device processes it.
        if (transferTask.getDeviceName() == null) {
            transferTask.setDeviceName(deviceName);
        }
        TerminalManager terminalManager = TerminalManager.getInstance(deviceName);
        if (transferTask.isDownload()) {
            // On legacy terminals some downloads are refused outright and flagged without retry,
            // but the task is still queued below so it appears as failed.
            if (terminalManager.isTeliumLegacy()) {
                if (terminalManager.getProtocolHandler().isCurrentActivityDiagnostic()) {
                    reportTransferError(transferTask, Messages.TransferManager_Error_UnableDownloadDiagnostic, true);
                } else if (terminalManager.getProtocolHandler().isCurrentActivityMaintenance()) {
                    String terminalFileExtension = transferTask.getLocalFile().getExtension();
                    if (TerminalFileUtils.INSTANCE.isSignedOrDescriptorLegacyFile(terminalFileExtension)) {
                        reportTransferError(transferTask,
                            Messages.TransferManager_Error_UnableDownloadSignedOrDescription, true);
                    }
                }
            }

            // A range mismatch only sets the message; the task keeps its state and is still
            // queued.
            if (!isTeliumRangeValid(transferTask.getLocalFile(), transferTask.getDestPath(), false)) {
                transferTask.setErrorMessage(ERROR_NOT_INTENDED_FOR_TELIUM_RANGE);
            }
        }
        // Comment-only files carry no content and are neither shown nor queued, unless the
        // transfer is virtual; virtual transfers are queued but never shown.
        if (transferTask.isVirtualTransfer() || !transferTask.getLocalFile().isCommentOnly()) {
            if (!transferTask.isVirtualTransfer()) {
                tasksToDisplay.add(transferTask);
            }
            addTask(transferTask);
            if (notify) {
                fireTransferAdded(transferTask);
            }
        }
        // Kicks processing immediately when idle; when busy, the running job or the retry timer
        // picks the task up later.
        if (!isBusy) {
            nextTransferTask();
        }
    }

    /**
     * Adds the task.
     * 
     * @param transferTask
     *            the transfer task
     */
    private synchronized void addTask(TransferTask transferTask) {
        // Tasks are grouped by destination path so one destination is processed completely before
        // the next; tasks for the same path keep insertion order.
        final String destPath = transferTask.getDestPath();
        Deque<TransferTask> tansferTaskList = tasks.get(destPath);
        if (tansferTaskList == null) {
            tansferTaskList = new ArrayDeque<TransferTask>();
        }
        tansferTaskList.add(transferTask);
        tasks.put(destPath, tansferTaskList);
    }

    /**
     * Adds the transfer tasks.
     * 
     * @param direction
     *            the direction
     * @param localFile
     *            the local file
     * @param terminalFile
     *            the terminal file
     * @param destFilename
     *            the destination file name
     * 
     * @return the transfer task result
     */
    public TransferTaskResult addTransferTasks(TransferDirection direction, AbstractFile localFile,
        AbstractFile terminalFile, String destFilename) {
        TransferTaskResult result = new TransferTaskResult();
        // Null means the option was never set and is treated as false.
        if (Boolean.TRUE.equals(isForceUppercase)) {
            TerminalManager terminalManager = TerminalManager.getInstance(deviceName);
            if (!terminalManager.isTeliumLegacy()) {
                // Only the extension of package files is uppercased on non-legacy terminals, e.g.
                // "app.agn" becomes "app.AGN" when the extension is a package type; legacy
                // terminals uppercase the whole name. With no dot, extensionPos is -1 and the
                // whole name counts as the extension.
                int extensionPos = destFilename.lastIndexOf('.');
                String extension = destFilename.substring(extensionPos + 1);
                if (FileTypeManager.isPackageTetraFile(extension)) {
                    final StringBuilder destinationFilename = new StringBuilder();
                    destinationFilename.append(destFilename.substring(0, extensionPos + 1));
                    destinationFilename.append(extension.toUpperCase());
                    destFilename = destinationFilename.toString();
                }
            } else {
                destFilename = destFilename.toUpperCase();
            }
        }
        logger.debug(new StringBuilder("addTransferTasks: direction=").append(direction).append(", localFile=")
            .append(localFile).append(", terminalFile=").append(terminalFile).append(", destFilename=").append(
                destFilename).toString());

        // Containers are expanded into one task per inner file; an invalid catalog or missing
        // inner file aborts the whole container with an exception after logging to the history.
        if (localFile.isContainer()) {
            if (!isValidCatalogExtension(localFile)) {
                result.setErrorMessage(errorMessage_catalogDoesntMatchProductCode);

                ActionsHistory actionEntry = new ActionsHistory(errorMessage_catalogDoesntMatchProductCode,
                    deviceName, ActionEntrySeverity.ERROR);
                ActionsHistoryManager.getInstance(deviceName).addActionEntry(actionEntry);
                throw new LLTException(errorMessage_catalogDoesntMatchProductCode);
            }
            logger.debug(new StringBuilder(String.valueOf(localFile.getName()))
                .append(" will be transfered as a Container file").toString());

            IContainerFile containerFile = (IContainerFile) localFile;
            AbstractFile missingFile = localFile.getFirstMissingFile();
            if (missingFile != null) {
                String errorMessage = Messages.bind(Messages.Operation_Error_MissingInnerFile, missingFile.getName(),
                    localFile.getName());
                result.setErrorMessage(errorMessage);
                ActionsHistory actionEntry = new ActionsHistory(errorMessage, deviceName, ActionEntrySeverity.ERROR);
                ActionsHistoryManager.getInstance(deviceName).addActionEntry(actionEntry);
                throw new LLTException(errorMessage);
            }
            for (AbstractFile subFile : containerFile.getInnerFiles()) {
                // A comment line starting with "-e" changes the terminal destination for the inner
                // files that follow it, e.g. "-e HOST" sends the rest to "/HOST/"; this only
                // applies to downloads.
                if (subFile.isCommentOnly() && direction.isDownload()) {
                    String comment = subFile.getComment();
                    if (comment != null && comment.startsWith("-e")) {
                        String newPath = comment.substring("-e".length()).trim();
                        final StringBuilder pathname = new StringBuilder();
                        pathname.append("/");
                        pathname.append(TerminalFileUtils.INSTANCE.appendDirSeparatorIfNeeded(newPath));
                        logger.debug(new StringBuilder("Change destination to: ").append(pathname.toString())
                            .toString());
                        terminalFile = FileProvider.createTerminalFile(pathname.toString(), deviceName, true);
                    }
                } else {
                    // Inner files that do not exist are skipped silently; the missing-file check
                    // above only catches the first one the container reports.
                    if (subFile.exists()) {
                        // Recursion handles nested containers; the inner file's own name is used
                        // as the destination name.
                        result.mergeTransferTask(addTransferTasks(direction, subFile, terminalFile, subFile.getName()));
                    }
                }
            }

        } else {
            TransferTask transferTask = new TransferTask(direction, localFile, terminalFile, destFilename);
            addTransferTask(transferTask);
            result.addTransferTask(transferTask);
        }
        return result;
    }

    /**
     * Adds the transfer tasks of a file (of the inner files of a container) to a batch.
     * 
     * @param direction
     *            the direction
     * @param localFile
     *            the local file
     * @param terminalFile
     *            the terminal file
     * @param destFilename
     *            the destination file name
     * @param batchResult
     *            the batch the tasks are added to
     * 
     * @return the batch
     */
    public TransferTaskBatchResult addTransferTasks(TransferDirection direction, AbstractFile localFile,
        AbstractFile terminalFile, String destFilename, TransferTaskBatchResult batchResult) {
        batchResult.getChildren().addAll(addTransferTasks(direction, localFile, terminalFile, destFilename).transferTasks);
        return batchResult;
    }

    /**
     * Checks for pending task.
     * 
     * @return true, if there is pending task
     */
    public boolean hasPendingTask() {
        return !tasks.isEmpty();
    }

    /**
     * Removes the specified transfer task waiting task list (not yet processing).
     * 
     * @param transferTask
     *            the transfer task
     */
    public void removeTransferTask(TransferTask transferTask) {
        // Removed from the displayed list first; the queue search covers the current queue, then
        // the per-destination map, but only once a queue has ever been selected.
        tasksToDisplay.remove(transferTask);
        if (currentTasksToProcess != null) {
            boolean wasInCurrentTasks = currentTasksToProcess.remove(transferTask);
            if (!wasInCurrentTasks) {
                String taskDest = transferTask.getDestPath();
                if (taskDest != null) {
                    Deque<TransferTask> tasksList = tasks.get(taskDest);
                    if (tasksList != null) {
                        tasksList.remove(transferTask);
                    }
                }
            }
        }
        fireTransferRemoved(transferTask);
    }

    /**
     * Removes all the transfer task.
     */
    public void removeAllTransferTask() {
        // Clearing resets isBusy, so the next added task starts processing immediately even if a
        // transfer is still in progress on the device.
        tasksToDisplay.clear();
        if (currentTasksToProcess != null) {
            currentTasksToProcess.clear();
        }
        tasks.clear();
        isBusy = false;
        logger.debug("isBusy = false");
        fireTransferCleared();
    }

    /**
     * Schedules the processing of the next transfer task.
     */
    public synchronized void nextTransferTask() {
        // A new destination queue is chosen only when the current one is drained; the loop drops
        // the empty queues of other destinations from the map, and the check below guards the case
        // where all were empty. The job drops the last destination's queue when it finishes it.
        if (currentTasksToProcess == null || currentTasksToProcess.isEmpty()) {
            Set<String> tasksKey = tasks.keySet();
            if (tasksKey != null && !tasksKey.isEmpty()) {
                Iterator<String> itDestPath = tasksKey.iterator();
                String destPath;
                do {
                    destPath = itDestPath.next();
                    // The selected queue is the same deque stored in the map, so removals through
                    // either reference affect both.
                    currentTasksToProcess = tasks.get(destPath);
                    if (currentTasksToProcess.isEmpty() && !Objects.equals(destPath, lastDestPath)) {
                        itDestPath.remove();
                    }
                } while (itDestPath.hasNext() && currentTasksToProcess.isEmpty());

                if (!currentTasksToProcess.isEmpty()) {
                    lastDestPath = destPath;
                    lastDirection = currentTasksToProcess.getFirst().getDirection();
                }
            }
        }
        // Scheduling a running Job would only queue it again, so while it runs a retry is set up
        // instead; only one pending retry exists at a time because the previous one is cancelled.
        if (transferJob.getState() != Job.RUNNING) {
            logger.debug("Ready for next");
            // isBusy is reset here, so each call ends any in-progress guard; the job decides
            // whether work remains.
            isBusy = false;
            transferJob.schedule();
        } else {
            logger.debug("Not ready");
            if (future != null) {
                future.cancel(true);
            }

            // the transfer job is still running, retry later
            future = execService.schedule(nextTransferTaskRetry, RETRY_DELAY, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Notifies listener that new transfer task is added.
     * 
     * @param newTransferTask
     *            the new transfer task
     */
    public void fireTransferAdded(TransferTask newTransferTask) {
        final TransferTaskAddedEvent event = new TransferTaskAddedEvent(newTransferTask);
        for (Object listener : listeners.getListeners()) {
            ((ITransferTaskListener) listener).transferTaskAdded(event);
        }

        // Events of a device instance are repeated to the overall instance's listeners; the
        // overall instance firing its own events notifies its listeners twice.
        if (hasOverallInstance) {
            TransferManager instance = instances.get(OVERALL_ID);
            for (Object listener : instance.listeners.getListeners()) {
                ((ITransferTaskListener) listener).transferTaskAdded(event);
            }
        }
    }

    /**
     * Fire transfer removed.
     * 
     * @param removedTransferTask
     *            the removed transfer task
     */
    public void fireTransferRemoved(TransferTask removedTransferTask) {
        final TransferTaskRemovedEvent event = new TransferTaskRemovedEvent(removedTransferTask);
        for (Object listener : listeners.getListeners()) {
            ((ITransferTaskListener) listener).transferTaskRemoved(event);
        }

        if (hasOverallInstance) {
            TransferManager instance = instances.get(OVERALL_ID);
            for (Object listener : instance.listeners.getListeners()) {
                ((ITransferTaskListener) listener).transferTaskRemoved(event);
            }
        }
    }

    /**
     * Fire transfer cleared.
     */
    public void fireTransferCleared() {
        final TransferTaskClearedEvent event = new TransferTaskClearedEvent();
        for (Object listener : listeners.getListeners()) {
            ((ITransferTaskListener) listener).transferTasksListCleared(event);
        }

        if (hasOverallInstance) {
            TransferManager instance = instances.get(OVERALL_ID);
            for (Object listener : instance.listeners.getListeners()) {
                ((ITransferTaskListener) listener).transferTasksListCleared(event);
            }
        }
    }

    /**
     * Fire transfer changed.
     * 
     * @param changedTransferTask
     *            the changed transfer task
     */
    public void fireTransferChanged(TransferTask changedTransferTask) {
        final TransferTaskChangedEvent event = new TransferTaskChangedEvent(changedTransferTask);
        for (Object listener : listeners.getListeners()) {
            ((ITransferTaskListener) listener).transferTaskChanged(event);
        }

        if (hasOverallInstance) {
            TransferManager instance = instances.get(OVERALL_ID);
            for (Object listener : instance.listeners.getListeners()) {
                ((ITransferTaskListener) listener).transferTaskChanged(event);
            }
        }
    }

    /**
     * Fire transfer progressed.
     * 
     * @param changedTransferTask
     *            the changed transfer task
     * @param newValue
     *            the new value
     * @param hasJustBegun
     *            boolean if operation has just begun
     * @param hasJustFinished
     *            boolean if operation is just finished
     */
    public void fireTransferProgressed(TransferTask changedTransferTask, Byte newValue, boolean hasJustBegun,
        boolean hasJustFinished) {
        final TransferTaskProgressEvent event = new TransferTaskProgressEvent(changedTransferTask, newValue,
            hasJustBegun, hasJustFinished);
        for (Object listener : listeners.getListeners()) {
            ((ITransferTaskListener) listener).transferTaskProgressed(event);
        }

        if (hasOverallInstance) {
            TransferManager instance = instances.get(OVERALL_ID);
            for (Object listener : instance.listeners.getListeners()) {
                ((ITransferTaskListener) listener).transferTaskProgressed(event);
            }
        }
    }

    /**
     * Fire transfer ended.
     * 
     * @param endedTransferTask
     *            the ended transfer task
     */
    public void fireTransferEnded(TransferTask endedTransferTask) {
        // An ended transfer is reported as a final progress event at 100.
        fireTransferProgressed(endedTransferTask, (byte) 100, false, true);
    }

    /**
     * Notifies listeners that all the transfers of this device have ended.
     */
    public void fireAllTransferEnded() {
        for (Object listener : listeners.getListeners()) {
            ((ITransferTaskListener) listener).fireAllTransferEnded(deviceName);
        }
        if (hasOverallInstance) {
            TransferManager instance = instances.get(OVERALL_ID);
            for (Object listener : instance.listeners.getListeners()) {
                ((ITransferTaskListener) listener).fireAllTransferEnded(deviceName);
            }
        }
    }

    /**
     * Report transfer error.
     * 
     * @param errorMessage
     *            the error message
     * @param transferTask
     *            the transfer task
     */
    public void reportTransferError(TransferTask transferTask, String errorMessage) {
        reportTransferError(transferTask, errorMessage, false);
    }

    /**
     * Report transfer error.
     * 
     * @param transferTask
     *            the transfer task to be reported
     * @param errorMessage
     *            the error message
     * @param isWithoutRetry
     *            the is without retry (avoid retry)
     */
    public void reportTransferError(TransferTask transferTask, String errorMessage, boolean isWithoutRetry) {
        // The failed task is marked ERROR and ended before any retry is queued, so listeners see
        // the failure and then a separate new task.
        transferTask.setErrorMessage(errorMessage);
        transferTask.setState(TransferState.ERROR);
        fireTransferEnded(transferTask);
        if (!isWithoutRetry) {
            // The copy constructor carries the retry count; with a maximum of 2, a task is tried
            // at most three times in total. Only the final failure is written to the actions
            // history.
            if (transferTask.getRetryCount() < TRANSFER_MAX_RETRIES) {
                final TransferTask transferTaskRetry = new TransferTask(transferTask);
                logger.debug(new StringBuilder("Retry the transfer of ").append(transferTaskRetry.getDestFilename())
                    .append(" #").append(transferTaskRetry.getRetryCount()).toString());
                addTransferTask(transferTaskRetry, true);
            } else {
                ActionsHistory actionEntry = new ActionsHistory(errorMessage, deviceName, ActionEntrySeverity.ERROR);
                ActionsHistoryManager.getInstance(deviceName).addActionEntry(actionEntry);
                logger.error(new StringBuilder("Max retries reached for the transfer of ").append(
                    transferTask.getDestFilename()).toString());
            }
        }

        // In debug mode a fresh exception is logged to capture the calling stack trace.
        if (logger.isDebugEnabled()) {
            logger.error(errorMessage, new LLTException());
        } else {
            logger.error(errorMessage);
        }
        // Always advances the queue, whether or not a retry was added.
        nextTransferTask();
    }

    /**
     * Gets the device name.
     * 
     * @return device name
     */
    public String getDeviceName() {
        return deviceName;
    }

    /**
     * Gets the tasks.
     * 
     * @return the tasks
     */
    public Deque<TransferTask> getTasks() {

        // The overall instance has no own displayed tasks; it builds a new deque from every device
        // instance on each call, so changes to it are not kept.
        if (OVERALL_ID.equals(deviceName)) {
            /*
             * NOTE FOR OVERALL INSTANCE.
             * Transfer overall tasks are the concatenation of tasks of all other instances.
             */
            final Deque<TransferTask> allTasks = new ArrayDeque<TransferTask>();
            for (TransferManager transferManager : instances.values()) {
                if (!OVERALL_ID.equals(transferManager.deviceName)) {
                    allTasks.addAll(transferManager.getTasks());
                }
            }
            return allTasks;
        } else {
            // The live displayed list is returned, so callers see later additions and removals.
            return tasksToDisplay;
        }
    }

    /**
     * Gets the destination path where files will be downloaded to.
     * 
     * @return the path
     */
    public static AbstractFile getLocalDestination() {
        return localDestination;
    }

    /**
     * Sets the destination path where files will be downloaded to.
     * 
     * @param localDestination
     *            the new path
     */
    public static void setLocalDestination(AbstractFile localDestination) {
        logger.debug(new StringBuilder("new LOCAL destination = ").append(localDestination.getPathname()).toString());
        TransferManager.localDestination = localDestination;
    }

    /**
     * Gets the terminal destination path where files will be uploaded to.
     * 
     * @return the terminal destination
     */
    public AbstractFile getTerminalDestination() {
        return terminalDestination;
    }

    /**
     * Sets the terminal destination path where files will be uploaded to.
     * 
     * @param terminalDestination
     *            the new terminal destination
     */
    public void setTerminalDestination(AbstractFile terminalDestination) {
        logger.debug(new StringBuilder("new TERMINAL destination = ").append(terminalDestination.getPathname())
            .toString());
        this.terminalDestination = terminalDestination;
    }

    /**
     * Sets the destination path.
     * 
     * @param destination
     *            the new destination (file or directory)
     */
    public void setDestination(AbstractFile destination) {
        // A file destination is replaced by its parent directory; the browser type is read before
        // that replacement.
        FileBrowserType browserType = destination.getBrowserType();
        if (!destination.isDirectory()) {
            destination = FileProvider.getParentFile(destination);
        }
        if (browserType == FileBrowserType.TYPE_LOCAL) {
            setLocalDestination(destination);
        } else {
            setTerminalDestination(destination);
        }
    }

    /**
     * Gets the destination.
     * If "this" is the main instance, this will be the local destination. Otherwise, this will be the terminal
     * destination
     * 
     * @return the destination
     */
    public AbstractFile getDestination() {
        final AbstractFile destination;
        if (OVERALL_ID.equals(deviceName)) {
            destination = localDestination;
        } else {
            destination = terminalDestination;
        }
        return destination;
    }

    /**
     * Sets the drag sources.
     * 
     * @param dragSourceToCopy
     *            the source files to copy.
     */
    public void setDragSources(AbstractFile[] dragSourceToCopy) {
        // A LinkedHashSet keeps drag order and drops duplicates.
        dragSources = new LinkedHashSet<AbstractFile>();
        for (AbstractFile sourceFile : dragSourceToCopy) {
            dragSources.addAll(getDragSourceFiles(sourceFile));
        }
    }

    /**
     * Gets the files to drag for the given source file.
     * 
     * @param sourceFile
     *            the source file
     * @return the drag source files
     */
    private List<AbstractFile> getDragSourceFiles(AbstractFile sourceFile) {
        return Arrays.asList(sourceFile);
    }

    /**
     * Gets the drag sources.
     * 
     * @return the drag sources
     */
    public Set<AbstractFile> getDragSources() {
        return dragSources;
    }

    /**
     * Drop all files or directories from the dragSourceToCopy set to the dropDestination.
     * 
     * @param dragDeviceName
     *            the device information of the drag source
     * @param dropDeviceName
     *            the device information of the drop destination
     * @param dropDestination
     *            the drop destination
     * @param isSourceToBeDeleted
     *            true to delete the drag source
     */
    public void dropToDestination(String dragDeviceName, String dropDeviceName, AbstractFile dropDestination,
        boolean isSourceToBeDeleted) {
        // Drag sources are read from the instance of the drag device, not from this one.
        Set<AbstractFile> dragSourceToCopy = getInstance(dragDeviceName).getDragSources();

        Assert.isTrue(dragSourceToCopy != null && dragSourceToCopy.size() > 0,
            "The drag-source must be set before performing drop");

        // Null or empty device names on both sides mean a local-to-local copy, handled without
        // transfer tasks.
        boolean isLocalToLocalCopy = ((dragDeviceName == null || dragDeviceName.isEmpty()) && (dropDeviceName == null || dropDeviceName
            .isEmpty()));

        if (!isLocalToLocalCopy) {
            String lastDestination = null;
            AbstractFile localFile = null;
            AbstractFile terminalFile = null;
            TransferDirection direction;
            // With no drop target, files go local to terminal, each to a folder derived from its
            // path for the terminal's Telium range.
            boolean isAutomaticDestination = (dropDestination == null);
            boolean isLocalToTerminal;
            TeliumRange teliumRange = null;

            if (isAutomaticDestination) {
                direction = TransferDirection.LOCAL_TO_TERMINAL;
                isLocalToTerminal = true;
                teliumRange = TerminalManager.getInstance(deviceName).getTeliumRange();
            } else {
                // copy
                if (dropDestination.getBrowserType() == FileBrowserType.TYPE_TERMINAL) {
                    direction = TransferDirection.LOCAL_TO_TERMINAL;
                    terminalFile = dropDestination;
                    isLocalToTerminal = true;
                } else {
                    direction = TransferDirection.TERMINAL_TO_LOCAL;
                    localFile = dropDestination;
                    isLocalToTerminal = false;
                }
                lastDestination = dropDestination.getPathname();
            }

            for (AbstractFile sourceFile : dragSourceToCopy) {
                // Directories are skipped in transfers; only local-to-local copies recurse into
                // them.
                if (sourceFile == null || sourceFile.isDirectory()) {
                    continue;
                }
                if (isLocalToTerminal) {
                    localFile = sourceFile;
                    if (isAutomaticDestination) {
                        String destination = TerminalFileUtils.INSTANCE.getDestinationFromSource(teliumRange,
                            sourceFile.getPathname(), true);
                        // A new terminal file is created only when the derived folder changes, so
                        // consecutive sources for one folder share it; a null result keeps the
                        // previous destination.
                        if (destination != null && !destination.equals(lastDestination)) {
                            terminalFile = FileProvider.createTerminalFile(destination, deviceName);
                            lastDestination = destination;
                        }
                    } else {
                        terminalFile = dropDestination;
                    }
                } else {
                    terminalFile = sourceFile;
                }
                getInstance(deviceName).addTransferTasks(direction, localFile, terminalFile, sourceFile.getName());
            }

        } else {
            /*
             * No need to drop if source and destination are the same
             */
            if (dragSourceToCopy.contains(dropDestination)) {
                return;
            }
            dropLocalToLocal(dragSourceToCopy, dropDestination, isSourceToBeDeleted);
        }
    }

    /**
     * Drop Local to Local.
     * 
     * @param dragSourceToCopy
     *            the drag source to copy
     * @param dropDestination
     *            the drop destination folder
     * @param isSourceToBeDeleted
     *            true to delete the drag source
     */
    private void dropLocalToLocal(Set<AbstractFile> dragSourceToCopy, AbstractFile dropDestination,
        boolean isSourceToBeDeleted) {
        // Only directory targets are accepted; anything else is silently ignored.
        if (!dropDestination.isDirectory()) {
            return;
        }

        final LocalFileUtils fileUtils = LocalFileUtils.INSTANCE;
        for (AbstractFile fileToCopy : dragSourceToCopy) {
            final StringBuilder destinationPathname = new StringBuilder();
            destinationPathname.append(fileUtils.appendDirSeparatorIfNeeded(dropDestination.getPathname()));
            destinationPathname.append(fileToCopy.getName());
            final String destinationFile = destinationPathname.toString();
            final String sourceFile = fileToCopy.getPathname();
            // Copying a file onto its own path is skipped, leaving the source in place even on a
            // move.
            if (sourceFile.equals(destinationFile)) {
                logger.debug(new StringBuilder(sourceFile).append(" copy/move was ignored").toString());
                continue;
            }
            if (fileToCopy.isDirectory()) {
                final File newDirectory = new File(destinationFile);
                /*
                 * The result of mkdirs is not checked; the directory state is checked right after instead
                 */
                newDirectory.mkdirs();
                // Any failure returns immediately, leaving remaining sources unprocessed and
                // already copied files in place.
                if (!newDirectory.exists() || !newDirectory.canWrite()) {
                    StringBuilder errorMessage = new StringBuilder();
                    errorMessage.append(Messages.Operation_Error_Something_goes_wrong_when);
                    if (isSourceToBeDeleted) {
                        errorMessage.append(Messages.bind(Messages.Operation_Error_Moving_the_folder, newDirectory
                            .getName()));
                    } else {
                        errorMessage.append(Messages.bind(Messages.Operation_Error_Copying_the_folder, newDirectory
                            .getName()));
                    }
                    ActionsHistory actionsHistory = new ActionsHistory(errorMessage.toString(), deviceName,
                        ActionEntrySeverity.ERROR);
                    ActionsHistoryManager.getInstance(deviceName).addActionEntry(actionsHistory);
                    return;
                }

                AbstractFile[] subFiles = fileToCopy.listFiles();
                Set<AbstractFile> sources = new LinkedHashSet<AbstractFile>(subFiles.length);
                for (AbstractFile file : subFiles) {
                    sources.add(file);
                }
                // Children are copied into the new directory with the same move flag, so a move
                // deletes contents before the emptied directory itself.
                dropLocalToLocal(sources, FileProvider.createLocalFile(newDirectory), isSourceToBeDeleted);
            } else {
                try {
                    // The third argument is false; the behaviour it selects is defined in
                    // LocalFileUtils.
                    fileUtils.copyFile(sourceFile, destinationFile, false);
                } catch (LLTException e) {
                    StringBuilder errorMessage = new StringBuilder();
                    errorMessage.append(Messages.Operation_Error_Something_goes_wrong_when);
                    if (isSourceToBeDeleted) {
                        errorMessage.append(Messages.bind(Messages.Operation_Error_Moving_the_file, fileToCopy
                            .getName()));
                    } else {
                        errorMessage.append(Messages.bind(Messages.Operation_Error_Copying_the_file, fileToCopy
                            .getName()));
                    }
                    ActionsHistory actionsHistory = new ActionsHistory(errorMessage.toString(), deviceName,
                        ActionEntrySeverity.ERROR);
                    ActionsHistoryManager.getInstance(deviceName).addActionEntry(actionsHistory);
                    return;
                }
            }
            AbstractFile newFile = FileProvider.createLocalFile(destinationFile);
            FileProvider.fireFileAdded(newFile, dropDestination);

            // The source is deleted only after a successful copy, so a failed delete leaves both
            // copies and stops the loop.
            if (isSourceToBeDeleted) {
                if (fileToCopy.delete()) {
                    logger.debug(new StringBuilder("The file ").append(sourceFile).append(" has been moved")
                        .toString());
                    FileProvider.fireFileDeleted(fileToCopy);
                } else {
                    StringBuilder errorMessage = new StringBuilder();
                    errorMessage.append(Messages.Operation_Error_Something_goes_wrong_when);
                    errorMessage.append(Messages.Operation_Error_Deleting_the_file);
                    ActionsHistory actionsHistory = new ActionsHistory(errorMessage.toString(), deviceName,
                        ActionEntrySeverity.WARNING);
                    ActionsHistoryManager.getInstance(deviceName).addActionEntry(actionsHistory);
                    return;
                }
            }
        }
    }

    /**
     * Sets the upper case option for the file transfer.
     * 
     * @param isForceUppercase
     *            the new checks if is send uppercase file name
     */
    public void setForceUppercase(boolean isForceUppercase) {
        this.isForceUppercase = isForceUppercase;
    }

    /**
     * Used to process next task in next cycle instead of waiting for
     * communication to send a response.
     * 
     * @param previousTransferTask
     *            the previous transfer task
     */
    public void forceProcessingNext(TransferTask previousTransferTask) {

        // A null task releases the busy flag unconditionally; otherwise only the task currently
        // processing can release it.
        if (previousTransferTask == null || previousTransferTask.equals(lastProcessingTask)) {
            isBusy = false;
            logger.debug("isBusy = false");
        }
    }

    /**
     * Gets the transfer task that's currently in process.
     * 
     * @return the transfer task that's currently in process. Return null if there is no one
     */
    public TransferTask getProcessingTask() {
        if (lastProcessingTask != null && lastProcessingTask.getState() == TransferState.PROCESSING) {
            return lastProcessingTask;
        }
        return null;
    }

    /**
     * Checks if is a specific Telium range is required to copy the source file.
     * 
     * @param sourceFile
     *            the source file to check
     * @param destinationDir
     *            the destination dir
     * @param logError
     *            the log error
     * @return true if it is not existing a specific Telium range. False otherwise
     */
    public boolean isTeliumRangeValid(AbstractFile sourceFile, String destinationDir, boolean logError) {
        if (sourceFile != null) {
            if (sourceFile.isContainer()) {
                boolean result = true;
                AbstractFile subFile;
                final AbstractFile[] subFiles = sourceFile.listFiles();
                // Checks every listed entry, comments included; stops at the first invalid child.
                for (int i = 0; i < subFiles.length && result; i++) {
                    subFile = subFiles[i];
                    result = isTeliumRangeValid(subFile, destinationDir, logError);
                }
                return result;
            } else {
                final TeliumRange teliumRange = TerminalManager.getInstance(deviceName).getTeliumRange();
                // The range check applies only to a null destination or paths under /SWAP or
                // /package; other destinations are always valid.
                if (destinationDir == null || destinationDir.startsWith("/SWAP")
                    || destinationDir.startsWith("/package")) {
                    final Set<TeliumRange> expectedTeliumRanges =
                            FileTypeManager.getExpectedTeliumRangesByExtension(sourceFile.getExtension());
                    // A null set means the extension has no range restriction.
                    if (expectedTeliumRanges != null && !expectedTeliumRanges.contains(teliumRange)) {
                        if (logError) {
                            StringBuilder expectedRanges = new StringBuilder();
                            for (TeliumRange range : expectedTeliumRanges) {
                                expectedRanges.append(range.getTeliumRange());
                            }
                            String errorMessage = Messages.bind(
                                Messages.TransferManager_Error_IntendedForTeliumRangeTerminals, sourceFile.getName(),
                                expectedRanges);
                            ActionsHistoryManager.getInstance(deviceName).addActionEntry(
                                new ActionsHistory(errorMessage, deviceName, ActionEntrySeverity.ERROR));
                            return false;
                        }
                        return false;
                    }
                }
                return true;
            }
        } else {
            return true;
        }
    }

    /**
     * Checks if it is a specific Telium range is required to copy the source files.
     * 
     * @param sourceFiles
     *            the source files to check
     * @param logError
     *            the log any error
     * @return true if it is not existing a specific Telium range. False otherwise
     */
    public boolean isTeliumRangeValid(Set<AbstractFile> sourceFiles, boolean logError) {
        boolean result = true;
        if (sourceFiles != null) {
            Iterator<AbstractFile> itSourceFiles = sourceFiles.iterator();
            while (result && itSourceFiles.hasNext()) {
                final AbstractFile file = itSourceFiles.next();
                // Each file is checked against every destination derived from the whole set, not
                // only its own; a container adds a null destination, which always triggers the
                // range check.
                final Set<String> destinations = getDestinationsFromSourceFiles(sourceFiles);
                for (String destination : destinations) {
                    result = result && isTeliumRangeValid(file, destination, logError);
                }
            }
        }
        return result;
    }

    /**
     * Checks if catalog is valid.
     * 
     * @param catalogFile
     *            the catalog file
     * @return true if the extension of the catalog file is equals to product code
     */
    public boolean isValidCatalogExtension(AbstractFile catalogFile) {
        String catalogFileExtension = catalogFile.getExtension();
        // An "MXX" extension matches any terminal; otherwise the extension must equal the product
        // code, ignoring case.
        boolean isCatalogValid = "MXX".equalsIgnoreCase(catalogFileExtension);
        String productCode = null;
        if (!isCatalogValid) {
            productCode = getProductCode();
            // getProductCode must not return null here, or this throws.
            isCatalogValid = productCode.equalsIgnoreCase(catalogFileExtension);
        }
        // The error message is bound to the product code once per instance; a later product code
        // change keeps the first message.
        if (!isErrorMessageCatalogUpdated) {
            isErrorMessageCatalogUpdated = true;
            if (productCode == null) {
                productCode = getProductCode();
            }
            errorMessage_catalogDoesntMatchProductCode =
                    Messages.bind(Messages.TransferManager_Error_CatalogDoesntMatchProductCode, productCode);
        }
        return isCatalogValid;
    }

    private String getProductCode() {
        return TerminalManager.getInstance(deviceName).getTerminalInformationProvider().getProductCode();
    }

    /**
     * Gets the destination folders based on the specified source files.
     * 
     * @param sourceFiles
     *            the source files
     * @return the destinations from source files
     */
    public Set<String> getDestinationsFromSourceFiles(Set<AbstractFile> sourceFiles) {
        return getDestinationsFromSourceFiles(sourceFiles, TerminalManager.getInstance(deviceName).getTeliumRange());
    }

    /**
     * Gets the destination folders based on the specified source files, for a terminal of the
     * specified range.
     * 
     * @param sourceFiles
     *            the source files
     * @param teliumRange
     *            the range of the terminal
     * @return the destinations from source files (null for a container: its directives decide)
     */
    public Set<String> getDestinationsFromSourceFiles(Set<AbstractFile> sourceFiles, TeliumRange teliumRange) {
        String destination;
        final Set<String> dropDestinations = new HashSet<String>();
        for (AbstractFile source : sourceFiles) {
            if (source != null) {
                if (source.isContainer()) {
                    destination = null;
                    dropDestinations.add(destination);
                } else if (!source.isDirectory()) {
                    destination =
                            TerminalFileUtils.INSTANCE.getDestinationFromSource(teliumRange, source.getPathname(), false);
                    dropDestinations.add(destination);
                }
            }
        }

        return dropDestinations;
    }
}
