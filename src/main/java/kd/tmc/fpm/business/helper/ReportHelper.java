package kd.tmc.fpm.business.helper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.function.IntPredicate;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fpm.business.cache.data.CacheCellMeta;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.ReportPeriodType;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember;
import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.spread.datamanager.impl.ReportCalcTree;
import kd.tmc.fpm.business.spread.datamanager.impl.ReportCalcValTreeNode;
import kd.tmc.fpm.common.enums.MetricMemberDataTypeEnum;
import kd.tmc.fpm.common.enums.MetricMemberTypeEnum;
import kd.tmc.fpm.spread.widget.SpreadSelector;

/**
 * What the layout of a report sheet and its template imply for the page: the periods a filter
 * offers, where the data of a detail sheet lies, and which rows and columns hold totals.
 */
public class ReportHelper {

    /**
     * The periods a period filter offers: the template's periods, each taken as its detail periods
     * when the report type plans by them (only the first, the base of the rolling periods, when its
     * rolling periods are not planned by detail periods).
     */
    public static List<Long> getPeriodFilterMemberIdList(FundPlanSystem system, TemplateDim periodTplDim, Long periodTypeId) {
        ReportPeriodType periodType = system.getPeriodTypeByPeriodTypeId(periodTypeId);
        Dimension periodDim = system.getMainDimensionByDimensionId(periodTplDim.getDimensionId());
        Map<Long, PeriodMember> members = periodDim.getAllDimMemberList(PeriodMember.class).stream()
                .collect(Collectors.toMap(DimMember::getId, Function.identity(), (a, b) -> a));
        List<PeriodMember> scope = periodTplDim.getMemberScope().stream().map(members::get).filter(member -> member != null)
                .collect(Collectors.toList());
        if (scope.isEmpty()) {
            return new ArrayList<>(0);
        }
        if (periodType == null || periodType.getDetailPeriodType() == null) {
            return scope.stream().map(DimMember::getId).collect(Collectors.toList());
        }
        boolean rollByDetail = periodType.isRollIncludeDetailPeriod();
        List<Long> ids = new ArrayList<>();
        for (int i = 0; i < scope.size(); i++) {
            if (i == 0 || rollByDetail) {
                scope.get(i).getAllChildMember().forEach(child -> ids.add(child.getId()));
            } else {
                ids.add(scope.get(i).getId());
            }
        }
        return ids;
    }

    /** The first data row of a detail sheet's page: below the headers and the total rows. */
    public static int getPlanReportEmptyPageDataStartRow(boolean hasDetailPeriod, ReportTemplate template) {
        return template.getDataStartRow(hasDetailPeriod) + template.getTotalRow();
    }

    /** The last data row of a detail sheet's page. */
    public static int getPlanReportPageDataMaxRow(boolean hasDetailPeriod, ReportTemplate template) {
        return getPlanReportEmptyPageDataStartRow(hasDetailPeriod, template) + template.getMaxLineCount() - 1;
    }

    /** The column of a detail sheet's plan subject, whose right neighbour holds its flow; -1 when it has none. */
    public static int getSubjectColIfNeedUpdateSubjectFlow(ReportTemplate template, ReportCalcTree colDimTree) {
        TemplateDim subject = template.getColDimList().stream().filter(dim -> dim.getDimType() == DimensionType.SUBJECTS).findFirst().orElse(null);
        if (subject == null) {
            return -1;
        }
        return colDimTree.getRoot().getChildren().stream().map(ReportCalcValTreeNode::getCalcVal)
                .filter(val -> subject.getDimensionId().equals(val.getDimensionId()) && !val.isMetric())
                .mapToInt(ReportCalcVal::getCol).findFirst().orElse(-1);
    }

    /** The rows of total lines among the header nodes. */
    public static IntPredicate getSummaryRowPredicate(List<ReportCalcValTreeNode> nodes) {
        List<Integer> rows = nodes.stream().map(ReportCalcValTreeNode::getCalcVal).filter(ReportCalcVal::isSummary)
                .map(ReportCalcVal::getRow).collect(Collectors.toList());
        return rows::contains;
    }

    /** The columns of total lines among the header nodes. */
    public static IntPredicate getSummaryColPredicate(List<ReportCalcValTreeNode> nodes) {
        List<Integer> cols = nodes.stream().map(ReportCalcValTreeNode::getCalcVal).filter(ReportCalcVal::isSummary)
                .map(ReportCalcVal::getCol).collect(Collectors.toList());
        return cols::contains;
    }

