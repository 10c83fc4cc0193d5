/*
 * Gives the text and the icon of each transfer task cell in the columns that are not owner-drawn.
 * Text for most columns comes from reading the column's bean property on the task and passing it
 * through that column's Format; the local path and direction columns get special handling first.
 * Icons show the file type in the two path columns and the transfer direction in the direction
 * column.
 */
package com.alnolix.jllt.ui.view.transfertasks.common;

import com.alnolix.jllt.core.util.bean.BeanProperty;
import com.alnolix.jllt.core.util.formatter.Format;
import com.alnolix.jllt.file.core.dao.AbstractFile;
import com.alnolix.jllt.transfer.core.manager.TransferTask;
import com.alnolix.jllt.ui.common.ColumnParameters;
import com.alnolix.jllt.ui.common.IconProvider;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.swt.graphics.Image;

public class TransferTasksLabelProvider implements ITableLabelProvider {

	private static Logger logger = LogManager.getLogger(TransferTasksLabelProvider.class);

	/**
	 * Indexed by column number, so its order must match the table's columns.
	 */
	private final ColumnParameters columnParameters[];

	public TransferTasksLabelProvider(final ColumnParameters columnParameters[]) {
		this.columnParameters = columnParameters;
	}

	public String getColumnText(Object element, int columnIndex) {

		try {

			String propertyString = null;

			if (columnIndex == TransferTasksHelper.COLUMN_LOCAL) {

				TransferTask transferTask = (TransferTask)element;
				// The local column shows just the file name for downloads, while uploads fall
				// through to the formatted localPathname property.
				if (transferTask.isDownload()) {
					propertyString = transferTask.getLocalFile().getName();
				}

				// Virtual transfers get an empty local cell whatever their direction.
				if(transferTask.isVirtualTransfer()) {
					propertyString = ""; //$NON-NLS-1$
				}

			} else if (columnIndex == TransferTasksHelper.COLUMN_DIRECTION) {
				// Left empty because the direction is shown only by the icon from getColumnImage.
				propertyString = ""; //$NON-NLS-1$
			}

			// columns without a specific text are rendered through their format
			if(propertyString == null) {
				
				ColumnParameters parameters = columnParameters[columnIndex];
				String propertyName = parameters.getPropertyName();

				@SuppressWarnings("unchecked")
				Format<Object> format = (Format<Object>) parameters.getColumnFormat();
				Object propertyValue = BeanProperty.getValue(element, propertyName); 
				propertyString = format.toString(propertyValue);
			}

			return propertyString;

		} catch (Exception exception) {
			logger.error(exception);
		}

		return null;
	}

	public Image getColumnImage(Object element, int columnIndex) {
		
		if(!(element instanceof TransferTask)) {
			return null;
		}

		TransferTask transferTask = (TransferTask) element;
		
		Image icon;

		switch (columnIndex) {
		case TransferTasksHelper.COLUMN_LOCAL:
		case TransferTasksHelper.COLUMN_TERMINAL:
			
			
			AbstractFile file;
			if(columnIndex == TransferTasksHelper.COLUMN_LOCAL) {
				file = transferTask.getLocalFile();
			} else {
				file = transferTask.getTerminalFile();
			}
			
			// A task without a file on this side shows no icon; folders get the folder icon ahead
			// of the per-file lookup.
			if (file == null) {
				icon = null;
			} else if (file.isDirectory()) {
				icon = IconProvider.FOLDER_NODE;
			} else {
				icon = IconProvider.getIconByFile(file);
			}
			
			break;
		case TransferTasksHelper.COLUMN_DIRECTION:
			icon = IconProvider.getIconByTransferTask(transferTask);
			break;
		default:
			icon = null;
		}

		return icon;
	}

	public boolean isLabelProperty(Object element, String property) {
		// Returning true makes the viewer relabel on any property change.
		return true;
	}

	public void addListener(ILabelProviderListener listener) {}
	public void removeListener(ILabelProviderListener listener) {}
	public void dispose() {}
}
