package kd.tmc.fpm.spread.command.event;

import java.io.Serializable;

/**
 * The spreadsheet asks the page to delete rows (the params: a list of row numbers); it is kept in
 * the page cache while a confirm box waits.
 */
public class AskExecuteEvent implements Serializable {

    private static final long serialVersionUID = 1L;

    private Object params;

    public AskExecuteEvent() {
    }

    public AskExecuteEvent(Object params) {
        this.params = params;
    }

    public Object getParams() {
        return params;
    }

    public void setParams(Object params) {
        this.params = params;
    }
}
