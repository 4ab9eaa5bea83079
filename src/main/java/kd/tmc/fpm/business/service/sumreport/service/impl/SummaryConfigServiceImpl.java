/*
 * Reads enabled summary configs into their model and builds each config's org tree. A config is
 * found by body system and optionally by report type, or through the snapshot a report refers to.
 * For each config, convert makes one entry per org row, then links each entry to the nearest held
 * member above it. It does this by walking the member tree upward, reading members through the
 * cache. The newest-config lookup reuses the system query and keeps the config with the largest
 * id.
 */
package kd.tmc.fpm.business.service.sumreport.service.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fbp.common.enums.BaseEnableEnum;
import kd.tmc.fpm.business.domain.enums.CheckSubLimitType;
import kd.tmc.fpm.business.domain.enums.ITypeEnum;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanParamConfig;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanParamConfigInfo;
import kd.tmc.fpm.business.service.sumreport.service.ISummaryConfigService;

/**
 * Reads summary configs (fpm_summaryconfig) into their model. The org tree of a config follows
 * the member tree: an org's parent is the nearest member above it that the config holds.
 */
public class SummaryConfigServiceImpl implements ISummaryConfigService {

    @Override
    public List<SumPlanParamConfig> loadEnableSumConfigBySystems(List<Long> systemIds, Set<Long> reportTypeIds) {
        // Only enabled configs of the given systems match; report types narrow this further only
        // when some are given.
        QFilter filter = new QFilter("bodysys", "in", systemIds).and("enable", "=", BaseEnableEnum.ENABLE.getValue());
        // A null or empty type set adds no type condition, so configs of every report type match.
        if (reportTypeIds != null && !reportTypeIds.isEmpty()) {
            filter.and("sumreporttype.fbasedataid.id", "in", reportTypeIds);
        }
        List<SumPlanParamConfig> configs = new ArrayList<>();
        // The query loads only ids. Each config is then loaded in full by its own call so that
        // convert sees its entry rows and references.
        for (DynamicObject config : BusinessDataServiceHelper.load("fpm_summaryconfig", "id", new QFilter[]{filter})) {
            configs.add(convert(BusinessDataServiceHelper.loadSingle(config.getPkValue(), "fpm_summaryconfig")));
        }
        return configs;
    }

    /** The model of a stored config (or of a record laid out like one). */
    public SumPlanParamConfig convert(DynamicObject config) {
        // Works in two passes. The first pass makes one entry per row that has a member, in row
        // order. The second pass links parents, which needs every entry of the config to exist
        // already.
        SumPlanParamConfig model = new SumPlanParamConfig();
        model.setId(config.getLong("id"));
        model.setBodySysId(config.getLong("bodysys.id"));
        config.getDynamicObjectCollection("sumreporttype").forEach(type -> model.getReportTypeIds().add(type.getLong("fbasedataid.id")));
        Map<Long, SumPlanParamConfigInfo> byMember = new HashMap<>();
        Map<Long, DynamicObject> members = new HashMap<>();
        for (DynamicObject row : config.getDynamicObjectCollection("treeentryentity")) {
            DynamicObject member = row.getDynamicObject("sum_reportorg");
            // Rows without a member are skipped and get no entry.
            if (member == null) {
                continue;
            }
            SumPlanParamConfigInfo info = new SumPlanParamConfigInfo();
            info.setOrgMemberId(member.getLong("id"));
            info.setSumAuditNode(row.getBoolean("sum_issumaudit"));
            info.setCheckSubLimitType(ITypeEnum.getByNumber(row.getString("sum_checksublimit"), CheckSubLimitType.class));
            byMember.put(info.getOrgMemberId(), info);
            members.put(info.getOrgMemberId(), member);
            model.getConfigInfoList().add(info);
        }
        for (SumPlanParamConfigInfo info : model.getConfigInfoList()) {
            // Starts from the member's direct parent. If that parent is not held by the config,
            // each further step reads the member record through the cache to take its parent. For
            // example, in the member tree A > B > C, a config holding A and C makes C a child of
            // A.
            DynamicObject above = members.get(info.getOrgMemberId()).getDynamicObject("parent");
            while (above != null && !byMember.containsKey(above.getLong("id"))) {
                DynamicObject stored = BusinessDataServiceHelper.loadSingleFromCache(above.getPkValue(), "fpm_member");
                above = stored == null ? null : stored.getDynamicObject("parent");
            }
            // When the walk runs past the root, the entry stays a root with no parent.
            if (above != null) {
                info.setParent(byMember.get(above.getLong("id")));
                info.getParent().getChildren().add(info);
            }
        }
        return model;
    }

    @Override
    public SumPlanParamConfig getSummaryParamConfigSnapshot(Long snapshotId) {
        DynamicObject snapshot = BusinessDataServiceHelper.loadSingle(snapshotId, "fpm_summaryconfig_snp");
        // A missing snapshot is an error, unlike a missing report in getSummaryParamConfig, which
        // gives null.
        if (snapshot == null) {
            throw new IllegalArgumentException(String.format(ResManager.loadKDString("汇总参数快照%s不存在。",
                    "SummaryConfigServiceImpl_0", "tmc-fpm-business", new Object[0]), snapshotId));
        }
        return convert(snapshot);
    }

    @Override
    public SumPlanParamConfig getSummaryParamConfig(Long reportId) {
        DynamicObject report = BusinessDataServiceHelper.loadSingle(reportId, "fpm_report");
        // Returns null when the report is missing or refers to no snapshot; otherwise the snapshot
        // is read, and it fails if the snapshot record is gone.
        return report == null || report.getDynamicObject("summaryconfigsnp") == null ? null
                : getSummaryParamConfigSnapshot(report.getLong("summaryconfigsnp.id"));
    }

    @Override
    public SumPlanParamConfig getNewestEnableSummaryParamConfig(Long bodySysId, Long reportTypeId) {
        // Takes the largest id among the matching configs. With no match it returns a new config
        // that has no id and no entries.
        return loadEnableSumConfigBySystems(Collections.singletonList(bodySysId), Collections.singleton(reportTypeId)).stream()
                .max(Comparator.comparing(SumPlanParamConfig::getId)).orElseGet(SumPlanParamConfig::new);
    }
}
