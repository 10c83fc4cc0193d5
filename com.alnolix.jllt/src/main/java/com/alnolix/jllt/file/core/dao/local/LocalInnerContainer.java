/*
 * Container entry inside a local file whose listing comes from the file-type browser chosen by its
 * extension. The listing is cached with a timestamp and rebuilt when the file's modification time
 * differs or after resetOtherAttributes clears it. childCount counts only entries that are not
 * comment-only.
 */
package com.alnolix.jllt.file.core.dao.local;

import com.alnolix.jllt.file.core.dao.AbstractFile;
import com.alnolix.jllt.file.core.dao.IContainerFile;
import com.alnolix.jllt.file.core.filetype.FileTypeDescriptor;
import com.alnolix.jllt.file.core.filetype.FileTypeManager;

import java.io.File;

public class LocalInnerContainer extends LocalInnerFile implements IContainerFile {

    private LocalFile[]      innerFiles;
    private long             innerFileLastModifiedDatetime;

    public LocalInnerContainer(File internalFile, LocalFile parentContainer) {
        super(internalFile, parentContainer);
        setType(AbstractFile.FileType.CONTAINER);
    }

    @Override
    public AbstractFile[] listFiles() {
        return getInnerFiles();
    }

    @Override
    public boolean isContainer() {
        return true;
    }

    @Override
    public boolean hasChild() {
        return true;
    }

    @Override
    public boolean isCommentOnly() {
        return false;
    }

    @Override
    protected void resetOtherAttributes() {
        super.resetOtherAttributes();
        this.innerFiles = null;
        this.innerFileLastModifiedDatetime = 0;
    }

    @Override
    public LocalFile[] getInnerFiles() {
        if (innerFiles == null || getFile().lastModified() != innerFileLastModifiedDatetime) {
            // Resets the inherited lastModified field before lastModified() is read for the new
            // timestamp.
            lastModified = null;
            innerFileLastModifiedDatetime = lastModified();
            // FileTypeManager's container caches are cleared before each rebuild.
            FileTypeManager.clearLastContainersCaches();
            FileTypeDescriptor descriptor = FileTypeManager.getFileTypeDescriptorByExtension(getExtension());

            // If the type cannot be browsed, innerFiles keeps its previous value; a null value
            // stays null and so brings the rebuild back on every call.
            if (descriptor.canBrowse()) {
                AbstractFile[] abstractInnerFiles = descriptor.executeBrowser(this);
                innerFiles = new LocalFile[abstractInnerFiles.length];

                int fileCount = 0;
                int i = 0;
                for (AbstractFile abstractFile : abstractInnerFiles) {
                    // Each entry returned by the browser must be a LocalFile, or the cast throws
                    // ClassCastException.
                    innerFiles[i++] = (LocalFile) abstractFile;
                    if (!abstractFile.isCommentOnly())
                        fileCount++;
                }
                childCount = fileCount;
            }
        }
        return innerFiles;
    }

    @Override
    public void setInnerFiles(AbstractFile[] innerFiles) {
        // The array must be a LocalFile[] at runtime; the stored timestamp is left unchanged, so a
        // later getInnerFiles may still rebuild if the file's time differs from it.
        this.innerFiles = (LocalFile[]) innerFiles;
        int fileCount = 0;
        for (int i = 0; i < innerFiles.length; i++) {
            AbstractFile abstractFile = innerFiles[i];
            if (!abstractFile.isCommentOnly())
                fileCount++;
        }
        childCount = fileCount;
    }
}
