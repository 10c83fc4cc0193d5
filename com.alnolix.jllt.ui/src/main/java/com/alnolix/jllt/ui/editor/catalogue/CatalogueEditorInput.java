/*
 * Wraps a local catalogue file as an editor input that opens in the catalogue editor, reporting
 * the file's name and existence and carrying a new-file flag. Identity comes from the wrapped
 * file, since equals and hashCode both delegate to it, so two inputs over equal files count as the
 * same input. Image, tooltip, persistable element and adapter are all null.
 */
package com.alnolix.jllt.ui.editor.catalogue;

import com.alnolix.jllt.file.core.dao.local.LocalFile;
import com.alnolix.jllt.ui.common.editor.IFileEditorInput;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IPersistableElement;

public class CatalogueEditorInput implements IFileEditorInput {
	/** The {@link LocalFile} catalogue file. */
	private LocalFile catalogueFile;
	private boolean isNewFile;

	/**
	 * The file must not be null, because exists, getName, hashCode and equals all dereference it.
	 */
	public CatalogueEditorInput(LocalFile catalogueFile) {
		this.catalogueFile = catalogueFile;
	}

	public LocalFile getCatalogueFile() {
		return catalogueFile;
	}

	/**
	 * Replacing the file changes hashCode, so an input already stored in a hash-based collection
	 * would no longer be found there.
	 */
	public void setCatalogueFile(LocalFile catalogueFile) {
		this.catalogueFile = catalogueFile;
	}

	public boolean exists() {
		return catalogueFile.exists();
	}

	public ImageDescriptor getImageDescriptor() {
		return null;
	}

	@Override
	public String getName() {
		return catalogueFile.getName();
	}

	public IPersistableElement getPersistable() {
		return null;
	}

	public LocalFile getFile(){
		return catalogueFile;
	}
	
	public String getToolTipText() {
		return null;
	}

	public <T> T getAdapter(Class<T> adapter) {
		return null;
	}

	@Override
	public String getEditorId() {
		return CatalogueEditor.ID;
	}

	@Override
	public boolean isNewFile() {
		return isNewFile;
	}

	@Override
	public void setNewFile(boolean isNewFile) {
		this.isNewFile = isNewFile;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int hashCode() {
		return catalogueFile.hashCode();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean equals(Object obj) {
		// The new-file flag plays no part in equality; only the wrapped files are compared.
		if (obj instanceof CatalogueEditorInput) {
			LocalFile otherCatalogueFile = ((CatalogueEditorInput) obj).getFile();
			return catalogueFile.equals(otherCatalogueFile);
		} else {
			return false;
		}
	}
}
