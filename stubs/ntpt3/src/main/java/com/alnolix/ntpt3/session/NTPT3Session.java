/*
 * Stand-in for the maker's NTPT3 session library (com.alnolix.ntpt3), which can't be had: only the
 * types and members the project calls, working on a local folder that acts as the terminal's file system.
 */
package com.alnolix.ntpt3.session;

import com.alnolix.ntpt3.exception.ErrorType;
import com.alnolix.ntpt3.exception.InterruptionType;
import com.alnolix.ntpt3.exception.NTPT3Exception;
import com.alnolix.ntpt3.exception.NTPT3TerminalUnavailableException;
import com.alnolix.ntpt3.identification.IdentificationResult;
import com.alnolix.ntpt3.identification.NTPT3Client;
import com.alnolix.ntpt3.identification.NTPT3SessionInformation;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.stream.Stream;

/**
 * A session with a stand-in terminal: the terminal's file system is a local folder, and the link
 * (the socket the terminal opened) carries one-byte echoes that the terminal sends back. Every
 * command first checks the link with an echo, each transfer segment too, and the automatic
 * keep-alive sends one every echo delay of the identified client; a terminal that stops echoing is
 * unavailable. Without a socket there is no link to check.
 * <p>
 * Keys of the terminal's properties file read here: <code>acceptedClients</code> (comma-separated
 * client names the terminal accepts at identification; absent: any), <code>memory.FLASH.total</code>
 * (bytes; the free FLASH is that total less the size of the files in the folder),
 * <code>memory.RAM.total</code> and <code>memory.RAM.used</code> (bytes).
 * <p>
 * Directories are written "/", "/config/". Transfers run one after the other on a worker thread
 * that reports to the listener. Writing a file, deleting a package and committing need a started
 * job; deleted packages leave /config/PACKAGES.CSV (and /package/) when the job is committed.
 */
public class NTPT3Session {

	private static final int ECHO = 0x55;

	private static final String PACKAGES_CSV = "config/PACKAGES.CSV"; //$NON-NLS-1$

	/** Column of the package file name in PACKAGES.CSV. */
	private static final int PACKAGE_FILENAME_COLUMN = 8;

	private final Socket socket;
	private final Properties settings;
	private final Path root;
	private final NTPT3Logger logger;

	/** Taken for each echo, so that commands, transfers and keep-alive don't mix their bytes. */
	private final Object link = new Object();

