package kd.tmc.fpm.common.enums;

/**
 * What a cell of a report sheet holds: the members of its dimensions (a header; COLDIMS a column
 * header where the sheet tells them apart), or data (an amount where a row and a column meet).
 */
public enum CellDimTypeEnum {
    DIMS, COLDIMS, DATADIMS
}
