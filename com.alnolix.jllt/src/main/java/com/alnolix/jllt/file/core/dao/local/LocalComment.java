/*
 * Models a container entry that holds only text: it has no file of its own, never has children,
 * and getFile hands back the parent container's file.
 */
package com.alnolix.jllt.file.core.dao.local;

import java.io.File;

/**
 * A inner file that contains only a comment.
 */
public class LocalComment extends LocalInnerFile {

	public LocalComment(String comment, LocalFile parentContainer) {
		super(null, parentContainer);
		setType(FileType.COMMENT);
		// The null file left the pathname unset, so the container's pathname is used instead.
		setPathname(parentContainer.getPathname());
		setComment(comment);
	}

	@Override
	public boolean hasChild() {
		return false;
	}

	@Override
	public boolean isCommentOnly() {
		return true;
	}

	@Override
	public File getFile() {
		// Return parent's file.
		return (File) super.getParentContainer().getFile();
	}

}
