package kd.tmc.fpm.business.spread.generator;

import kd.tmc.fpm.spread.widget.style.CellStyleInfo;

/**
 * The auxiliary style of a cell of an adjustment sheet: whether it is locked and whether it holds
 * an adjustment, which the sheet marks with its background.
 */
public class AuxiliaryCellStyleInfo {

    /** The background of a cell holding an adjustment. */
    public static final String ADJUSTED_BKC = "#DFE6FA";

    private final boolean locked;
    private final boolean adjusted;

    public AuxiliaryCellStyleInfo(boolean locked, boolean adjusted) {
        this.locked = locked;
        this.adjusted = adjusted;
    }

    public boolean isLocked() {
        return locked;
    }

    public boolean isAdjusted() {
        return adjusted;
    }

    /** The style the spreadsheet draws the cell with. */
    public CellStyleInfo generateStyle() {
        CellStyleInfo style = new CellStyleInfo();
        style.setL(locked);
        style.setBkc(adjusted ? ADJUSTED_BKC : null);
        return style;
    }
}
