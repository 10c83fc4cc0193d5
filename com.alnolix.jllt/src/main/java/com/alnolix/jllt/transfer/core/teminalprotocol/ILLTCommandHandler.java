package com.alnolix.jllt.transfer.core.teminalprotocol;

import com.alnolix.jllt.file.core.dao.AbstractFile;
import com.alnolix.jllt.file.core.dao.IInternalFile;
import com.alnolix.jllt.file.core.dao.terminal.TerminalFile;
import com.alnolix.jllt.transfer.core.manager.TransferTask;

import java.io.IOException;

/**
 * This interface represents a command handler (control connection and data
 * connection management) for a specific protocol.
 */
public interface ILLTCommandHandler {

    /**
     * Opens connection with the device (this action can last several
     * seconds)
     * <p>
     * This action is blocking until succeded of failed
     * 
     * @return <code>true</code> if connection was successful
     */
    boolean connect();

    /**
     * Opens the connection; the flag chooses whether the work runs in a new thread, as for
     * disconnect.
     */
    boolean connect(boolean launchNewConnectionThread);

    /**
     * Closes connection with the device
     * <p>
     * Typically, it sends an "hang up" message to the device before closing
     * connection
     * 
     * @param launchNewConnectionThread
     *            <code>true</code> if the method should be call inside a new thread
     * @return <code>true</code> if disconnection was successful
     */
    boolean disconnect(boolean launchNewConnectionThread);

    /**
     * Sets the device unavailable and so closes connection with it.
     * <p>
     * Does noting if device was already UNAVAILABLE.
     * <p>
     * Typically, it sends an "hang up" message to the device before closing
     * connection
     * 
     * @return <code>true</code> if setting the device unavailable was
     *         successful
     */
    boolean setUnavailable();

    /**
     * @return the actual state of the connection- Open or Not
     */
    Boolean isConnected();

    /**
     * Requests the device for its list of files in the current directory.
     * 
     * @return the list of files of the current directory
     * 
     * @throws IllegalStateException
     */
    TerminalFile[] list();

    /**
     * Requests the device for its list of files of the given parent.
     * 
     * @param parentPath
     *            the path of the directory to list files from
     * @return the list of files of the specified directory
     * 
     * @throws IllegalStateException
     */
    TerminalFile[] list(String parentPath);

    /**
     * Deletes the specified file from the device.
     * 
     * @param pathFile
     *            the path to the file to delete
     * @param isDirectory
     *            <code>true</code> if the file is a directory
     * @param failIfNotExists
     * false if the operation should not be done if the target file does not exist.
     * @return <code>true</code> if the deletion is successful
     */
    boolean delete(String pathFile, boolean isDirectory, boolean failIfNotExists);

    /**
     * Rename the specified filePath to the new name newFilePath.
     * 
     * @param filePath
     *            the path to the file to rename
     * @param newFilePath
     *            the new path of the file
     * @return <code>true</code> if the rename is successful
     */
    boolean rename(String filePath, String newFilePath);

    /**
     * Create a folder at the specified path.
     * 
     * @param path
     *            the path of the directory to create
     * @return <code>true</code> if the creation is successful
     */
    boolean createFolder(String path);

    /**
     * @param parentPath
     * @param fileName
     * @return the terminal file if found else a null object
     */
    IInternalFile getInternalFileByName(String parentPath, String fileName);

    /**
     * @param pathname
     * @return the terminal file if found else a null object
     */
    IInternalFile getInternalFileByPathname(String pathname);

    /**
     * Used to get the current terminal directory path on the device
     * 
     * @return the current directory
     */
    String getCurrentDir();

    /**
     * Resets the current terminal directory path on the device
     */
    void resetCurrentDir();

    /**
     * Changes the working directory to the given one.
     * 
     * @param path
     *            the path of the new working directory
     */
    boolean changeDirectory(final String path);

    /**
     * Uploads the file on the terminal tracked by the given transfer object.
     * 
     * @param transfer
     *            the transfer object to track
     */
    void upload(TransferTask transfer);

    /**
     * Downloads the file from the terminal tracked by the given transfer object.
     * 
     * @param transfer
     *            the transfer object to track
     */
    void download(TransferTask transfer);

    /**
     * Completes before ending the file transfer
     * 
     * @param transfer
     *            the transfer object to track
     */
    boolean completeTransfer(TransferTask transfer);

    /**
     * Return the space available on the device where the param file is.
     * <p>
     * If the real available space is not available, then the method should
     * return the <b>total space</b>.
     * 
     * @param file
     *            the file
     * @return the available space
     */
    long getAvailableSpace(AbstractFile file);

    /**
     * Return the total space on the device where the param file is.
     * 
     * @param file
     *            the terminal file
     * @return the total space
     */
    long getTotalSpace(AbstractFile file);

    /**
     * Retrieves the file from the terminal by adding an "upload" transfer
     * task for it.
     * 
     * @param parentPath
     * @param filename
     * @param notify
     *            passed to the transfer manager when adding the transfer task
     * @return the terminal file if found else a null object
     */
    public TerminalFile retrieveFileInMemory(String parentPath, String filename,
            boolean notify);

    /**
     * Ask terminal information request to the terminal.
     */
    public void requestTerminalInformation();

    /**
     * request a packages list-info to the PAYSDK terminal.
     */
    public void requestInstalledPackages();
    
    /**
     * ask the terminal to "stop".
     * @param eraseRepository the terminal repository cleaned before stopping it
     * @return true if successfully stopped.
     */
    boolean clean(boolean eraseRepository);

    /**
     * Changes the device activity
     * @param newActivity the new activity
     * @throws IOException 
     */
    void changeActivity(byte newActivity) throws IOException;
    
    /**
     * Gets the current activity for the terminal
     * @return the current activity returned by the terminal
     */
    byte getCurrentActivity();

    /**
     * True when the current activity reported by the terminal is the download activity.
     */
    boolean isCurrentActivityDownload();

    /**
     * True when the current activity reported by the terminal is the diagnostic activity.
     */
    boolean isCurrentActivityDiagnostic();

    /**
     * True when the current activity reported by the terminal is the maintenance activity.
     */
    boolean isCurrentActivityMaintenance();

    /**
     * @return the activity error code received from the terminal, 0 if none
     */
    int getActivityErrorCode();
}
