package kd.tmc.fpm.business.domain.enums;

/**
 * The kind of a report template (fpm_template.templatetype): a fixed sheet of dimension members,
 * or a detail sheet whose rows are entered freely.
 */
public enum TemplateType implements ITypeEnum {
    FIXED("fixed"), DETAIL("detail");

    private final String number;

    TemplateType(String number) {
        this.number = number;
    }

    @Override
    public String getNumber() {
        return number;
    }

    public boolean isFixed() {
        return this == FIXED;
    }

    public boolean isDetail() {
        return this == DETAIL;
    }

    /** The kind with that number, or null. */
    public static TemplateType getByNumber(String number) {
        return ITypeEnum.getByNumber(number, TemplateType.class);
    }

    /** Whether the number is that of a detail template. */
    public static boolean isDetail(String number) {
        return getByNumber(number) == DETAIL;
    }
}
