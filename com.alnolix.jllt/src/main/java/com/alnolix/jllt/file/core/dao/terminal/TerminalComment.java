package com.alnolix.jllt.file.core.dao.terminal;

/**
 * A inner file of terminal that contains only a comment.
 */
public class TerminalComment extends TerminalInnerFile {


	public TerminalComment(String comment, TerminalFile parentContainer, String deviceName) {
		// A null internal file fails the non-null assertion in the TerminalFile constructor.
		super(null, parentContainer, deviceName);
		setType(FileType.COMMENT);
		setComment(comment);
	}

	@Override
	public boolean hasChild() {
		// A comment is never expandable.
		return false;
	}

	@Override
	public boolean isCommentOnly() {
		return true;
	}

}
