package kd.tmc.fpm.spread.command;

import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;

/**
 * Sends the commands' method calls to the spreadsheet control of a page through the host's client
 * proxy; the client spreadsheet carries them out.
 */
public class SpreadCommandInvoker {

    private final IFormView view;
    private final String spreadKey;

    public SpreadCommandInvoker(IFormView view, String spreadKey) {
        this.view = view;
        this.spreadKey = spreadKey;
    }

    /** Calls a method of the client spreadsheet with its arguments. */
    public void invoke(String method, Object... args) {
        IClientViewProxy proxy = view.getService(IClientViewProxy.class);
        proxy.invokeControlMethod(spreadKey, method, args);
    }

    /** Draws the spreadsheet anew from its JSON. */
    public void rebuildSpread(String json) {
        invoke("rebuildSpread", json);
    }

    /** Prints the spreadsheet. */
    public void print() {
        invoke("print");
    }
}
