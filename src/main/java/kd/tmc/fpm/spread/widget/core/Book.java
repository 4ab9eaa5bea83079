package kd.tmc.fpm.spread.widget.core;

/**
 * What the spreadsheet shows: a book of one sheet.
 */
public class Book {

    private final Sheet sheet = new Sheet();

    public Sheet getSheet() {
        return sheet;
    }
}