	private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
		final Thread thread = new Thread(r, "NTPT3 transfer"); //$NON-NLS-1$
		thread.setDaemon(true);
		return thread;
	});

	private final List<KeepAliveListener> keepAliveListeners = new CopyOnWriteArrayList<>();
	private Thread keepAlive;
	private volatile boolean keepAliveSuspended;
	private volatile boolean closed;

	private volatile int segmentSize = 8192;
	private volatile int responseTimeout = 10000;

	private String currentDirectory = "/"; //$NON-NLS-1$
	private String currentJobId;
	private final Set<String> packagesToDelete = new LinkedHashSet<>();

	NTPT3Session(Socket socket, Properties settings, Path root, NTPT3Logger logger) {
		this.socket = socket;
		this.settings = settings;
		this.root = root;
		this.logger = logger;
	}

	/**
	 * Identifies the client to the terminal, and starts the automatic keep-alive.
	 */
	public NTPT3SessionInformation identify(NTPT3Client client) throws NTPT3Exception {
		checkLink();
		final String accepted = settings.getProperty("acceptedClients"); //$NON-NLS-1$
		final boolean isAccepted = accepted == null || Arrays.asList(accepted.split(",")).contains(client.getName()); //$NON-NLS-1$
		log("identify " + client + ": " + isAccepted); //$NON-NLS-1$ //$NON-NLS-2$
		if (isAccepted && socket != null && keepAlive == null) {
			startKeepAlive(client.getEchoDelay());
		}
		return new NTPT3SessionInformation(isAccepted ? IdentificationResult.ACCEPTED : IdentificationResult.REFUSED, settings);
	}

	public synchronized StartJobCommandResult startJob(String name, String launchParameter) throws NTPT3Exception {
		checkLink();
		if (currentJobId != null) {
			return new StartJobCommandResult(ExecutionStatus.FAILURE, "Job " + currentJobId + " already started", null); //$NON-NLS-1$ //$NON-NLS-2$
		}
		currentJobId = name;
		return new StartJobCommandResult(ExecutionStatus.SUCCESS, null, new StartJobInfo(name));
	}

	public synchronized boolean isJobStarted() {
		return currentJobId != null;
	}

	public synchronized String getCurrentJobId() {
		return currentJobId;
	}

	/**
	 * Ends the job, uninstalling the packages deleted during it.
	 */
	public synchronized CommandResult commitJob() throws NTPT3Exception {
		checkLink();
		if (currentJobId == null) {
			return noJob();
		}
		try {
			if (!packagesToDelete.isEmpty()) {
				final StringBuilder kept = new StringBuilder();
				for (final String line : readPackages()) {
					if (!packagesToDelete.contains(packageFilename(line))) {
						kept.append(line).append("\r\n"); //$NON-NLS-1$
					}
				}
				Files.write(root.resolve(PACKAGES_CSV), kept.toString().getBytes(StandardCharsets.ISO_8859_1));
				for (final String filename : packagesToDelete) {
					Files.deleteIfExists(root.resolve("package").resolve(filename)); //$NON-NLS-1$
				}
			}
		} catch (final IOException e) {
			return new CommandResult(ExecutionStatus.FAILURE, e.toString());
		}
		log("commit " + currentJobId + ", uninstalled " + packagesToDelete); //$NON-NLS-1$ //$NON-NLS-2$
		packagesToDelete.clear();
		currentJobId = null;
		return new CommandResult(ExecutionStatus.SUCCESS, null);
	}

	public synchronized CommandResult cancelJob(String jobId) throws NTPT3Exception {
		checkLink();
		if (currentJobId == null || !currentJobId.equals(jobId)) {
			return noJob();
		}
		packagesToDelete.clear();
		currentJobId = null;
		return new CommandResult(ExecutionStatus.SUCCESS, null);
	}

	public JobListCommandResult listJobs() throws NTPT3Exception {
		checkLink();
		return new JobListCommandResult(ExecutionStatus.SUCCESS, null);
	}

	public CommandResult suspendJob() throws NTPT3Exception {
		return updateJobProgress(0);
	}

	public CommandResult delayJob() throws NTPT3Exception {
		return updateJobProgress(0);
	}

	public synchronized CommandResult updateJobProgress(int percentProgress) throws NTPT3Exception {
		checkLink();
		return currentJobId == null ? noJob() : new CommandResult(ExecutionStatus.SUCCESS, null);
	}

	/**
	 * @param path
	 *            absolute ("/config/") or relative to the current directory
	 */
	public synchronized CommandResult changeDirectory(String path) throws NTPT3Exception {
		checkLink();
		final Path directory = resolve(path);
		if (directory == null || !Files.isDirectory(directory)) {
			return notFound(path);
		}
		final String relative = root.relativize(directory).toString().replace('\\', '/');
		currentDirectory = relative.isEmpty() ? "/" : "/" + relative + "/"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		return new CommandResult(ExecutionStatus.SUCCESS, null);
	}

	public synchronized String getCurrentDirectory() throws NTPT3Exception {
		checkLink();
		return currentDirectory;
	}

	public synchronized ListCommandResult list(boolean includeFiles, boolean includeDirs) throws NTPT3Exception {
		checkLink();
		final List<TerminalFile> files = new ArrayList<>();
		try (DirectoryStream<Path> entries = Files.newDirectoryStream(resolve(currentDirectory))) {
			for (final Path entry : entries) {
				final boolean isFile = Files.isRegularFile(entry);
				if (isFile ? includeFiles : includeDirs) {
					final Calendar date = Calendar.getInstance();
					date.setTimeInMillis(Files.getLastModifiedTime(entry).toMillis());
					files.add(new TerminalFile(entry.getFileName().toString(), isFile, isFile ? (int) Files.size(entry) : 0, Files.isReadable(entry),
							Files.isWritable(entry), Files.isExecutable(entry), date));
				}
			}
		} catch (final IOException e) {
			return new ListCommandResult(ExecutionStatus.FAILURE, e.toString(), files);
		}
		return new ListCommandResult(ExecutionStatus.SUCCESS, null, files);
	}

	public synchronized CommandResult deleteFile(String path) throws NTPT3Exception {
		checkLink();
		final Path file = resolve(path);
		return file != null && Files.isRegularFile(file) ? apply(() -> Files.delete(file)) : notFound(path);
	}

	/**
	 * Removes an empty directory.
	 */
	public synchronized CommandResult removeDirectory(String path) throws NTPT3Exception {
		checkLink();
		final Path directory = resolve(path);
		return directory != null && Files.isDirectory(directory) && !directory.equals(root) ? apply(() -> Files.delete(directory)) : notFound(path);
	}

	public synchronized CommandResult makeDirectory(String path) throws NTPT3Exception {
		checkLink();
		final Path directory = resolve(path);
		return directory == null ? notFound(path) : apply(() -> Files.createDirectory(directory));
	}

	/**
	 * Marks an installed package for uninstallation when the job is committed.
	 *
	 * @param filename
	 *            the package file name, as listed in PACKAGES.CSV
	 */
	public synchronized CommandResult deletePackage(String filename, boolean evenIfBusy) throws NTPT3Exception {
		checkLink();
		if (currentJobId == null) {
			return noJob();
		}
		try {
			for (final String line : readPackages()) {
				if (filename.equals(packageFilename(line))) {
					packagesToDelete.add(filename);
					return new CommandResult(ExecutionStatus.SUCCESS, null);
				}
			}
		} catch (final IOException e) {
			return new CommandResult(ExecutionStatus.FAILURE, e.toString());
		}
		return notFound(filename);
	}

	/**
	 * Reads a file in the background: returns at once, then the listener is told of the start, the
	 * progress and the completion (with the content) from the worker thread.
	 */
	public FileTransferSupervision getFile(String path, FileCompressionType compressionType, TransferProgressListener listener) throws NTPT3Exception {
		final Path file = resolveNow(path);
		final GetFileCommandResult result = new GetFileCommandResult();
		return submit(result, listener, () -> read(file, path, result, listener));
	}

	public FileTransferSupervision getFile(String path, FileCompressionType compressionType, int hashResultCode, int fileSize, TransferProgressListener listener)
			throws NTPT3Exception {
		return getFile(path, compressionType, listener);
	}

	public GetFileCommandResult getFile(String path, FileCompressionType compressionType) throws NTPT3Exception {
		final GetFileCommandResult result = new GetFileCommandResult();
		read(resolveNow(path), path, result, null);
		return result;
	}

	public GetFileCommandResult getFile(String path, FileCompressionType compressionType, int hashResultCode, int fileSize) throws NTPT3Exception {
		return getFile(path, compressionType);
	}

	/**
	 * Writes a file in the background, like {@link #getFile(String, FileCompressionType, TransferProgressListener)}.
	 * Nothing is written unless the whole content went through.
	 *
	 * @param fileDate
	 *            the modification date given to the file
	 */
	public FileTransferSupervision putFile(String path, byte[] content, Calendar fileDate, FileCompressionType compressionType, boolean replaceFileIfPossible,
			TransferProgressListener listener) throws NTPT3Exception {
		final Path file = resolveNow(path);
		final boolean inJob = isJobStarted();
		final PutFileCommandResult result = new PutFileCommandResult();
		return submit(result, listener, () -> write(file, path, content, fileDate, inJob, result, listener));
	}

	public PutFileCommandResult putFile(String path, byte[] content, Calendar fileDate, FileCompressionType compressionType, boolean replaceFileIfPossible)
			throws NTPT3Exception {
		final PutFileCommandResult result = new PutFileCommandResult();
		write(resolveNow(path), path, content, fileDate, isJobStarted(), result, null);
		return result;
	}

	/**
	 * @param memory
	 *            "\FLASH" or "\RAM"
	 */
	public TIMemoryLevelCommandResult getMemoryLevel(String memory) throws NTPT3Exception {
		checkLink();
		final String name = memory.replace("\\", ""); //$NON-NLS-1$ //$NON-NLS-2$
		final long total = Long.parseLong(settings.getProperty("memory." + name + ".total", "-1")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		if (total < 0) {
			return new TIMemoryLevelCommandResult(ExecutionStatus.INFORMATION_NOT_AVAILABLE, "Unknown memory " + memory, 0, 0); //$NON-NLS-1$
		}
		long used = Long.parseLong(settings.getProperty("memory." + name + ".used", "0")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		if ("FLASH".equals(name)) { //$NON-NLS-1$
			try (Stream<Path> files = Files.walk(root)) {
				used = files.filter(Files::isRegularFile).mapToLong(file -> file.toFile().length()).sum();
			} catch (final IOException e) {
				throw new NTPT3Exception("Unable to measure the memory", e); //$NON-NLS-1$
			}
		}
		return new TIMemoryLevelCommandResult(ExecutionStatus.SUCCESS, null, Math.max(0, total - used), total);
	}

	/**
	 * @return for DATE_TIME_INFO, the terminal's clock as yyyy-MM-dd'T'HH:mm:ss and the zone offset
	 */
	public TerminalInformationCommandResult getTerminalInformation(TerminalInformationType type, String parameter) throws NTPT3Exception {
		checkLink();
		return new TerminalInformationCommandResult(ExecutionStatus.SUCCESS, null, new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX").format(new Date())); //$NON-NLS-1$
	}

	/**
	 * @return no external memory (the stand-in terminal has none)
	 */
	public TIStringListCommandResult getExternalMemoryDevices() throws NTPT3Exception {
		checkLink();
		return new TIStringListCommandResult(ExecutionStatus.SUCCESS, null);
	}

	public CommandResult mountDisk(String target) throws NTPT3Exception {
		checkLink();
		return notFound(target);
	}

	public CommandResult displayMessage(String index) throws NTPT3Exception {
		return message("display " + index); //$NON-NLS-1$
	}

	public CommandResult printMessage(String index) throws NTPT3Exception {
		return message("print " + index); //$NON-NLS-1$
	}

	public CommandResult sendInformationMessage(InterruptionType interruptionType, ErrorType errorType, String message) throws NTPT3Exception {
		return message(interruptionType + " " + errorType + " " + message); //$NON-NLS-1$ //$NON-NLS-2$
	}

	public CommandResult sendEcho(int delayMS) throws NTPT3Exception {
		checkLink();
		return new CommandResult(ExecutionStatus.SUCCESS, null);
	}

	public void addKeepAliveListener(KeepAliveListener listener) {
		keepAliveListeners.add(listener);
	}

	public void removeKeepAliveListener(KeepAliveListener listener) {
		keepAliveListeners.remove(listener);
	}

	public void suspendAutomaticKeepalive() {
		keepAliveSuspended = true;
	}

	public void resumeAutomaticKeepalive() {
		keepAliveSuspended = false;
	}

	public void setFileTransferSegmentSize(int fileTransferSegmentSize) {
		segmentSize = fileTransferSegmentSize;
	}

	/**
	 * @param responseTimeout
	 *            milliseconds the terminal has to answer an echo
	 */
	public void setResponseTimeout(int responseTimeout) {
		this.responseTimeout = responseTimeout;
	}

	/**
	 * Ends the session; may be called again.
	 *
	 * @param keepConnection
	 *            false closes the link too
	 */
	public CommandResult close(boolean keepConnection) throws NTPT3Exception {
		closed = true;
		worker.shutdown();
		if (keepAlive != null) {
			keepAlive.interrupt();
		}
		if (!keepConnection && socket != null) {
			try {
				socket.close();
			} catch (final IOException e) {
				log(e.toString());
			}
		}
		return new CommandResult(ExecutionStatus.SUCCESS, null);
	}

	@Override
	public String toString() {
		return "NTPT3Session on " + root; //$NON-NLS-1$
	}

	/** A file operation that may fail. */
	private interface FileOperation {
		void run() throws IOException;
	}

	private CommandResult apply(FileOperation operation) {
		try {
			operation.run();
			return new CommandResult(ExecutionStatus.SUCCESS, null);
		} catch (final IOException e) {
			return new CommandResult(ExecutionStatus.FAILURE, e.toString());
		}
	}

	private static CommandResult notFound(String path) {
		return new CommandResult(ExecutionStatus.FAILURE, "Not found: " + path); //$NON-NLS-1$
	}

	private static CommandResult noJob() {
		return new CommandResult(ExecutionStatus.FAILURE, "No job started"); //$NON-NLS-1$
	}

	private CommandResult message(String message) throws NTPT3Exception {
		checkLink();
		log(message);
		return new CommandResult(ExecutionStatus.SUCCESS, null);
	}

	private void log(String message) {
		if (logger != null && logger.isLoggableFine()) {
			logger.fine(message);
		}
	}

	/**
	 * @return the path in the folder, or null when it would leave the folder
	 */
	private Path resolve(String path) {
		final Path resolved = root.resolve((path.startsWith("/") ? path : currentDirectory + path).substring(1)).normalize(); //$NON-NLS-1$
		return resolved.startsWith(root) ? resolved : null;
	}

	/** Checks the link and resolves a path against the current directory of this moment. */
	private synchronized Path resolveNow(String path) throws NTPT3Exception {
		checkLink();
		return resolve(path);
	}

	private List<String> readPackages() throws IOException {
		return Arrays.asList(new String(Files.readAllBytes(root.resolve(PACKAGES_CSV)), StandardCharsets.ISO_8859_1).split("\r\n")); //$NON-NLS-1$
	}

	private static String packageFilename(String line) {
		final String[] columns = line.split(";"); //$NON-NLS-1$
		return columns.length > PACKAGE_FILENAME_COLUMN ? columns[PACKAGE_FILENAME_COLUMN] : null;
	}

	/**
	 * Sends one byte and waits for the terminal to send it back.
	 *
	 * @return whether the terminal answered (always true without a link)
	 */
	private boolean echo() {
		if (socket == null) {
			return !closed;
		}
		synchronized (link) {
			try {
				socket.setSoTimeout(responseTimeout);
				final OutputStream out = socket.getOutputStream();
				out.write(ECHO);
				out.flush();
				return socket.getInputStream().read() == ECHO;
			} catch (final IOException e) {
				return false;
			}
		}
	}

	private void checkLink() throws NTPT3TerminalUnavailableException {
		if (!echo()) {
			throw new NTPT3TerminalUnavailableException("The terminal is unavailable"); //$NON-NLS-1$
		}
	}

	private void startKeepAlive(int echoDelay) {
		keepAlive = new Thread(() -> {
			try {
				while (!closed) {
					Thread.sleep(echoDelay);
					if (!keepAliveSuspended) {
						final boolean alive = echo();
						if (closed) {
							return;
						}
						for (final KeepAliveListener listener : keepAliveListeners) {
							if (alive) {
								listener.onKeepAliveSuccessful();
							} else {
								listener.onKeepAliveFail("The terminal did not answer the keep-alive echo"); //$NON-NLS-1$
							}
						}
						if (!alive) {
							return;
						}
					}
				}
			} catch (final InterruptedException e) {
				// closed
			}
		}, "NTPT3 keep-alive"); //$NON-NLS-1$
		keepAlive.setDaemon(true);
		keepAlive.start();
	}

	private FileTransferSupervision submit(CommandResult result, TransferProgressListener listener, Runnable transfer) throws NTPT3Exception {
		try {
			worker.execute(() -> {
				try {
					transfer.run();
					listener.notifyCompletion(result);
				} catch (final RuntimeException e) {
					if (logger != null) {
						logger.severe("Transfer listener failed", e); //$NON-NLS-1$
					}
				}
			});
		} catch (final RejectedExecutionException e) {
			throw new NTPT3TerminalUnavailableException("The session is closed"); //$NON-NLS-1$
		}
		return new FileTransferSupervision(result);
	}

	/**
	 * Moves <code>length</code> bytes over the link, one echo per segment.
	 *
	 * @return false when the terminal stopped answering
	 */
	private boolean transfer(int length, TransferProgressListener listener) {
		if (listener != null) {
			listener.notifyStart();
		}
		int done = 0;
		do {
			if (!echo()) {
				return false;
			}
			done = Math.min(length, done + segmentSize);
			if (listener != null) {
				listener.notifyProgess(length == 0 ? 100 : (int) (100L * done / length));
			}
		} while (done < length);
		return true;
	}

	private void read(Path file, String path, GetFileCommandResult result, TransferProgressListener listener) {
		if (file == null || !Files.isRegularFile(file)) {
			result.complete(ExecutionStatus.FAILURE, "Not found: " + path); //$NON-NLS-1$
			return;
		}
		try {
			final byte[] content = Files.readAllBytes(file);
			if (!transfer(content.length, listener)) {
				result.complete(ExecutionStatus.FAILURE, "The terminal stopped answering during the transfer"); //$NON-NLS-1$
				return;
			}
			result.setFileContent(content);
			result.complete(ExecutionStatus.SUCCESS, null);
		} catch (final IOException e) {
			result.complete(ExecutionStatus.FAILURE, e.toString());
		}
	}

	private void write(Path file, String path, byte[] content, Calendar fileDate, boolean inJob, PutFileCommandResult result, TransferProgressListener listener) {
		if (!inJob) {
			result.complete(ExecutionStatus.FAILURE, "No job started"); //$NON-NLS-1$
		} else if (file == null) {
			result.complete(ExecutionStatus.FAILURE, "Not found: " + path); //$NON-NLS-1$
		} else if (!transfer(content.length, listener)) {
			result.complete(ExecutionStatus.FAILURE, "The terminal stopped answering during the transfer"); //$NON-NLS-1$
		} else {
			try {
				Files.write(file, content);
				if (fileDate != null) {
					Files.setLastModifiedTime(file, FileTime.fromMillis(fileDate.getTimeInMillis()));
				}
				result.complete(ExecutionStatus.SUCCESS, null);
			} catch (final IOException e) {
				result.complete(ExecutionStatus.FAILURE, e.toString());
			}
		}
	}
}
