// Stands in for the host platform: a spreadsheet cell's type-ahead: its row, column and the text typed.
package kd.bos.form.spread;

public class LookUpDataArgs {

    private final int r;
    private final int c;
    private final String value;

    public LookUpDataArgs(int r, int c, String value) {
        this.r = r;
        this.c = c;
        this.value = value;
    }

    public int getR() {
        return r;
    }

    public int getC() {
        return c;
    }

    public String getValue() {
        return value;
    }
}
