package kd.tmc.fpm.business.mvc.enums;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;

/**
 * The reference items of an adjustment sheet, one column of amounts each. Their values are the
 * numbers of the members of the body system's adjust data type dimension. For each cell of the
 * report: the plan amount before the adjustment (CURRENTPLANAMT), the bill's adjustment
 * (ADJUSTAMT, the only one entered), their sum (AFTERADJUSTAMT), the report's plan amount as
 * stored now (PLANAMT), the amounts locked and really spent (LOCKAMT, REALAMT), and what is left
 * of the plan before and after the adjustment (AVAILABLEAMT, ADJUSTEDAVAILABLEAMT).
 */
public enum PlanChangeReferIndex {
    CURRENTPLANAMT("CurrentPlanAmt", "当前计划金额"),
    ADJUSTAMT("AdjustAmt", "调整金额"),
    AFTERADJUSTAMT("AfterAdjustAmt", "调整后金额"),
    PLANAMT("PlanAmt", "指标预算"),
    LOCKAMT("LockAmt", "锁定金额"),
    REALAMT("RealAmt", "实占总额"),
    AVAILABLEAMT("AvailableAmt", "可用金额"),
    ADJUSTEDAVAILABLEAMT("AdjustedAvailableAmt", "调整后可用额");

    private final String value;
    private final String name;

    PlanChangeReferIndex(String value, String name) {
        this.value = value;
        this.name = name;
    }

    /** The number of the item's member in the adjust data type dimension. */
    public String getValue() {
        return value;
    }

    /** The caption of the item's column. */
    public String getName() {
        return ResManager.loadKDString(name, "PlanChangeReferIndex_" + ordinal(), "tmc-fpm-business", new Object[0]);
    }

    /** The item with that value (blanks around it ignored), or null. */
    public static PlanChangeReferIndex findRefer(String value) {
        return Arrays.stream(values()).filter(refer -> refer.value.equals(value.trim())).findFirst().orElse(null);
    }

    /** The items a person may choose to show besides the current plan, adjust and after-adjust amounts. */
    public static List<PlanChangeReferIndex> getIsChoiceReferIndex() {
        return Arrays.asList(PLANAMT, LOCKAMT, REALAMT, AVAILABLEAMT, ADJUSTEDAVAILABLEAMT);
    }
}
