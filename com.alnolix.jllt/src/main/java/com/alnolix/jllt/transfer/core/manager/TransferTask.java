package com.alnolix.jllt.transfer.core.manager;

import com.alnolix.jllt.core.Messages;
import com.alnolix.jllt.file.core.dao.AbstractFile;
import com.alnolix.ntpt3.session.CommandResult;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.ResourceBundle;
import java.util.Set;

/**
 * This class describes a Transfer task between local and terminal
 * 
 * 
 */
public class TransferTask implements ITransferTaskInformation {

	/**
	 * This enum describes the direction of the transfer
	 * 
	 */
	public enum TransferDirection {
		/**
		 * The numeric codes are fixed per constant and are separate from ordinal(). Reordering the
		 * constants does not change them.
		 */
		LOCAL_TO_TERMINAL(1),
		TERMINAL_TO_LOCAL(2);

		private static final String BUNDLE_PREFIX_TRANSFER_DIRECTION = "TransferDirection_"; //$NON-NLS-1$
		private final int direction;

		/**
		 * Private constructor
		 * 
		 * @param direction The numeric value of the direction
		 */
		private TransferDirection(final int direction) {
			this.direction = direction;
		}

		/**
		 * Get the numeric value of the direction
		 * 
		 * @return The numeric value of the direction
		 */
		public int getDirection() {
			return direction;
		}

		/**
		 * Tells if a {@link TransferTask} is a download
		 * 
		 * @return True if a {@link TransferTask} is a download
		 */
		public boolean isDownload() {
			boolean result = false;

			// Download means local to terminal, seen from the terminal side. Upload is the
			// opposite direction.
			if (this == LOCAL_TO_TERMINAL) {
				result = true;
			}

			return result;
		}

		/**
		 * Tells if a {@link TransferTask} is an upload
		 * 
		 * @return True if a {@link TransferTask} is an upload
		 */
		public boolean isUpload() {
			boolean result = false;

			if (this == TERMINAL_TO_LOCAL) {
				result = true;
			}

			return result;
		}

		@Override
		public String toString() {
			StringBuilder bundleKey = new StringBuilder(BUNDLE_PREFIX_TRANSFER_DIRECTION).append(name());
			// ResourceBundle.getString throws MissingResourceException for an unknown key rather
			// than returning null, so a missing key fails here before name() is reached.
			String typeString = bundle.getString(bundleKey.toString());
			if (typeString != null) {
				return typeString;
			}
			return name();
		}
	}

	/**
	 * This enum describes the progression status of the Transfer
	 * 
	 */
	public enum TransferState {
		PENDING(1),
		PROCESSING(2),
		DONE(3),
		CANCELED(4),
		ERROR(5);

		private static final String BUNDLE_PREFIX_TRANSFER_STATE = "TransferState_"; //$NON-NLS-1$
		private final int state;

		/**
		 * Private constructor
		 * 
		 * @param state The numeric value of the transfer state
		 */
		private TransferState(final int state) {
			this.state = state;
		}

		/**
		 * Get the numeric value of the transfer state
		 * 
		 * @return The numeric value of the transfer state
		 */
		public int getState() {
			return state;
		}

		@Override
		public String toString() {
			StringBuilder bundleKey = new StringBuilder(BUNDLE_PREFIX_TRANSFER_STATE).append(name());
			// Same lookup as in TransferDirection: a missing "TransferState_" key throws instead
			// of falling back to name().
			String typeString = bundle.getString(bundleKey.toString());
			if (typeString != null) {
				return typeString;
			}
			return name();
		}
	}

	/**
	 * This is shared by both enums' toString. The bundle is loaded once, when the class
	 * initialises.
	 */
	private static final ResourceBundle bundle = ResourceBundle.getBundle(Messages.BUNDLE_NAME);

	// size and progression attributes
	private long totalSize = 0;
	/**
	 * This is 100 / totalSize. For a 400-byte file it is 0.25, so 200 bytes transferred gives 50.
	 */
	private float ratioProgression = 0; // percentage of completion for 1 byte
	private long transferedSize = 0;

