/*
 * Lists what a metric member is used for, each with a stored code and a name translated when read,
 * and makes a combo item for one use whose value is that code.
 */
package kd.tmc.fpm.common.enums;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.field.ComboItem;

/**
 * What a metric member is used for (fpm_member.metricuse).
 */
public enum MetricMemberUseTypeEnum {
    SELECT("1", "选用"), ANALYSE("2", "分析"), FORECAST("3", "预测");

    private final String value;
    private final String name;

    MetricMemberUseTypeEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        // The resource id comes from the ordinal, so the order of the constants fixes each name's
        // translation key.
        return ResManager.loadKDString(name, "MetricMemberUseTypeEnum_" + ordinal(), "tmc-fpm-common", new Object[0]);
    }

    /** The combo item of a use. */
    public static ComboItem convertCombo(MetricMemberUseTypeEnum use) {
        return new ComboItem(new LocaleString(use.getName()), use.value);
    }
}
