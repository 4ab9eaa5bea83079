package kd.tmc.fpm.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * Where a template lays a dimension out (fpm_template layout and dimension rows): as a page
 * field, in the rows or in the columns.
 */
public enum RowColType {
    PAGE("page", "页字段"), ROW("row", "行字段"), COL("col", "列字段");

    private final String value;
    private final String name;

    RowColType(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return ResManager.loadKDString(name, "RowColType_" + ordinal(), "tmc-fpm-common", new Object[0]);
    }

    /** The place with that value, or null. */
    public static RowColType get(String value) {
        for (RowColType type : values()) {
            if (type.value.equals(value)) {
                return type;
            }
        }
        return null;
    }
}
