package com.alnolix.jllt.file.core.util;

import com.alnolix.jllt.comlayer.FTPListEntry;
import com.alnolix.jllt.core.device.TeliumRange;
import com.alnolix.jllt.core.teminalcommand.TerminalManager;
import com.alnolix.jllt.file.core.dao.AbstractFile;
import com.alnolix.jllt.file.core.dao.IInternalFile;
import com.alnolix.jllt.file.core.dao.IRootsFile;
import com.alnolix.jllt.file.core.dao.local.LocalComment;
import com.alnolix.jllt.file.core.dao.local.LocalContainer;
import com.alnolix.jllt.file.core.dao.local.LocalDestinationDirective;
import com.alnolix.jllt.file.core.dao.local.LocalFile;
import com.alnolix.jllt.file.core.dao.local.LocalInnerFile;
import com.alnolix.jllt.file.core.dao.local.LocalRoots;
import com.alnolix.jllt.file.core.dao.terminal.TerminalComment;
import com.alnolix.jllt.file.core.dao.terminal.TerminalContainer;
import com.alnolix.jllt.file.core.dao.terminal.TerminalFile;
import com.alnolix.jllt.file.core.dao.terminal.TerminalInnerFile;
import com.alnolix.jllt.file.core.dao.terminal.TerminalRoots;
import com.alnolix.jllt.file.core.event.DirectoryToRefreshEvent;
import com.alnolix.jllt.file.core.event.FileAddedEvent;
import com.alnolix.jllt.file.core.event.FileDeletedEvent;
import com.alnolix.jllt.file.core.event.FileOpenedEvent;
import com.alnolix.jllt.file.core.event.FileRenamedEvent;
import com.alnolix.jllt.file.core.event.IFileListener;
import com.alnolix.jllt.file.core.event.MultipleFilesOpenedEvent;
import com.alnolix.jllt.file.core.event.OpenedFileType;
import com.alnolix.jllt.file.core.filetype.FileTypeManager;
import com.alnolix.jllt.transfer.core.teminalprotocol.ftp.FTPTerminalFile;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.ListenerList;

/**
 * Opérations concernant les fichiers (et dossiers) de PC ou des terminaux PayDot.<br>
 * Operations related to PC and PayDot files (and folders).
 * 
 * @see IRootsFile
 */
public class FileProvider {
	
	/**
	 * The int code is 0 for local browsing and 1 for terminal browsing.
	 */
	public static enum FileBrowserType {
		TYPE_LOCAL(0), TYPE_TERMINAL(1);
		
		private final int type;

		FileBrowserType(int type){
			this.type = type;
		}
		
		public int getFileType() {
			return type;
		}
	}
	
	/** Logger de la classe. */
	private static Logger logger = LogManager.getLogger(FileProvider.class);
	/**
	 * Minimum gap in milliseconds between two local directory refresh notifications.
	 */
	private static final long REFRESH_DIR_DELTA = 2000l;
	/** Liste des objets abonnés aux évênement. */
	private static ListenerList listeners = new ListenerList();
	/** Le chemin du dernier fichier local créé. */
	private static String cacheLocalPathname;
	/** Le dernier fichier local créé. */
	private static LocalFile cacheLocalFile;
	/** Les fichiers terminal créés, indexés par terminal et chemin. */
	private static Map<String, TerminalFile> cacheTerminalPathname = new HashMap<String, TerminalFile>();
	/** Liste des instances de IRootsFile, une pour le PC (clé vide) et une pour chaque terminal. */
	private static Map<String, IRootsFile> rootsInstances = new HashMap<>();
	/** Temps du dernier rafraichissement d'un dossier. */
	private static long lastRefreshedDirDatetime;
	
	/** Ajout d'un écouteur. */
	public static final void addFileListener(IFileListener listener) {
		listeners.add(listener);
	}

