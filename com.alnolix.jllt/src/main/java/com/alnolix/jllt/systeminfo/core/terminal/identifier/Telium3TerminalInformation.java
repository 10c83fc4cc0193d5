/*
 * Telium 3 variant of terminal information, which parses characteristics files as INI text and the
 * installed packages file as versioned semicolon-separated lines. Each characteristics file is
 * stored as bytes, and every section key is written to the shared properties map as a slash path.
 * When several files are fetched, that path is prefixed with Hardware or Software.
 * fetchInstalledPackages reads the file version from the first line through the
 * hasAlreadyTheVersion flag that parseInstalledPackage consults. It rejects the file when the
 * version is below 101, and failures empty the package array and are logged.
 */
package com.alnolix.jllt.systeminfo.core.terminal.identifier;

import com.alnolix.jllt.core.exception.LLTException;
import com.alnolix.jllt.file.core.dao.AbstractFile;
import com.alnolix.jllt.systeminfo.core.terminal.installed.InstalledTetraPackage;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Set;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.ini4j.Ini;
import org.ini4j.Profile;

public class Telium3TerminalInformation extends AbstractTerminalInformation
        {
private static Logger logger = LogManager.getLogger(Telium3TerminalInformation.class);

private static final int PACKAGE_INFO_COUNT = 9;

/**
 * File versions below 101 are rejected; from 102 on, field 11 of a line is read as the uninstall
 * flag.
 */
public static final int PACKAGES_CSV_MINIMAL_VERSION = 101;
public static final int PACKAGES_CSV_UNINSTALL_FLAG_VERSION = 102;
public static final String UNINSTALLABLE_VALUE = "1";

public static final String LOCATION_AND_VERSION = "Location and Version";
public static final String PRODUCT_NUMBER = "Product Number";
public static final String SERIAL_NUMBER_COUNTER = "Serial Number Counter";
public static final String CALL_MEDIUM = "Call Medium";
public static final String CALLING_APP_ID = "Calling Application ID";
public static final String CALLING_APP_VERSION = "Calling Application Version";

public static final String ACTIVITY_PARAMETER = "Parameter";
public static final String ACTIVITY_RKI = "Remote Key Injection";

public static final String TERMINAL_DATE = "Terminal Date";
/**
 * Full paths as built by fetchMultiProperties, where the prefix, INI section and key are joined by
 * slashes.
 */
public static final String TERMINAL_MODEL = "Hardware/GLOBAL/PRODUCT_NAME";

public static final String SECTION_SOFTWARE = "Software";

public static final String ISLERO_SERIAL_NUMBER = "Software/GLOBAL/SERIAL_ISLERO";

/**
 * Makes only the first parsed line set the file version. It is reset at the start of each run and
 * after a successful run.
 */
private boolean hasAlreadyTheVersion = false;

public Telium3TerminalInformation(String deviceName)
{
        super(deviceName);
        }

@Override
public void fetchProperties(AbstractFile terminalInfoFile, byte[] propertiesFileContent)
        {
        this.propertiesFileContent = new byte[1][];
        this.terminalInfoFile = terminalInfoFile;
        // A null prefix gives paths of the form section/key, such as GLOBAL/PRODUCT_NAME, not the
        // Hardware/... form that fetchMultiProperties produces.
        fetchProperties(0, null, propertiesFileContent);
        this.fetchedTerminalCharacteristicsFileCount = 1;
        }

private void fetchProperties(int index, String prefix, byte[] propertiesFileContent)
        {
        this.propertiesFileContent[index] = propertiesFileContent;
        try
        {
        // The bytes are already stored, so a parse failure still leaves them readable; the
        // properties map is never cleared, so values from earlier fetches remain.
        Ini iniParser = new Ini(new ByteArrayInputStream(propertiesFileContent));
        // Iterate to sections key
        Set<String> keys = iniParser.keySet();
        ArrayDeque<String> supportedPropertiesDeque = new ArrayDeque<>();
        final char keySeparator = '/';
        for (String key : keys)
        {
        Profile.Section section = iniParser.get(key);
        // Iterate to terminal Properties
        Set<String> terminalProperties = section.keySet();
        for (String property : terminalProperties)
        {
        StringBuilder propertyPath = new StringBuilder();
        if (prefix != null)
        {
        propertyPath.append(prefix).append(keySeparator);
        }
        // Prefix Hardware, section GLOBAL and key PRODUCT_NAME give Hardware/GLOBAL/PRODUCT_NAME,
        // which matches TERMINAL_MODEL.
        propertyPath.append(key).append(keySeparator).append(property);
        String propertyPathStr = propertyPath.toString();
        // Put all properties to array and to property list
        supportedPropertiesDeque.add(propertyPathStr);
        // A path already in the map, for example from an earlier fetch, has its value replaced.
        setProperty(propertyPathStr, section.get(property));
        }
        }
        }
        catch (IOException e)
        {
        // Only IOException is caught; the error is logged, and fetchMultiProperties goes on to the
        // next file.
        logger.error("Unable to fetch the terminal information file", e);
        }
        }

@Override
public void fetchMultiProperties(AbstractFile terminalInfoFile, byte[][] filesContent)
        {
        // Only the first two files are parsed, as Hardware and Software; further slots stay null
        // but are counted.
        this.propertiesFileContent = new byte[filesContent.length][];
        this.terminalInfoFile = terminalInfoFile;
        if (filesContent.length >= 1)
        {
        fetchProperties(0, SECTION_HARDWARE, filesContent[0]);
        if (filesContent.length >= 2)
        {
        fetchProperties(1, SECTION_SOFTWARE, filesContent[1]);
        }
        }
        this.fetchedTerminalCharacteristicsFileCount = filesContent.length;
        }

@Override
public void fetchInstalledPackages(byte[] installedPackagesFileContent)
        {
        this.installedPackagesFileContent = installedPackagesFileContent;
        hasAlreadyTheVersion = false;
        try
        {
        // Uses default charset decoding, and split drops trailing empty lines. A file made only of
        // CRLFs gives no lines, which leaves the flag false so the version check below rejects it.
        String[] packagesList = (new String(installedPackagesFileContent)).split("\r\n");
        installedPackages = new InstalledTetraPackage[packagesList.length];

        int i = 0;
        for (String installedPackageStr : packagesList)
        {
        // Parse the line of the current package
        String[] packageInfo = (new String(installedPackageStr)).split(";");

        // A line that fails to parse throws out of the loop, skipping the version check, and the
        // catch empties the array.
        InstalledTetraPackage installedPackage = this.parseInstalledPackage(packageInfo);
        installedPackages[i++] = installedPackage;
        }
        // Cancel the process if the scenario is not compatible with the packages.csv use
        if (!hasAlreadyTheVersion ||
                getInstalledComponentFileVersion() < PACKAGES_CSV_MINIMAL_VERSION)
        {
        // A first field of 100 stores version 100, which is below 101, so the file is rejected
        // even though every line parsed; the stored version is kept after rejection.
        throw new LLTException("Version of the PACKAGES.CSV is incompatible");
        }
        // reset the hasAlreadyTheVersion
        hasAlreadyTheVersion = false;
        }
        catch (Exception e)
        {
        // A rejected file leaves no packages, rather than those read from it.
        installedPackages = new InstalledTetraPackage[0];
        logger.error("Unable to fetch the installed packages file", e);
        }
        }

/**
 * For example, "101;id;1;2;3;name;t;crc" sets version 101, gives version bytes 1, 2 and 3, and
 * leaves filename and the uninstall flag null.
 */
private InstalledTetraPackage parseInstalledPackage(String[] info)
        {
        String fullIdentifier = null;
        // These initial values are overwritten below; a field outside -128..127, such as 200,
        // makes Byte.valueOf throw and rejects the file.
        Byte majorVersion = 00;
        Byte minorVersion = 00;
        Byte maintenanceVersion = 00;
        String friendlyName = null;
        InstalledTetraPackage.PackageType packageType = null;
        String crc = null;
        String filename = null;
        Boolean uninstallable = null;

        // Only the first call of a run enters here, and later lines' first fields are ignored; a
        // non-integer field throws NumberFormatException and rejects the file.
        if (!hasAlreadyTheVersion)
        {
        // the file version is read from the first field of the first line
        setInstalledComponentFileVersion(info[0]);
        hasAlreadyTheVersion = true;
        }

        // Parse the line of the current package
        fullIdentifier = info[1];
        majorVersion = Byte.valueOf(info[2]);
        minorVersion = Byte.valueOf(info[3]);
        maintenanceVersion = Byte.valueOf(info[4]);
        friendlyName = info[5];
        // An empty type field makes charAt(0) throw; PackageType does the mapping of the
        // character.
        char type = info[6].charAt(0);
        packageType = InstalledTetraPackage.PackageType.getPackageTypeByType(type);
        crc = info[7];
        // Field 8, the file name, is optional, and without it filename and uninstallable stay
        // null. The uninstall flag also needs at least twelve fields and version 102 or higher,
        // otherwise it stays null rather than false; when it is read, only "1" gives true.
        if (info.length > 8)
        {
        filename = info[8];
        if (info.length > 11 && this.getInstalledComponentFileVersion() >= PACKAGES_CSV_UNINSTALL_FLAG_VERSION)
        {
        uninstallable = UNINSTALLABLE_VALUE.equals(info[11]);
        }
        }

        InstalledTetraPackage installedPackage = new InstalledTetraPackage(fullIdentifier, majorVersion, minorVersion,
                maintenanceVersion, friendlyName, packageType, crc, filename, uninstallable);

        return installedPackage;
        }

@Override
public int getPackageInfoCount()
        {
        return PACKAGE_INFO_COUNT;
        }

public void setInstalledComponentFileVersion(String versionStr)
        {
        // Parses decimal text into the shared version field; empty or non-numeric text throws
        // NumberFormatException, which fetchInstalledPackages catches.
        Integer version = Integer.parseInt(versionStr);
        super.setInstalledComponentFileVersion(version);
        }
        }
