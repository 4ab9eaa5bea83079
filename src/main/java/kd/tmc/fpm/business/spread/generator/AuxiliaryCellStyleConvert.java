package kd.tmc.fpm.business.spread.generator;

/**
 * Turns a cell's style mark into its auxiliary style and back: the mark holds one bit a trait,
 * LOCKED (1) and ADJUSTED (2).
 */
public class AuxiliaryCellStyleConvert {

    public static final int LOCKED = 1;
    public static final int ADJUSTED = 2;

    public AuxiliaryCellStyleInfo toAuxiliaryCellStyle(int mark) {
        return new AuxiliaryCellStyleInfo((mark & LOCKED) != 0, (mark & ADJUSTED) != 0);
    }

    public int toMark(AuxiliaryCellStyleInfo style) {
        return (style.isLocked() ? LOCKED : 0) | (style.isAdjusted() ? ADJUSTED : 0);
    }
}
