package com.alnolix.jllt.ui.common;

import com.alnolix.jllt.core.util.formatter.Format;

/**
 * Column configuration.
 * <p>
 */
public class ColumnParameters {

    /** The property bound to the column. */
    private final String propertyName;
    /** The label of the column. */
    private final String columnLabel;
    /** The specific format for the column. */
    private final Format<?> columnFormat;
    /** The width of the column. */
    private final int columnWidth;
    /** The alignment of the column. */
    private final int columnAlignment;
    /** True if the column can be moved by the user, false otherwise. */
    private final boolean columnMovable;
    /** True if the column can be resized by the user, false otherwise. */
    private final boolean columnResizable;

    /**
     * Instantiates a new column parameters.
     * 
     * @param propertyName
     *            the property bound to the column
     * @param columnLabel
     *            the label of the column
     * @param columnFormat
     *            the specific format for the column
     * @param columnWidth
     *            the width of the column
     * @param columnAlignment
     *            the alignment of the column
     * @param columnMovable
     *            true if the column can be moved by the user, false otherwise
     * @param columnResizable
     *            true if the column can be resized by the user, false otherwise
     */
    public ColumnParameters(String propertyName, String columnLabel, Format<?> columnFormat, int columnWidth,
            int columnAlignment, boolean columnMovable, boolean columnResizable) {
        // Every field is final, so a column configuration cannot change after it is built.
        super();
        this.propertyName = propertyName;
        this.columnLabel = columnLabel;
        // The format is stored as given and may be null.
        this.columnFormat = columnFormat;
        // Width and alignment are stored unchecked; the alignment is an int style value as used by
        // the table column.
        this.columnWidth = columnWidth;
        this.columnAlignment = columnAlignment;
        this.columnMovable = columnMovable;
        this.columnResizable = columnResizable;
    }

    /**
     * Gets the property bound to the column.
     * 
     * @return the property bound to the column
     */
    public final String getPropertyName() {
        return propertyName;
    }

    /**
     * Gets the label of the column.
     * 
     * @return the label of the column
     */
    public final String getColumnLabel() {
        return columnLabel;
    }

    /**
     * Gets the specific format for the column.
     * 
     * @return the specific format for the column
     */
    public final Format<?> getColumnFormat() {
        return columnFormat;
    }

    /**
     * Gets the width of the column.
     * 
     * @return the width of the column
     */
    public final int getColumnWidth() {
        return columnWidth;
    }

    /**
     * Gets the alignment of the column.
     *
     * @return the alignment of the column
     */
    public final int getColumnAlignment() {
        return columnAlignment;
    }

    /**
     * Tells if the column can be moved by the user or not.
     * 
     * @return true if the column can be moved by the user, false otherwise
     */
    public final boolean isColumnMovable() {
        return columnMovable;
    }

    /**
     * Tells if the column can be resized by the user or not.
     * 
     * @return true if the column can be resized by the user, false otherwise
     */
    public boolean isColumnResizable() {
        // Unlike the other getters this one is not final, so subclasses may override it.
        return columnResizable;
    }

}
