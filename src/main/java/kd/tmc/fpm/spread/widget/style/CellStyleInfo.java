package kd.tmc.fpm.spread.widget.style;

import java.io.Serializable;

/**
 * How the spreadsheet draws a cell: its background colour ("bkc", e.g. "#DFE6FA"; null for the
 * default) and whether it is locked ("l").
 */
public class CellStyleInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String bkc;
    private boolean l;

    public String getBkc() {
        return bkc;
    }

    public void setBkc(String bkc) {
        this.bkc = bkc;
    }

    public boolean isL() {
        return l;
    }

    public void setL(boolean l) {
        this.l = l;
    }
}
