/*
 * Passes a selected AbstractFile that exists and is readable, whether it is a file or a directory;
 * other receivers yield false, and the property name, arguments and expected value go unused.
 */
package com.alnolix.jllt.ui.command.propertytester;

import com.alnolix.jllt.file.core.dao.AbstractFile;

import org.eclipse.core.expressions.PropertyTester;

/**
 * Can create folder tester class
 * 
 */
public class CanCreateFolderTester extends PropertyTester {
    @Override
    public boolean test(Object receiver, String property, Object[] args, Object expectedValue) {
        if (receiver instanceof AbstractFile) {
            AbstractFile file = (AbstractFile) receiver;
            boolean testValue = file.exists() && file.getReadable();
            return testValue;
        }
        return false;
    }
}
