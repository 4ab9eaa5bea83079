/*
 * Builds a lazy updater for an edited cell: the factory only picks the parsing rule by cell type
 * and returns a lambda, so nothing is parsed until update() is called. Each result is a new Cell
 * made from the origin's row, column, value, type and display value, so the origin cell is not
 * modified. kept sets the new value and clears the display value; refused keeps the old value and
 * adds a message.
 */
package kd.tmc.fpm.business.spread.update;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.resource.ResManager;
import kd.tmc.fpm.business.spread.update.bean.CellUpdateResult;
import kd.tmc.fpm.business.utils.CommonUtils;
import kd.tmc.fpm.spread.command.event.CellValueEvent;
import kd.tmc.fpm.spread.utils.ExcelUtils;
import kd.tmc.fpm.spread.widget.core.Cell;

/**
 * The updater of an edited cell, by the cell's type: an amount cell takes a number (kept with two
 * decimals), a date cell a date "yyyy-MM-dd", any other cell its text; an empty entry empties the
 * cell. A value that cannot be taken leaves the cell's old value, with an error.
 */
public class CellValueUpdateFactory {

    public static ICellValueUpdate createCellValueUpdateInstance(CellValueEvent event, Cell originCell) {
        Object entered = event.getNewValue();
        // A null entry counts as empty text, and surrounding spaces are trimmed before any check.
        String text = entered == null ? "" : entered.toString().trim();
        switch (originCell.getCellType()) {
            case AMOUNT:
                return () -> {
                    BigDecimal amount = CommonUtils.getBigDecimalValue(entered);
                    // Only non-empty text that yields no number is refused; empty text clears the
                    // cell. A parsed 12.345 is kept as 12.35 (HALF_UP).
                    return amount == null && !text.isEmpty() ? refused(originCell, text)
                            : kept(originCell, amount == null ? null : amount.setScale(2, RoundingMode.HALF_UP));
                };
            case DATE:
                return () -> {
                    // A Date value passes through as entered; only text is parsed.
                    if (entered instanceof Date || text.isEmpty()) {
                        return kept(originCell, text.isEmpty() ? null : entered);
                    }
                    try {
                        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
                        // Non-lenient parsing refuses an impossible month or day instead of
                        // rolling it into the next one.
                        format.setLenient(false);
                        ParsePosition position = new ParsePosition(0);
                        Date date = format.parse(text, position);
                        // With a ParsePosition, parse returns null rather than throwing, and it
                        // stops at trailing text. Both cases are turned into a ParseException here
                        // so they are refused.
                        if (date == null || position.getIndex() != text.length()) {
                            throw new ParseException(text, position.getIndex());
                        }
                        return kept(originCell, date);
                    } catch (ParseException e) {
                        return refused(originCell, text);
                    }
                };
            default:
                return () -> kept(originCell, text.isEmpty() ? null : text);
        }
    }

    private static CellUpdateResult kept(Cell originCell, Object value) {
        Cell cell = copy(originCell);
        cell.setValue(value);
        cell.setNewValue(value);
        cell.setDisplayValue(null);
        return new CellUpdateResult(cell, null);
    }

    private static CellUpdateResult refused(Cell originCell, String text) {
        // The message names the cell by its spreadsheet position, built from its column and row,
        // and gives the entered text.
        String message = String.format(ResManager.loadKDString("单元格%1$s的值%2$s无法识别，已恢复原值。", "CellValueUpdateFactory_0",
                "tmc-fpm-business", new Object[0]), ExcelUtils.xy2Pos(originCell.getCol(), originCell.getRow()), text);
        return new CellUpdateResult(copy(originCell), message);
    }

    private static Cell copy(Cell originCell) {
        Cell cell = new Cell(originCell.getRow(), originCell.getCol(), originCell.getValue());
        cell.setCellType(originCell.getCellType());
        cell.setDisplayValue(originCell.getDisplayValue());
        return cell;
    }
}
