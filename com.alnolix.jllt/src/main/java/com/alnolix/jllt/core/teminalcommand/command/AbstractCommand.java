package com.alnolix.jllt.core.teminalcommand.command;

/**
 * Base class which will be extended by all Command this API uses to encapsulate operation
 * Each command can return a result of {@code <ReturnType>} generic type
 *
 * @param <ReturnType> generic referencing returning type (can be a boolean or even a complex object).
 */
public abstract class AbstractCommand<ReturnType> {

    /**
     * Prefix which will be used for any common command name
     */
    public static final String COMMON_NAME_PREFIX = "CommandName_";

    /**
     * Constant used to specify a "unlimited timeout" : mean that connection should not be shift for this command
     */
    public static final int UNLIMITED_TIMEOUT = -3;

    /**
     * Enumeration of all commands supported by this API for communication with a terminal.
     */
    public static enum CommandType {

        /**
         * Each constant carries a fixed int code, read through getCommandType(), separate from
         * ordinal(); inserting or reordering constants leaves the codes unchanged.
         */
        CONNECT(1), DISCONNECT(2), LIST(3), CURRENT_DIR(4), CREATE_FOLDER(5), TRANSFER_COMPLETED(6);

        private final int commandType;

        private CommandType(int commandType) {
            this.commandType = commandType;
        }

        public int getCommandType() {
            return this.commandType;
        }

        /**
         * Build a String containing information about this object (human readable string).
         * @return a String describing current object.
         */
        @Override
        public String toString() {
            // Returns name(), so COMMAND_NAME in each subclass equals the constant's identifier,
            // for example "CONNECT", and not COMMON_NAME_PREFIX plus anything.
            return this.name();
        }
    }

    /**
     * Nominal constructor
     */
    public AbstractCommand(String commandName, String deviceName) {
        this.commandName = commandName;
        this.deviceName = deviceName;
    }

    /**
     * Name of the command
     */
    private final String commandName;

    /**
     * Name of the device attached to terminal concerned by this command
     */
    protected String deviceName;

    /**
     * Error flag of this command
     */
    private boolean error = false;

    /**
     * Result of the command operation
     */
    protected ReturnType result = null;

    /**
     * All implementation of this method has to implement a specific command and return a result
     * @return the result of the command
     */
    public abstract ReturnType runCommand();


    /**
     * Getter on the current command name
     * @return a String holding name of this command.
     */
    public String getCommandName() {
        return this.commandName;
    }

    /**
     * Getter on the {@code deviceName} attribute.
     * @return a String holding name of the device concerned by this command.
     */
    public String getDeviceName() {
        return this.deviceName;
    }

    /**
     * Getter on result.
     * a private copy of current {@code result} is created, to be sure {@code result} has not changed during invocation
     *
     * @param keepResult if <tt>false</tt> any stored data will be deleted
     * @return previous informations as they are specified via the current method
     */
    public ReturnType getResult(boolean keepResult) {
        // The reference is read once into a local so the value returned is the one seen before any
        // clearing below; the object itself is not copied.
        ReturnType localResult = result;
        if (!keepResult) {
            // Clearing makes a second call without keep return null, so each result can be
            // consumed only once.
            result = null;
        }

        return localResult;
    }

    /**
     * Getter for {@code result} which has been let by this command after his invocation.
     * Equals to {@code getResult(false)}
     *
     * @return information as they are specified by current method (object with complex type).
     * @see #getResult(boolean)
     */
    public ReturnType getResult() {
        // The no-argument getter consumes the result; callers that need to read it twice must pass
        // true.
        return this.getResult(false);
    }

    /**
     * Getter for {@code error}.
     *
     * @return a boolean indicating if this command is in error.
     */
    public boolean isError() {
        return this.error;
    }

    /**
     * Setter on {@code error}.
     *
     * @param b a boolean indicating if this command is in error.
     */
    public void setError(boolean b) {
        this.error = b;
    }

    /**
     * Get timeout padding to apply to the current command.
     * @return an integer holding timeout padding of current command.
     */
    public int getShiftTimeout() {
        // The default of 0 means no extra timeout; subclasses return a positive padding or
        // UNLIMITED_TIMEOUT (-3).
        return 0;
    }

    /**
     * Get the flag indicating if the current command is asynchronous
     * (that means response can't be given just after command execution, and {@code runCommand()} return type is null).
     * @return true for asynchronous command, false in other case.
     */
    public boolean isAsynchronousCommand() {
        // Synchronous by default; an asynchronous command returns null from runCommand().
        return false;
    }

}