	// transfer task attributes
	private TransferDirection direction;
	private TransferState state = TransferState.PENDING;
	private AbstractFile localFile;
	private AbstractFile terminalFile;
	private String destFilename;
	/**
	 * setDone on a retry is passed to this task, so the first task also ends as DONE.
	 */
	private TransferTask originTransferTask = null; // origin TransferTask (when Done is set on this TransferTask, it is also set on the originTransferTask)
	/**
	 * The count is origin + 1 for each retry. A first attempt is 0, its retry is 1, and a retry of
	 * that retry is 2.
	 */
	private int retryCount = 0; // number of retries. Used by this task and all retries of this task
	private String temporaryDestFilename;
	private CommandResult commandResult;
	private OutputStream uploadStream;
	private Deque<Byte> uploadedBytes;
	private Byte progression = 0;
	private String deviceName;
	private String deviceLabel;
	private String errorMessage;
	private boolean needRefresh;

	/**
	 * Default constructor
	 * 
	 * @param direction The direction of the {@link TransferTask}
	 * @param localFile The local file for the {@link TransferTask}
	 * @param terminalFile The terminal file for the {@link TransferTask}
	 * @param destFilename The destination filename for the {@link TransferTask}
	 */
	public TransferTask(final TransferDirection direction, final AbstractFile localFile,
			final AbstractFile terminalFile, final String destFilename) {
		this.direction = direction;
		this.localFile = localFile;
		this.terminalFile = terminalFile;
		this.destFilename = destFilename;

		// terminalFile must not be null, even for downloads, because the device name always comes
		// from it.
		setDeviceName(terminalFile.getDeviceName());
		// The size comes from the source side: the local file for a download and the terminal file
		// for an upload.
		setTotalSize(getSourceFile().getSize());
	}

	/**
	 * Protected constructor for UploadTaskToByteArray subclass -> Upload virtual TO A BYTE ARRAY
	 * 
	 * @param terminalFile The {@link AbstractFile} related to the upload
	 */
	protected TransferTask(final AbstractFile terminalFile) {
		// This constructor leaves localFile and destFilename null. Methods that read localFile,
		// such as getLocalPathname, must not be used on these tasks.
		direction = TransferDirection.TERMINAL_TO_LOCAL;
		this.terminalFile = terminalFile;
		setDeviceName(terminalFile.getDeviceName());
		setTotalSize(terminalFile.getSize());
	}

	/**
	 * Build a TransferTask from an existing TransferTask (used for implementing "retry")
	 * 
	 * @param transferTask The {@link TransferTask} to rebuild
	 */
	public TransferTask(final TransferTask transferTask) {
		// The retry copy does not set totalSize, device name or label, so ratioProgression stays 0
		// and progression stays 0 until setTotalSize is called.
		this.direction = transferTask.getDirection();
		this.localFile = transferTask.getLocalFile();
		this.terminalFile = transferTask.getTerminalFile();
		this.destFilename = transferTask.getDestFilename();
		// This must run last. It also sets retryCount from the origin, and the origin must not be
		// null.
		setOriginTransferTask(transferTask);
	}

	/**
	 * Get the direction of the transfer
	 * 
	 * @return The direction of the {@link TransferTask}
	 */
	public TransferDirection getDirection() {
		return direction;
	}

	/**
	 * Tells if the {@link TransferTask} is a download
	 * 
	 * @return True if the {@link TransferTask} is a download, false otherwise
	 */
	public boolean isDownload() {
		return direction.isDownload();
	}

	/**
	 * Tells if the {@link TransferTask} is an upload
	 * 
	 * @return True if the {@link TransferTask} is an upload, false otherwise
	 */
	public boolean isUpload() {
		return direction.isUpload();
	}

	/**
	 * Set the direction of the transfer
	 * 
	 * @param direction The direction of the {@link TransferTask}
	 */
	public void setDirection(final TransferDirection direction) {
		this.direction = direction;
	}

	/**
	 * Returns the local file for the {@link TransferTask}
	 * 
	 * @return The local {@link AbstractFile}
	 */
	public AbstractFile getLocalFile() {
		return localFile;
	}

	/**
	 * Returns the local pathname for the {@link TransferTask}
	 * 
	 * @return The local pathname
	 */
	public String getLocalPathname() {
		return localFile.getPathname();
	}

