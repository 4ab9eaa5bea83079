package kd.tmc.fpm.common.property;

/**
 * The toolbar items of the dimension member list: every item a dimension may show, and those of
 * the plan-subject list.
 */
public class MemberManagerListProp {

    public static final String[] ALLBTNKEYS = {"btn_addmember", "btn_delmember", "btn_enable", "btn_disable",
            "btn_sysimport", "btn_fileexport", "baritemap", "syncsumconfig", "btn_sort", "syncorginfo", "btn_batchadd",
            "importdata", "importdetails", "exportdata_expt", "exportbylist", "exportdata", "exportlog",
            "importexport_userset"};

    public static final String[] SUBJECTKEYS = {"btn_addmember", "btn_delmember", "btn_enable", "btn_disable",
            "btn_sysimport", "baritemap", "importdata", "importdetails", "exportdata_expt", "exportbylist", "exportdata",
            "exportlog", "importexport_userset", "btn_sort"};
}
