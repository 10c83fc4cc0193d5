/*
 * Turns an AbstractFile into the text and icon of each details column. The column index picks a
 * ColumnParameters entry; BeanProperty reads that entry's property and the entry's format renders
 * it. Comparisons against FileBrowser.COLUMNS_PROPERTY select special handling for comment-only
 * names, extension, type and modification time.
 */
package com.alnolix.jllt.ui.browser;

import com.alnolix.jllt.core.util.bean.BeanProperty;
import com.alnolix.jllt.core.util.formatter.Format;
import com.alnolix.jllt.file.core.dao.AbstractFile;
import com.alnolix.jllt.ui.common.ColumnParameters;
import com.alnolix.jllt.ui.common.IconProvider;

import java.sql.Date;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.swt.graphics.Image;

/**
 * 
 * Details table label provider.<br>
 *
 */
public class DetailsLabelProvider extends ColumnLabelProvider implements ITableLabelProvider {

	private static Logger logger = LogManager.getLogger(DetailsLabelProvider.class);

	private final ColumnParameters[] columnDetailsParameters;

	/**
	 * Constructor of details table label provider
	 * 
	 * @param columnsDetailsParameters
	 */
	public DetailsLabelProvider(ColumnParameters[] columnsDetailsParameters) {
		this.columnDetailsParameters = columnsDetailsParameters;
	}

	@Override
	public String getColumnText(Object element, int columnIndex) {
		try {
			ColumnParameters columnParameters = columnDetailsParameters[columnIndex];
			String PROPERTY = columnParameters.getPropertyName();
			Format<Object> FORMAT = (Format<Object>) columnParameters.getColumnFormat();

			Object value = BeanProperty.getValue(element, PROPERTY);
			String columnText = "";

			final String[] PROPERTIES = FileBrowser.COLUMNS_PROPERTY;

			AbstractFile fileElement = (AbstractFile) element;

			// A comment-only entry shows its comment in the name column instead of a name.
			if (PROPERTIES[0].equals(PROPERTY) && fileElement.isCommentOnly()) {
				columnText = fileElement.getCommentWithoutSemicolon();
			}
			else if (PROPERTIES[4].equals(PROPERTY)) { // modification
				// A zero time gives an empty cell rather than a date built from zero.
				if ((Long) value != 0L) {
					columnText = FORMAT.toString(new Date((Long) value));
				}
			}
			else if (PROPERTIES[3].equals(PROPERTY)) { // type
				columnText = FORMAT.toString(value.toString());
			}
			else if (PROPERTIES[1].equals(PROPERTY)) { // extension
				// The extension is upper-cased before formatting, so "txt" shows as "TXT".
				columnText = FORMAT.toString(value.toString().toUpperCase());
			}
			else {
				columnText = FORMAT.toString(value);
			}
			return columnText;
		}
		catch (Exception e) {
			// Any failure, such as an index beyond the parameters array or a failed cast, is
			// logged and yields null for that cell.
			logger.error(e);
			return null;
		}
	}

	@Override
	public Image getColumnImage(Object element, int columnIndex) {
		// Only the name column carries an icon.
		if (columnIndex == 0) // name
		{
			AbstractFile file = (AbstractFile) element;

			Image iconImage = IconProvider.getIconByFile(file);

			return iconImage;
		}
		return null;
	}

	public boolean isLabelProperty(Object element, String property) {
		// Returning true makes the viewer relabel an element after a change to any of its
		// properties.
		return true;
	}

	public void addListener(ILabelProviderListener listener) {
		// Ignore.
	}

	public void removeListener(ILabelProviderListener listener) {
		// Ignore.
	}

	public void dispose() {
		// Nothing to do.
	}

}