	/**
	 * Set the local file in the {@link TransferTask}
	 * 
	 * @param localFile The local {@link AbstractFile}
	 */
	public void setLocalFile(final AbstractFile localFile) {
		this.localFile = localFile;
	}

	/**
	 * Returns the terminal file for the {@link TransferTask}
	 * 
	 * @return The terminal {@link AbstractFile}
	 */
	public AbstractFile getTerminalFile() {
		return terminalFile;
	}

	/**
	 * Returns the terminal pathname for the {@link TransferTask}
	 * 
	 * @return The terminal pathname
	 */
	public String getTerminalPathname() {
		// This check is needed because terminalFile can be set to null through setTerminalFile.
		if (terminalFile == null) {
			return null;
		}
		return terminalFile.getPathname();
	}

	/**
	 * Set the terminal file in the {@link TransferTask}
	 * 
	 * @param terminalFile The terminal {@link AbstractFile}
	 */
	public void setTerminalFile(final AbstractFile terminalFile) {
		this.terminalFile = terminalFile;
	}

	/**
	 * Returns the source file of the {@link TransferTask}<br>
	 * Depends on the direction of the transfer
	 * 
	 * @return The source {@link AbstractFile}
	 */
	public AbstractFile getSourceFile() {
		if (isDownload()) {
			return localFile;
		} else {
			return terminalFile;
		}
	}

	/**
	 * Returns the destination file of the {@link TransferTask}<br>
	 * Depends on the direction of the transfer
	 * 
	 * @return The destination {@link AbstractFile}
	 */
	public AbstractFile getDestinationFile() {
		// This is the reverse of getSourceFile. It uses the enum directly, so subclasses that
		// override isUpload do not change the result.
		if (direction.isUpload()) {
			return localFile;
		} else {
			return terminalFile;
		}
	}

	/**
	 * Returns the destination path of the {@link TransferTask}
	 * 
	 * @return The destination path
	 */
	public String getDestPath() {
		String destPath;
		if (isDownload()) {
			destPath = terminalFile.getPathname();
		} else {
			// The local file is null for byte-array uploads, which is why it is checked here.
			if (localFile == null) {
				destPath = null;
			} else {
				destPath = localFile.getPathname();
			}
		}
		return destPath;
	}

	/**
	 * Get the destination filename of the {@link TransferTask}
	 * 
	 * @return The destination filename
	 */
	public String getDestFilename() {
		return destFilename;
	}

	/**
	 * Set the destination filename of the {@link TransferTask}
	 * 
	 * @param destFilename The destination filename
	 */
	public void setDestFilename(final String destFilename) {
		this.destFilename = destFilename;
	}

	/**
	 * Get the progression of the {@link TransferTask}
	 * 
	 * @return The progression
	 */
	public Byte getProgression() {
		return progression;
	}

	/**
	 * Set the progression of the {@link TransferTask}
	 * 
	 * @param progression The new progression
	 */
	public void setProgression(final Byte progression) {
		this.progression = progression;
	}

	/**
	 * Get the state of the transfer
	 * 
	 * @return The {@link TransferState} of the transfer
	 */
	public TransferState getState() {
		return state;
	}

	/**
	 * Set the state of the transfer
	 * 
	 * @param state The {@link TransferState} of the transfer
	 */
	public void setState(final TransferState state) {
		// ERROR is terminal. Once it is set, no state change is accepted, including DONE and
		// CANCELED.
		if (this.state != TransferState.ERROR) {
			this.state = state;
		}
	}

	/**
	 * Set the transfer state to started
	 */
	public void setStarted() {
		setState(TransferState.PROCESSING);
		// Progression is reset even if the state stayed ERROR.
		progression = 0;
	}

	/**
	 * Set the transfer state to done
	 */
	public void setDone() {
		// A retry count above 0 means there is an origin task. The call recurses up the whole
		// chain of retries.
		if (retryCount > 0) {
			originTransferTask.setDone();
		}
		setState(TransferState.DONE);
		// Progression is set to 100 even when the state stays ERROR.
		progression = 100;
	}

	/**
	 * Get the device name of the {@link TransferTask}
	 * 
	 * @return The device name
	 */
	public String getDeviceName() {
		return deviceName;
	}

