package kd.tmc.fpm.formplugin.helper;

import java.util.Collections;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanParamConfigInfo;
import kd.tmc.fpm.business.service.sumreport.service.impl.SummaryConfigServiceImpl;
import kd.tmc.fpm.common.enums.DimsionEnums;

/**
 * The orgs a summary template (fpm_template) may be assigned to: summary-audit orgs of its body
 * system's summary configs, limited to the common uppers of given orgs. Each set is new and
 * may be changed by the caller.
 */
public class SumPlanHelper {

    /** The orgs that are summary-audit nodes in the enabled summary configs of the template's body system. */
    public static Set<Long> getAllAuditOrgBySysId(DynamicObject template) {
        return new SummaryConfigServiceImpl().loadEnableSumConfigBySystems(Collections.singletonList(template.getLong("model.id")), null)
                .stream().flatMap(config -> config.getConfigInfoList().stream()).filter(SumPlanParamConfigInfo::isSumAuditNode)
                .map(SumPlanParamConfigInfo::getOrgMemberId).collect(Collectors.toCollection(HashSet::new));
    }

    /** The summary-audit orgs that are each one of the orgs or above it in the member tree, for all of them. */
    public static Set<Long> getCommonUpperAndIntersectAllAudit(Set<Long> orgIds, DynamicObject template) {
        Set<Long> range = getAllAuditOrgBySysId(template);
        for (Long orgId : orgIds) {
            Set<Long> selfAndUppers = new HashSet<>();
            for (DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache(orgId, "fpm_member"); org != null; org = org.getDynamicObject("parent")) {
                selfAndUppers.add(org.getLong("id"));
            }
            range.retainAll(selfAndUppers);
        }
        return range;
    }

    /** The summary-audit orgs that are common uppers of the template's fixed org members (its org dimension row). */
    public static Set<Long> getFixMemberCommonUpperAndIntersectAllAudit(DynamicObject template) {
        Set<Long> fixed = template.getDynamicObjectCollection("dimsettingentry").stream()
                .filter(row -> Objects.equals(row.getDynamicObject("dimbd").getString("number"), DimsionEnums.ORG.getNumber()))
                .flatMap(row -> row.getDynamicObjectCollection("plantemplatemember").stream())
                .map(member -> member.getLong("fbasedataid.id")).collect(Collectors.toSet());
        return getCommonUpperAndIntersectAllAudit(fixed, template);
    }
}
