package kd.tmc.fpm.common.property;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The fields of a plan report (fpm_report).
 */
public class ReportProp {

    private static final List<String> BILL_HEAD = Arrays.asList("id", "name", "bodysys", "reportorg", "reportperiod",
            "billstatus", "planstatus", "informant", "currencyrange", "exratetable", "exchangeratedate", "templatebak",
            "parenttemplate", "zeroreport", "reportplantype");

    /** The header fields, with the bill number, the attachment and the summary config snapshot when asked. */
    public static List<String> getBillHeadProp(boolean withBillNo, boolean withAttach, boolean withSummaryConfig) {
        List<String> props = new ArrayList<>(BILL_HEAD);
        if (withBillNo) {
            props.add("billno");
        }
        if (withAttach) {
            props.add("attachinfo");
        }
        if (withSummaryConfig) {
            props.add("summaryconfigsnp");
        }
        return props;
    }
}
