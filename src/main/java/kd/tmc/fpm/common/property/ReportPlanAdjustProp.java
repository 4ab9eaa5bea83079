package kd.tmc.fpm.common.property;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The filter fields of the plan adjustment sheet (fpm_reportplan_adjust): members of the
 * template's filter dimensions, by place and level.
 */
public class ReportPlanAdjustProp {

    /** The column filters, by level. */
    public static final List<String> FILTER_COL_PROP_LIST = Collections.unmodifiableList(Arrays.asList("filter_col_01", "filter_col_02"));

    /** Every filter field: the column filters, then the row filters by level. */
    public static final List<String> FILTER_PROP_LIST = Collections.unmodifiableList(
            Arrays.asList("filter_col_01", "filter_col_02", "filter_row_01", "filter_row_02"));
}
