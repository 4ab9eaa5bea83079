package kd.tmc.fpm.common.enums;

/**
 * The page types a report page is opened with (custom param "pageType"): read-only view, write,
 * or read-only view inside the report editor.
 */
public enum FpmPageShowType {
    VIEW("view"), WRITE("write"), IN_REPORT_VIEW("inReportView");

    private final String status;

    FpmPageShowType(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }

    public static boolean isInReportView(String pageType) {
        return IN_REPORT_VIEW.status.equals(pageType);
    }
}
