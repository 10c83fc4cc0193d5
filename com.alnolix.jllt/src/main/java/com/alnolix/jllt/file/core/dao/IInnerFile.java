package com.alnolix.jllt.file.core.dao;

/**
 * A file listed by a container.
 */
public interface IInnerFile {

	/**
	 * The container whose listing yielded this file.
	 */
	public AbstractFile getParentContainer();

	public void setParentContainer(AbstractFile parentContainer);
}
