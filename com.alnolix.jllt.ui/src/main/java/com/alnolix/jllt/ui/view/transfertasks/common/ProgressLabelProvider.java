/*
 * Owner-draws the progress cell of a transfer task: a horizontal gradient bar whose length is the
 * task's progression, a pink backdrop for failed tasks, a rounded border and a status text. The
 * tooltip shows the error message or else the percentage. The colors are static and are built from
 * the current display when the class loads.
 */
package com.alnolix.jllt.ui.view.transfertasks.common;

import com.alnolix.jllt.transfer.core.manager.TransferTask;
import com.alnolix.jllt.ui.Messages;

import java.text.MessageFormat;

import org.eclipse.jface.viewers.OwnerDrawLabelProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.TableItem;

public class ProgressLabelProvider extends OwnerDrawLabelProvider {

	private static final Color ERROR_COLOR = new Color(Display.getCurrent(), 255, 150, 150);

	/**
	 * Left empty, so cells keep the table's default size.
	 */
	@Override
	protected void measure(Event event, Object element) {
	}
	
	@Override
	protected void paint(Event event, Object element) {

		if(!(element instanceof TransferTask)) {
			return;
		}

		// drawing the progress bar
		GC gc = event.gc;
		Display display = event.display;

		TransferTask task = (TransferTask)element;
		int completedUnits = task.getProgression().intValue();
		// The progression is already treated as a percentage, so 42 gives 42.
		int percentage = completedUnits * 100 / 100;

		Color save = gc.getForeground();
		Color back = gc.getBackground();
		
		boolean upload = task.isUpload();
		// Upload bars run from the local color to the terminal color and downloads the other way,
		// because fillGradientRectangle blends the foreground into the background.
		if(upload) {
			gc.setForeground(LOCAL_COLOR);
			gc.setBackground(TERMINAL_COLOR);
		} else {
			gc.setForeground(TERMINAL_COLOR);
			gc.setBackground(LOCAL_COLOR);
		}
				
		Rectangle bounds = ((TableItem) event.item).getBounds(event.index);
		int fullWidth = bounds.width - 1;
		// For example, a 301-pixel cell gives fullWidth 300, and 42 percent fills 126 pixels.
		int width = (fullWidth * percentage) / 100;
		
		// Failed tasks get the whole cell painted first; because the background is now
		// ERROR_COLOR, the gradient below also fades into it.
		if(task.getState() == TransferTask.TransferState.ERROR) {
			gc.setBackground(ERROR_COLOR);
			gc.fillRectangle(event.x, event.y, fullWidth, event.height);
		}
		
		gc.fillGradientRectangle(event.x, event.y, width, event.height, false);

		StringBuilder message = new StringBuilder();
		
		switch(task.getState()) {
		// Cancelled tasks get a prefix and then continue into default, which adds the percentage
		// and any error message after a tab.
		case CANCELED:
			// intentional fall
			message.append(Messages.TransferTasks_ProgressLabel_TransferCancelledAt);
		default: {
			String percentMessage = MessageFormat.format(Messages.TransferTasks_ProgressLabel_Percent, percentage);
			message.append(percentMessage);
			if (task.getErrorMessage() != null) {
				message.append("\t").append(task.getErrorMessage()); //$NON-NLS-1$
			}
			break;
		}
		case ERROR:
			message.append(task.getErrorMessage());
			break;
		}

		// save and back hold the colors from before the bar was drawn, so the border below uses
		// the cell's original background color.
		gc.setForeground(back);
		gc.setBackground(save);

		// draw border
		gc.drawRectangle(event.x, event.y, fullWidth, event.height);
		gc.drawRoundRectangle(event.x, event.y, fullWidth, event.height, 8, 8);

		gc.setForeground(display.getSystemColor(SWT.COLOR_LIST_FOREGROUND));

		// text font
		Point extent = event.gc.textExtent(message.toString());
		// Centers the text vertically; for example, height 20 and text height 14 give an offset of
		// 3, and the offset is clamped to 0 when the text is taller than the cell.
		int offset = Math.max(0, (event.height - extent.y) / 2);
		gc.drawText(message.toString(), event.x + 3, event.y + offset, true);
	}

	@Override
	public String getToolTipText(Object element) {
		if(!(element instanceof TransferTask)) {
			return null;
		}
		TransferTask task = (TransferTask) element;
		String tooltip;
		if (task.getErrorMessage() != null) {
			tooltip = task.getErrorMessage();
		} else {
			tooltip = MessageFormat.format(Messages.TransferTasks_ProgressLabel_Percent, task.getProgression());
		}
		return tooltip;
	}
	
	// progress bar colors
	private static final Color LOCAL_COLOR = new Color(Display.getCurrent(), 75, 230, 200);
	private static final Color TERMINAL_COLOR = new Color(Display.getCurrent(), 255, 220, 45);
	
}
