package com.alnolix.jllt.common;

import org.eclipse.core.runtime.ListenerList;
import org.eclipse.core.runtime.preferences.ConfigurationScope;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.osgi.service.prefs.BackingStoreException;

/**
 * Manager for the LLT execution context.
 */
public abstract class LLTExecutionManager {

    /**
     * List of ILLTExecutionListener to notify with LLT execution evolution.
     */
    private static ListenerList<ILLTExecutionListener> listeners = new ListenerList<ILLTExecutionListener>();

    private static final IEclipsePreferences WIZARD_PREFERENCES;
    static {
        // Configuration scope settings apply to the whole installation rather than to a single
        // workspace.
        WIZARD_PREFERENCES = ConfigurationScope.INSTANCE.getNode("com.alnolix.jllt.preferences.wizard"); //$NON-NLS-1$
    }

    /**
     * Property indicating if the wizard should be opened at JLLT Start up.
     */
    public static final String PREFERENCES_WIZARD_OPENSTARTUP = "open-startup"; //$NON-NLS-1$

    /**
     * This class only declares the flag; the code shown here never sets or reads it.
     */
    public static boolean isStartedFromShellAction = false;

    /**
     * @see LLTExecutionManager#PREFERENCES_WIZARD_OPENSTARTUP
     * @return the current value.
     */
    public static boolean getWizardOpenStatup() {
        // Defaults to true when the key has never been stored, so the wizard opens at start-up
        // until it is turned off explicitly.
        return WIZARD_PREFERENCES.getBoolean(PREFERENCES_WIZARD_OPENSTARTUP, true);
    }

    /**
     * @see LLTExecutionManager#PREFERENCES_WIZARD_OPENSTARTUP
     * @param openStartupValue
     *            is the new value to set
     * @throws BackingStoreException
     *             if the preferences cannot be flushed.
     */
    public static void setWizardOpenStartup(boolean openStartupValue) throws BackingStoreException {
        WIZARD_PREFERENCES.putBoolean(PREFERENCES_WIZARD_OPENSTARTUP, openStartupValue);
        // Flushing writes the value to the configuration scope storage right away; if it fails,
        // the value is still set in memory but the exception reaches the caller.
        WIZARD_PREFERENCES.flush();
    }

    /**
     * Add a {@link ILLTExecutionListener} listening for LLT execution evolution.
     * 
     * @param listener
     *            the new listener to add.
     */
    public static void addLLTExecutionListener(ILLTExecutionListener listener) {
        // ListenerList ignores a listener that is already registered, so it is notified once per
        // event however often it is added.
        listeners.add(listener);
    }

    /**
     * Remove a {@link ILLTExecutionListener}.
     * 
     * @param listener
     *            the listener to remove.
     */
    public static void removeLLTExecutionListener(ILLTExecutionListener listener) {
        listeners.remove(listener);
    }

    public static void fireLLTStartedFromShellAction(String arguments) {
        // ListenerList iterates over a snapshot, so listeners added or removed while this loop
        // runs only take part from the next call.
        for (ILLTExecutionListener listener : listeners) {
            listener.shellActionReceived(arguments);
        }
    }

}
