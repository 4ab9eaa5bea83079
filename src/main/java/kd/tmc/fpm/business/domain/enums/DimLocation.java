package kd.tmc.fpm.business.domain.enums;

/**
 * Where a dimension of a template lies on the sheet: as a page field above it, down its rows or
 * across its columns.
 */
public enum DimLocation {
    PAGE, ROW, COL;

    public boolean inPage() {
        return this == PAGE;
    }

    public boolean inRow() {
        return this == ROW;
    }

    public boolean inCol() {
        return this == COL;
    }
}
