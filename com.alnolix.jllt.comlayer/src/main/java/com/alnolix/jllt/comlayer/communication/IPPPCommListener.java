/*
 * Callback for integer PPP link error codes fired by CommonPPPComm.
 */
package com.alnolix.jllt.comlayer.communication;

public interface IPPPCommListener {

	/**
	 * @param error
	 */
	public abstract void errorEvent( int error );

}
