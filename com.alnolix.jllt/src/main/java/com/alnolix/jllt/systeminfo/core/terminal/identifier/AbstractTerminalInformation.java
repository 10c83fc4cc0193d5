/*
 * Holds the characteristics and installed-software data read from one terminal, which is
 * identified by its device name. Subclasses fill this state through the fetch methods.
 * fetchProperties or fetchMultiProperties store the raw characteristics file bytes and may parse
 * them into the ordered properties map. fetchInstalledPackages stores the installed-software file
 * bytes and parses them into either the package array or the component array. The getters return
 * the fields directly, so they reflect whatever the last fetch call left, and callers need a fetch
 * first.
 */
package com.alnolix.jllt.systeminfo.core.terminal.identifier;

import com.alnolix.jllt.core.teminalcommand.TerminalManager;
import com.alnolix.jllt.file.core.dao.AbstractFile;
import com.alnolix.jllt.systeminfo.core.terminal.installed.InstalledLegacyComponent;
import com.alnolix.jllt.systeminfo.core.terminal.installed.InstalledTetraPackage;
import com.alnolix.jllt.transfer.core.teminalprotocol.ILLTCommandHandler;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

public abstract class AbstractTerminalInformation
{
    /**
     * ACTIVITY_DOWNLOAD and ACTIVITY_DIAGNOSTIC are property keys checked by isActivityAllowed,
     * ACTIVITY_ALLOWED is the only value that grants an activity, and SECTION_HARDWARE is the
     * prefix subclasses pass for the first characteristics file.
     */
    public static final String PRODUCT_CODE = "Product Code";
    public static final String PRODUCT_NAME = "Product Name";
    public static final String PRODUCT_RANGE = "Product Range";
    public static final String PROTOCOL_VERSION = "Protocol Version";
    public static final String MANUFACTURING_CODE = "Manufacturing Code";
    public static final String CONTRACT_NUMBER = "Contract Number";
    public static final String ACTIVITY_ALLOWED = "1";
    public static final String ACTIVITY_DOWNLOAD = "Download";
    public static final String ACTIVITY_DIAGNOSTIC = "Diagnostic";
    public static final String SECTION_HARDWARE = "Hardware";

    private final String deviceName;

    /**
     * Taken once, in the constructor, from the TerminalManager entry for the device name, and not
     * looked up again afterwards.
     */
    protected ILLTCommandHandler commandHandler;

    /**
     * Map containing all the parsed properties
     */
    protected Map<String, String> properties = new LinkedHashMap<>();

    /**
     * Number of characteristics files given to the last fetch call: 1 after fetchProperties, and
     * the array length after fetchMultiProperties, even when that length is 0 or above 2.
     */
    protected int fetchedTerminalCharacteristicsFileCount = 0;

    /**
     * One slot per characteristics file, in the order given; each fetch call reallocates it, so it
     * holds only the last call's files.
     */
    protected byte[][] propertiesFileContent;

    /**
     * The AbstractFile representing the file containing the terminal characteristics
     */
    protected AbstractFile terminalInfoFile;

    /**
     * The report date of the terminal information
     */
    protected Date reportDate;

    /**
     * Table of all packages installed on the terminal
     */
    protected InstalledTetraPackage[] installedPackages;

    /**
     * Table of all binary components installed on the terminal
     */
    protected InstalledLegacyComponent[] installedComponents;

    /**
     * The installed packages file content / installed binaries file content
     */
    protected byte[] installedPackagesFileContent;

    /**
     * Packages.csv / binary.csv file
     */
    protected AbstractFile installedPackagesFile;

    /**
     * Null until set; getInstalledComponentFileVersion reports null as 0.
     */
    protected Integer installedComponentFileVersion;

    public AbstractTerminalInformation(String deviceName)
    {
        this.deviceName = deviceName;
        this.commandHandler = TerminalManager.getInstance(deviceName).getProtocolHandler();
    }

    public Map<String, String> getAllProperties()
    {
        // Returns the map itself rather than a copy, so changes the caller makes show in later
        // getProperty calls; iteration follows insertion order.
        return properties;
    }

    public boolean isActivityAllowed(String activity)
    {
        // Only the exact string "1" allows an activity: a missing key, "0", " 1" or any other
        // value gives false, while a property Download=1 gives true for ACTIVITY_DOWNLOAD.
        String allowed = properties.get(activity);
        if (allowed == null)
        {
            return false;
        }
        return ACTIVITY_ALLOWED.equals(allowed);
    }

    public String getProperty(String property)
    {
        return properties.get(property);
    }

    public void setProperty(String property, String value)
    {
        // Replaces any earlier value for the same key; in a LinkedHashMap the key keeps its first
        // insertion position.
        properties.put(property, value);
    }

    public abstract void fetchProperties(AbstractFile terminalInfoFile, byte[] propertiesFileContent);

    public abstract void fetchMultiProperties(AbstractFile terminalInfoFile, byte[][] propertiesFilesContent);

    public InstalledTetraPackage[] getAllInstalledPackages()
    {
        return installedPackages;
    }

    public InstalledLegacyComponent[] getAllInstalledComponents()
    {
        return installedComponents;
    }

    /**
     * Fetch the terminal installed packages
     *
     * @param installedPackagesFileContent the Packages.csv in bytes
     */
    public abstract void fetchInstalledPackages(byte[] installedPackagesFileContent);

    public String getDeviceName()
    {
        return deviceName;
    }

    public Date getReportDate()
    {
        return reportDate;
    }

    public void setReportDate(Date reportDate)
    {
        this.reportDate = reportDate;
    }

    public AbstractFile getTerminalInfoFile()
    {
        return terminalInfoFile;
    }

    public byte[] getPropertiesFileContent()
    {
        // Needs a prior fetch that created at least one slot, otherwise the array access throws;
        // with several files only the first one's bytes are returned.
        return propertiesFileContent[0];
    }

    public byte[][] getPropertiesMultiFilesContent()
    {
        return propertiesFileContent;
    }

    public byte[] getInstalledPackagesFileContent()
    {
        return installedPackagesFileContent;
    }

    public AbstractFile getInstalledPackagesFile()
    {
        return installedPackagesFile;
    }

    /**
     * @return the installed components file version or 0 if not set
     */
    public Integer getInstalledComponentFileVersion()
    {
        // An unset version reads as 0, so a check such as version >= 101 is false until a version
        // has been stored.
        if (installedComponentFileVersion == null)
        {
            return 0;
        }
        return installedComponentFileVersion;
    }

    public void setInstalledComponentFileVersion(Integer installedComponentFileVersion)
    {
        this.installedComponentFileVersion = installedComponentFileVersion;
    }

    /**
     *
     * @return the nb of fetched characteristics file
     */
    public int getFetchedTerminalCharacteristicsFileCount()
    {
        return fetchedTerminalCharacteristicsFileCount;
    }

    /**
     * Per-package field count reported by each subclass: 8 for Telium2 and 9 for Telium3.
     */
    public abstract int getPackageInfoCount();
}
