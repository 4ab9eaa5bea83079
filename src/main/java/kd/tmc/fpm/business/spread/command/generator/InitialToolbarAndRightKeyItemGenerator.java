/*
 * Builds the commands that set the spreadsheet's context menu. The menu always starts with paste
 * and clear, and the extra items follow in the order given. When there are items to hide, a second
 * command hides them after the menu is set. Both are sent as item numbers.
 */
package kd.tmc.fpm.business.spread.command.generator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import kd.tmc.fpm.business.spread.command.ISpreadCommand;
import kd.tmc.fpm.business.spread.command.SpreadMethodCommand;
import kd.tmc.fpm.spread.command.SpreadCommandInvoker;
import kd.tmc.fpm.spread.widget.ContextMenuItemsEnum;

/**
 * Sets the spreadsheet's context menu: paste and clear, then the extra items, less the items to
 * hide.
 */
public class InitialToolbarAndRightKeyItemGenerator {

    /**
     * These lead every menu; an extra item equal to one of them is added again, since the list is
     * not deduplicated.
     */
    private static final List<ContextMenuItemsEnum> DEFAULT_ITEMS = Arrays.asList(ContextMenuItemsEnum.PASTEALL, ContextMenuItemsEnum.CLEARCONTENTS);

    private final List<ContextMenuItemsEnum> extraItems;
    private final List<ContextMenuItemsEnum> hideItems;

    public InitialToolbarAndRightKeyItemGenerator(List<ContextMenuItemsEnum> extraItems) {
        this(extraItems, Collections.emptyList());
    }

    /** Without extra items; the item given as text (the number of one, or null) is added too. */
    public InitialToolbarAndRightKeyItemGenerator(String extraItem, List<ContextMenuItemsEnum> hideItems) {
        // A null text adds no extra item; otherwise the one item found for that number is added.
        this(extraItem == null ? Collections.emptyList() : Collections.singletonList(ContextMenuItemsEnum.getByNumber(extraItem)), hideItems);
    }

    public InitialToolbarAndRightKeyItemGenerator(List<ContextMenuItemsEnum> extraItems, List<ContextMenuItemsEnum> hideItems) {
        this.extraItems = extraItems;
        this.hideItems = hideItems;
    }

    public ISpreadCommand generatorChain(SpreadCommandInvoker invoker) {
        // The defaults are copied into a new list so that adding extras never changes the shared
        // constant list.
        List<ContextMenuItemsEnum> items = new ArrayList<>(DEFAULT_ITEMS);
        items.addAll(extraItems);
        ISpreadCommand chain = new SpreadMethodCommand(invoker, "setContextMenuItems", numbers(items));
        // Hiding is appended to the chain so it runs only after the items are set; an empty hide
        // list sends no second call.
        if (!hideItems.isEmpty()) {
            chain.appendTailCommand(new SpreadMethodCommand(invoker, "hideContextMenuItems", numbers(hideItems)));
        }
        return chain;
    }

    private static List<String> numbers(List<ContextMenuItemsEnum> items) {
        return items.stream().map(ContextMenuItemsEnum::getNumber).collect(Collectors.toList());
    }
}
