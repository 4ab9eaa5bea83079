package kd.tmc.fpm.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * The direction of a plan subject or fund-flow item (fpm_member.flow,
 * cas_fundflowitem.direction): inflow, outflow, balance, or not limited.
 */
public enum FlowEnum {
    NONLIMIT("0", "不限"), INFLOW("1", "流入"), OUTFLOW("2", "流出"), BALANCE("3", "余额");

    private final String value;
    private final String name;

    FlowEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return ResManager.loadKDString(name, "FlowEnum_" + ordinal(), "tmc-fpm-common", new Object[0]);
    }
}
