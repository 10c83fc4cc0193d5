package com.alnolix.jllt.ui.util;

import com.alnolix.jllt.core.util.formatter.Format;

/**
 * Columns' parameters.
 *
 */
public class ColumnParameters {
	/**
	 * Immutable holder of one table column's settings; all fields are fixed at construction.
	 */
	final private String 	propertyName;
	final private String 	columnLabel;
	final private Format<?>	columnFormat;
	final private int 		columnWidth;
	/**
	 * Stored as given; no range or constant set is checked here.
	 */
	final private int 		columnAlignment;
	final private boolean 	columnMovable;
	final private boolean 	columnResizable;

	/**
	 * Constructor.
	 * 
	 * @param propertyName
	 *            The property's name of the column.
	 * @param columnLabel
	 *            The column's label.
	 * @param columnFormat
	 *            The column's format.
	 * @param columnWidth
	 *            The column's width.
	 * @param columnAlignment
	 *            The column's alignment.
	 * @param columnMovable
	 *            Whether if the column can be moved by the user of the application.
	 * @param columnResizable
	 *            Whether if the column can be resized by the user of the application.
	 */
	public ColumnParameters(final String propertyName, final String columnLabel, final Format<?> columnFormat, 
			final int columnWidth, final int columnAlignment, final boolean columnMovable, final boolean columnResizable) {
		super();
		this.propertyName = propertyName;
		this.columnLabel = columnLabel;
		this.columnFormat = columnFormat;
		this.columnWidth = columnWidth;
		this.columnAlignment = columnAlignment;
		this.columnMovable = columnMovable;
		this.columnResizable = columnResizable;
	}

	public final String getPropertyName() {
		return propertyName;
	}

	public final String getColumnLabel() {
		return columnLabel;
	}

	public final Format<?> getColumnFormat() {
		return columnFormat;
	}

	public final int getColumnWidth() {
		return columnWidth;
	}

	public final int getColumnAlignment() {
		return columnAlignment;
	}

	public final boolean isColumnMovable() {
		return columnMovable;
	}

	/**
	 * Unlike the other getters this one is not final, so subclasses may override it.
	 */
	public boolean isColumnResizable() {
		return columnResizable;
	}

}
