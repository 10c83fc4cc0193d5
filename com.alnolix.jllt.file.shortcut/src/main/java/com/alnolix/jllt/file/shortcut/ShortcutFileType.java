/*
 * Treats a shortcut file as a container holding one entry, its target. listFiles parses the
 * shortcut with LnkParser and wraps the target path as an inner file labelled "Shortcut to
 * <path>"; the parser and the one-slot result array are instance fields reused across calls.
 */
package com.alnolix.jllt.file.shortcut;

import com.alnolix.jllt.file.core.dao.AbstractFile;
import com.alnolix.jllt.file.core.filetype.IFileTypeContainer;
import com.alnolix.jllt.file.core.util.FileProvider;
import com.alnolix.jllt.file.core.util.LnkParser;

import java.io.File;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * 
 * Processes Shortcut type as a container file
 * (<code>IFileTypeContainer</code> implementation).
 * 
 */
public class ShortcutFileType implements IFileTypeContainer {

	/** Logger. */
	private static Logger logger = LogManager.getLogger( ShortcutFileType.class );

	/** The LNK parser. */
	private LnkParser lnkParser;

	/** The target file from the shortcut. */
	private AbstractFile[] targetFile = new AbstractFile[1];

	@Override
	public AbstractFile[] listFiles( final AbstractFile containerFile, final FileProvider.FileBrowserType browserType ) {
		try {
			// The cast assumes the wrapped object is a java.io.File; a failed cast or parse falls
			// into the catch below.
			lnkParser = new LnkParser( (File) containerFile.getFile() );
		}
		catch ( final Exception e ) {
			logger.error( "Error when listing files of " + containerFile.getName(), e );

			// On failure the container lists no entries instead of throwing.
			return new AbstractFile[0];
		}

		targetFile[0] =
				FileProvider.createInnerFile( lnkParser.getRealFilename(), "Shortcut to ".concat( lnkParser.getRealFilename() ),
						containerFile, browserType, null );

		// Every call returns this same array, so a later call replaces the entry seen by earlier
		// callers.
		return targetFile;
	}

}
