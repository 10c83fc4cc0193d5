/*
 * Decides whether a selected AbstractFile may be renamed; any other receiver yields false.
 */
package com.alnolix.jllt.ui.command.propertytester;

import com.alnolix.jllt.file.core.dao.AbstractFile;

import org.eclipse.core.expressions.PropertyTester;

/**
 * Can rename tester class
 * 
 */
public class CanRenameTester extends PropertyTester {
    @Override
    public boolean test(Object receiver, String property, Object[] args, Object expectedValue) {
        if (receiver instanceof AbstractFile) {
            AbstractFile file = (AbstractFile) receiver;
            // A comment-only file passes even if it does not exist; otherwise && binds first, so
            // the file must exist, be readable and not be a drive.
            boolean testValue = file.isCommentOnly()
                                || file.exists() && file.getReadable() && file.getType() != AbstractFile.FileType.DRIVE;
            return testValue;
        }
        return false;
    }
}
