package com.alnolix.jllt.common;

/**
 * Configuration bean describing settings for the plugin execution.
 */
@SuppressWarnings("nls")
public final class LLTConfiguration {

    /**
     * High-level log record generation
     */
    public static boolean verbose = false;

    /**
     * Safe mode enabled or not (= not manipulating RS232 / USB ports)
     */
    public static boolean safeMode = false;

    /**
     * The 'consoleProgress' option is disabled by default.<br>
     * If it is enabled, it displays a progress bar within the running console.
     */
    public static boolean consoleProgress = false;

    /**
     * Not logging COM messages by default.
     */
    public static final int DEFAULT_COMLOGLEVEL = 0;

    /**
     * Log level to be associated to the running plug-in instance (default: DEFAULT_COMLOGLEVEL).
     */
    public static byte comLogLevel = DEFAULT_COMLOGLEVEL;

}
