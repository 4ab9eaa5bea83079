package kd.tmc.fpm.business.domain.enums;

/**
 * What a report template is used for (fpm_template.templateuses): planning by the orgs it is
 * assigned to, summing their plans, analysis or statistics.
 */
public enum TemplateUseType implements ITypeEnum {
    PLANING("plan"), SUMMARY("summary"), ANALYSIS("analysis"), STATISTIC("statistic");

    private final String number;

    TemplateUseType(String number) {
        this.number = number;
    }

    @Override
    public String getNumber() {
        return number;
    }

    /** The use with that number, or null. */
    public static TemplateUseType getByNumber(String number) {
        return ITypeEnum.getByNumber(number, TemplateUseType.class);
    }
}
