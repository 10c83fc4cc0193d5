package com.alnolix.jllt.file.signedcomponent.core;

import com.alnolix.jllt.core.exception.LLTException;
import com.alnolix.jllt.core.util.StringUtils;
import com.alnolix.jllt.file.core.dao.AbstractFile;
import com.alnolix.jllt.file.core.dao.local.LocalFile;
import com.alnolix.jllt.file.core.filetype.IFileTypeReader;
import com.alnolix.jllt.file.core.teliumparser.ContentProperty;
import com.alnolix.jllt.file.core.teliumparser.ITeliumReader;
import com.alnolix.jllt.file.core.teliumparser.impl.tetra.ComponentTetraParser;
import com.alnolix.jllt.file.core.util.FileProvider;
import com.alnolix.jllt.file.core.util.LocalFileUtils;

import java.io.File;
import java.io.IOException;

/**
 * Specific implementation of the file reader for Tetra signedcomponent files.
 *
 */
public class TetraComponentFileType implements IFileTypeReader {

    /**
     * Basic reading of the file, line by line.
     */
    public Object readFile(File file) {
        return StringUtils.join(LocalFileUtils.INSTANCE.getFileContent(file), StringUtils.LINE_SEPARATOR);
    }

    /**
     * Return the ContentProperty returned by the parser.
     */
    public ContentProperty read(AbstractFile abstractFile, byte[] content) {
        LocalFile localFile;
        // The Tetra parser takes a LocalFile, so content from a terminal is first written to a
        // temporary local file.
        if (abstractFile.getBrowserType() == FileProvider.FileBrowserType.TYPE_TERMINAL) { // if true, we have to create a new temporary local file from a terminal file.
            File outputFile;
            try {
                // A null suffix gives the temporary file the default ".tmp" suffix; deleteOnExit
                // removes it only when the JVM exits normally, so files can pile up in a long
                // session.
                outputFile = File.createTempFile("LLT", null);
                outputFile.deleteOnExit();
            } catch (IOException e) {
                // The checked IOException is rethrown as LLTException so that read keeps the
                // interface signature.
                throw new LLTException("Unable to create a temporary file for parsing this terminal file", e);
            }
            localFile = FileProvider.createLocalFile(outputFile);
            LocalFileUtils.INSTANCE.setBinaryFileContent(localFile.getPathname(), content);
        } else {
            // Any browser type other than terminal is assumed to be backed by a LocalFile; another
            // type fails here with a ClassCastException.
            localFile = (LocalFile) abstractFile;
        }

        ITeliumReader teliumReader = new ComponentTetraParser(localFile, content);
        ContentProperty contentProperty = teliumReader.read();
        return contentProperty;
    }

}
