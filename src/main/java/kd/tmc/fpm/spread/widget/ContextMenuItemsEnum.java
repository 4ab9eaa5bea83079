package kd.tmc.fpm.spread.widget;

/**
 * The items of the spreadsheet's context menu; the number is the item's key on the client.
 */
public enum ContextMenuItemsEnum {
    PASTEALL("pasteall"), CLEARCONTENTS("clearcontents"), DELETEROWS("deleterows"),
    LINKSEARCHSUBREPORTRECORD("linksearchsubreportrecord"), LINKSEARCHEXECRECORD("linksearchexecrecord"),
    LINKSEARCHINOUTCOLLECT("linksearchinoutcollect");

    private final String number;

    ContextMenuItemsEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }

    /** The item with that key, or null. */
    public static ContextMenuItemsEnum getByNumber(String number) {
        for (ContextMenuItemsEnum item : values()) {
            if (item.number.equalsIgnoreCase(number)) {
                return item;
            }
        }
        return null;
    }
}
