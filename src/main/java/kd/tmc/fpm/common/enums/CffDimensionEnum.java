package kd.tmc.fpm.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * The preset dimensions as the cash-flow forecast app names them.
 */
public enum CffDimensionEnum {
    COMPANY("公司"), SETLTMENT("结算方式");

    private final String name;

    CffDimensionEnum(String name) {
        this.name = name;
    }

    public String getName() {
        return ResManager.loadKDString(name, "CffDimensionEnum_" + ordinal(), "tmc-fpm-common", new Object[0]);
    }
}
