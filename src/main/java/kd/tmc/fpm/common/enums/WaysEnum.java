package kd.tmc.fpm.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * How the amount of a plan subject is filled in (fpm_member.ways). A detailed-report subject is
 * always a leaf.
 */
public enum WaysEnum {
    MANUAL_INPUT("1", "手工录入"), SUMMARY_ITEM("2", "汇总项"), DETAILED_REPORT("3", "明细填报");

    private final String value;
    private final String name;

    WaysEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return ResManager.loadKDString(name, "WaysEnum_" + ordinal(), "tmc-fpm-common", new Object[0]);
    }
}
