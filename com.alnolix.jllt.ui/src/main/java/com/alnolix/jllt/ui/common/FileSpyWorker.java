package com.alnolix.jllt.ui.common;

import com.alnolix.jllt.common.LLTConfiguration;
import com.alnolix.jllt.file.core.dao.local.LocalFile;
import com.alnolix.jllt.file.core.util.FileProvider;
import com.alnolix.jllt.file.core.util.LocalFileUtils;
import com.alnolix.jllt.ui.browser.FileBrowser;

import java.io.File;
import java.io.IOException;
import java.nio.file.AccessDeniedException;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.Iterator;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * Spies on folders to notice file creations, modifications and deletions.<br>
 * Can only spy on {@link #MONITORED_FILES_COUNT} folders.
 * <p>
 */
public class FileSpyWorker implements Runnable {

    /** The logger. */
    private static Logger logger = LogManager.getLogger(FileSpyWorker.class);

    /** The delay in ms between two polls and before applying changes. */
    private static final int FILE_MONITOR_DELAY = 1200;

    /**
     * The maximum number of folders to monitor.<br>
     * The maximum number of files to handle at this time.
     */
    private static final int MONITORED_FILES_COUNT = 3;

    /** The spy worker thread of the application. */
    private static Thread WORKER_INSTANCE = null;

    /** The watch service map. */
    private static Map<String, WatchService> watchServiceMap = new ConcurrentHashMap<String, WatchService>(
            MONITORED_FILES_COUNT, 0.5f, 1);

    /** The folders pathnames queue to spy. */
    private static Queue<String> pathnameQueue = new ConcurrentLinkedQueue<String>();

    /** The list of files that have been created. */
    private static Queue<String> creationList = new ConcurrentLinkedQueue<String>();

    /** The list of files that have been modified. */
    private static Queue<String> modificationList = new ConcurrentLinkedQueue<String>();

    /** The list of files that have been deleted. */
    private static Queue<String> deletionList = new ConcurrentLinkedQueue<String>();

    /** The timer to apply files changes. */
    private static Timer applyChangesTimer;

    /** The task to apply files changes. */
    private static TimerTask applyChangesTask;

    /**
     * A delayed tasks to react to file changes and apply them.
     * <p>
     */
    static class ApplyFilesChangesTask extends TimerTask {

        /**
         * Creations are applied first, then deletions, then modifications, so that a path already
         * added or removed is not refreshed again.
         */
        @Override
        public void run() {

            // The timer is cancelled from its own task so that it ends once this run completes.
            applyChangesTimer.cancel();
            applyChangesTimer.purge();

            // Apply files creation (add files)
            while (!creationList.isEmpty()) {
                final String pathname = FileSpyWorker.creationList.poll();
                final LocalFile file = FileProvider.createLocalFile(pathname);
                final LocalFile parent = FileProvider.createLocalFile(file.getParent());
                if (file.exists() && parent.exists()) {
                    FileProvider.fireFileAdded(file, parent, false);
                    // A file that has just been added needs no extra refresh.
                    FileSpyWorker.modificationList.remove(pathname); // remove create/modify
                }
            }

            // Apply files deletion (delete files)
            while (!deletionList.isEmpty()) {
                final String pathname = FileSpyWorker.deletionList.poll();
                final LocalFile file = FileProvider.createLocalFile(pathname);
                // A deletion is applied only if the file is still missing, so a quickly recreated
                // file is not removed.
                if (!file.exists()) {
                    FileProvider.fireFileDeleted(file, false);
                    FileSpyWorker.modificationList.remove(pathname); // remove create/modify
                }
            }

            // Apply files modification (refresh view)
            while (!modificationList.isEmpty()) {
                final String pathname = FileSpyWorker.modificationList.poll();
                final LocalFile file = FileProvider.createLocalFile(pathname);
                if (file.exists()) {
                    boolean isDirectoryToRefresh = false;
                    isDirectoryToRefresh = file.isDirectory();
                    // A container such as an archive counts as a directory only when it is the
                    // folder being browsed.
                    if (!isDirectoryToRefresh && file.isContainer()) {
                        // A container is refreshed as a directory when it is the browsed one
                        isDirectoryToRefresh = pathname.equals(FileBrowser.getLocalInstance().getCurrentDirectoryFile()
                                .getPathname());
                    }
                    if (isDirectoryToRefresh) {
                        // Refresh the directory content
                        FileProvider.fireDirectoryToRefresh(pathname, null);

                    } else {
                        // A rename with the same name refreshes the file where it is displayed
                        FileProvider.fireFileRenamed(file, file, false);
                    }
                }
            }

            // Reset last so the worker can schedule a new timer; an event noticed while this task
            // runs joins the queues it is draining.
            FileSpyWorker.applyChangesTimer = null;
        }
    }

    /**
     * Spies the given folder, or the parent folder of the given file.
     * 
     * @param file
     *            the file or folder to spy
     */
    public static void spyFile(File file) {
        // For a file, its parent folder is spied instead.
        if (!file.isDirectory()) {
            file = file.getParentFile();
        }

        final String dirPathname = file.getAbsolutePath();

        // Do not spy the same directory
        boolean canRead = file.canRead();
        // An unreadable folder is registered again even when it is already queued.
        if (canRead && pathnameQueue.contains(dirPathname)) {
            return;
        }

        // Spy
        Path dirPath = file.toPath();
        try {
            // Create watch service and register it for the file provided
            WatchService watchService = dirPath.getFileSystem().newWatchService();
            try {
                dirPath.register(watchService, StandardWatchEventKinds.ENTRY_CREATE,
                        StandardWatchEventKinds.ENTRY_MODIFY, StandardWatchEventKinds.ENTRY_DELETE);
            } catch (IOException e) {
                watchService.close();
                throw e;
            }

            // Add Watch key (begin spying)
            if (pathnameQueue.size() >= MONITORED_FILES_COUNT) {
                String oldDirPathname = pathnameQueue.poll();
                stopFileSpy(oldDirPathname);
            }
            if (LLTConfiguration.verbose) {
                logger.debug("Register " + dirPathname);
            }
            pathnameQueue.add(dirPathname);
            watchServiceMap.put(dirPathname, watchService);

            // A single worker thread serves every watched folder and is restarted once it has
            // ended.
            if (WORKER_INSTANCE == null || WORKER_INSTANCE.getState() == Thread.State.TERMINATED) {
                WORKER_INSTANCE = new Thread(new FileSpyWorker(), "FileSpyWorker");
                WORKER_INSTANCE.start();
            }

        } catch (AccessDeniedException e) {
            // The folder cannot be spied when its access is denied

        } catch (IOException e) {
            // Other I/O failures are only logged, and the folder is left unwatched.
            logger.error(e);
        }
    }

    @Override
    public void run() {

        // Set when any key has events and cleared after each full pass over the folders.
        boolean hasEvents = false;

        // Iterate over the registered watch key for each monitored file
        while (!Thread.interrupted() && !watchServiceMap.isEmpty()) {

            final Iterator<String> watchDirPathnamesIt = watchServiceMap.keySet().iterator();
            // The map may change during the iteration; ConcurrentHashMap iterators tolerate this.
            while (watchDirPathnamesIt.hasNext() && WORKER_INSTANCE.isAlive()) {

                final String dirPathname = watchDirPathnamesIt.next();

                final WatchService watchService = watchServiceMap.get(dirPathname);
                if (watchService != null) {
                    // poll does not block, so the sleep below sets the polling pace.
                    final WatchKey watchKey = watchService.poll();

                    // If a key is valid
                    if (watchKey != null && watchKey.isValid()) {
                        hasEvents = true;

                        // Iterate over all the changes found
                        final Iterator<WatchEvent<?>> eventsIt = watchKey.pollEvents().iterator();
                        while (eventsIt.hasNext()) {
                            final WatchEvent<?> event = eventsIt.next();

                            final String fileName = String.valueOf(event.context());
                            // Events on a file named CY.TMP are ignored.
                            if (!fileName.equals("CY.TMP")) {

                                final StringBuilder pathname = new StringBuilder();
                                pathname.append(LocalFileUtils.INSTANCE.appendDirSeparatorIfNeeded(dirPathname)).append(
                                        fileName);
                                final String pathnameStr = pathname.toString();

                                // Create event
                                if (StandardWatchEventKinds.ENTRY_CREATE.equals(event.kind())) {
                                    // Duplicate paths are skipped so that each file is handled
                                    // once per batch.
                                    if (!creationList.contains(pathnameStr)) {
                                        if (LLTConfiguration.verbose) {
                                            logger.debug(dirPathname + "\\ " + fileName + "  created");
                                        }
                                        creationList.add(pathnameStr);
                                    }

                                    // Modify event
                                } else if (StandardWatchEventKinds.ENTRY_MODIFY.equals(event.kind())) {
                                    if (!modificationList.contains(pathnameStr)) {
                                        if (LLTConfiguration.verbose) {
                                            logger.debug(dirPathname + "\\ " + fileName + "  modified");
                                        }
                                        modificationList.add(pathnameStr);
                                    }

                                    // Delete event
                                } else if (StandardWatchEventKinds.ENTRY_DELETE.equals(event.kind())) {
                                    if (!deletionList.contains(pathnameStr)) {
                                        if (LLTConfiguration.verbose) {
                                            logger.debug(dirPathname + "\\ " + fileName + "  deleted");
                                        }
                                        deletionList.add(pathnameStr);
                                    }

                                    // Overflow event
                                } else if (StandardWatchEventKinds.OVERFLOW.equals(event.kind())) {
                                    // On overflow the individual events are lost, so the whole
                                    // folder is queued for a refresh.
                                    if (!modificationList.contains(dirPathname)) {
                                        if (LLTConfiguration.verbose) {
                                            logger.debug(dirPathname + "\\ to refresh");
                                        }
                                        modificationList.add(dirPathname);
                                    }
                                }
                            }
                        }

                        // If the watched directory is deleted or renamed the watch service won't be valid
                        boolean isValid = watchKey.reset();
                        // An invalid key means the folder is gone, so it is unregistered.
                        if (!isValid) {
                            stopFileSpy(dirPathname);
                        }
                    }

                    // Pause between two polls
                    try {
                        // The 1200 ms pause applies to each folder, so one pass over three folders
                        // takes about 3.6 s.
                        Thread.sleep(FILE_MONITOR_DELAY);
                    } catch (InterruptedException e) {
                        // The interrupt flag is restored so that the outer loop condition sees it
                        // and stops.
                        Thread.currentThread().interrupt();
                    }
                }
            }

            // Between 2 monitoring, changes to apply
            if (hasEvents) {
                hasEvents = false;

                // Apply files changes in a delayed timer
                if (FileSpyWorker.applyChangesTimer == null) {
                    // Only one pending apply task exists at a time; events found later are drained
                    // by that same task.
                    FileSpyWorker.applyChangesTimer = new Timer("ApplyFilesChangesTimer");
                    FileSpyWorker.applyChangesTask = new ApplyFilesChangesTask();
                    // Wait before applying changes
                    FileSpyWorker.applyChangesTimer.schedule(FileSpyWorker.applyChangesTask, FILE_MONITOR_DELAY);
                }
            }
        }
    }

    /**
     * Stop spying a directory.
     * 
     * @param pathname
     *            the directory to stop spying
     */
    public static void stopFileSpy(String pathname) {
        // Delete Watch key (stop spying this file)
        WatchService watchService = watchServiceMap.remove(pathname);
        if (watchService != null) {
            // The folder leaves the queue only when a service was found, so an unknown pathname
            // changes nothing.
            pathnameQueue.remove(pathname);
            try {
                watchService.close();
                if (LLTConfiguration.verbose) {
                    logger.debug("Unregister " + pathname);
                }
            } catch (IOException e) {
                logger.error(e);
            }
        }
    }

    /**
     * Stop all files spying but do not stop spying worker.
     */
    public static void stopAllFileSpy() {
        Set<String> pathnames = watchServiceMap.keySet();
        for (String pathname : pathnames) {
            // Removal during the loop is tolerated by the concurrent key-set view.
            stopFileSpy(pathname);
        }
    }

    /**
     * Stop spying worker.
     */
    public static void stopSpyWorker() {

        // Only a thread in the RUNNABLE state is interrupted; a thread that is sleeping stops
        // later, when the map has become empty.
        if (WORKER_INSTANCE != null && WORKER_INSTANCE.getState() == Thread.State.RUNNABLE) {
            WORKER_INSTANCE.interrupt();
        }
        FileSpyWorker.stopAllFileSpy();
    }

}
