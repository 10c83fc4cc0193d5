/*
 * Adapts a file entry from the NTP-T3 library into the application's internal file interface,
 * adding the full path on the terminal that the library entry does not carry. The static convert
 * method builds that path from a parent directory and the entry name, then copies every attribute
 * into a new instance. The overridden getters map the inherited flags, size and modification date
 * onto the interface, and the file type is worked out on first use and then cached.
 */
package com.alnolix.jllt.transfer.core.teminalprotocol.ntpt3;

import com.alnolix.jllt.file.core.dao.AbstractFile;
import com.alnolix.jllt.file.core.dao.IInternalFile;
import com.alnolix.jllt.file.core.util.TerminalFileUtils;
import com.alnolix.ntpt3.session.TerminalFile;

import java.util.Calendar;
import java.util.Date;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class NTPT3TerminalFile extends TerminalFile implements IInternalFile {
    private static final long serialVersionUID = 7288879518373334888L;

    private static Logger logger = LogManager.getLogger(NTPT3TerminalFile.class);

    private String pathname;

    private AbstractFile.FileType type;

    public NTPT3TerminalFile(String pathname, String name, boolean isFile, int size, boolean read, boolean write,
	    boolean execute, Calendar lastModificationDate) {
	super(name, isFile, size, read, write, execute, lastModificationDate);
	this.pathname = pathname;
    }

    @Override
    public AbstractFile.FileType getType() {
	// Computed once from isFile() and kept; any entry that is not a file is reported as a
	// directory.
	if (type == null) {
	    if (isFile()) {
		type = AbstractFile.FileType.FILE;
	    } else {
		type = AbstractFile.FileType.DIRECTORY;
	    }
	}
	return type;
    }

    @Override
    public Long getFileSize() {
	// Widens the library's int size to a boxed long.
	return (long) getSize();
    }

    @Override
    public Date getModifiedDate() {
	// Returns the same instant as the inherited Calendar, as a java.util.Date.
	return super.getLastModificationDate().getTime();
    }

    @Override
    public String getPathname() {
	return pathname;
    }

    public void setPathname(String pathname) {
	this.pathname = pathname;
    }

    @Override
    public boolean isReadable() {
	return isRead();
    }

    @Override
    public boolean isWritable() {
	return isWrite();
    }

    /**
     * Converts File into {@link NTPT3TerminalFile}
     * 
     * @param ntpt3File
     * @param parentDir
     * @return
     */
    public static NTPT3TerminalFile convert(TerminalFile ntpt3File, String parentDir) {
	String filename = ntpt3File.getName();
	StringBuilder pathname = new StringBuilder();
	pathname.append(parentDir);
	ntpt3File.isDirectory();
	String dirSeparator = TerminalFileUtils.INSTANCE.getDirSeparator();
	// The separator is added only when parentDir does not already end with it. With separator "/"
	// and name "a.txt", both "/config" and "/config/" give "/config/a.txt". An empty parentDir
	// makes substring(-1) throw StringIndexOutOfBoundsException, so callers must pass a non-empty
	// parent.
	if (!dirSeparator.equals(pathname.substring(pathname.length() - 1))) {
	    pathname.append(dirSeparator);
	}
	pathname.append(filename);
	NTPT3TerminalFile ntpt3TerminalFile = new NTPT3TerminalFile(pathname.toString(), filename, ntpt3File.isFile(),
		ntpt3File.getSize(), ntpt3File.isRead(), ntpt3File.isWrite(), ntpt3File.isExecute(),
		ntpt3File.getLastModificationDate());
	return ntpt3TerminalFile;
    }
}
