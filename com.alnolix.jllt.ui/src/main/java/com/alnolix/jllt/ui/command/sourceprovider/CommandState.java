package com.alnolix.jllt.ui.command.sourceprovider;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.ui.AbstractSourceProvider;
import org.eclipse.ui.ISources;

/**
 * Command state management class
 * 
 */
public abstract class CommandState extends AbstractSourceProvider {
    /**
     * These two strings are the only values ever published for the state variable, so expressions
     * have to compare against them exactly.
     */
    public static final String ENABLED = "ENABLED"; //$NON-NLS-1$
    public static final String DISABLED = "DISABLED"; //$NON-NLS-1$

    /**
     * State value
     */
    protected boolean state = true;

    /**
     * Return identifier of the property whose state is managed by this class
     * 
     * @return the state identifier
     */
    protected abstract String getStateId();

    @Override
    public String[] getProvidedSourceNames() {
        // Provides exactly one source variable, named by getStateId().
        return new String[] { getStateId() };
    }

    @Override
    public Map getCurrentState() {
        final Map<String, String> map = new HashMap<String, String>(1);
        map.put(getStateId(), getStateValue());
        return map;
    }

    /**
     * Get state value
     */
    protected String getStateValue() {
        return state ? ENABLED : DISABLED;
    }

    /**
     * Method to know the state of the command state boolean
     * 
     * @return the state value
     */
    public boolean isState() {
        return state;
    }

    /**
     * Method to set the state value manually
     * 
     * @param state
     *            the state value to set
     */
    public void setState(boolean state) {
        this.state = state;
        // The field is updated before firing, so listeners see the new value. An event fires even
        // when the value is unchanged.
        fireSourceChanged(ISources.WORKBENCH, getStateId(), getStateValue());
    }

    /**
     * Toggle the state value
     */
    public void toogleState() {
        state = !state;
        fireSourceChanged(ISources.WORKBENCH, getStateId(), getStateValue());
    }

    @Override
    public void dispose() {
    }
}
