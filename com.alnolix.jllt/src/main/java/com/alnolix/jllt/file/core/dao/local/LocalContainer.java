package com.alnolix.jllt.file.core.dao.local;

import com.alnolix.jllt.file.core.dao.AbstractFile;
import com.alnolix.jllt.file.core.dao.IContainerFile;
import com.alnolix.jllt.file.core.filetype.FileTypeDescriptor;
import com.alnolix.jllt.file.core.filetype.FileTypeManager;

import java.io.File;

/**
 * A container of a local PC file.
 */
public class LocalContainer extends LocalFile implements IContainerFile {

	private LocalFile[] innerFiles;
	private long innerFileLastModifiedDatetime;

	public LocalContainer(File internalFile) {
		super(internalFile);
		setType(FileType.CONTAINER);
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
		// A container is always considered as having children.
		return true;
	}

	@Override
	public LocalFile[] getInnerFiles() {
		/*
		 * Inner files are not retrieved all the time.
		 *
		 * For the first time, or if the later modification date
		 * is different, inner files are analyzed by the browser.
		 */
		if (innerFiles == null || getFile().lastModified() != innerFileLastModifiedDatetime) {
			// Reset inner-file attributes.
			lastModified = null;
			// lastModified was just cleared, so this rereads the date from disk and stores it as
			// the reference for the next staleness check.
			innerFileLastModifiedDatetime = lastModified();

			// Clear brother container caches.
			FileTypeManager.clearLastContainersCaches();
			// Get a FileTypeDescriptor to analyze the container.
			final FileTypeDescriptor descriptor = FileTypeManager.getFileTypeDescriptorByExtension(getExtension());
			// When the descriptor cannot browse, innerFiles and childCount keep their earlier
			// values, so the result can be null on first use.
			if (descriptor.canBrowse()) {
				// Set inner files and count them.
				final AbstractFile[] abstractInnerFiles = descriptor.executeBrowser(this);

				innerFiles = new LocalFile[abstractInnerFiles.length];
				int innerIndex = 0;
				int fileCount = 0;
				for (AbstractFile abstractFile : abstractInnerFiles) {
					// Convert AbstractFile to a LocalFile
					innerFiles[innerIndex++] = (LocalFile) abstractFile;

					if (!abstractFile.isCommentOnly()) {
						++fileCount;
					}
				}
				// Comment-only entries are kept in the array but not counted, so childCount can be
				// smaller than the array length.
				childCount = fileCount;
			}
		}
		return innerFiles;
	}

	@Override
	public void setInnerFiles(AbstractFile[] innerFiles) {
		this.innerFiles = (LocalFile[]) innerFiles;
		int fileCount = 0;
		// A null array throws NullPointerException here after the field has already been assigned.
		for (int i = 0; i < innerFiles.length; i++) {
			// Count files (non-comment) only files.
			final AbstractFile abstractFile = innerFiles[i];
			if (!abstractFile.isCommentOnly()) {
				fileCount++;
			}
		}
		childCount = fileCount;
	}

}
