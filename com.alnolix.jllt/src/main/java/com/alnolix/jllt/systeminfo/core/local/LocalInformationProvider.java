/*
 * Answers space questions for a LocalFile from the local file system through java.io.File. Each
 * query first rejects any argument that is not a LocalFile. It then reads the figures from the
 * file's own path when that path exists, or from its parent directory otherwise, so a path not yet
 * created still reports the file system it would land on. INSTANCE is a shared ready-made
 * instance.
 */
package com.alnolix.jllt.systeminfo.core.local;

import com.alnolix.jllt.core.exception.LLTException;
import com.alnolix.jllt.file.core.dao.AbstractFile;
import com.alnolix.jllt.file.core.dao.local.LocalFile;
import com.alnolix.jllt.systeminfo.core.IInformationProvider;

import java.io.File;

public class LocalInformationProvider implements IInformationProvider {

    public static IInformationProvider INSTANCE = new LocalInformationProvider();

    /**
     * Throws LLTException for anything other than a LocalFile, null included since instanceof is
     * false for null; this guards the casts made in each query.
     */
    private void checkFile(AbstractFile file) {
        if (!(file instanceof LocalFile)) {
            throw new LLTException("LocalFile is required");
        }
    }

    @Override
    public long getTotalSpace(AbstractFile file) {
        checkFile(file);
        long space;
        File internalFile = ((LocalFile) file).getFile();
        if (internalFile.exists()) {
            space = internalFile.getTotalSpace();
        } else {
            space = internalFile.getParentFile().getTotalSpace();
        }
        return space;
    }

    @Override
    public long getAvailableSpace(AbstractFile file) {
        checkFile(file);
        long space;
        File internalFile = ((LocalFile) file).getFile();
        if (internalFile.exists()) {
            space = internalFile.getFreeSpace();
        } else {
            space = internalFile.getParentFile().getFreeSpace();
        }
        return space;
    }

    @Override
    public long getUsedSpace(AbstractFile file) {
        checkFile(file);
        long used;
        File internalFile = ((LocalFile) file).getFile();
        if (internalFile.exists()) {
            long total = internalFile.getTotalSpace();
            // Used space is total minus free, e.g. 1000 total and 400 free give 600.
            used = total - internalFile.getFreeSpace();
        } else {
            long total = internalFile.getParentFile().getTotalSpace();
            used = total - internalFile.getParentFile().getFreeSpace();
        }
        return used;
    }

    @Override
    public int getUsedSpacePercent(AbstractFile file) {
        checkFile(file);
        long total;
        long used;
        File internalFile = ((LocalFile) file).getFile();
        if (internalFile.exists()) {
            total = internalFile.getTotalSpace();
            used = total - internalFile.getFreeSpace();
        } else {
            total = internalFile.getParentFile().getTotalSpace();
            used = total - internalFile.getParentFile().getFreeSpace();
        }
        // File.getTotalSpace returns 0 when the path names no partition, so this check also keeps
        // the division below from dividing by zero.
        if (total <= 0) {
            return -1;
        }
        // Integer division truncates: 667 used of 1000 gives 66, not 67.
        int percentage = (int) (used * 100 / total);
        return percentage;
    }

    /**
     * The offset is ignored here, so local figures are the raw file system values.
     */
    @Override
    public void setDeltaFreeSpace(Long deltaFreeSize) {
    }
}
