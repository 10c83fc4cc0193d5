package com.alnolix.jllt.ui.util;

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
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * 
 * File spy worker based on the JDK7+ {@link WatchService}.
 * <br>
 * 
 * Not all directories are spied, only the last ones opened.
 * <br>
 * FIFO storage.
 * <br>
 * 
 */
public class FileSpyWorker implements Runnable {
	/**
	 * Runs on one shared thread; all state is static so the whole application shares at most
	 * MONITORED_FILES_COUNT watched directories.
	 */
	private static Logger logger = LogManager.getLogger(FileSpyWorker.class);

	/** Delay in milliseconds between polls and before applying changes. */
	private static final int FILE_MONITOR_DELAY = 1200;
	/** Maximum number of spied directories. */
	private static final int MONITORED_FILES_COUNT = 3;
	/** Worker thread. */
	private static Thread WORKER_INSTANCE = null;
	/** Map of the keys and the {@link WatchService} associated with the files spied by this worker. */
	private static Map<String, WatchService> watchServiceMap = new ConcurrentHashMap<String, WatchService>(MONITORED_FILES_COUNT, 0.5F, 1);
	/** Queue containing the files names spied by this worker. */
	private static Queue<String> pathnameQueue = new ConcurrentLinkedQueue<String>();
	/** List of files which have been created before the refresh delay. */
	private static Queue<String> creationList = new ConcurrentLinkedQueue<String>();
	/** List of files which have been modified before the refresh delay. */
	private static Queue<String> modificationList = new ConcurrentLinkedQueue<String>();
	/** List of files which have been deleted before the refresh delay. */
	private static Queue<String> deletionList = new ConcurrentLinkedQueue<String>();

	/** A timer to refresh the files cleanly. */
	private static Timer applyChangesTimer;
	/** The task to refresh the files cleanly. */
	private static TimerTask applyChangesTask;

	/**
	 * The associated task applying changes to the spied files.
	 *
	 */
	static class ApplyFilesChangesTask extends TimerTask{

		/**
		 * Applies creations, then deletions, then remaining modifications; a path handled as
		 * created or deleted is dropped from the modification list so it is not reported twice.
		 */
		@Override
		public void run() {
			// Cancelling here lets run() schedule a new timer for events arriving while this batch
			// is applied.
			applyChangesTimer.cancel();
			applyChangesTimer.purge();

			if(!creationList.isEmpty()){
				for (Iterator<String> iterator = creationList.iterator(); iterator.hasNext();) {
					String pathname = iterator.next();
					final LocalFile file =FileProvider.createLocalFile(pathname);
					final LocalFile parent = FileProvider.createLocalFile(file.getParent());
					// A creation is reported only if the file and its parent still exist when the
					// batch is applied, so short-lived files are skipped.
					if (file.exists() && parent.exists()) {
						FileProvider.fireFileAdded(file, parent , false);
						modificationList.remove(pathname);
					}
				}
			}

			if(!deletionList.isEmpty()){
				for (Iterator<String> iterator = deletionList.iterator(); iterator.hasNext();) {
					String pathname = iterator.next();
					final LocalFile file =FileProvider.createLocalFile(pathname);
					if (!file.exists()) {
						FileProvider.fireFileDeleted(file, false);
						modificationList.remove(pathname);
					}
				}
			}

			if(!modificationList.isEmpty()){
				for (Iterator<String> iterator = modificationList.iterator(); iterator.hasNext();) {
					String pathname = iterator.next();
					final LocalFile file =FileProvider.createLocalFile(pathname);

					if (file.exists()) {
						boolean isDirectoryToRefresh = false;
						isDirectoryToRefresh = file.isDirectory();
						// A container that is not a directory is refreshed as a directory only if
						// it is the one currently shown in the local browser.
						if(!isDirectoryToRefresh && file.isContainer()) {
							isDirectoryToRefresh = pathname.equals(FileBrowser.getLocalInstance().getCurrentDirectoryFile().getPathname());
						}
						if(isDirectoryToRefresh) {
							FileProvider.fireDirectoryToRefresh(pathname, null);
						}else {
							// A plain file modification is reported as a rename to itself so
							// listeners reload it.
							FileProvider.fireFileRenamed(file, file, false);
						}
					}
				}
			}
			// Lists are cleared after processing, so events added while the batch runs are lost
			// from this batch.
			creationList.clear();
			deletionList.clear();
			modificationList.clear();
			// Reset to null so run() knows a new timer may be scheduled.
			applyChangesTimer = null;
			logger.debug(">>> ");
		}
	}

	/**
	 * Spies the file.
	 *
	 * @param file the file to spy (a WatchService watches the parent directory).
	 */
	public static void spyFile(final File file) {
		File dirToWatch = file;
		if (!dirToWatch.isDirectory()) {
			dirToWatch = dirToWatch.getParentFile();
		}
		final String dirPathname = dirToWatch.getAbsolutePath();
		// An unreadable directory is registered again even if already queued.
		if (dirToWatch.canRead() && pathnameQueue.contains(dirPathname)) {
			// Directory already registered
			return;
		}

		final Path dirPath = dirToWatch.toPath();

		//	Register a watch service
		try {
			WatchService watchService = dirPath.getFileSystem().newWatchService();
			dirPath.register(watchService, 
					StandardWatchEventKinds.ENTRY_CREATE, 
					StandardWatchEventKinds.ENTRY_MODIFY, 
					StandardWatchEventKinds.ENTRY_DELETE);

			// FIFO eviction: with 3 directories watched, registering a fourth stops the oldest.
			if (pathnameQueue.size() >= MONITORED_FILES_COUNT) {
				final String oldDirPathname = pathnameQueue.poll();
				stopFileSpy(oldDirPathname);
			}
			logger.debug(new StringBuilder("Register:").append(dirPathname).toString());

			pathnameQueue.add(dirPathname);
			watchServiceMap.put(dirPathname, watchService);

			// Start the worker thread if needed
			if ((WORKER_INSTANCE == null) || (WORKER_INSTANCE.getState() == Thread.State.TERMINATED)) {	
				WORKER_INSTANCE = new Thread(new FileSpyWorker(), "FileSpyWorker");
				WORKER_INSTANCE.start();
			}

		} catch (AccessDeniedException e) {
			// Ignore
		} catch (IOException e) {
			logger.error(e);
		}
	}

