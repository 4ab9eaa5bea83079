// Stands in for the TMC library: the enable values of base data.
package kd.tmc.fbp.common.enums;

public enum BaseEnableEnum {
    DISABLE("0"), ENABLE("1");

    private final String value;

    BaseEnableEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
