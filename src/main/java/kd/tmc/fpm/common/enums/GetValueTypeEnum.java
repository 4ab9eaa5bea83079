package kd.tmc.fpm.common.enums;

/**
 * How a smart collection scheme takes the value of a target field (fpm_smartcollect.valtype): from
 * a field of the source bill, by a formula on the source bill's fields, or as a constant.
 */
public enum GetValueTypeEnum {
    SOURCE_FIELD("1"), CALC_FORMULA("2"), CONSTANT("3");

    private final String value;

    GetValueTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /** Whether the stored value is the one of the type. */
    public static boolean compare(GetValueTypeEnum type, String value) {
        return type.value.equals(value);
    }

    /** The type of a stored value; a row without a known type takes a source field. */
    public static GetValueTypeEnum getValueTypeEnum(String value) {
        for (GetValueTypeEnum type : values()) {
            if (type.value.equals(value)) {
                return type;
            }
        }
        return SOURCE_FIELD;
    }
}
