package com.alnolix.jllt.file.signedcomponent.core;

import com.alnolix.jllt.core.util.StringUtils;
import com.alnolix.jllt.file.core.dao.AbstractFile;
import com.alnolix.jllt.file.core.filetype.IFileTypeReader;
import com.alnolix.jllt.file.core.teliumparser.ContentProperty;
import com.alnolix.jllt.file.core.teliumparser.ITeliumReader;
import com.alnolix.jllt.file.core.teliumparser.impl.legacy.SignedComponentLegacyParser;
import com.alnolix.jllt.file.core.util.LocalFileUtils;

import java.io.File;

/**
 * Specific implementation of the file reader for signedcomponent files.
 *
 */
public class SignedComponentFileType implements IFileTypeReader {

    /**
     * Basic reading of the file, line by line.
     */
    public Object readFile(File file) {
        // The file's lines are joined back into a single string with the platform line separator
        // between them, with no separator after the last line.
        return StringUtils.join(LocalFileUtils.INSTANCE.getFileContent(file), StringUtils.LINE_SEPARATOR);
    }

    /**
     * Return the ContentProperty returned by the parser.
     */
    public ContentProperty read(AbstractFile abstractFile, byte[] content) {
        // The legacy parser works directly on the supplied bytes, so this reader never needs a
        // local copy of the file, unlike the Tetra reader.
        ITeliumReader teliumReader = new SignedComponentLegacyParser(content, abstractFile);
        ContentProperty contentProperty = teliumReader.read();
        return contentProperty;
    }

}
