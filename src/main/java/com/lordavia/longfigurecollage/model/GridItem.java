package com.lordavia.longfigurecollage.model;

/** A grid choice: rows x columns and the name shown in the list. */
public class GridItem {
    private final int rows;
    private final int columns;
    private final String name;

    public GridItem(int rows, int columns, String name) {
        this.rows = rows;
        this.columns = columns;
        this.name = name;
    }

    public int getRows() {
        return rows;
    }

    public int getColumns() {
        return columns;
    }

    public String getName() {
        return name;
    }
}
