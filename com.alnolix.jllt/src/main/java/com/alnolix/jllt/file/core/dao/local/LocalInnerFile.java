package com.alnolix.jllt.file.core.dao.local;

import com.alnolix.jllt.file.core.dao.AbstractFile;
import com.alnolix.jllt.file.core.dao.IInnerFile;

import java.io.File;

/**
 * A inner local PC file.
 */
public class LocalInnerFile extends LocalFile implements IInnerFile {

	private AbstractFile parentContainer;

	/**
	 * Create a LocalInnerFile based on a local PC File.
	 *
	 * @param internalFile
	 *            Source file
	 * @param parentContainer
	 *            Parent container
	 */
	public LocalInnerFile(File internalFile, LocalFile parentContainer) {
		super(internalFile);
		this.parentContainer = parentContainer;
		// The parent is the container's pathname rather than the file's own parent directory.
		setParent(parentContainer.getPathname());
	}

	/**
	 * Create a LocalInnerFile based on a local PC File with a comment.
	 *
	 * @param internalFile
	 *            Source file
	 * @param comment
	 *            Comment
	 * @param parentContainer
	 *            Parent container
	 */
	public LocalInnerFile(File internalFile, String comment, LocalFile parentContainer) {
		this(internalFile, parentContainer);
		setComment(comment);
	}

	/**
	 * Returning 0 for every pair makes every inner file equal when this ordering is used, so a
	 * sorted set built on it keeps just one of them.
	 */
	@Override
	public int compareTo(AbstractFile file2) {
		// Inner files are all considered equal.
		return 0;
	}

	@Override
	public AbstractFile getParentContainer() {
		return parentContainer;
	}

	@Override
	public void setParentContainer(AbstractFile parentContainer) {
		this.parentContainer = parentContainer;
	}

}
