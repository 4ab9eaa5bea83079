package kd.tmc.fpm.common.property;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.tmc.fpm.common.enums.InoutCollectDataSourceEnum;

/**
 * Field groups of the in/out plan collection bill (fpm_inoutcollect).
 */
public class InOutPlanCollectProp {

    /** Header fields a copy made from the list starts without. */
    public static final List<String> CLEAN_FIELD_FROM_COPY = Collections.unmodifiableList(
            Arrays.asList("billno", "abandonstatus", "abandonreason", "sourcebill", "sourcebillid"));

    /** The lookups limited by F7ListenerHelper.inoutPollBeforeF7SelectListener. */
    public static final List<String> F7_FIELDS = Collections.unmodifiableList(
            Arrays.asList("feeproject", "fundpurpose", "project", "currency", "opusername", "settletype"));

    /**
     * Fields a smart collection always fills itself, from the source bill's own ids: their mapping
     * rows take no source field and always judge whether a collected bill is the same one.
     */
    public static final Set<String> CONST_VAL_PROPS = Collections.unmodifiableSet(new LinkedHashSet<>(
            Arrays.asList("sourcebillid", "sourcebillentryid")));

    /** Fields whose values go together (the counterparty follows its type), so mapping them is optional. */
    public static final Set<String> LINK_VAL_PROP = Collections.unmodifiableSet(new LinkedHashSet<>(
            Arrays.asList("opusertype", "opusername")));

    /** Fields that judge uniqueness by default and need no expression for it. */
    public static final Set<String> DEFAULT_FIELD_MAPPING_JUDGE_UNIQUE_TARGET_PROPS = CONST_VAL_PROPS;

    /**
     * By data source, the business fields taken from the source that stay locked once they hold a
     * value; a bill made by hand locks none.
     */
    public static final Map<String, Set<String>> DATASOURCE_BUSINESS_FIELD_NOT_EMPTY_DISABLE_MAP;

    static {
        Set<String> sourceFields = Collections.unmodifiableSet(new LinkedHashSet<>(Arrays.asList("applyorg", "currency",
                "expectcashamount", "inoutdirection", "fundpurpose", "opusertype", "opusername", "settletype")));
        Map<String, Set<String>> map = new HashMap<>(4);
        map.put(InoutCollectDataSourceEnum.SMART_COLLECT.getCode(), sourceFields);
        map.put(InoutCollectDataSourceEnum.CRON_GENERATE.getCode(), sourceFields);
        DATASOURCE_BUSINESS_FIELD_NOT_EMPTY_DISABLE_MAP = Collections.unmodifiableMap(map);
    }
}
