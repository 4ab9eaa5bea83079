package kd.tmc.fpm.business.domain.enums;

/**
 * What an import of report data fills: the one report it is started from, or the reports of the
 * list that the file names (a batch).
 */
public enum ReportImportTypeEnum {
    IMPORT_SINGLE("single"), IMPORT_BATCH("batch");

    private final String code;

    ReportImportTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
