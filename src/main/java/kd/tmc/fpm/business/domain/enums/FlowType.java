package kd.tmc.fpm.business.domain.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * The flow of a plan subject (fpm_member.flow) as a detail sheet totals it: inflow, outflow, and
 * the net inflow of both. Each has a virtual member id, which the flow column of the sheet holds
 * next to the subject column.
 */
public enum FlowType {
    INFLOW("1", -101L, "流入"), OUTFLOW("2", -102L, "流出"), NETINFLOW("net", -103L, "净流入");

    private final String number;
    private final Long virtualId;
    private final String name;

    FlowType(String number, Long virtualId, String name) {
        this.number = number;
        this.virtualId = virtualId;
        this.name = name;
    }

    public Long getVirtualId() {
        return virtualId;
    }

    public String getName() {
        return ResManager.loadKDString(name, "FlowType_" + ordinal(), "tmc-fpm-business", new Object[0]);
    }

    /** The flow of a subject's stored flow number, or null (a balance subject, say). */
    public static FlowType getByNumber(String number) {
        for (FlowType type : values()) {
            if (type.number.equals(number)) {
                return type;
            }
        }
        return null;
    }
}
