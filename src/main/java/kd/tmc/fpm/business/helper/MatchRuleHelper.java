package kd.tmc.fpm.business.helper;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.tmc.fpm.business.domain.enums.DimensionType;

/**
 * What an execute-fetch rule (fpm_matchrule) may map: the dimension kinds whose members a bill's
 * base data can be mapped to, the kinds every system has, and the fields of a business bill.
 */
public class MatchRuleHelper {

    /** The kinds whose members come from base data, so a bill's base data can be mapped to them. */
    public static final Set<DimensionType> ALLOW_DIMENSION_MEMBER_MAP_DIMENSION_TYPE_SET = Collections.unmodifiableSet(EnumSet.of(
            DimensionType.ORG, DimensionType.SUBJECTS, DimensionType.CURRENCY, DimensionType.COMPANY,
            DimensionType.SETTLEMENT_TYPE, DimensionType.CUSTOM));

    /** The kinds every body system has from the start. */
    public static final Set<DimensionType> SYSTEM_DEFINE_DIMENSION_DIMENSION_TYPE_SET = Collections.unmodifiableSet(EnumSet.of(
            DimensionType.ORG, DimensionType.PERIOD, DimensionType.SUBJECTS, DimensionType.CURRENCY, DimensionType.METRIC));

    /**
     * The property of a field of the bill: a header field by its key, an entry field as
     * "entry.field"; null when the bill has no such field.
     */
    public IDataEntityProperty getFieldType(String key, String bill) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(bill);
        int dot = key.indexOf('.');
        if (dot < 0) {
            return type.getAllFields().get(key);
        }
        EntityType entry = type.getAllEntities().get(key.substring(0, dot));
        return entry == null ? null : entry.getProperty(key.substring(dot + 1));
    }
}
