package kd.tmc.fpm.common.enums;

/**
 * The custom dimension slots of a body system (fpm_dimension.dimensionrel); each non-preset
 * dimension takes one.
 */
public enum DimensionRelEnum {
    CUSTOM_1("custom1"), CUSTOM_2("custom2"), CUSTOM_3("custom3");

    private final String code;

    DimensionRelEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
