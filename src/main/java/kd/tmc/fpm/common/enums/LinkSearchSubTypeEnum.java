package kd.tmc.fpm.common.enums;

/**
 * What a link-search child form shows; its name goes to the child as custom parameter
 * "LINK_SEARCH_SUB_PARAM".
 */
public enum LinkSearchSubTypeEnum {
    LINK_SEARCH_REPORT_PLAN
}