	/**
	 * Get the device label of the {@link TransferTask}
	 * 
	 * @return The device label
	 */
	public String getDeviceLabel() {
		return deviceLabel;
	}

	/**
	 * Set the device name of the {@link TransferTask}
	 * 
	 * @param deviceName The device name
	 */
	public void setDeviceName(final String deviceName) {
		this.deviceName = deviceName;
		// The label is the text after the last '/'. For "usb/term1" it is "term1". A '/' at index
		// 0 is not treated as a separator, so "/x" keeps "/x".
		int labelStartPosition = deviceName.lastIndexOf("/"); //$NON-NLS-1$
		if (labelStartPosition > 0) {
			deviceLabel = deviceName.substring(labelStartPosition + 1);
		} else {
			deviceLabel = deviceName;
		}
	}

	/**
	 * Get the total size to be transferred
	 * 
	 * @return The total size to be transferred
	 */
	public long getTotalSize() {
		return totalSize;
	}

	/**
	 * Set the total size to be transferred
	 * 
	 * @param totalSize The total size to be transferred
	 */
	public void setTotalSize(final long totalSize) {
		this.totalSize = totalSize;
		// A total size of 0 gives Infinity. Then any transferred byte makes progression 100 and
		// computeTransferedSize gives 0.
		ratioProgression = (float) 100 / (float) totalSize;
	}

	/**
	 * Get the total size already transferred
	 * 
	 * @return The total size already transferred
	 */
	public long getTransferedSize() {
		return transferedSize;
	}

	/**
	 * Set the total size already transferred for the transfer task
	 * 
	 * @param transferedSize The total size already transferred
	 */
	public void setTransferedSize(final long transferedSize) {
		this.transferedSize = transferedSize;
		// Setting the size recomputes progression. Setting progression in turn recomputes the
		// size, so the last one written wins.
		computeProgression();
	}

	/**
	 * Add a transferred block size to the total size transferred for the transfer task
	 * 
	 * @param transfered Size of the block transferred
	 * @return The new progression of the transfer task
	 */
	public byte addTransferedSize(final long transfered) {
		// There is no upper bound. Progression is capped at 100, but transferedSize can grow past
		// totalSize.
		transferedSize += transfered;
		computeProgression();
		return progression;
	}

	/**
	 * Sets the transferred size with a progression value for this transfer task
	 * 
	 * @param progression The current progression of the transfer task
	 * @return The new value of the transferred size
	 */
	public long setTransferedProgression(final byte progression) {
		this.progression = progression;
		computeTransferedSize();
		return transferedSize;
	}

	/**
	 * Computes the new value of the progression based on the ratio completion of a transferred byte
	 */
	private void computeProgression() {
		// The result is floored, so 199 of 400 bytes gives 49, not 50. The cast to byte happens
		// before the cap: for 0 to 127 it is exact, but a percentage of 128 or more wraps to a
		// negative byte and passes the cap unchanged.
		progression = (byte) Math.floor(transferedSize * ratioProgression);
		if (progression > 100) {
			progression = 100;
		}
	}

	/**
	 * Computes the new transferred size based on the current progression
	 */
	private void computeTransferedSize() {
		// This is the inverse of computeProgression and is only exact to one percent. For example,
		// 50 / 0.25 gives 200 bytes.
		transferedSize = (long) (progression / ratioProgression);
	}

	/**
	 * Get the error message of the {@link TransferTask}
	 * 
	 * @return The error message
	 */
	public String getErrorMessage() {
		return errorMessage;
	}

	/**
	 * Set the error message of the {@link TransferTask}
	 * 
	 * @param errorMessage The error message
	 */
	public void setErrorMessage(final String errorMessage) {
		this.errorMessage = errorMessage;
	}

	/**
	 * Get the {@link CommandResult}
	 * 
	 * @return The {@link CommandResult}
	 */
	public CommandResult getCommandResult() {
		return commandResult;
	}

	/**
	 * Set the {@link CommandResult}
	 * 
	 * @param commandResult The {@link CommandResult}
	 */
	public void setCommandResult(final CommandResult commandResult) {
		this.commandResult = commandResult;
	}

