package kd.tmc.fpm.spread.widget;

/**
 * What a spreadsheet cell holds and how it is edited: plain text, an amount, a date, a lookup of
 * base data (F7), a drop-down of fixed values, or a lookup of several records.
 */
public enum CellTypeEnum {
    TEXT, AMOUNT, DATE, F7WIDGET, DOWNBOXWIDGET, MUTITYPEWIDGET
}
