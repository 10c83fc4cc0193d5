package com.alnolix.jllt.commandline.anttask;

/**
 * Error codes.
 */
public enum CommandLineErrorCode {

    /** Correct execution. */
    OK(0, "OK"),

    /** Missing parameter. */
    MISSING_PARAMETER(-1, "Missing parameter"),

    /** Catalogue file access problem. */
    CATALOGUE_FILE_ACCESS(-2, "Catalogue file access problem"),

    /** Target file access problem. */
    TARGET_FILE(-3, "Target file access problem"),

    /** Downloadable files access problem. */
    DOWNLOAD_FILE_ACCESS(-4, "Downloadable files access problem"),

    /** PPP connection problem. */
    PPP_CONNECTION(-8, "PPP connection problem"),

    /** Activity badly finished. */
    ACTIVITY_BADLY_FINISHED(-15, "Activity badly finished"),

    /** Unknown terminal port. */
    UNKNOWN_TERMINAL_PORT(-19, "Unknown terminal port"),

    /** No compatible terminal composition between the catalog file and the connected terminal. */
    CATALOG_NOT_ADAPTED(-20, "Catalog file not adapted for this terminal"),

    /** File not intended for this Telium range. */
    FILE_NOT_INTENDED_TELIUM_RANGE(-21, "File not intended for this Telium range"),
    
    /** an error occurs during download. */
    DOWNLOAD_ERROR(-22, "An error occurs during download"),
    
    /** an error occurs during upload. */
    UPLOAD_ERROR(-23, "An error occurs during upload"),
    
    /** The destination on the terminal is unreachable. */
    TERMINAL_DESTINATION_UNREACHABLE(-24, "The destination on the terminal is unreachable"),
    
    /** Cannot access to this terminal file. */
    CANNOT_ACCESS_TERMINAL_FILE(-25, "Cannot access to this terminal file"),
    
    /** Source file cannot be accessed. */
    SOURCE_FILE(-26, "Cannot access to this source file"),

    /** Unexpected error. */
    UNEXPECTED_ERROR(-99, "Unexpected error");

    /** The error/return code. */
    private int errorCode;

    /** The error label. */
    private String label;

    /**
     * Constructor.
     * 
     * @param errorCode The error/return code.
     * @param label The error label.
     */
    private CommandLineErrorCode(int errorCode, String label) {
        // Codes are negative for every failure and 0 only for OK, so a caller can test success by
        // sign; the gaps between values are fixed, so existing numbers must not be reused or
        // renumbered.
        this.errorCode = errorCode;
        this.label = label;
    }

    /**
     * @return the errorCode
     */
    public int getErrorCode() {
        // Intended as the process or task return value; UNEXPECTED_ERROR gives -99.
        return errorCode;
    }

    /**
     * @return the label
     */
    public String getLabel() {
        // Fixed English text, not taken from the Messages bundle, so it is never localized.
        return label;
    }
}
