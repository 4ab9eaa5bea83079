package kd.tmc.fpm.common.enums;

/**
 * What a link-search child form shows; its name goes to the child as custom parameter
 * "LINK_SEARCH_SUB_PARAM".
 */
public enum LinkSearchSubTypeEnum {
    LINK_SEARCH_REPORT_PLAN,
    LINK_SEARCH_GATHER_LOGGER_SEARCH,
    DEFAULT_BILL_IMPL,
    LINK_SEARCH_IN_OUT_COLLECT,
    LINK_SEARCH_SUB_REPORT,
    LINK_SEARCH_SUB_REPORT_RECORD,
    LINK_SEARCH_LIST_SHOW_DEFAULT,
    LINK_SEARCH_REPORT_CHANGE;

    /** The type of the link search; its name is the one the child gets. */
    public LinkSearchSubTypeEnum getType() {
        return this;
    }

    public String getName() {
        return name();
    }
}