	@Override
	public void run() {
		WatchKey watchKey;
		boolean hasEvents = false;
		/** Whenever the map is empty, the run method ends. */
		while(!Thread.interrupted() && !watchServiceMap.isEmpty()) {
			// Polling is non-blocking and each watched directory is followed by a sleep, so with 3
			// directories one pass takes about 3.6 seconds.
			for (Iterator<String> watchDirPathnamesIt = watchServiceMap.keySet().iterator(); watchDirPathnamesIt.hasNext() && WORKER_INSTANCE.isAlive();) {
				final String dirPathname = watchDirPathnamesIt.next();

				WatchService watchService = watchServiceMap.get(dirPathname);
				if (watchService != null) {
					watchKey = watchService.poll();

					// Retrieve the updated resources
					//                 	 (creation, modification, deletion)
					if(watchKey != null && watchKey.isValid()) {
						// Any valid key counts as activity, even if its events were already
						// queued.
						hasEvents = true;
						for (Iterator<WatchEvent<?>> eventsIt = watchKey.pollEvents().iterator(); eventsIt.hasNext();) {
							final WatchEvent<?> event = eventsIt.next();

							StringBuilder pathname = new StringBuilder();
							// Event contexts are relative names, so the watched directory path is
							// prefixed to get an absolute pathname.
							pathname.append(LocalFileUtils.INSTANCE.appendDirSeparatorIfNeeded(dirPathname)).append(event.context());
							final String pathnameStr = pathname.toString();

							if (StandardWatchEventKinds.ENTRY_CREATE.equals(event.kind())) { 	
								// A file was created
								if (!creationList.contains(pathnameStr)) {
									logger.debug(new StringBuilder(dirPathname).append("\\ ").append(event.context().toString()).append("  created").toString());
									creationList.add(pathnameStr);
								}
							}else if (StandardWatchEventKinds.ENTRY_MODIFY.equals(event.kind())) { 
								// A file was modified
								if (!modificationList.contains(pathnameStr)) {
									logger.debug(new StringBuilder(dirPathname).append("\\ ").append(event.context().toString()).append("  modified").toString());
									modificationList.add(pathnameStr);
								}
							}else if (StandardWatchEventKinds.ENTRY_DELETE.equals(event.kind())) { 
								// A file was deleted
								if (!deletionList.contains(pathnameStr)) {
									logger.debug(new StringBuilder(dirPathname).append("\\ ").append(event.context().toString()).append("  deleted").toString());
									deletionList.add(pathnameStr);
								}
							}else if (StandardWatchEventKinds.OVERFLOW.equals(event.kind())) { 
								// Events may have been lost: refresh the whole directory
								if (!modificationList.contains(dirPathname)) {
									logger.debug(new StringBuilder(dirPathname).append("\\ to refresh").toString());
									modificationList.add(dirPathname);
								}
							}
						}

						// Unregister the key if no longer valid
						boolean isValid = watchKey.reset();
						if(!isValid) {
							stopFileSpy(dirPathname);
						}
					}

					try {
						Thread.sleep(FILE_MONITOR_DELAY);
					} catch (InterruptedException e) {
						// Restoring the interrupt flag makes the outer loop exit on its next
						// check.
						Thread.currentThread().interrupt();
					}
				}
			}
			if (hasEvents) {
				// process the changes
				hasEvents = false;
				// Only one apply timer is pending at a time; events arriving before it fires join
				// the same batch.
				if (applyChangesTimer == null) {
					applyChangesTimer = new Timer("ApplyFilesChangesTimer");
					applyChangesTask = new ApplyFilesChangesTask();
					applyChangesTimer.schedule(applyChangesTask, FILE_MONITOR_DELAY);
				}
			}
		}
	}

	/**
	 * Stops the monitoring of the directory with the given pathname. 
	 * 
	 * @param pathname the watched directory.
	 */
	public static void stopFileSpy(final String pathname) {
		// Removing from the map first makes a second call on the same pathname a no-op.
		WatchService watchService = watchServiceMap.remove(pathname);
		if (watchService != null) {
			pathnameQueue.remove(pathname);
			try {
				watchService.close();
				logger.debug(new StringBuilder("Unregister:").append(pathname).toString());
			} catch (IOException e) {
				logger.error(e);
			} 
		}
	}
	
	/**
	 * Stops the monitoring of all watched files.
	 */
	public static void stopAllFileSpy() {
		// The concurrent map allows removal while its key set is iterated.
		for(String pathname : watchServiceMap.keySet()){
			stopFileSpy(pathname);
		}
	}

	/**
	 * Stops the watcher thread and unregister the {@link WatchService}'s.
	 */
	public static void stopSpyWorker() {
		// A worker sleeping between polls is in TIMED_WAITING, not RUNNABLE, so it is not
		// interrupted here; it stops once the map is emptied below.
		if (WORKER_INSTANCE != null && WORKER_INSTANCE.getState() == Thread.State.RUNNABLE) {
			WORKER_INSTANCE.interrupt();
		}
		
		stopAllFileSpy();
	}
	
}
