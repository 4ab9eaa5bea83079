package kd.tmc.fpm.business.domain.enums;

/**
 * The kind of plan an execution-bias analysis (fpm_execbiasanalys.sourcebilltype) is made of; the
 * value is the entity of its source bill.
 */
public enum SourceBillType {
    REPORT("fpm_report"), SUMPLAN("fpm_reportplansum");

    private final String val;

    SourceBillType(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }

    /** The type with that stored value, or null. */
    public static SourceBillType getStatusByVal(String val) {
        for (SourceBillType type : values()) {
            if (type.val.equals(val)) {
                return type;
            }
        }
        return null;
    }
}
