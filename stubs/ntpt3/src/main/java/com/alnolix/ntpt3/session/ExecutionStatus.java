/*
 * Stand-in for the maker's NTPT3 session library (com.alnolix.ntpt3), which can't be had: only the
 * types and members the project calls, working on a local folder that acts as the terminal's file system.
 */
package com.alnolix.ntpt3.session;

/**
 * Outcome of a session command.
 */
public enum ExecutionStatus {
	SUCCESS, FAILURE, INFORMATION_NOT_AVAILABLE, INVALID_SIGNATURE
}
