package kd.tmc.fpm.spread.utils;

/**
 * Cell addresses as a spreadsheet names them.
 */
public class ExcelUtils {

    /** The address of a column and row (both from 0): column 1 of row 4 is "B5", column 26 is "AA". */
    public static String xy2Pos(int col, int row) {
        StringBuilder name = new StringBuilder();
        for (int c = col + 1; c > 0; c = (c - 1) / 26) {
            name.insert(0, (char) ('A' + (c - 1) % 26));
        }
        return name.append(row + 1).toString();
    }
}
