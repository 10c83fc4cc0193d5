package com.alnolix.jllt.ui.browser;

import com.alnolix.jllt.file.core.dao.AbstractFile;
import com.alnolix.jllt.file.core.dao.IInnerFile;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.swt.SWT;

/**
 * 
 * Implements a comparator for details table.<br>
 *  - name <br>
 *  - extension <br>
 *  - size <br>
 *  - type <br>
 *  - modification <br>
 *
 */
public class DetailsComparator extends ViewerComparator {
	/**
	 * DESCENDING is the first state after choosing a column and is shown as SWT.UP. ASCENDING
	 * reverses the comparison and is shown as SWT.DOWN.
	 */
	private static final int DESCENDING = 0;
	private static final int ASCENDING = 1;
	/**
	 * -1 means no column is sorted, so compare falls back to the files' natural order.
	 */
	private int propertyIndex;
	private int direction;

	/**
	 * Constructor of a comparator for details table.<br>
	 */
	public DetailsComparator() {
		this.propertyIndex = -1;
		direction = DESCENDING;
	}

	/**
	 * After a third click direction is 2, which matches neither constant, so no sort arrow
	 * (SWT.NONE) is shown.
	 */
	public int getDirection() {
		int dir = SWT.NONE;
		if (direction == DESCENDING) {
			dir = SWT.UP;
		}
		else if (direction == ASCENDING) {
			dir = SWT.DOWN;
		}
		return dir;
	}

	public void sortColumn(int column) {
		if (column == propertyIndex) {
			// Toggle the direction, a third click on the same column removes the sort
			direction++;
			// Direction stays at 2 until another column is chosen, so the default ordering below
			// is never reversed.
			if (direction == 2) {
				propertyIndex = -1;
			}
		}
		else {
			// New column; start with the default direction
			propertyIndex = column;
			direction = DESCENDING;
		}
	}

	public int getPropertyIndex() {
		return propertyIndex;
	}

	@Override
	public int compare(Viewer viewer, Object obj1, Object obj2) {
		int comparison = 0;

		// Returns 0 whenever either element is an IInnerFile, which leaves such rows unordered.
		// Every other element must be an AbstractFile or the casts fail.
		if (!(obj1 instanceof IInnerFile || obj2 instanceof IInnerFile)) {
			AbstractFile file1 = (AbstractFile) obj1;
			AbstractFile file2 = (AbstractFile) obj2;
			// The case numbers must follow the details column order: name, extension, size, type,
			// modification.
			switch (propertyIndex) {
				case 0:// name
					comparison = file1.getName().compareToIgnoreCase(file2.getName());
					break;
				case 1:// extension
					comparison = file1.getExtension().compareToIgnoreCase(file2.getExtension());
					break;
				case 2:// size
					comparison = Long.compare(file1.getSize(), file2.getSize());
					break;
				case 3:// type
					comparison = file1.getType().compareTo(file2.getType());
					break;
				case 4:// modification
					comparison = Long.compare(file1.lastModified(), file2.lastModified());
					break;
				default:
					comparison = file1.compareTo(file2);
			}
			// Second direction reverses the order
			if (direction == ASCENDING) {
				comparison = -comparison;
			}
		}
		return comparison;
	}
}
