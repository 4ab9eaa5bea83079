package kd.tmc.fpm.business.spread.datamanager.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fpm.business.cache.data.CacheCell;
import kd.tmc.fpm.business.cache.data.CacheCellMeta;
import kd.tmc.fpm.business.cache.data.CellDataSource;
import kd.tmc.fpm.business.domain.enums.BillStatus;
import kd.tmc.fpm.business.domain.enums.DimLocation;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.TemplateType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.report.PlanChangeHeader;
import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.mvc.enums.PlanChangeReferIndex;
import kd.tmc.fpm.business.mvc.repository.impl.PlanChangeRepository;
import kd.tmc.fpm.business.spread.generator.AuxiliaryCellStyleConvert;
import kd.tmc.fpm.business.spread.generator.AuxiliaryCellStyleInfo;
import kd.tmc.fpm.common.enums.CellDimTypeEnum;
import kd.tmc.fpm.spread.widget.CellTypeEnum;

/**
 * The adjustment sheet of one report of a plan adjustment bill (fpm_reportplan_adjust): a page of
 * the report laid out by its template snapshot, with the body system's adjust data type dimension
 * added as the last, expanded column dimension whose members are the reference items asked for
 * (PlanChangeReferIndex, in the header's order). Each amount of the report so becomes one column
 * an item: the plan amount before the bill (its stored plan amount; once the bill is audited, the
 * plan amount the adjustment was added to), the bill's adjustment, their sum, the plan amount
 * stored now, the amounts locked and really spent, and what is left of the plan before and after
 * the adjustment.
 * <p>
 * Only adjustments are entered, while the bill is being filled in (STAGE): the adjust cells of the
 * report's own period (of every period when the bill adjusts its roll periods too) and, on a detail
 * sheet, the cells of rows the report does not have (rows the adjustment adds). A cell holding an
 * adjustment is marked with the adjusted background. The header's detail periods, when given, are
 * the periods the sheet shows.
 */
public class PlanChangeSheet {

    private static final AuxiliaryCellStyleConvert STYLE_CONVERT = new AuxiliaryCellStyleConvert();

    private final Long adjustId;
    private final ReportPages pages;
    private final DynamicObject bill;
    private final Dimension adjustDim;
    private final TemplateDim adjustTplDim = new TemplateDim();
    private final Map<PlanChangeReferIndex, Long> referMembers = new LinkedHashMap<>();

