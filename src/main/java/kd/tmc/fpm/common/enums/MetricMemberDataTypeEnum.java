/*
 * Lists the kinds of value a metric member holds, each with a stored code and a shown name that is
 * translated when read, and turns them into combo items whose value is the stored code, for a
 * drop-down of data types.
 */
package kd.tmc.fpm.common.enums;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.field.ComboItem;

/**
 * The kind of value a metric member holds (fpm_member.metricdatatype).
 */
public enum MetricMemberDataTypeEnum {
    MONEY("1", "金额"), NUMBER("2", "数值"), RATE("3", "比率");

    private final String value;
    private final String name;

    MetricMemberDataTypeEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        // The resource id is built from the ordinal, so reordering the constants changes which
        // translation each name loads.
        return ResManager.loadKDString(name, "MetricMemberDataTypeEnum_" + ordinal(), "tmc-fpm-common", new Object[0]);
    }

    /** The combo item of a data type. */
    public static ComboItem convertCombo(MetricMemberDataTypeEnum type) {
        return new ComboItem(new LocaleString(type.getName()), type.value);
    }

    /** The combo items of all data types. */
    public static Collection<ComboItem> convertComboList() {
        List<ComboItem> items = new ArrayList<>();
        // Items come in declaration order, MONEY ("1"), NUMBER ("2"), RATE ("3"), with each name
        // translated when the list is built.
        for (MetricMemberDataTypeEnum type : values()) {
            items.add(convertCombo(type));
        }
        return items;
    }
}
