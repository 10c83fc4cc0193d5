/*
 * Stand-in for the maker's NTPT3 session library (com.alnolix.ntpt3), which can't be had: only the
 * types and members the project calls, working on a local folder that acts as the terminal's file system.
 */
package com.alnolix.ntpt3.session;

import java.io.Serializable;

/**
 * The job the terminal opened.
 */
public class StartJobInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String jobId;

	StartJobInfo(String jobId) {
		this.jobId = jobId;
	}

	@Override
	public String toString() {
		return jobId;
	}
}
