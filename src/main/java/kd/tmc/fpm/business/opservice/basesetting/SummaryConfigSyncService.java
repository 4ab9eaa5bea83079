/*
 * Syncs each loaded config against the body system's org members in a fixed order: the configs and
 * the enabled org members are loaded once, and the members are sorted by level and then number.
 * Each config then goes through three steps: stale rows are dropped, missing members are appended,
 * and the tree is re-sorted. The added and removed counters are shared across all configs. Every
 * loaded config is saved, and the result message is built from these counts.
 */
package kd.tmc.fpm.business.opservice.basesetting;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.enums.BaseEnableEnum;
import kd.tmc.fpm.business.opservice.AbstractOperationService;
import kd.tmc.fpm.common.enums.DimsionEnums;

/**
 * Brings the org tree (treeentryentity) of the enabled summary configs of a body system up to
 * date with its enabled org members: members not in a tree yet are added, rows of members that
 * are gone or disabled are removed, and the rows are ordered by level and number. Variables:
 * systemId, and currentId to sync only that config.
 */
public class SummaryConfigSyncService extends AbstractOperationService {

    @Override
    public void process(DynamicObject[] dataEntities) {
        // systemId must be a numeric variable; Long.valueOf throws when it is missing or not a
        // number.
        Long systemId = Long.valueOf(getOperationVariable().get("systemId"));
        QFilter filter = new QFilter("bodysys", "=", systemId).and("enable", "=", BaseEnableEnum.ENABLE.getValue());
        String currentId = getOperationVariable().get("currentId");
        // An empty currentId or "0" leaves the filter covering every enabled config of the body
        // system.
        if (currentId != null && !currentId.isEmpty() && !"0".equals(currentId)) {
            filter.and("id", "=", Long.valueOf(currentId));
        }
        DynamicObject[] configs = BusinessDataServiceHelper.load("fpm_summaryconfig", "id,treeentryentity.sum_reportorg", new QFilter[]{filter});
        List<DynamicObject> members = new ArrayList<>(BusinessDataServiceHelper.loadFromCache("fpm_member", "id,level,number",
                new QFilter[]{new QFilter("bodysystem", "=", systemId), new QFilter("dimtype", "=", DimsionEnums.ORG.getNumber()),
                        new QFilter("enable", "=", BaseEnableEnum.ENABLE.getValue())}).values());
        members.sort(Comparator.comparingInt((DynamicObject member) -> member.getInt("level"))
                .thenComparing(member -> member.getString("number")));
        // Primary keys of the enabled org members; a tree row survives only if its org's key is in
        // this set.
        Set<Object> memberIds = members.stream().map(DynamicObject::getPkValue).collect(Collectors.toSet());
        int added = 0;
        int removed = 0;
        for (DynamicObject config : configs) {
            DynamicObjectCollection rows = config.getDynamicObjectCollection("treeentryentity");
            Set<Object> inTree = new HashSet<>();
            // Iterating from the end means removing a row never shifts the indices still to be
            // visited.
            for (int i = rows.size() - 1; i >= 0; i--) {
                DynamicObject org = rows.get(i).getDynamicObject("sum_reportorg");
                // A row with no org is removed as well, which guarantees the later sort never
                // meets a null sum_reportorg.
                if (org == null || !memberIds.contains(org.getPkValue())) {
                    rows.remove(i);
                    removed++;
                } else {
                    inTree.add(org.getPkValue());
                }
            }
            // Because inTree holds the surviving orgs, each member appears once per tree, in the
            // pre-sorted member order.
            for (DynamicObject member : members) {
                if (!inTree.contains(member.getPkValue())) {
                    rows.addNew().set("sum_reportorg", member);
                    added++;
                }
            }
            rows.sort(Comparator.comparingInt((DynamicObject row) -> row.getDynamicObject("sum_reportorg").getInt("level"))
                    .thenComparing(row -> row.getDynamicObject("sum_reportorg").getString("number")));
            getOperationResult().getSuccessPkIds().add(config.getPkValue());
        }
        // All loaded configs are saved, even ones with no change; the counts are totals over all
        // configs, so two configs each missing one member report 2 added.
        SaveServiceHelper.save(configs);
        getOperationResult().setSuccess(true);
        getOperationResult().setMessage(String.format(ResManager.loadKDString("已同步%1$s个汇总参数的编报主体树：新增%2$s个，移除%3$s个。",
                "SummaryConfigSyncService_0", "tmc-fpm-business", new Object[0]), configs.length, added, removed));
    }
}