    /** The amount columns that do not show reference values. */
    public static IntPredicate getNoneReferenceColPredicate(List<ReportCalcValTreeNode> nodes) {
        List<Integer> cols = nodes.stream().map(ReportCalcValTreeNode::getCalcVal).filter(val -> val.isMetric() && !val.isReferenceCell())
                .flatMap(val -> IntStream.rangeClosed(val.getStartCol(), val.getEndCol()).boxed()).collect(Collectors.toList());
        return cols::contains;
    }

    /** The columns that hold no amounts: the header leaves that are no amount columns (a detail sheet's lookups and fields). */
    public static IntPredicate getRemarkColPredicate(List<ReportCalcValTreeNode> nodes) {
        List<Integer> cols = nodes.stream().filter(node -> node.getChildren().isEmpty()).map(ReportCalcValTreeNode::getCalcVal)
                .filter(val -> !val.isMetric()).map(ReportCalcVal::getCol).collect(Collectors.toList());
        return cols::contains;
    }

    /**
     * The columns of metric members whose values no execution is recorded against: metrics computed
     * by a formula, or holding other than money.
     */
    public static IntPredicate getIllegalMetricColPredicate4LinkSearchExecRecord(FundPlanSystem system, List<ReportCalcValTreeNode> nodes) {
        Dimension metric = system.getMainDimensionByDimType(DimensionType.METRIC);
        List<ReportCalcVal> metricVals = nodes.stream().map(ReportCalcValTreeNode::getCalcVal)
                .filter(val -> metric != null && metric.getId().equals(val.getDimensionId()) && val.getValue() != null).collect(Collectors.toList());
        if (metricVals.isEmpty()) {
            return col -> false;
        }
        Set<Long> illegal = QueryServiceHelper.query("fpm_member", "id", new QFilter[]{
                new QFilter("id", "in", metricVals.stream().map(ReportCalcVal::getValue).collect(Collectors.toList())),
                new QFilter("metrictype", "!=", MetricMemberTypeEnum.BASE.getCode())
                        .or("metricdatatype", "!=", MetricMemberDataTypeEnum.MONEY.getValue())})
                .stream().map(member -> member.getLong("id")).collect(Collectors.toSet());
        List<Integer> cols = metricVals.stream().filter(val -> illegal.contains(val.getValue()))
                .flatMap(val -> IntStream.rangeClosed(val.getStartCol(), Math.max(val.getStartCol(), val.getEndCol())).boxed())
                .collect(Collectors.toList());
        return cols::contains;
    }

    /**
     * The members of each selected cell of a fixed sheet: the report's org, the page members of
     * the given fields of the report, then those of the cell's row and column; cells outside the
     * data block are left out.
     */
    public static List<ReportData> getFixReportSelectedDimCombinationData(CacheCellMeta meta, DynamicObject report, SpreadSelector selector,
                                                                          Collection<String> pageDimKeys) {
        Map<Long, Object> page = new LinkedHashMap<>();
        List<DynamicObject> pageMembers = new ArrayList<>(Collections.singletonList(report.getDynamicObject("reportorg")));
        pageDimKeys.forEach(key -> pageMembers.add(report.getDynamicObject(key)));
        pageMembers.stream().filter(Objects::nonNull).forEach(member -> page.put(member.getLong("dimension.id"), member.getLong("id")));
        List<ReportData> data = new ArrayList<>();
        for (int row = selector.getStartRow(); row <= selector.getEndRow(); row++) {
            for (int col = selector.getStartCol(); col <= selector.getEndCol(); col++) {
                Map<Long, Object> rowCombo = meta.getRowDimValMap().get(row);
                Map<Long, Object> colCombo = meta.getColDimValMap().get(col);
                if (rowCombo == null || colCombo == null) {
                    continue;
                }
                Map<Long, Object> combo = new LinkedHashMap<>(page);
                combo.putAll(rowCombo);
                combo.putAll(colCombo);
                ReportData value = new ReportData();
                combo.forEach((dimId, member) -> {
                    TemplateDim dim = new TemplateDim();
                    dim.setDimensionId(dimId);
                    value.addDimVal(dim, member);
                });
                data.add(value);
            }
        }
        return data;
    }
}
