/*
 * Stand-in for the maker's NTPT3 session library (com.alnolix.ntpt3), which can't be had: only the
 * types and members the project calls, working on a local folder that acts as the terminal's file system.
 */
package com.alnolix.ntpt3.session;

import java.io.Serializable;
import java.util.Calendar;

/**
 * An entry of a terminal directory.
 */
public class TerminalFile implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String name;
	private final boolean file;
	private final int size;
	private final boolean read;
	private final boolean write;
	private final boolean execute;
	private final Calendar lastModificationDate;

	public TerminalFile(String name, boolean isFile, int size, boolean read, boolean write, boolean execute, Calendar lastModificationDate) {
		this.name = name;
		this.file = isFile;
		this.size = size;
		this.read = read;
		this.write = write;
		this.execute = execute;
		this.lastModificationDate = lastModificationDate;
	}

	public String getName() {
		return name;
	}

	public boolean isFile() {
		return file;
	}

	public boolean isDirectory() {
		return !file;
	}

	public int getSize() {
		return size;
	}

	public boolean isRead() {
		return read;
	}

	public boolean isWrite() {
		return write;
	}

	public boolean isExecute() {
		return execute;
	}

	public Calendar getLastModificationDate() {
		return lastModificationDate;
	}
}
