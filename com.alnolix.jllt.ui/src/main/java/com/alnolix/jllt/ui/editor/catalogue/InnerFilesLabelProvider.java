/*
 * Supplies the text and icon for each catalogue inner file in a column viewer; any element that is
 * not a LocalFile gets neither text nor image.
 */
package com.alnolix.jllt.ui.editor.catalogue;

import com.alnolix.jllt.file.core.dao.AbstractFile;
import com.alnolix.jllt.file.core.dao.local.LocalFile;
import com.alnolix.jllt.ui.common.IconProvider;

import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.swt.graphics.Image;

public class InnerFilesLabelProvider extends ColumnLabelProvider {
	@Override
	public String getText(Object element) {
		if (element instanceof LocalFile) {
			LocalFile innerFile = (LocalFile) element;
			// Comment entries show their comment text without its semicolon, while every other
			// entry shows its displayable name.
			if (innerFile.getType() == AbstractFile.FileType.COMMENT) {
				return innerFile.getCommentWithoutSemicolon();
			}
			return innerFile.getDisplableName();
		}
		return null;
	}

	@Override
	public Image getImage(Object element) {
		if (element instanceof LocalFile) {
			LocalFile innerFile = (LocalFile) element;
			return IconProvider.getIconByFile(innerFile);
		}
		return null;
	}
}
