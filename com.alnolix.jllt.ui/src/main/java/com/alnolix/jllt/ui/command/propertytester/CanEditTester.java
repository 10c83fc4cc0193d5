/*
 * Passes a selected AbstractFile that exists, is readable and is not a directory; any other
 * receiver yields false, and the property name, arguments and expected value are ignored.
 */
package com.alnolix.jllt.ui.command.propertytester;

import com.alnolix.jllt.file.core.dao.AbstractFile;

import org.eclipse.core.expressions.PropertyTester;

/**
 * Can edit tester class
 * 
 */
public class CanEditTester extends PropertyTester {
    @Override
    public boolean test(Object receiver, String property, Object[] args, Object expectedValue) {
        if (receiver instanceof AbstractFile) {
            AbstractFile file = (AbstractFile) receiver;
            boolean testValue = file.exists() && !file.isDirectory() && file.getReadable();
            return testValue;
        }
        return false;
    }
}
