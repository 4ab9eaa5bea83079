package kd.tmc.fpm.common.property;

import java.util.Arrays;

/**
 * Fields of the inner trade query (fpm_innertrade_query).
 */
public class InnerTradeQueryProp {

    /** The fields amounts are converted and shown by: rate table, statistical currency, rate date, unit. */
    public static Iterable<String> loadStatisticalProps() {
        return Arrays.asList("exratetable", "orgcurrency", "exchangeratedate", "amountunit");
    }
}