	/** Suppression d'un écouteur. */
	public static final void removeFileListener(IFileListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Alerter les écouteurs qu'un fichier a été renommé. Logger l'évènement.
	 * 
	 * @param renamedFile le fichier renommé (le nouveau)
	 * @param oldFile le fichier ancien
	 */
	public static final void fireFileRenamed(AbstractFile renamedFile, AbstractFile oldFile) {
		fireFileRenamed(renamedFile, oldFile, true);
	}

	/**
	 * Alerter les écouteurs qu'un fichier a été renommé. Logger l'évènement si demandé.
	 * 
	 * @param oldFile l'ancien fichier renommé
	 * @param renamedFile le fichier avec le nouveau nom
	 * @param logEvent si l'évènement doit être loggé
	 */
	public static final void fireFileRenamed(AbstractFile renamedFile, AbstractFile oldFile, boolean logEvent) {
		if (logger.isDebugEnabled())
			logger.debug(new StringBuilder("FileProvider.fireFileRenamed() ").append(renamedFile.getPathname()).toString());
		
		final FileRenamedEvent event = new FileRenamedEvent(renamedFile, oldFile);
		event.setLogEventAndReveal(logEvent);
		// Each fire method only notifies listeners whose browser type matches the file. When the
		// file has a device name, the listener's device name must also match. A null device name
		// reaches every listener of that browser type.
		for (Object listenerObj : listeners.getListeners()) {
			IFileListener listener = ((IFileListener) listenerObj);
			if (listener.getBrowserType() == renamedFile.getBrowserType()) {
				String deviceName = renamedFile.getDeviceName(); 
				if (deviceName == null || deviceName.equals(listener.getDeviceName()))
					listener.fileRenamed(event);
			}
		}
	}

	/**
	 * Alerter les écouteurs qu'un fichier a été supprimé. Logger l'évènement.
	 * 
	 * @param deletedFile le fichier qui a été supprimé
	 */
	public static final void fireFileDeleted(AbstractFile deletedFile) {
		fireFileDeleted(deletedFile, true);
	}

	/**
	 * Alerter les écouteurs qu'un fichier a été supprimé. Logger si précisé.
	 * 
	 * @param deletedFile le fichier qui a été supprimé
	 * @param logEvent si l'évènement doit être loggé
	 */
	public static final void fireFileDeleted(AbstractFile deletedFile, boolean logEvent) {
		if (logger.isDebugEnabled())
			logger.debug(new StringBuilder("FileProvider.fireFileDeleted() ").append(deletedFile.getPathname()).toString());
		
		final FileDeletedEvent event = new FileDeletedEvent(deletedFile);
		event.setLogEventAndReveal(logEvent);
		for (Object listenerObj : listeners.getListeners()) {
			IFileListener listener = (IFileListener) listenerObj;
			if (listener.getBrowserType() == deletedFile.getBrowserType()) {
				String deviceName = deletedFile.getDeviceName(); 
				if (deviceName == null || deviceName.equals(listener.getDeviceName()))
					listener.fileDeleted(event);
			}
		}
	}

	/**
	 * Alerter les écouteurs qu'un fichier a été ajouté. Logger l'évènement.
	 * 
	 * @param newFile le fichier qui a été ajouté
	 * @param parentFile le dossier où le fichier a été ajouté
	 */
	public static final void fireFileAdded(AbstractFile newFile, AbstractFile parentFile) {
		fireFileAdded(newFile, parentFile, true);
	}

	/**
	 * Alerter les écouteurs qu'un fichier a été ajouté. Logger si besoin.
	 * 
	 * @param newFile le fichier qui a été ajouté
	 * @param parentFile le dossier où le fichier a été ajouté
	 * @param logEvent si l'évènement doit être loggé
	 */
	public static final void fireFileAdded(AbstractFile newFile, AbstractFile parentFile, boolean logEvent) {
		if (logger.isDebugEnabled())
			logger.debug(new StringBuilder("FileProvider.fireFileAdded() ").append(newFile.getPathname()).toString());
		
		final FileAddedEvent event = new FileAddedEvent(newFile, parentFile);
		event.setLogEventAndReveal(logEvent);
		for (Object listenerObj : listeners.getListeners()) {
			IFileListener listener = (IFileListener) listenerObj;
			if (listener.getBrowserType() == newFile.getBrowserType()) {
				String deviceName = newFile.getDeviceName(); 
				if (deviceName == null || deviceName.equals(listener.getDeviceName()))
					listener.fileAdded(event);
			}
		}
	}

	public static final void fireFileOpened(AbstractFile file, byte[] fileContent, OpenedFileType fileType, TeliumRange teliumRange) {
		if (logger.isDebugEnabled())
			logger.debug("FileProvider.fireFileOpened()");
		
		final FileOpenedEvent event = new FileOpenedEvent(file, fileContent, fileType, teliumRange);
		for (Object listenerObj : listeners.getListeners()) {
			IFileListener listener = (IFileListener) listenerObj;
			if (listener.getBrowserType() == file.getBrowserType()) {
				String deviceName = file.getDeviceName(); 
				if (deviceName == null || deviceName.equals(listener.getDeviceName()))
					listener.fileOpened(event);
			}
		}
	}

	/**
	 * Sends a MultipleFilesOpenedEvent through the same fileOpened callback as a single file.
	 */
	public static final void fireMultipleFilesOpened(AbstractFile file, byte[][] filesContent, OpenedFileType fileType, TeliumRange teliumRange) {
		if (logger.isDebugEnabled())
			logger.debug("FileProvider.fireFileOpened()");
	
		final FileOpenedEvent event = new MultipleFilesOpenedEvent(file, filesContent, fileType, teliumRange);
		for (Object listenerObj : listeners.getListeners()) {
			IFileListener listener = (IFileListener) listenerObj;
			if (listener.getBrowserType() == file.getBrowserType()) {
				String deviceName = file.getDeviceName(); 
				if (deviceName == null || deviceName.equals(listener.getDeviceName()))
					listener.fileOpened(event);
			}
		}
	}
	
	/**
	 * Alerter les écouteurs qu'il faut rafraichir le dossier indiqué.<br>Attendre un temps mini de 2s (REFRESH_DIR_DELTA) avant d'alerter les listeners lorsque
	 * deviceName est <code>null</code> (dossier local) : ceci ne concerne que le PC.
	 * 
	 * @param directoryPathname le dossier à rafraichir, peut être <code>null</code> (ne rien faire)
	 * @param deviceName le terminal concerné ou <code>null</code>
	 */
	public static void fireDirectoryToRefresh(String directoryPathname, String deviceName) {
		if (directoryPathname == null)
			return;
		
		if (logger.isDebugEnabled())
			logger.debug(new StringBuilder("FileProvider.fireDirectoryToRefresh() ").append(directoryPathname).toString());
		
		boolean doRefresh = true;
		// Only local refreshes are throttled. A call within 2000 ms of the last accepted one is
		// dropped, not delayed. Terminal refreshes always go through.
		if (deviceName == null) {
			long currentTime = System.currentTimeMillis();
			doRefresh = ((currentTime - lastRefreshedDirDatetime) > REFRESH_DIR_DELTA);
			if (doRefresh)
				lastRefreshedDirDatetime = currentTime;
		}

		if (doRefresh) {
			// The container caches are cleared before listeners reload, so the reload does not
			// reuse stale container data.
			FileTypeManager.clearLastContainersCaches();
			final DirectoryToRefreshEvent event = new DirectoryToRefreshEvent(directoryPathname);
			for (Object listenerObj : listeners.getListeners()) {
				IFileListener listener = ((IFileListener) listenerObj);
				// This filter does not check browser type, so a null device name notifies both
				// local and terminal listeners.
				if (deviceName == null || deviceName.equals(listener.getDeviceName()))
					listener.directoryToRefresh(event);
			}
		}
	}
	
	/**
	 * Récupère les éléments de base pour lancer le browse de fichiers.
	 */
	public static IRootsFile listRoots(FileBrowserType type, String deviceName) {
		IRootsFile roots = null;
		// Cached roots are returned even when the type argument differs from the one they were
		// created with.
		if (rootsInstances.containsKey(deviceName)) {
			roots = rootsInstances.get(deviceName);
		} else {
			if (type == FileBrowserType.TYPE_LOCAL) {
				roots = new LocalRoots();
				// Local roots are always keyed by "", whatever device name is passed.
				deviceName = "";
			} else if (type == FileBrowserType.TYPE_TERMINAL) {
				roots = new TerminalRoots(deviceName);
			}
			// With a null type, roots stay null and null is cached under that device name.
			rootsInstances.put(deviceName, roots);
		}
		return roots;
	}
	
	/**
	 * RAZ du modèle. On supprime le modèle en cache. La prochaine fois, il sera rechargé.
	 */
	public static void resetRoots(String deviceName) {
		if (deviceName == null)
			deviceName = "";
		rootsInstances.remove(deviceName);
	}
	/**
	 * Supprimer tous les fichiers mise en cache.
	 */
	public static void clearFileCache(String deviceName) {
		// A null or empty device name means the PC.
		if(deviceName == null || deviceName.isEmpty()) {
			clearLocalCache();
		}
		else {
			clearTerminalCache(deviceName);
		}
	}
	public static void clearLocalCache() {
		cacheLocalPathname = null;
		cacheLocalFile = null;
		resetRoots(null);
		FileTypeManager.clearLastContainersCaches();
	}
	public static void clearTerminalCache(String deviceName) {
		// This clears the cached files of every terminal, not only deviceName, because the keys
		// combine all devices.
		cacheTerminalPathname.clear();
		resetRoots(deviceName);
	}

	/**
	 * Créer un File local (<code>LocalFile</code> ou <code>LocalContainer</code>) avec son chemin d'accès (un cache est utilisé).
	 * 
	 * @param pathname le chemin du File local
	 * @return le File local créé (on peut reconnaitre le type exact de File avec son extension)
	 */
	public static LocalFile createLocalFile(String pathname) {
		LocalFile createdFile = null;
		// Only one local file is cached: the last one created. A repeated pathname returns the
		// same instance.
		if (pathname.equals(cacheLocalPathname))
			createdFile = cacheLocalFile;
		else {
			final File file = new File(pathname);
			try {
				// The canonical path is preferred so that different spellings of one file share
				// the cache entry. If canonicalization fails, the path is used as given.
				createdFile = createLocalFile(file.getCanonicalFile());
			} catch (IOException e) {
				createdFile = createLocalFile(file);
			}
		}

		return createdFile;
	}

	/**
	 * Créer un File local (<code>LocalFile</code> ou <code>LocalContainer</code>) à partir d'un File existant (un cache est utilisé).
	 * 
	 * @param file le chemin du File local
	 * @return le File local créé (on peut reconnaitre le type exact de File avec son extension)
	 */
	public static LocalFile createLocalFile(File file) {
		LocalFile createdFile = null;
		if (file.getPath().equals(cacheLocalPathname))
			createdFile = cacheLocalFile;
		else {
			// Only an existing regular file whose extension is a container type becomes a
			// LocalContainer. Directories and missing paths become a LocalFile.
			if (file.isFile() && FileTypeManager.isContainer(LocalFileUtils.INSTANCE.getExtension(file.getName())))
				createdFile = new LocalContainer(file);
			else
				createdFile = new LocalFile(file);

			// The cache key is the pathname of the created file, not the string passed in.
			cacheLocalPathname = createdFile.getPathname();
			cacheLocalFile = createdFile;
		}

		return createdFile;
	}

	/**
	 * Créer un File terminal (<code>TerminalFile</code> ou <code>TerminalContainer</code>) avec son chemin d'accès (un cache est utilisé).
	 * 
	 * @param pathname le chemin du File dans le terminal
	 * @return le File terminal créé (on peut reconnaitre le type exact de File avec son extension), <code>null</code> si le fichier n'a pas été trouvé
	 * @see #createTerminalFile(String, String, boolean)
	 */
	public static TerminalFile createTerminalFile(String pathname, String deviceName) {
		return createTerminalFile(pathname, deviceName, false);
	}

	public static TerminalFile createTerminalFile(String pathname, String deviceName, boolean isLazy) {
		TerminalFile createdFile = null;
		StringBuilder devicePathname = new StringBuilder();
		// The cache key is the device name directly followed by the pathname, with no separator,
		// e.g. "DEV1" + "/HOST/A" gives "DEV1/HOST/A".
		devicePathname.append(deviceName).append(pathname);
		if (cacheTerminalPathname.containsKey(devicePathname.toString())) {
			createdFile = cacheTerminalPathname.get(devicePathname.toString());
		} else if (!isLazy) {
			// Legacy Telium terminals build an FTP file without asking the terminal whether it
			// exists. Other terminals look it up through the protocol handler.
			if (TerminalManager.getInstance(deviceName).isTeliumLegacy()) {
				FTPTerminalFile internalFile = new FTPTerminalFile(pathname, deviceName);
				if (FileTypeManager.isContainer(TerminalFileUtils.INSTANCE.getExtension(pathname)))
					createdFile = new TerminalContainer(internalFile, deviceName);
				else
					createdFile = new TerminalFile(internalFile, deviceName);
			} else {
				IInternalFile internalFile = TerminalManager.getInstance(deviceName).getProtocolHandler().getInternalFileByPathname(pathname);
				if (internalFile == null) {
					StringBuilder errorMessage = new StringBuilder();
					errorMessage.append("The file \"").append(pathname).append("\" was not found");
					logger.error(errorMessage.toString());
				    // A missing file returns null and nothing is cached, so the next call asks the
				    // terminal again.
				    return null;
				}

				if (FileTypeManager.isContainer(TerminalFileUtils.INSTANCE.getExtension(pathname))) {					
					createdFile = new TerminalContainer(internalFile, deviceName);
				} else {
					createdFile = new TerminalFile(internalFile, deviceName);
				}
			}
			cacheTerminalPathname.put(devicePathname.toString(), createdFile);
		} else {
			// The lazy path builds a placeholder that is never cached and never queries the
			// terminal. The non-legacy placeholder knows only its pathname, returns null for type,
			// name, date and size, and reports itself readable and writable.
			logger.debug("~~LAZY USED");
			if (TerminalManager.getInstance(deviceName).isTeliumLegacy()) {
				createdFile = new TerminalFile(new FTPTerminalFile((FTPListEntry)null, pathname), deviceName);
			} else {
				createdFile = new TerminalFile(new IInternalFile() {

					@Override
					public AbstractFile.FileType getType() {
						return null;
					}
					
					@Override
					public String getPathname() {
						return pathname;
					}
					
					@Override
					public String getName() {
						return null;
					}
					
					@Override
					public Date getModifiedDate() {
						return null;
					}
					
					@Override
					public Long getFileSize() {
						return null;
					}
					
					@Override
					public boolean isReadable() {
						return true;
					}
					
					@Override
					public boolean isWritable() {
						return true;
					}
				}, deviceName);
			}
		}

		return createdFile;
	}
	
	/**
	 * Récupérer le dossier parent de celui indiqué.<br>Si celui-ci n'a pas encore été créé, il est rapidement prit en cache.
	 * 
	 * @param file dont on veut le dossier parent
	 * @return un File qui représente le dossier parent du dossier indiqué, <code>null</code> si le parent est <code>null</code>
	 * @throws org.eclipse.core.runtime.AssertionFailedException si le dossier indiqué est <code>null</code>
	 */
	public static AbstractFile getParentFile(AbstractFile file) {
		// A null file fails the assertion instead of returning null.
		Assert.isNotNull(file, "A file is required");
		
		String parentPathname = file.getParent();
		if (parentPathname == null)
			return null;
		
		// The separator is appended so the parent path matches how directories are created and
		// cached.
		parentPathname = file.getUtils().appendDirSeparatorIfNeeded(parentPathname);
		return createFile(parentPathname, file.getBrowserType(), file.getDeviceName());
	}
	
	/**
	 * Créer le GUI File voulu.
	 * 
	 * @param pathname le chemin d'accès du file (au PC pour un browser local sinon au terminal), si <code>null</code> le File retourné sera <code>null</code>
	 * @param type le mode de browse des file
	 * @param deviceName le nom du terminal si le browser est de type terminal ou <code>null</code>
	 * @return un GUI File du type de file (Container, directory, file) dans le type de browser indiqué
	 */
	public static AbstractFile createFile(String pathname, FileBrowserType type, String deviceName) {
		if (pathname == null)
			return null;
		
		AbstractFile createdFile = null;
		if (type == FileBrowserType.TYPE_LOCAL) {
			createdFile = createLocalFile(pathname);
		} else if (type == FileBrowserType.TYPE_TERMINAL) {
			createdFile = createTerminalFile(pathname, deviceName);
		}

		return createdFile;
	}
	
	/**
	 * A null or empty pathname produces a comment entry (a destination directive for a local "-e"
	 * comment) instead of an inner file. containerFile
	 * must match the browser type, or the cast throws ClassCastException. A null type returns
	 * null.
	 */
	public static AbstractFile createInnerFile(String pathname, String comment, AbstractFile containerFile, FileBrowserType type, String deviceName) {
		AbstractFile createdFile = null;
		if (type == FileBrowserType.TYPE_LOCAL) {
			if (pathname != null && !pathname.isEmpty()) {
				File file = new File(pathname);
				createdFile = new LocalInnerFile(file, comment, (LocalFile) containerFile);
			} else if (LocalFileUtils.getNewDestinationPathFromComment(comment) != null) {
				createdFile = new LocalDestinationDirective(comment, (LocalFile) containerFile);
			} else {
				createdFile = new LocalComment(comment, (LocalFile) containerFile);
			}
		} else if (type == FileBrowserType.TYPE_TERMINAL) {
			if (pathname != null && !pathname.isEmpty()) {
				IInternalFile internalFile;
				// Unlike createTerminalFile, an internal file not found on a non-legacy terminal
				// is passed on as null.
				if (TerminalManager.getInstance(deviceName).isTeliumLegacy()) {
					internalFile = new FTPTerminalFile(pathname, deviceName);
				} else {
					internalFile = TerminalManager.getInstance(deviceName).getProtocolHandler().getInternalFileByPathname(pathname);
				}
				createdFile = new TerminalInnerFile(internalFile, comment, (TerminalFile) containerFile, deviceName);
			} else {
				createdFile = new TerminalComment(comment, (TerminalFile) containerFile, deviceName);
			}
		}
		
		return createdFile;
		
	}
	
	/**
	 * Any type other than TYPE_LOCAL, including null, gets the terminal utilities.
	 */
	public static IFileUtils getFileUtils(FileBrowserType type) {
		IFileUtils fileUtils;
		if (type == FileBrowserType.TYPE_LOCAL) {
			fileUtils = LocalFileUtils.INSTANCE;
		} else {
			fileUtils = TerminalFileUtils.INSTANCE;
		}
		return fileUtils;
	}
}
