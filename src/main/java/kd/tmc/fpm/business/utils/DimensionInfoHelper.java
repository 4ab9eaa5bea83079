package kd.tmc.fpm.business.utils;

import java.util.Arrays;
import java.util.List;

import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;

/**
 * How the dimensions of a body system are ordered where they are listed: the preset kinds first
 * (org, period, subjects, currency), then company, settlement type and custom dimensions, the
 * metric, and the detail fields last.
 */
public class DimensionInfoHelper {

    private static final List<DimensionType> ORDER = Arrays.asList(DimensionType.ORG, DimensionType.PERIOD,
            DimensionType.SUBJECTS, DimensionType.CURRENCY, DimensionType.COMPANY, DimensionType.SETTLEMENT_TYPE,
            DimensionType.CUSTOM, DimensionType.METRIC, DimensionType.DETAILDIM);

    /** The place of the dimension's kind in that order; a dimension of no known kind comes last. */
    public static Integer getScoreByDimensionType(Dimension dimension) {
        int index = ORDER.indexOf(dimension.getDimType());
        return index < 0 ? ORDER.size() : index;
    }
}
