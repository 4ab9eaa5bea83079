package kd.tmc.fpm.common.enums;

/**
 * The amount unit of a template (amountunit) that takes the unit of its parent template.
 */
public enum AmountUnitEnum {
    FROMPARENT("fromparent");

    private final String value;

    AmountUnitEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
