package com.alnolix.jllt.ui.command.sourceprovider;

/**
 * Command state modification provider class
 * 
 */
public class ModifyState extends CommandState {
    /**
     * Command state identifier
     */
    public static final String ID = ModifyState.class.getName();

    @Override
    protected String getStateId() {
        // The name is the fully qualified class name, so renaming or moving the class changes it.
        return ID;
    }
}
