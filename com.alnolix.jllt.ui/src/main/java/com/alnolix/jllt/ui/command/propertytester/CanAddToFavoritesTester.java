/*
 * Passes a selected AbstractFile that exists and is either a directory or a container, so only
 * folder-like entries qualify; other receivers yield false and the property arguments are ignored.
 */
package com.alnolix.jllt.ui.command.propertytester;

import com.alnolix.jllt.file.core.dao.AbstractFile;

import org.eclipse.core.expressions.PropertyTester;

/**
 * Can add to favorites tester class
 * 
 */
public class CanAddToFavoritesTester extends PropertyTester {
    @Override
    public boolean test(Object receiver, String property, Object[] args, Object expectedValue) {
        if (receiver instanceof AbstractFile) {
            AbstractFile file = (AbstractFile) receiver;
            boolean testValue = file.exists() && (file.isDirectory() || file.isContainer());
            return testValue;
        }
        return false;
    }
}
