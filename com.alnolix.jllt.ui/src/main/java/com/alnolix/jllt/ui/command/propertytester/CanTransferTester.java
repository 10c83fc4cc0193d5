/*
 * Decides whether a selected AbstractFile can be transferred; any other receiver yields false, and
 * the property arguments are ignored.
 */
package com.alnolix.jllt.ui.command.propertytester;

import com.alnolix.jllt.file.core.dao.AbstractFile;
import com.alnolix.jllt.ui.editor.terminalbrowser.TerminalBrowserEditor;

import org.eclipse.core.expressions.PropertyTester;

/**
 * Can transfer tester class
 * 
 */
public class CanTransferTester extends PropertyTester {
    @Override
    public boolean test(Object receiver, String property, Object[] args, Object expectedValue) {
        if (receiver instanceof AbstractFile) {
            AbstractFile file = (AbstractFile) receiver;
            boolean testValue = file.exists() && !file.isDirectory() && file.getReadable();
            // Even an existing, readable, non-directory file fails unless the static count of
            // terminal browser editors is above zero.
            testValue = testValue && TerminalBrowserEditor.getTerminalBrowserCount() > 0;
            return testValue;
        }
        return false;
    }
}
