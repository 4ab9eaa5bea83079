package kd.tmc.fpm.business.domain.enums;

/**
 * How a report operation was started, passed to the operation as variable "ReportOpType": OP
 * from the report's own page, OP_LIST from the report list (a batch).
 */
public enum ReportOpType implements ITypeEnum {
    OP("op"), OP_LIST("list");

    private final String number;

    ReportOpType(String number) {
        this.number = number;
    }

    @Override
    public String getNumber() {
        return number;
    }
}
