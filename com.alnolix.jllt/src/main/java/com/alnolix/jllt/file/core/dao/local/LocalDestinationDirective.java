/*
 * Represents a directive entry held only as a comment inside a local container: it has no file of
 * its own and takes its parent's path. Its name is the destination path that LocalFileUtils
 * derives from the comment.
 */
package com.alnolix.jllt.file.core.dao.local;

import com.alnolix.jllt.file.core.dao.AbstractFile;
import com.alnolix.jllt.file.core.util.LocalFileUtils;

import java.io.File;

public class LocalDestinationDirective extends LocalInnerFile {
    public LocalDestinationDirective(String comment, LocalFile parentContainer) {
        super(null, parentContainer);
        setType(AbstractFile.FileType.DIRECTIVE);
        setPathname(parentContainer.getPathname());
        setComment(comment);
        String newDestination = LocalFileUtils.getNewDestinationPathFromComment(comment);
        setTerminalDestination(newDestination);
    }

    @Override
    public String getName() {
        return getTerminalDestination();
    }

    @Override
    public boolean hasChild() {
        return false;
    }

    @Override
    public boolean isCommentOnly() {
        return true;
    }

    /**
     * Two directives are equal when they are of the same class and have equal comments, with two
     * null comments counting as equal; pathname and destination are not compared.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        AbstractFile other = (AbstractFile) obj;
        String comment = getComment();
        String otherComment = other.getComment();
        if (comment == null) {
            if (otherComment != null)
                return false;
        } else if (!comment.equals(otherComment))
            return false;
        return true;
    }

    @Override
    public File getFile() {
        return (File) super.getParentFile().getFile();
    }

}
