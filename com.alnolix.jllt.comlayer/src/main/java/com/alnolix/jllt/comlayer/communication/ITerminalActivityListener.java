/*
 * Callback for terminal activity changes and for activity errors with a message.
 */
package com.alnolix.jllt.comlayer.communication;

public interface ITerminalActivityListener{
	void activityChangedEvent( byte newActivityCode );
	void activityErrorEvent( int errorCode, String errorMessage );
}
