package com.alnolix.jllt.transfer.core.manager;

import com.alnolix.jllt.file.core.dao.AbstractFile;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * This class describes a Virtual Upload Transfer task between local and terminal to be done INTO A BYTE ARRAY
 * (After the upload has succeeded, the Virtual Upload Transfer must be executed to get the uploaded bytes)<br>
 * Otherwise, use the class {@link TransferTask}
 * 
 * 
 */
public class UploadTaskToByteArray extends TransferTask {

	private static Logger logger = LogManager.getLogger(UploadTaskToByteArray.class);

	/**
	 * Default constructor
	 * 
	 * @param terminalFile The terminal file to upload
	 */
	public UploadTaskToByteArray(final AbstractFile terminalFile) {
		// The parent constructor fixes the direction to TERMINAL_TO_LOCAL and leaves localFile
		// null. The uploaded data is read through getUploadedBytes.
		super(terminalFile);
	}

	@Override
	public boolean isUpload() {
		// This returns true directly instead of reading the direction. getDestinationFile still
		// reads the direction field, which setDirection could change.
		return true;
	}

	@Override
	public boolean isVirtualTransfer() {
		return true;
	}

}
