package kd.tmc.fpm.common.enums;

/**
 * The page types a report page is opened with (custom param "pageType"): read-only view, write,
 * read-only view inside the report editor, or a sub-report shown by a link search.
 */
public enum FpmPageShowType {
    VIEW("view"), WRITE("write"), IN_REPORT_VIEW("inReportView"), LINK_SEARCH_SUB("linkSearchSub");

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

    public static boolean isView(String pageType) {
        return VIEW.status.equals(pageType);
    }

    public static boolean isWrite(String pageType) {
        return WRITE.status.equals(pageType);
    }

    public static boolean isLinkSearchSub(String pageType) {
        return LINK_SEARCH_SUB.status.equals(pageType);
    }
}
