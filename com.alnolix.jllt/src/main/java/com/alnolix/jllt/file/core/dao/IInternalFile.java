package com.alnolix.jllt.file.core.dao;

import java.util.Date;

/**
 * A file as a terminal protocol describes it (FTP list entry, NTP-T3 file), wrapped by a
 * TerminalFile.
 */
public interface IInternalFile {

	/**
	 * The kind of entry as the protocol gives it, in the browsers' own types.
	 */
	public AbstractFile.FileType getType();

	public String getPathname();

	public String getName();

	public Date getModifiedDate();

	public Long getFileSize();

	public boolean isReadable();

	public boolean isWritable();
}
