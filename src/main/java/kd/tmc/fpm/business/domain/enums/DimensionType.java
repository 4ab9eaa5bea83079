package kd.tmc.fpm.business.domain.enums;

/**
 * The kind of a dimension of a body system: a main dimension by its kind number
 * (fpm_dimension.basedata, fpm_member.dimtype, the numbers of DimsionEnums), or a detail field of
 * a detail template (fpm_detailplanfields). The adjust data type dimension (ADJUSTDATATYPE) has one
 * member a reference item of an adjustment sheet (numbered as PlanChangeReferIndex).
 */
public enum DimensionType implements ITypeEnum {
    ORG("Org"), PERIOD("Period"), SUBJECTS("Subjects"), CURRENCY("Currency"), METRIC("Metric"),
    COMPANY("Company"), SETTLEMENT_TYPE("SettlementType"), CUSTOM("Custom"), DETAILDIM("DetailDim"), ADJUSTDATATYPE("AdjustDataType");

    private final String number;

    DimensionType(String number) {
        this.number = number;
    }

    @Override
    public String getNumber() {
        return number;
    }

    public boolean isSubjectDim() {
        return this == SUBJECTS;
    }

    public boolean isPeriodDim() {
        return this == PERIOD;
    }

    public boolean isOrgDim() {
        return this == ORG;
    }

    public boolean isCurrencyDim() {
        return this == CURRENCY;
    }

    public boolean isCustomDim() {
        return this == CUSTOM;
    }

    public boolean isSettlementType() {
        return this == SETTLEMENT_TYPE;
    }

    public boolean isCompany() {
        return this == COMPANY;
    }

    /** The kind with that number in any case (a field key such as "org" names the org kind), or null. */
    public static DimensionType getDimsionByNumber(String number) {
        for (DimensionType type : values()) {
            if (type.number.equalsIgnoreCase(number)) {
                return type;
            }
        }
        return null;
    }
}