    public PlanChangeSheet(Long adjustId, Long reportId, PlanChangeHeader header) {
        this.adjustId = adjustId;
        this.pages = new ReportPages(reportId);
        this.bill = adjustId == null || adjustId == 0L ? null : BusinessDataServiceHelper.loadSingle(adjustId, "fpm_reportplan_adjust");
        this.adjustDim = pages.getSystem().getMainDimensionByDimType(DimensionType.ADJUSTDATATYPE);
        if (adjustDim == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("体系%s没有调整数据类型维度，无法调整计划。", "PlanChangeSheet_0",
                    "tmc-fpm-business", new Object[0]), pages.getSystem().getName()));
        }
        for (PlanChangeReferIndex refer : header.getReferIndexS()) {
            DimMember member = adjustDim.getAllDimMemberList().stream().filter(m -> refer.getValue().equals(m.getNumber())).findFirst()
                    .orElseThrow(() -> new KDBizException(String.format(ResManager.loadKDString("调整数据类型维度缺少成员%s。", "PlanChangeSheet_1",
                            "tmc-fpm-business", new Object[0]), refer.getValue())));
            referMembers.put(refer, member.getId());
        }
        ReportTemplate template = pages.getTemplate();
        adjustTplDim.setDimensionId(adjustDim.getId());
        adjustTplDim.setDimensionName(adjustDim.getName());
        adjustTplDim.setDimType(DimensionType.ADJUSTDATATYPE);
        adjustTplDim.setLocation(DimLocation.COL);
        adjustTplDim.setLevel(template.getColDimList().size() + 1);
        adjustTplDim.setExpand(true);
        adjustTplDim.getMemberScope().addAll(referMembers.values());
        template.getColDimList().add(adjustTplDim);
        if (!header.getDetailPeriods().isEmpty()) {
            template.getAllTemplateDim().stream().filter(d -> d.getDimType().isPeriodDim() && d.isVisible()).forEach(d -> {
                d.getMemberScope().clear();
                d.getMemberScope().addAll(header.getDetailPeriods());
            });
        }
    }

    public ReportPages getPages() {
        return pages;
    }

    /** The report's template with the adjust data type dimension as its last column dimension. */
    public ReportTemplate getTemplate() {
        return pages.getTemplate();
    }

    /** The adjustments the bill stores for a page of the report (all pages for null). */
    public List<ReportData> loadAdjustments(Map<Long, Long> page) {
        return new PlanChangeRepository().loadAdjustData(adjustId, pages.getReport().getLong("id"), pages.getBuilder(page).getDimsById()).stream()
                .filter(value -> page == null || onPage(value, page)).collect(Collectors.toList());
    }

    /**
     * The adjustments the cells of a page hold: one a filled adjust cell, and on a detail sheet one
     * (without an amount) for each added row whose members are entered but no adjustment yet.
     */
    public List<ReportData> extractAdjustments(CellDataSource source, Map<Long, Long> page) {
        Long adjustMember = referMembers.get(PlanChangeReferIndex.ADJUSTAMT);
        Set<Integer> reportRows = pages.loadValues(page).stream().map(ReportData::getRowNo).collect(Collectors.toSet());
        List<ReportData> adjustments = new ArrayList<>();
        for (ReportData value : pages.getBuilder(page).extract(source)) {
            Map<Long, Object> dims = value.getDimValMap();
            boolean added = pages.getTemplate().getTemplateType() == TemplateType.DETAIL && !reportRows.contains(value.getRowNo());
            if (Objects.equals(adjustMember, dims.get(adjustDim.getId())) && (isAdjusted(value.getPlanAmt()) || added)) {
                ReportData adjustment = new ReportData();
                for (int i = 0; i < value.getDimList().size(); i++) {
                    if (!adjustDim.getId().equals(value.getDimList().get(i).getDimensionId())) {
                        adjustment.addDimVal(value.getDimList().get(i), value.getDimValList().get(i));
                    }
                }
                adjustment.setRowNo(value.getRowNo());
                adjustment.setAdjustAmt(isAdjusted(value.getPlanAmt()) ? value.getPlanAmt() : null);
                adjustments.add(adjustment);
            }
        }
        return adjustments;
    }

    /** Lays out a page with the report's stored values and the adjustments given. */
    public ReportSheet build(Map<Long, Long> page, List<ReportData> adjustments) {
        List<ReportData> reportValues = pages.loadValues(page);
        ReportSheet sheet = pages.getBuilder(page).build(values(reportValues, adjustments));
        Set<Integer> reportRows = reportValues.stream().map(ReportData::getRowNo).collect(Collectors.toSet());
        style(sheet, page, reportRows);
        return sheet;
    }

    /**
     * For each cell of the report (or of an adjustment), one value a reference item shown, with the
     * adjust data type dimension's member of that item.
     */
    public List<ReportData> values(List<ReportData> reportValues, List<ReportData> adjustments) {
        Map<String, ReportData[]> cells = new LinkedHashMap<>();
        reportValues.forEach(value -> cells.computeIfAbsent(cellKey(value), key -> new ReportData[2])[0] = value);
        adjustments.forEach(value -> cells.computeIfAbsent(cellKey(value), key -> new ReportData[2])[1] = value);
        boolean audited = bill != null && "C".equals(bill.getString("billstatus"));
        List<ReportData> values = new ArrayList<>();
        for (ReportData[] cell : cells.values()) {
            ReportData report = cell[0];
            ReportData adjustment = cell[1];
            BigDecimal plan = report == null ? null : report.getPlanAmt();
            BigDecimal lock = report == null ? null : report.getLockAmt();
            BigDecimal real = report == null ? null : report.getRealAmt();
            BigDecimal current = audited && adjustment != null ? adjustment.getPlanAmt() : plan;
            BigDecimal adjust = adjustment == null ? null : adjustment.getAdjustAmt();
            BigDecimal after = sum(current, adjust, BigDecimal.ONE);
            Map<PlanChangeReferIndex, BigDecimal> amounts = new LinkedHashMap<>();
            amounts.put(PlanChangeReferIndex.CURRENTPLANAMT, current);
            amounts.put(PlanChangeReferIndex.ADJUSTAMT, adjust);
            amounts.put(PlanChangeReferIndex.AFTERADJUSTAMT, after);
            amounts.put(PlanChangeReferIndex.PLANAMT, plan);
            amounts.put(PlanChangeReferIndex.LOCKAMT, lock);
            amounts.put(PlanChangeReferIndex.REALAMT, real);
            amounts.put(PlanChangeReferIndex.AVAILABLEAMT, sum(current, sum(lock, real, BigDecimal.ONE), BigDecimal.ONE.negate()));
            amounts.put(PlanChangeReferIndex.ADJUSTEDAVAILABLEAMT, sum(after, sum(lock, real, BigDecimal.ONE), BigDecimal.ONE.negate()));
            ReportData base = report != null ? report : adjustment;
            referMembers.forEach((refer, member) -> {
                ReportData value = new ReportData();
                for (int i = 0; i < base.getDimList().size(); i++) {
                    value.addDimVal(base.getDimList().get(i), base.getDimValList().get(i));
                }
                value.addDimVal(adjustTplDim, member);
                value.setRowNo(base.getRowNo());
                value.setPlanAmt(amounts.get(refer));
                values.add(value);
            });
        }
        return values;
    }

    /** The data rows of a laid-out sheet without an adjustment. */
    public Set<Integer> getUnadjustedRows(ReportSheet sheet) {
        CacheCellMeta meta = sheet.getMeta();
        Set<Integer> adjusted = sheet.getCells().stream().filter(cell -> (cell.getCellStyleMark() & AuxiliaryCellStyleConvert.ADJUSTED) != 0)
                .map(CacheCell::getRow).collect(Collectors.toSet());
        Set<Integer> rows = new HashSet<>();
        for (int row = meta.getRowOffSet(); row <= meta.getMaxRow(); row++) {
            if (!adjusted.contains(row)) {
                rows.add(row);
            }
        }
        return rows;
    }

    /** Marks the column headers, and sets each cell's lock and style marks. */
    private void style(ReportSheet sheet, Map<Long, Long> page, Set<Integer> reportRows) {
        CacheCellMeta meta = sheet.getMeta();
        Set<String> colHeads = places(meta.getColDimTree());
        Set<Integer> flowCols = meta.getColDimTree().getRoot().getChildren().stream().map(ReportCalcValTreeNode::getCalcVal)
                .filter(val -> val.getDimensionId() == null && !val.isMetric()).map(ReportCalcVal::getCol).collect(Collectors.toSet());
        boolean detail = pages.getTemplate().getTemplateType() == TemplateType.DETAIL;
        boolean staged = bill != null && BillStatus.STAGE.getNumber().equals(bill.getString("billstatus"));
        Long adjustMember = referMembers.get(PlanChangeReferIndex.ADJUSTAMT);
        for (CacheCell cell : sheet.getCells()) {
            String place = cell.getRow() + "," + cell.getCol();
            boolean data = cell.getRow() >= meta.getRowOffSet() && (detail || cell.getCol() >= meta.getColOffSet());
            if (colHeads.contains(place)) {
                cell.setCellDimType(CellDimTypeEnum.COLDIMS);
            }
            Map<Long, Object> colCombo = meta.getColDimValMap().getOrDefault(cell.getCol(), Collections.emptyMap());
            boolean adjustCell = data && cell.getCellType() == CellTypeEnum.AMOUNT && !cell.isSummary()
                    && Objects.equals(adjustMember, colCombo.get(adjustDim.getId()));
            boolean editable;
            if (adjustCell) {
                editable = staged && (bill.getBoolean("adjustrollperiod") || isReportPeriod(cell.getRow(), colCombo, page, meta));
            } else {
                editable = staged && detail && data && colCombo.isEmpty() && !flowCols.contains(cell.getCol())
                        && !reportRows.contains(cell.getRow() - meta.getRowOffSet());
            }
            AuxiliaryCellStyleInfo style = new AuxiliaryCellStyleInfo(!editable, adjustCell && isAdjusted(cell.getValue()));
            cell.setLocked(!editable);
            cell.setCellStyleMark(STYLE_CONVERT.toMark(style));
            cell.setStyleInfo(style.generateStyle());
        }
    }

    /** Whether the period of a cell (by its column, row or page; none counts as the report's) is the report's own. */
    private boolean isReportPeriod(int row, Map<Long, Object> colCombo, Map<Long, Long> page, CacheCellMeta meta) {
        Map<Long, Object> members = new LinkedHashMap<>(page);
        members.putAll(meta.getRowDimValMap().getOrDefault(row, Collections.emptyMap()));
        members.putAll(colCombo);
        Dimension period = pages.getSystem().getMainDimensionByDimType(DimensionType.PERIOD);
        Object member = period == null ? null : members.get(period.getId());
        return member == null || String.valueOf(member).equals(String.valueOf(pages.getReport().getLong("reportperiod.id")));
    }

    private static Set<String> places(ReportCalcTree tree) {
        return tree.getRoot().getAllChildren().stream().map(node -> node.getCalcVal().getRow() + "," + node.getCalcVal().getCol())
                .collect(Collectors.toSet());
    }

    private static boolean onPage(ReportData value, Map<Long, Long> page) {
        return page.entrySet().stream().allMatch(e -> Objects.equals(String.valueOf(e.getValue()), String.valueOf(value.getDimValMap().get(e.getKey()))));
    }

    /** The cell of the report a value or an adjustment is of: its row and members. */
    public static String cellKey(ReportData value) {
        return value.getRowNo() + ReportSheetBuilder.key(value.getDimValMap());
    }

    /** Whether an amount is an adjustment: set and not zero. */
    private static boolean isAdjusted(Object amount) {
        return amount != null && new BigDecimal(amount.toString()).signum() != 0;
    }

    /** left plus sign times right; null when both are null. */
    private static BigDecimal sum(BigDecimal left, BigDecimal right, BigDecimal sign) {
        if (left == null && right == null) {
            return null;
        }
        return (left == null ? BigDecimal.ZERO : left).add((right == null ? BigDecimal.ZERO : right).multiply(sign));
    }
}
