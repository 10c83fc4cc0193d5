package com.alnolix.jllt.comlayer;

/**
 * Callback of an FTPClient: called once each asynchronous command has its reply, when the client
 * is no longer busy.
 */
public interface FTPClientCallback
{
	/**
	 * @param ftpc the client whose command ended; its results are read from it
	 */
	public void ftpEvent(FTPClient ftpc);
}
