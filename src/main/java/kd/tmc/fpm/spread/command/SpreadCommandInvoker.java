package kd.tmc.fpm.spread.command;

import java.util.List;
import java.util.stream.Collectors;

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

    /**
     * Hides items of the context menu, each given by its path of item numbers (the item last); the
     * sheet name is null for every sheet.
     */
    public void hideContextSubMenuItems(String sheetName, List<String[]> items) {
        invoke("hideContextMenuItems", items.stream().map(path -> path[path.length - 1]).collect(Collectors.toList()));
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
