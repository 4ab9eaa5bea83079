package kd.tmc.fpm.common.helper;

import java.util.List;

import kd.bos.orm.query.QFilter;

/**
 * Small helpers shared by the fund-plan forms.
 */
public class FpmHelper {

    /** The first filter on the property, or null when none of the filters is on it. */
    public static QFilter containQFilterByKey(List<QFilter> qFilters, String property) {
        if (qFilters == null) {
            return null;
        }
        for (QFilter qFilter : qFilters) {
            if (qFilter != null && property.equals(qFilter.getProperty())) {
                return qFilter;
            }
        }
        return null;
    }

    /** The first filter on the property, or null when none of the filters is on it. */
    public static QFilter getQFilterByKey(List<QFilter> qFilters, String property) {
        return containQFilterByKey(qFilters, property);
    }
}
