// Stands in for the host platform: base data control by org, and exchange rates; this host shares all base data with every org.
package kd.bos.servicehelper.basedata;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BaseDataServiceHelper {

    /** The filter of the base data an org may use: here all of it. */
    public static QFilter getBaseDataFilter(String entityName, Long orgId) {
        return new QFilter("1", "=", 1);
    }

    /**
     * The rate of a currency into another in a rate table (bd_exrate_tree) on a date: the newest
     * rate in effect then, else the inverse of the newest opposite rate; null when there is none.
     */
    public static BigDecimal getExchangeRate(Long exRateTableId, Long srcCurrencyId, Long tarCurrencyId, Date date) {
        BigDecimal rate = rate(exRateTableId, srcCurrencyId, tarCurrencyId, date);
        if (rate != null) {
            return rate;
        }
        BigDecimal inverse = rate(exRateTableId, tarCurrencyId, srcCurrencyId, date);
        return inverse == null || inverse.signum() == 0 ? null : BigDecimal.ONE.divide(inverse, 10, RoundingMode.HALF_UP);
    }

    private static BigDecimal rate(Long tableId, Long from, Long to, Date date) {
        DynamicObject rate = QueryServiceHelper.query("bd_exrate_tree", "excval", new QFilter[]{new QFilter("exctable", "=", tableId),
                new QFilter("orgcur", "=", from), new QFilter("cur", "=", to), new QFilter("effectdate", "<=", date)}, "effectdate desc", 1)
                .stream().findFirst().orElse(null);
        return rate == null ? null : rate.getBigDecimal("excval");
    }
}
