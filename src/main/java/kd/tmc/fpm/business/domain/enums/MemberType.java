package kd.tmc.fpm.business.domain.enums;

/**
 * What the members of a dimension are (fpm_detailplanfields.datatype for a detail field): base
 * data of one or several records, free text, an amount, a date, or one value of a fixed list.
 */
public enum MemberType implements ITypeEnum {
    BASE_DATA("basedata"), MUTI_BASE_DATA("mulbasedata"), TEXT("text"), AMOUNT("amount"), DATE("date"), ENUM("enum");

    private final String number;

    MemberType(String number) {
        this.number = number;
    }

    @Override
    public String getNumber() {
        return number;
    }

    /** The type with that number, or null. */
    public static MemberType getDimsionByNumber(String number) {
        return ITypeEnum.getByNumber(number, MemberType.class);
    }
}
