/*
 * Maps the NTPT3Logger calls onto log4j and filters them by a minimum level given at construction.
 * Each message method first runs its isLoggable test, which passes when the configured level is at
 * or below that method's level, and then writes a prefixed line. fine, finer, finest and info all
 * write at log4j debug, warning writes at warn and severe writes at error. The variants that take
 * a Throwable print its stack trace with printStackTrace and do not pass it to log4j.
 */
package com.alnolix.jllt.comlayer.communication;

import com.alnolix.ntpt3.session.NTPT3Logger;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * NTP Logger 
 */
public class NTPLogger implements NTPT3Logger {

	private static final long serialVersionUID = 1L;
	/** Business logic dedicated logger. */
	private static Logger logger = LogManager.getLogger(NTPLogger.class);
	
    private static final String LOG_FINE = "FINE: ";
	private static final String LOG_FINER = "FINER: ";
	private static final String LOG_FINEST = "FINEST: ";
	private static final String LOG_INFO = "INFO: ";
	private static final String LOG_SEVERE = "SEVERE: ";
	
	/**
	 * Levels run from most detailed (0) to none (6); NOLOG is above every message level, so no
	 * test passes.
	 */
	public static int FINEST = 0;
	public static int FINER = 1;
	public static int FINE = 2;
	public static int INFO = 3;
	public static int WARNING = 4;
	public static int SEVERE = 5;
	public static int NOLOG = 6;
	
	/**
	 * Minimum level. With INFO (3), info, warning and severe pass, while fine is dropped because 3
	 * is not at or below 2.
	 */
	private int level = 0;
	
	/*
	 * Constructors
	 */
	public NTPLogger(int level) {
		this.level = level;
	}
	
	/*
	 * Public methods
	 */
    
	public void fine(String message) {
	    if (isLoggableFine()) {
	    	logger.debug(LOG_FINE + message);
	    }
	}
	
	public void fine(String message, Throwable t) {
	    if (isLoggableFine()) {
	    	logger.debug(LOG_FINE + message);
	    	t.printStackTrace();
	    }
	}
	
	public void finer(String message) {
	    if (isLoggableFiner()) {
	    	logger.debug(LOG_FINER + message);
	    }
	}
	
	public void finer(String message, Throwable t) {
	    if (isLoggableFiner()) {
	    	logger.debug(LOG_FINER + message);
	    	t.printStackTrace();
	    }
	}
	
	public void finest(String message) {
	    if (isLoggableFinest()) {
	    	logger.debug(LOG_FINEST + message);
	    }
	}
	
	public void finest(String message, Throwable t) {
	    if (isLoggableFinest()) {
	    	logger.debug(LOG_FINEST + message);
	    	t.printStackTrace();
	    }
	}
	
	public void info(String message) {
	    if (isLoggableInfo()) {
	    	logger.debug(LOG_INFO + message);
	    }
	}
	
	public void info(String message, Throwable t) {
	    if (isLoggableInfo()) {
	    	logger.debug(LOG_INFO + message);
	    	t.printStackTrace();
	    }
	}
	
	public boolean isLoggableFine() {
		if (this.level <= FINE) {
			return true;
		}
	    return false;
	}
	    
	public boolean isLoggableFiner() {
		if (this.level <= FINER) {
			return true;
		}
	    return false;
	}
	    
	public boolean isLoggableFinest() {
		if (this.level <= FINEST) {
			return true;
		}
	    return false;
	}
	    
	public boolean isLoggableInfo() {
		if (this.level <= INFO) {
			return true;
		}
	    return false;
	}
	    
	public boolean isLoggableSevere() {
		if (this.level <= SEVERE) {
			return true;
		}
	    return false;
	}
	    
	public boolean isLoggableWarning() {
		if (this.level <= WARNING) {
			return true;
		}
	    return false;
	}
	  	    	    
	    
	public void severe(String message) {
	    if (isLoggableSevere()) {
	    	logger.error(LOG_SEVERE + message);
	    }
	}
	    
	public void severe(String message, Throwable t) {
	    if (isLoggableSevere()) {
	    	logger.error(LOG_SEVERE + message);
	    	t.printStackTrace();
	    }
	}
	    
	public void warning(String message) {
	    if (isLoggableWarning()) {
	    	logger.warn("WARNING: " + message);
	    }
	}
	    
	public void warning(String message, Throwable t) {
	    if (isLoggableWarning()) {
	    	logger.warn("WARNING: " + message);
	    	t.printStackTrace();
	    }
	}
      
}
