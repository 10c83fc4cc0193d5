/*
 * Telium 2 variant of terminal information, where the characteristics files are kept only as raw
 * bytes and never parsed into the properties map. fetchProperties keeps one file,
 * fetchMultiProperties keeps one slot per file, and both set the file count.
 * fetchInstalledPackages splits the installed components file into CRLF lines and each line into
 * semicolon fields. It builds one InstalledLegacyComponent per line from the first three fields,
 * and any failure empties the array and logs the error.
 */
package com.alnolix.jllt.systeminfo.core.terminal.identifier;

import com.alnolix.jllt.file.core.dao.AbstractFile;
import com.alnolix.jllt.systeminfo.core.terminal.installed.InstalledLegacyComponent;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class Telium2TerminalInformation extends AbstractTerminalInformation
        {
private static Logger logger = LogManager.getLogger(Telium2TerminalInformation.class);

/**
 * Reported by getPackageInfoCount only; component lines are parsed from three fields, not eight.
 */
private static final int PACKAGE_INFO_COUNT = 8;

public static final String IDENTIFIER = "Identifier";
public static final String PRODUCTID = "Product ID";
public static final String BOOT_VERSION = "Boot Version";
public static final String SERIALNUMBER = "Serial Number";
public static final String ACTIVITY_MAINTENANCE = "Maintenance";
public static final String ACTIVITY_LICENSE_REQUEST = "License Request";
public static final String ACTIVITY_REMOTE_CONTROL = "Remote Control";
public static final String ACTIVITY_KEY_INJECTION = "Key Injection";
public static final byte ACTIVITY_CODE_NONE = (byte) 0;
public static final byte ACTIVITY_CODE_DOWNLOAD = (byte) 1;
public static final byte ACTIVITY_CODE_DIAGNOSTIC = (byte) 2;
public static final byte ACTIVITY_CODE_MAINTENANCE = (byte) 3;
public static final String SECTION_ACTIVITY = "Activity";

public Telium2TerminalInformation(String deviceName)
{
        super(deviceName);
        }

@Override
public void fetchProperties(AbstractFile terminalInfoFile, byte[] propertiesFileContent)
        {
        this.terminalInfoFile = terminalInfoFile;
        // A fresh one-slot array replaces any earlier files, so the files from a previous
        // multi-file fetch are dropped.
        this.propertiesFileContent = new byte[1][];
        this.propertiesFileContent[0] = propertiesFileContent;
        this.fetchedTerminalCharacteristicsFileCount = 1;
        }

private void fetchProperties(int index, String prefix, byte[] propertiesFileContent)
        {
        // The caller must have sized the array already, and index must be below its length.
        this.propertiesFileContent[index] = propertiesFileContent;
        // For Telium 2 terminals, only the binary content is kept
        }

@Override
public void fetchMultiProperties(AbstractFile terminalInfoFile, byte[][] filesContent)
        {
        // Slots past index 1 are allocated but never written, so with three files slot 2 stays
        // null while the count reads 3; an empty array gives a count of 0.
        this.propertiesFileContent = new byte[filesContent.length][];
        this.terminalInfoFile = terminalInfoFile;
        if (filesContent.length >= 1)
        {
        fetchProperties(0, SECTION_HARDWARE, filesContent[0]);
        if (filesContent.length >= 2)
        {
        fetchProperties(1, SECTION_ACTIVITY, filesContent[1]);
        }
        }
        this.fetchedTerminalCharacteristicsFileCount = filesContent.length;
        }

@Override
public void fetchInstalledPackages(byte[] installedComponentFileContent)
        {
        // The bytes are stored before parsing, so getInstalledPackagesFileContent returns them
        // even when parsing fails.
        this.installedPackagesFileContent = installedComponentFileContent;
        try
        {
        // Decodes with the platform default charset. split drops trailing empty strings, so a
        // final CRLF adds no line, but an empty file still yields one empty line, which lacks a
        // second field and gets the file rejected.
        String[] componentList = (new String(installedComponentFileContent)).split("\r\n");
        // Sized to the line count; on success each line fills one slot in order.
        installedComponents = new InstalledLegacyComponent[componentList.length];

        int i = 0;
        for (String installedComponentStr : componentList)
        {
        // Parse the line of the current package
        String[] packageInfo = (new String(installedComponentStr)).split(";");

        InstalledLegacyComponent installedComponent = this.parseInstalledComponent(packageInfo);
        // A failing line stops the loop and rejects the whole file.
        installedComponents[i++] = installedComponent;
        }
        }
        catch (Exception e)
        {
        // A rejected file leaves no components, rather than those read from it.
        installedComponents = new InstalledLegacyComponent[0];
        logger.error("Unable to fetch the installed components file", e);
        }
        }

/**
 * Parse the installed Component data fetched from hosted Packages.CSV / Binary.CSV
 */
private InstalledLegacyComponent parseInstalledComponent(String[] info)
        {
        // A line with fewer than three fields throws ArrayIndexOutOfBoundsException, which the
        // caller's catch turns into an empty component array, and fields past the third are
        // ignored. For example, "A;B;C" gives location A, file name B and CRC C.
        String location;
        String filename;
        String crc;

        // Parse the line of the current package
        location = info[0];
        filename = info[1];
        crc = info[2];
        InstalledLegacyComponent installedComponent = new InstalledLegacyComponent(location, filename, crc);

        return installedComponent;
        }

@Override
public int getPackageInfoCount()
        {
        return PACKAGE_INFO_COUNT;
        }
        }
