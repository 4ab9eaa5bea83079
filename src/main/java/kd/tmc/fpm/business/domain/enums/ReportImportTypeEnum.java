package kd.tmc.fpm.business.domain.enums;

/**
 * What an import of report data fills: the one report it is started from.
 */
public enum ReportImportTypeEnum {
    IMPORT_SINGLE("single");

    private final String code;

    ReportImportTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
