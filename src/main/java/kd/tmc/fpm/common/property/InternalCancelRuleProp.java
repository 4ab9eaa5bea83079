package kd.tmc.fpm.common.property;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

/**
 * Fields of the internal cancel rule (fpm_innertraderule).
 */
public class InternalCancelRuleProp {

    /** The two fields that take members of a dimension the rule picks from its system. */
    public static final Collection<String> F7_OPTIONAL_DIM = Collections.unmodifiableList(Arrays.asList("applydim1", "applydim2"));

    /** The lookups limited to the rule's system: report types, summary orgs and the optional dimensions. */
    public static final Collection<String> F7_FIELDS = Collections.unmodifiableList(Arrays.asList("applyreporttype", "apply_reportorg", "applydim1", "applydim2"));
}
