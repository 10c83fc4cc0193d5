/*
 * Decides whether a selected AbstractFile may be deleted; any other receiver yields false, and the
 * property arguments are ignored.
 */
package com.alnolix.jllt.ui.command.propertytester;

import com.alnolix.jllt.file.core.dao.AbstractFile;
import com.alnolix.jllt.file.core.dao.IInnerFile;

import org.eclipse.core.expressions.PropertyTester;

/**
 * Can delete tester class
 * 
 */
public class CanDeleteTester extends PropertyTester {
    @Override
    public boolean test(Object receiver, String property, Object[] args, Object expectedValue) {
        if (receiver instanceof AbstractFile) {
            AbstractFile file = (AbstractFile) receiver;
            // An IInnerFile passes with no further checks; otherwise, because && binds tighter
            // than ||, the file must exist, be writable and readable, and not be a drive.
            boolean testValue = receiver instanceof IInnerFile
                                || file.exists() && file.getWritable() && file.getReadable() && file.getType() != AbstractFile.FileType.DRIVE;
            return testValue;
        }
        return false;
    }
}