	/**
	 * Get the {@link OutputStream} filled with the uploaded bytes related to this TransferTask
	 * 
	 * @return The {@link OutputStream} filled with the uploaded bytes related to this TransferTask
	 */
	public synchronized OutputStream getUploadStream() {
		// The stream is created lazily and only once. Every write adds to the same deque until
		// getUploadedBytes drains it.
		if (uploadStream == null) {
			uploadedBytes = new ArrayDeque<Byte>();

			uploadStream = new OutputStream() {

				@Override
				public void write(final int b) throws IOException {
					// Only the low 8 bits of b are kept, as the OutputStream contract requires.
					synchronized (TransferTask.this) {
						uploadedBytes.add((byte) b);
					}
				}

			};
		}
		return uploadStream;
	}

	/**
	 * Get the uploaded bytes related to this TransferTask
	 * 
	 * @return The uploaded bytes related to this TransferTask
	 */
	public synchronized byte[] getUploadedBytes() {
		// If no stream was ever requested, the result is an empty array, not null.
		if (uploadedBytes == null) {
			return new byte[0];
		}
		byte[] byteArray = new byte[uploadedBytes.size()];
		for (int i = 0; i < byteArray.length; i++) {
			// pollFirst empties the deque, so a second call returns only bytes written since the
			// first call.
			Byte b = uploadedBytes.pollFirst();
			byteArray[i] = b.byteValue();
		}
		return byteArray;
	}

	/**
	 * Allow to know if the file system related to this TransferTask must be refreshed
	 * 
	 * @return True if the file system related to this TransferTask must be refreshed, false otherwise
	 */
	public boolean isNeedRefresh() {
		return needRefresh;
	}

	/**
	 * Set whether or not the file system related to this TransferTask must be refreshed
	 * 
	 * @param needRefresh Whether or not the file system related to this TransferTask must be refreshed
	 */
	public void setNeedRefresh(final boolean needRefresh) {
		this.needRefresh = needRefresh;
	}

	/**
	 * Get the origin TransferTask (when a TransferTask is a "retry" of an other TransferTask)
	 * 
	 * @return The origin TransferTask
	 */
	public TransferTask getOriginTransferTask() {
		return originTransferTask;
	}

	/**
	 * Set a TransferTask as the "origin" transfer task (used for "retry" fonctionnality)
	 * 
	 * @param originTransferTask The origin TransferTask
	 */
	public void setOriginTransferTask(final TransferTask originTransferTask) {
		this.originTransferTask = originTransferTask;
		// Passing null throws, so every retry needs a real origin.
		retryCount = originTransferTask.getRetryCount() + 1;
	}

	/**
	 * Get the number of retries
	 * 
	 * @return The number of retries
	 */
	public int getRetryCount() {
		return retryCount;
	}

	/**
	 * Get the temporary destination filename
	 * 
	 * @return The temporary destination filename
	 */
	public String getTemporaryDestFilename() {
		return temporaryDestFilename;
	}

	/**
	 * Set the temporary destination filename
	 * 
	 * @param temporaryDestFilename The temporary destination filename
	 */
	public void setTemporaryDestFilename(final String temporaryDestFilename) {
		this.temporaryDestFilename = temporaryDestFilename;
	}

	/**
	 * Check if the TransferTask is a virtual transfer (Upload A BYTE ARRAY), or not (normal real transfer)
	 * 
	 * @return True if the TransferTask is a virtual transfer, false otherwise
	 */
	public boolean isVirtualTransfer() {
		// UploadTaskToByteArray overrides this to return true.
		return false;
	}


	@Override
	public String getLocalLabel() {
		return getLocalPathname();
	}

	@Override
	public String getTerminalLabel() {
		return getTerminalPathname();
	}

	/**
	 * @return true once the task is done, canceled or in error
	 */
	@Override
	public boolean isFinished() {
		return getState() == TransferState.DONE || getState() == TransferState.CANCELED || getState() == TransferState.ERROR;
	}

	/**
	 * @return no children: a task is a leaf of its batch
	 */
	@Override
	public Set<ITransferTaskInformation> getChildren() {
		return Collections.emptySet();
	}

	@Override
	public boolean isExportDestination() {
		return false;
	}
}
