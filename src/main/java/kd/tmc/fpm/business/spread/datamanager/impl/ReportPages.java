package kd.tmc.fpm.business.spread.datamanager.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.ReportPeriodType;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.mvc.converter.TemplatePOConverter;
import kd.tmc.fpm.business.mvc.repository.impl.DimensionRepository;
import kd.tmc.fpm.business.mvc.repository.impl.ReportRepository;

/**
 * The pages of a stored report away from any form (an export or an import): its template
 * snapshot, body system, each combination of page members (the report org, then a member in scope
 * of each other page dimension) and the sheet of each page, laid out as the report sheet shows it.
 */
public class ReportPages {

    private final DynamicObject report;
    private final ReportTemplate template;
    private final FundPlanSystem system;
    private final boolean hasDetailPeriod;

    public ReportPages(Long reportId) {
        report = BusinessDataServiceHelper.loadSingle(reportId, "fpm_report");
        if (report == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("计划编制表%s不存在。", "ReportPages_0", "tmc-fpm-business",
                    new Object[0]), reportId));
        }
        template = TemplatePOConverter.convertToTemplate(report.getDynamicObject("templatebak"));
        system = new DimensionRepository().loadSystem(report.getLong("bodysys.id"));
        ReportPeriodType periodType = system.getPeriodTypeByPeriodTypeId(report.getLong("reportperiod.reporttype.id"));
        hasDetailPeriod = periodType != null && periodType.getDetailPeriodType() != null;
    }

    public DynamicObject getReport() {
        return report;
    }

    /** The page dimensions other than the org, in the template's order. */
    public List<TemplateDim> getPageDims() {
        return template.getPageDimList().stream().filter(dim -> !dim.getDimType().isOrgDim()).collect(Collectors.toList());
    }

    /** Each combination of page members, dimension id to member id, the report org first. */
    public List<Map<Long, Long>> getPages() {
        Map<Long, Long> org = new LinkedHashMap<>();
        template.getPageDimList().stream().filter(dim -> dim.getDimType().isOrgDim())
                .forEach(dim -> org.put(dim.getDimensionId(), report.getLong("reportorg.id")));
        List<Map<Long, Long>> pages = Collections.singletonList(org);
        for (TemplateDim dim : getPageDims()) {
            List<Map<Long, Long>> next = new ArrayList<>();
            for (Map<Long, Long> page : pages) {
                for (DimMember member : getMembers(dim)) {
                    Map<Long, Long> more = new LinkedHashMap<>(page);
                    more.put(dim.getDimensionId(), member.getId());
                    next.add(more);
                }
            }
            pages = next;
        }
        return pages;
    }

    /** The members of a page dimension in the template's scope (all of the dimension's without one). */
    public List<DimMember> getMembers(TemplateDim dim) {
        Dimension dimension = system.getMainDimensionByDimensionId(dim.getDimensionId());
        if (dim.getMemberScope().isEmpty()) {
            return dimension.getAllDimMemberList();
        }
        return dim.getMemberScope().stream().map(dimension::getDimMemberById).filter(Objects::nonNull).collect(Collectors.toList());
    }

    /** A member of a page dimension by its id. */
    public DimMember getMember(TemplateDim dim, Long memberId) {
        return system.getMainDimensionByDimensionId(dim.getDimensionId()).getDimMemberById(memberId);
    }

    public ReportSheetBuilder getBuilder(Map<Long, Long> page) {
        return new ReportSheetBuilder(template, system, page, hasDetailPeriod);
    }

    /** The sheet of a page: with the values stored for it, or empty to be filled in. */
    public ReportSheet build(Map<Long, Long> page, boolean withValues) {
        ReportSheetBuilder builder = getBuilder(page);
        if (!withValues) {
            return builder.build(Collections.emptyList());
        }
        return builder.build(loadValues(page));
    }

    /** The values stored for a page (all of the report's for null). */
    public List<ReportData> loadValues(Map<Long, Long> page) {
        return new ReportRepository().loadReportData(report.getLong("id"), getBuilder(page).getDimsById(), page);
    }

    /** The template snapshot the report is laid out by. */
    public ReportTemplate getTemplate() {
        return template;
    }

    public FundPlanSystem getSystem() {
        return system;
    }

    /** Whether the report's period has detail periods. */
    public boolean isHasDetailPeriod() {
        return hasDetailPeriod;
    }
}
