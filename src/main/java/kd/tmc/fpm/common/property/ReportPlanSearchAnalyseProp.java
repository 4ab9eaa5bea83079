/*
 * Lists the fields of the query analysis: the lookups limited by the analysed system and template,
 * the custom dimension slots, and the fields a search needs with their display names. The
 * required-field map is built once, when the class loads, so its names are loaded at that time and
 * not on each use.
 */
package kd.tmc.fpm.common.property;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;

/**
 * Fields of the query analysis opened from an analysis page.
 */
public class ReportPlanSearchAnalyseProp {

    /** The member lookups limited by the analysed system and template. */
    public static final List<String> F7_SIGN_LIST = Collections.unmodifiableList(Arrays.asList(
            "metric", "org", "subjects", "currency", "company", "settlementmethod", "reportcurrency"));

    /** The slots of the system's custom dimensions. */
    public static final List<String> CUSTOMER_SIGN_LIST = Collections.unmodifiableList(Arrays.asList(
            "custommember1", "custommember2", "custommember3"));

    /** The fields a search needs, with their names. */
    public static final Map<String, String> MUST_INPUT_SIGN_MAP = mustInput();

    /**
     * Keeps insertion order (system, report type, period, report currency, metric, plan status,
     * bill status), so callers walking the map meet the fields in that order.
     */
    private static Map<String, String> mustInput() {
        Map<String, String> fields = new LinkedHashMap<>();
        // Each name is a localized text looked up by its own resource key in the tmc-fpm-common
        // project.
        fields.put("bodysystem", ResManager.loadKDString("体系", "ReportPlanSearchAnalyseProp_0", "tmc-fpm-common", new Object[0]));
        fields.put("reporttype", ResManager.loadKDString("编报类型", "ReportPlanSearchAnalyseProp_1", "tmc-fpm-common", new Object[0]));
        fields.put("period", ResManager.loadKDString("期间", "ReportPlanSearchAnalyseProp_2", "tmc-fpm-common", new Object[0]));
        fields.put("reportcurrency", ResManager.loadKDString("汇报币种", "ReportPlanSearchAnalyseProp_3", "tmc-fpm-common", new Object[0]));
        fields.put("metric", ResManager.loadKDString("分析指标", "ReportPlanSearchAnalyseProp_4", "tmc-fpm-common", new Object[0]));
        fields.put("planstatus", ResManager.loadKDString("方案状态", "ReportPlanSearchAnalyseProp_5", "tmc-fpm-common", new Object[0]));
        fields.put("billstatus", ResManager.loadKDString("单据状态", "ReportPlanSearchAnalyseProp_6", "tmc-fpm-common", new Object[0]));
        // Wrapped so callers cannot add or drop a required field through the shared constant.
        return Collections.unmodifiableMap(fields);
    }
}
