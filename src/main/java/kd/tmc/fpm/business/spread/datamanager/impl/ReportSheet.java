package kd.tmc.fpm.business.spread.datamanager.impl;

import java.util.ArrayList;
import java.util.List;

import kd.tmc.fpm.business.cache.data.CacheCell;
import kd.tmc.fpm.business.cache.data.CacheCellMeta;
import kd.tmc.fpm.spread.widget.FormulaCell;
import kd.tmc.fpm.spread.widget.core.Book;

/**
 * A laid-out report sheet: the book to draw, its cells as the page keeps them, its layout, and the
 * formulas of its total cells.
 */
public class ReportSheet {

    private final Book book = new Book();
    private final List<CacheCell> cells = new ArrayList<>();
    private final CacheCellMeta meta = new CacheCellMeta();
    private final List<FormulaCell> formulas = new ArrayList<>();

    public Book getBook() {
        return book;
    }

    public List<CacheCell> getCells() {
        return cells;
    }

    public CacheCellMeta getMeta() {
        return meta;
    }

    public List<FormulaCell> getFormulas() {
        return formulas;
    }

    /** Adds a cell to the sheet and to the book. */
    void add(CacheCell cell) {
        cells.add(cell);
        book.getSheet().getCellList().add(cell);
    }
}
