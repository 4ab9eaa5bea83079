package kd.tmc.fpm.business.domain.enums;

/**
 * An enum whose constants are stored by number.
 */
public interface ITypeEnum {

    String getNumber();

    /** The constant of the enum type with that number, or null. */
    static <T> T getByNumber(String number, Class<T> type) {
        for (T constant : type.getEnumConstants()) {
            if (((ITypeEnum) constant).getNumber().equals(number)) {
                return constant;
            }
        }
        return null;
    }
}
