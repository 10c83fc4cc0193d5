/*
 * Keeps one provider per device name that fetches and caches a terminal's characteristics and
 * installed packages, and answers space questions for terminal files through the device's command
 * handler. A retrieve call creates the terminal information object on first use, asks the command
 * handler for data, and can block for about three seconds on a flag. The reply reaches this object
 * as a file-opened event, where fileOpened stores the content in the terminal information and
 * clears the flag. When data is already cached and no refresh is forced, the retrieve calls replay
 * the cached content as FileProvider events instead. Space figures are shifted by an offset
 * accumulated through setDeltaFreeSpace.
 */
package com.alnolix.jllt.systeminfo.core.terminal;

import com.alnolix.jllt.core.device.Device;
import com.alnolix.jllt.core.device.DeviceManager;
import com.alnolix.jllt.core.device.TeliumRange;
import com.alnolix.jllt.core.exception.LLTException;
import com.alnolix.jllt.core.teminalcommand.TerminalManager;
import com.alnolix.jllt.file.core.dao.AbstractFile;
import com.alnolix.jllt.file.core.dao.terminal.TerminalFile;
import com.alnolix.jllt.file.core.event.DirectoryToRefreshEvent;
import com.alnolix.jllt.file.core.event.FileAddedEvent;
import com.alnolix.jllt.file.core.event.FileDeletedEvent;
import com.alnolix.jllt.file.core.event.FileOpenedEvent;
import com.alnolix.jllt.file.core.event.FileRenamedEvent;
import com.alnolix.jllt.file.core.event.IFileListener;
import com.alnolix.jllt.file.core.event.MultipleFilesOpenedEvent;
import com.alnolix.jllt.file.core.event.OpenedFileType;
import com.alnolix.jllt.file.core.util.FileProvider;
import com.alnolix.jllt.systeminfo.core.terminal.identifier.AbstractTerminalInformation;
import com.alnolix.jllt.systeminfo.core.terminal.identifier.Telium2TerminalInformation;
import com.alnolix.jllt.systeminfo.core.terminal.identifier.Telium3TerminalInformation;
import com.alnolix.jllt.systeminfo.core.terminal.installed.InstalledTetraPackage;
import com.alnolix.jllt.transfer.core.teminalprotocol.ILLTCommandHandler;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class TerminalInformationProvider implements ITerminalInformationProvider, IFileListener {

    private static Logger logger = LogManager.getLogger(TerminalInformationProvider.class);

    /**
     * Registry of providers keyed by device name; the constructor adds each new provider, so
     * getInstance hands back the same object until unregisterInstance removes it.
     */
    protected static Map<String, TerminalInformationProvider> instances = new HashMap<String, TerminalInformationProvider>();
    private final String deviceName;
    private AbstractTerminalInformation terminalInformation;
    private ILLTCommandHandler commandHandler;
    /**
     * List of packages installed but not yet uninstalled.
     */
    private InstalledTetraPackage[] pendingUninstall;
    protected Integer installedComponentFileVersion;

    /**
     * Offset in bytes added to the terminal's available space and subtracted from its used space;
     * 0 means no offset.
     */
    private long deltaFreeSize = 0;
    /**
     * Set before a characteristics request when the caller waits, and cleared by fileOpened when
     * the reply arrives; the wait loop polls it.
     */
    private boolean isWaitingForCharacteristicsUpdate = false;
    private boolean isWaitingForPackagesUpdate = false;

    /**
     * Registers itself in instances and as a file listener, so replies for this device arrive
     * through fileOpened.
     */
    private TerminalInformationProvider(String deviceName) {
        this.deviceName = deviceName;
        registerNewInstance(this);
        FileProvider.addFileListener(this);
    }

    /**
     * For an unknown name a new provider is built; it registers itself, so later calls find it in
     * instances.
     */
    public static TerminalInformationProvider getInstance(String deviceName) {
        TerminalInformationProvider instance;
        instance = instances.get(deviceName);
        if (instance == null) {
            instance = new TerminalInformationProvider(deviceName);
        }
        return instance;
    }

    /**
     * Stores the given instance under this provider's own device name.
     */
    public void registerNewInstance(TerminalInformationProvider instance) {
        instances.put(deviceName, instance);
    }

    public static void unregisterInstance(String deviceName) {
        instances.remove(deviceName);
    }

    @Override
    public void retrieveTerminalInformation(boolean isForce) {
        retrieveTerminalInformation(isForce, false);
    }

    @Override
    public void retrieveTerminalInformation(boolean isForce, boolean isWait) {
        // On the first call the information object is built before requesting, since fileOpened
        // writes the reply into it.
        if (terminalInformation == null) {
            createTerminalIdentifier();
            // The flag is set before the request goes out, so a reply delivered during the request
            // call still ends the wait.
            isWaitingForCharacteristicsUpdate = isWait;
            getCommandHandler().requestTerminalInformation();
            if (isWait) {
                waitForCharacteristicsUpdate();
            }
        } else {
            int fetchedTerminalCharacteristicsFileCount = terminalInformation.getFetchedTerminalCharacteristicsFileCount();

            // Request again from the terminal when forced or nothing fetched yet
            if (isForce || fetchedTerminalCharacteristicsFileCount <= 0) {
                terminalInformation.setReportDate(Calendar.getInstance().getTime());
                isWaitingForCharacteristicsUpdate = isWait;
                getCommandHandler().requestTerminalInformation();
                if (isWait) {
                    waitForCharacteristicsUpdate();
                }
                return;
            }

            // Cached data is replayed as open events carrying the stored content and the device's
            // current range.
            TeliumRange teliumRange = TerminalManager.getInstance(deviceName).getTeliumRange();
            if (fetchedTerminalCharacteristicsFileCount == 1) {
                // Only one terminal information file fetched
                AbstractFile terminalInfoFile = terminalInformation.getTerminalInfoFile();
                byte[] fileContent = terminalInformation.getPropertiesFileContent();
                FileProvider.fireFileOpened(terminalInfoFile, fileContent, OpenedFileType.TERMINAL_CHARACTERISTICS, teliumRange);

            } else {
                // Multiple terminal information file fetched
                byte[][] multiFilesContent = terminalInformation.getPropertiesMultiFilesContent();
                FileProvider.fireMultipleFilesOpened(terminalInformation.getTerminalInfoFile(), multiFilesContent,
                        OpenedFileType.TERMINAL_CHARACTERISTICS, teliumRange);
            }
        }
    }

    /**
     * Polls the flag every 50 ms for at most 60 rounds, about three seconds, and only logs a
     * warning on timeout; the flag stays set then, so a late reply is still stored by fileOpened.
     */
    private void waitForCharacteristicsUpdate() {
        int countdown = 60; // 3 seconds max
        while (isWaitingForCharacteristicsUpdate && countdown > 0) {
            countdown--;
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // Do nothing
            }
        }
        if (isWaitingForCharacteristicsUpdate) {
            logger.warn("Timeout reach for terminal characteristic request");
        }
    }

    @Override
    public void retrieveInstalledPackages(boolean isForce, boolean isWait) {
        // With no terminal information yet, it is created first and the packages are requested
        // whatever isForce says.
        if (terminalInformation == null) {
            createTerminalIdentifier();
            isWaitingForPackagesUpdate = isWait;
            getCommandHandler().requestInstalledPackages();
            if (isWait) {
                waitForPackagesUpdate();
            }
            return;
        }
        // Cached package content is reused unless a refresh is forced; the event type follows the
        // range: INSTALLED_COMPONENTS for a legacy range, INSTALLED_PACKAGES otherwise.
        if (!isForce && terminalInformation.getInstalledPackagesFileContent() != null) {
            AbstractFile installedPackagesFile = terminalInformation.getInstalledPackagesFile();
            byte[] fileContent = terminalInformation.getInstalledPackagesFileContent();
            TeliumRange teliumRange = TerminalManager.getInstance(deviceName).getTeliumRange();
            if (teliumRange.isTeliumLegacy()) {
                FileProvider.fireFileOpened(installedPackagesFile, fileContent, OpenedFileType.INSTALLED_COMPONENTS, teliumRange);
            } else {
                FileProvider.fireFileOpened(installedPackagesFile, fileContent, OpenedFileType.INSTALLED_PACKAGES, teliumRange);
            }
            return;
        }

        // Forced, or nothing cached yet: ask the terminal again, optionally waiting for the reply.
        isWaitingForPackagesUpdate = isWait;
        getCommandHandler().requestInstalledPackages();
        if (isWait) {
            waitForPackagesUpdate();
        }

    }

    /**
     * Same three-second polling as waitForCharacteristicsUpdate, on the packages flag.
     */
    private void waitForPackagesUpdate() {
        int countdown = 60; // 3 seconds max
        while (isWaitingForPackagesUpdate && countdown > 0) {
            countdown--;
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // Do nothing
            }
        }
        if (isWaitingForPackagesUpdate) {
            logger.warn("Timeout reach for terminal packages listing");
        }
    }

    /**
     * Looks the device up by name and throws LLTException if it is unknown; a legacy range gets a
     * Telium2 information object, any other range a Telium3 one. Each call replaces the current
     * object, dropping what was fetched into it.
     */
    public void createTerminalIdentifier() {
        Device device = DeviceManager.getDevice(deviceName);
        if (device == null) {
            StringBuilder errorMessage = new StringBuilder();
            errorMessage.append("Device ").append(deviceName).append(" is not found");
            throw new LLTException(errorMessage.toString());
        }
        TeliumRange teliumRange = device.getTeliumRange();
        if (teliumRange.isTeliumLegacy()) {
            terminalInformation = new Telium2TerminalInformation(deviceName);
        } else {
            terminalInformation = new Telium3TerminalInformation(deviceName);
        }
    }

    /**
     * Rejects anything that is not a TerminalFile, null included.
     */
    private void checkFile(AbstractFile file) {
        if (!(file instanceof TerminalFile)) {
            throw new LLTException("TerminalFile is required");
        }
    }

    @Override
    public long getTotalSpace(AbstractFile file) {
        checkFile(file);
        long space = getCommandHandler().getTotalSpace(file);
        return space;
    }

    @Override
    public long getAvailableSpace(AbstractFile file) {
        checkFile(file);
        // Example: 400 available on the terminal with an offset of -100 reports 300.
        long space = getCommandHandler().getAvailableSpace(file) + deltaFreeSize;
        return space;
    }

    @Override
    public long getUsedSpace(AbstractFile file) {
        checkFile(file);
        long total = getCommandHandler().getTotalSpace(file);
        // Uses the field directly, which is set because getCommandHandler ran on the line before.
        // With total 1000, available 400 and offset -100, used is 700.
        long used = total - commandHandler.getAvailableSpace(file) - deltaFreeSize;
        return used;
    }

    @Override
    public int getUsedSpacePercent(AbstractFile file) {
        checkFile(file);
        long total = getCommandHandler().getTotalSpace(file);
        // A total of 0 or less yields -1, which also avoids dividing by zero.
        if (total > 0) {
            long used = total - commandHandler.getAvailableSpace(file) - deltaFreeSize;
            // Integer division truncates, so 705 used of 1000 gives 70.
            int percentage = (int) (used * 100 / total);
            return percentage;
        } else {
            return -1;
        }
    }

    @Override
    public String getDeviceName() {
        return deviceName;
    }

    /**
     * Retrieve the terminal identifier. Creates it if necessary.
     *
     * @return an instance of an AbstractTerminalIdentifier
     */
    @Override
    public AbstractTerminalInformation getTerminalIdentifier() {
        // Lazily creates the information object; an unknown device makes this throw.
        if (terminalInformation == null) {
            createTerminalIdentifier();
        }
        return terminalInformation;
    }

    /**
     * List of packages installed but not yet uninstalled.
     *
     * @return InstalledTetraPackage array
     */
    public InstalledTetraPackage[] getPendingUninstall() {
        return pendingUninstall;
    }

    /**
     * List of packages installed but not yet uninstalled.
     *
     * @param pendingUninstall InstalledTetraPackage array
     */
    public void setPendingUninstall(InstalledTetraPackage[] pendingUninstall) {
        this.pendingUninstall = pendingUninstall;
    }

    @Override
    public void setDeltaFreeSpace(Long deltaFreeSize) {
        // A null resets the offset; any other value is added to it, so +200 then -50 leaves 150.
        if (deltaFreeSize == null) {
            this.deltaFreeSize = 0;
        } else {
            this.deltaFreeSize += deltaFreeSize;
        }
    }

    private ILLTCommandHandler getCommandHandler() {
        // Fetched from TerminalManager on first use and cached for later calls.
        if (commandHandler == null) {
            commandHandler = TerminalManager.getInstance(deviceName).getProtocolHandler();
        }
        return commandHandler;
    }

    @Override
    public void fileRenamed(FileRenamedEvent event) {
    }

    @Override
    public void fileDeleted(FileDeletedEvent event) {

    }

    @Override
    public void fileAdded(FileAddedEvent event) {

    }

    @Override
    public void fileOpened(FileOpenedEvent event) {
        // Skips events for other devices, since every provider listens to all file events.
        if (deviceName.equals(event.getFile().getDeviceName())) {
            // Only a reply arriving while a caller waits is stored; a multi-file event carries one
            // content array per file.
            if (isWaitingForCharacteristicsUpdate && event.getFileType() == OpenedFileType.TERMINAL_CHARACTERISTICS) {
                if (event instanceof MultipleFilesOpenedEvent) {
                    MultipleFilesOpenedEvent multiEvent = (MultipleFilesOpenedEvent) event;
                    terminalInformation.fetchMultiProperties(multiEvent.getFile(), multiEvent.getFilesContent());
                } else {
                    terminalInformation.fetchProperties(event.getFile(), event.getFileContent());
                }
                // Clearing the flag ends the polling loop in waitForCharacteristicsUpdate.
                isWaitingForCharacteristicsUpdate = false;
            }

            // INSTALLED_PACKAGES, or INSTALLED_COMPONENTS from a legacy range, ends the wait.
            if (isWaitingForPackagesUpdate && (event.getFileType() == OpenedFileType.INSTALLED_PACKAGES
                    || event.getFileType() == OpenedFileType.INSTALLED_COMPONENTS)) {
                terminalInformation.fetchInstalledPackages(event.getFileContent());
                // Clearing this flag releases waitForPackagesUpdate.
                isWaitingForPackagesUpdate = false;
            }

        }
    }

    @Override
    public void directoryToRefresh(DirectoryToRefreshEvent event) {
    }

    @Override
    public FileProvider.FileBrowserType getBrowserType() {
        return FileProvider.FileBrowserType.TYPE_TERMINAL;
    }

    /**
     * Removes this provider from the file listeners when the object is collected.
     */
    @Override
    protected void finalize() throws Throwable {
        FileProvider.removeFileListener(this);
        super.finalize();
    }

    /**
     * Reads the Product Code property, creating the information object first if needed.
     */
    public String getProductCode() {
        return getTerminalIdentifier().getProperty("Product Code");
    }
}
