package com.alnolix.jllt.comlayer;

import java.util.Date;

/**
 * One entry of an FTP directory listing.
 */
public class FTPListEntry
{
	/**
	 * Kind of a listed entry.
	 */
	public enum FTPFileType
	{
		TYPE_FILE, TYPE_DIRECTORY
	}

	public String name;
	public FTPFileType type;
	public long size;
	/**
	 * Null when the listing gave no timestamp.
	 */
	public Date modifiedDate;
	/**
	 * Owner bits only, as list() reads them.
	 */
	public boolean readPermission;
	public boolean writePermission;
}
