/*
 * Callbacks reporting an FTP transfer's start, progress, completion, abort or failure.
 */
package com.alnolix.jllt.comlayer;

public interface IFTPTransferListener
{
	public void started();
	public void transferred(int length);
	public void completed();
	public void aborted();
	public void failed();
	public void failed(String message);
}
