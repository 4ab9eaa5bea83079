package kd.tmc.fpm.business.domain.enums;

/**
 * Whether an analysis shows amounts before inner trades cancel each other out; the stored report
 * values are such amounts.
 */
public enum InternalOffsetStateType implements ITypeEnum {
    BEFOREOFFSET("beforeoffset");

    private final String number;

    InternalOffsetStateType(String number) {
        this.number = number;
    }

    @Override
    public String getNumber() {
        return number;
    }
}
