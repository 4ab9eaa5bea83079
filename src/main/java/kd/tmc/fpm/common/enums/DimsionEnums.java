package kd.tmc.fpm.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * The dimension kinds of a body system, by number (fpm_dimension.basedata and
 * fpm_member.dimtype). The first five are preset in every system; company, settlement type and
 * custom dimensions take a custom slot. Each kind has a member form and a system import form.
 */
public enum DimsionEnums {
    ORG("Org", "编报主体", true, "fpm_member_org", "fpm_orgsysimport"),
    PERIOD("Period", "期间", true, "fpm_member_default", "fpm_dimsysimport"),
    SUBJECT("Subjects", "计划科目", true, "fpm_membersubject", "fpm_dimsysimport"),
    CURRENCY("Currency", "币种", true, "fpm_member_default", "fpm_dimsysimport"),
    METRIC("Metric", "度量", true, "fpm_member_metric", "fpm_dimsysimport"),
    COMPANY("Company", "公司", false, "fpm_member_default", "fpm_orgsysimport"),
    SETLTMENT("SettlementType", "结算方式", false, "fpm_member_default", "fpm_dimsysimport"),
    CUSTOM("Custom", "自定义维度", false, "fpm_member_default", "fpm_dimsysimport");

    private final String number;
    private final String name;
    private final boolean main;
    private final String metadata;
    private final String importMetadata;

    DimsionEnums(String number, String name, boolean main, String metadata, String importMetadata) {
        this.number = number;
        this.name = name;
        this.main = main;
        this.metadata = metadata;
        this.importMetadata = importMetadata;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return ResManager.loadKDString(name, "DimsionEnums_" + ordinal(), "tmc-fpm-common", new Object[0]);
    }

    /** The member form (over fpm_member) of the kind. */
    public String getMetadata() {
        return metadata;
    }

    /** The form that imports members of the kind from their base data. */
    public String getImportMatedata() {
        return importMetadata;
    }

    /** The kind with that number, or null. */
    public static DimsionEnums getDimsionByNumber(String number) {
        for (DimsionEnums dimension : values()) {
            if (dimension.number.equals(number)) {
                return dimension;
            }
        }
        return null;
    }

    /** Whether the number is that of a preset dimension. */
    public static boolean isMainDim(String number) {
        DimsionEnums dimension = getDimsionByNumber(number);
        return dimension != null && dimension.main;
    }
}
