package kd.tmc.fpm.common.property;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The filter fields of the plan report page (fpm_reportplan): one field of members for each
 * filter dimension of the template, numbered in the columns and in the rows.
 */
public class ReportPlanProp {

    /** The column filters of a fixed template, by level. */
    public static final List<String> FIX_TEMP_COL_PROP_LIST = Collections.unmodifiableList(Arrays.asList("filter_col_01", "filter_col_02", "filter_col_03"));

    /** The row filters of a fixed template, by level. */
    public static final List<String> FIX_TEMP_ROW_PROP_LIST = Collections.unmodifiableList(Arrays.asList("filter_row_01", "filter_row_02", "filter_row_03"));

    /** The column filters of a detail template, by level. */
    public static final List<String> FILTER_COL_PROP_LIST = FIX_TEMP_COL_PROP_LIST;

    /** Every filter field. */
    public static final List<String> FILTER_PROP_LIST;

    static {
        List<String> all = new ArrayList<>(FIX_TEMP_COL_PROP_LIST);
        all.addAll(FIX_TEMP_ROW_PROP_LIST);
        FILTER_PROP_LIST = Collections.unmodifiableList(all);
    }
}
