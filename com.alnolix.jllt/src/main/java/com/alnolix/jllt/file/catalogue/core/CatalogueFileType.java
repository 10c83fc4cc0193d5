package com.alnolix.jllt.file.catalogue.core;

import com.alnolix.jllt.core.exception.LLTException;
import com.alnolix.jllt.file.core.dao.AbstractFile;
import com.alnolix.jllt.file.core.dao.local.LocalFile;
import com.alnolix.jllt.file.core.dao.local.LocalInnerContainer;
import com.alnolix.jllt.file.core.filetype.FileTypeManager;
import com.alnolix.jllt.file.core.filetype.IFileTypeContainer;
import com.alnolix.jllt.file.core.filetype.IFileTypeWriter;
import com.alnolix.jllt.file.core.util.FileProvider;
import com.alnolix.jllt.file.core.util.LocalFileUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * The catalogue (.MXX, or .Mnn for one product code): a text file listing the files to send to a
 * terminal, one a line.
 * <ul>
 * <li>a path, absolute or relative to the catalogue's directory (written relative for the entries
 * {@link AbstractFile#isFromRelativePath()}), optionally followed by a <code>;comment</code>;</li>
 * <li>a comment line starting with <code>;</code>;</li>
 * <li>a directive <code>-e DIR</code> (or <code>-eDIR</code>): the next files go to /DIR/ on the terminal.</li>
 * </ul>
 * Blank lines are skipped.
 */
public class CatalogueFileType implements IFileTypeContainer, IFileTypeWriter {

	private static Logger logger = LogManager.getLogger(CatalogueFileType.class);

	private static final String COMMENT_START = ";"; //$NON-NLS-1$

	@Override
	public AbstractFile[] listFiles(AbstractFile containerFile, FileProvider.FileBrowserType browserType) {
		final List<AbstractFile> innerFiles = new ArrayList<AbstractFile>();
		// ISO-8859-1 maps each byte to one char, so any content decodes, and write gives the same
		// bytes back.
		final String content = new String(containerFile.getBinaryFileContent(), StandardCharsets.ISO_8859_1);
		// Both LF and CRLF lines are read; write always emits CRLF.
		for (String line : content.split("\r?\n")) { //$NON-NLS-1$
			line = line.trim();
			if (line.isEmpty()) {
				continue;
			}
			String pathname = null;
			String comment = line;
			boolean fromRelativePath = false;
			// Comment and directive lines keep a null pathname and the whole line as their
			// comment.
			if (!line.startsWith(COMMENT_START) && LocalFileUtils.getNewDestinationPathFromComment(line) == null) {
				// The first ";" ends the path, so a path in a catalogue can never contain one.
				final int commentStart = line.indexOf(COMMENT_START);
				pathname = (commentStart < 0 ? line : line.substring(0, commentStart)).trim();
				comment = commentStart < 0 ? null : line.substring(commentStart);
				if (browserType == FileProvider.FileBrowserType.TYPE_LOCAL) {
					// Decided on the path as written, before resolving it, so write can restore
					// the relative form.
					fromRelativePath = !new File(pathname).isAbsolute();
					pathname = LocalFileUtils.INSTANCE.getFullPathFromRelativePath(containerFile.getPathname(), pathname);
					final File file = new File(pathname);
					// Only existing local files with a container extension are opened as nested
					// containers.
					if (file.isFile() && FileTypeManager.isContainer(LocalFileUtils.INSTANCE.getExtension(file.getName()))) {
						final LocalInnerContainer innerContainer = new LocalInnerContainer(file, (LocalFile) containerFile);
						innerContainer.setComment(comment);
						innerContainer.setFromRelativePath(fromRelativePath);
						innerFiles.add(innerContainer);
						continue;
					}
				}
			}
			final AbstractFile innerFile = FileProvider.createInnerFile(pathname, comment, containerFile, browserType, containerFile.getDeviceName());
			innerFile.setFromRelativePath(fromRelativePath);
			innerFiles.add(innerFile);
		}
		return innerFiles.toArray(new AbstractFile[innerFiles.size()]);
	}

	@Override
	public void write(AbstractFile[] innerFiles, File target) {
		final StringBuilder content = new StringBuilder();
		for (AbstractFile innerFile : innerFiles) {
			if (innerFile.getType() == AbstractFile.FileType.DIRECTIVE) {
				// The comment of a directive holds the whole "-e" line, which is written back
				// unchanged.
				content.append(innerFile.getComment());
			} else if (innerFile.isCommentOnly()) {
				content.append(asComment(innerFile.getComment()));
			} else {
				content.append(innerFile.isFromRelativePath()
						? LocalFileUtils.convertPath(target.getAbsoluteFile().getParentFile(), innerFile.getPathname(), true)
						: innerFile.getPathname());
				if (innerFile.hasComment()) {
					content.append(' ').append(asComment(innerFile.getComment()));
				}
			}
			content.append("\r\n"); //$NON-NLS-1$
		}
		try {
			Files.write(target.toPath(), content.toString().getBytes(StandardCharsets.ISO_8859_1));
		} catch (IOException e) {
			logger.error("Unable to write the catalogue " + target, e); //$NON-NLS-1$
			throw new LLTException(e);
		}
	}

	/**
	 * @return the comment as written in a catalogue: starting with ";"
	 */
	private static String asComment(String comment) {
		// A null comment is written as a bare ";".
		if (comment == null) {
			return COMMENT_START;
		}
		return comment.startsWith(COMMENT_START) ? comment : COMMENT_START.concat(comment);
	}
}
