package kd.tmc.fpm.common.enums;

/**
 * The part of a report sheet a cell belongs to: the column headers, the row headers or the data.
 */
public enum CellDimTypeEnum {
    COLDIMS, ROWDIMS, DATADIMS
}
