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

    /** The fields of a report shown as a card of an adjustment bill, with its template's amount unit and kind. */
    public static List<String> loadAdjustBillReportCardProps() {
        return Arrays.asList("id", "name", "billno", "template.amountunit", "template.templatetype", "exratetable.name", "exchangeratedate");
    }
}
