package kd.tmc.fpm.business.mvc.controller.impl;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.BiFunction;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fpm.business.cache.FpmPageCacheService;
import kd.tmc.fpm.business.cache.data.CacheCell;
import kd.tmc.fpm.business.cache.data.CacheCellMeta;
import kd.tmc.fpm.business.cache.data.CellDataSource;
import kd.tmc.fpm.business.domain.enums.FlowType;
import kd.tmc.fpm.business.domain.enums.ReportProcessStatus;
import kd.tmc.fpm.business.domain.enums.TemplateType;
import kd.tmc.fpm.business.domain.model.dimension.ReportPeriodType;
import kd.tmc.fpm.business.domain.model.report.BizReportQueryParam;
import kd.tmc.fpm.business.domain.model.report.BizReportRefreshParam;
import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.mvc.controller.IReportManageController;
import kd.tmc.fpm.business.mvc.converter.TemplatePOConverter;
import kd.tmc.fpm.business.mvc.repository.impl.ReportRepository;
import kd.tmc.fpm.business.mvc.service.IReportDataBizService;
import kd.tmc.fpm.business.mvc.view.IReportManageView;
import kd.tmc.fpm.business.spread.datamanager.ReportDataManagerFactoryV2;
import kd.tmc.fpm.business.spread.datamanager.impl.ReportCalcValTreeNode;
import kd.tmc.fpm.business.spread.datamanager.impl.ReportDataManagerV2;
import kd.tmc.fpm.business.spread.datamanager.impl.ReportSheet;
import kd.tmc.fpm.business.spread.datamanager.impl.ReportSheetBuilder;
import kd.tmc.fpm.business.servicefactory.FpmServiceFactory;
import kd.tmc.fpm.business.utils.CommonUtils;
import kd.tmc.fpm.common.enums.TemplateSmartGetValSetEnum;
import kd.tmc.fpm.common.utils.FpmSerializeUtil;
import kd.tmc.fpm.spread.command.event.AskExecuteEvent;
import kd.tmc.fpm.spread.utils.ExcelUtils;
import kd.tmc.fpm.spread.widget.CellTypeEnum;
import kd.tmc.fpm.spread.widget.core.Cell;

/**
 * Manages the plan report a page shows. It loads the report (its template snapshot templatebak
 * and the values stored in fpm_report's entry maindimentry) for the page members shown, draws it
 * through the view, keeps what the page needs between requests in its page cache (the report
 * state, the cells and the query the report was loaded with), updates cells with the totals they
 * feed, deletes rows of a detail sheet, saves the values of the page shown and moves the report
 * through its bill statuses.
 */
public class ReportManageController implements IReportManageController {

    private static final String QUERY_CACHE = "report_query_param";
    private static final String TEMPLATE_TYPE_CACHE = "templatetype";

    private final IReportManageView view;
    private ReportDataManagerV2 manager;
    private CellDataSource dataSource;

    public ReportManageController(IReportManageView view) {
        this.view = view;
    }

    @Override
    public void loadReportByParam(BizReportQueryParam queryParam) {
        view.getCache().put(QUERY_CACHE, FpmSerializeUtil.serialize(queryParam));
        load(queryParam, queryParam.getSystemId(), queryParam.isSmartVersion(), null);
    }

    /**
     * Reloads the report with the page members given (the report org first), or the members
     * the page fields show when none are given.
     */
    @Override
    public void refreshReport(BizReportRefreshParam refreshParam) {
        BizReportQueryParam queryParam = FpmSerializeUtil.deserialize(view.getCache().get(QUERY_CACHE), BizReportQueryParam.class);
        List<Long> pageDimIds = refreshParam.getPageDimIds();
        if (pageDimIds == null) {
            pageDimIds = Stream.of("reportorg", "pagedim1", "pagedim2").map(view.getModel()::getValue)
                    .map(member -> member == null ? null : ((DynamicObject) member).getLong("id")).collect(Collectors.toList());
        }
        load(queryParam, refreshParam.getSystemId(), refreshParam.isSmartVersion(), pageDimIds);
        if (refreshParam.isShowSuccessMessage()) {
            view.showSuccessMessage(ResManager.loadKDString("刷新成功。", "ReportManageController_0", "tmc-fpm-business", new Object[0]));
        }
    }

    private void load(BizReportQueryParam queryParam, Long systemId, boolean smartVersion, List<Long> pageDimIds) {
        DynamicObject report = BusinessDataServiceHelper.loadSingle(queryParam.getReportId(), "fpm_report");
        ReportTemplate template = TemplatePOConverter.convertToTemplate(report.getDynamicObject("templatebak"));
        manager = new ReportDataManagerV2();
        manager.setReportId(queryParam.getReportId());
        manager.setSystemId(systemId != null ? systemId : report.getLong("bodysys.id"));
        manager.setSmartVersion(smartVersion);
        manager.setReportTemplate(template);
        ReportPeriodType periodType = manager.getSystem().getPeriodTypeByPeriodTypeId(report.getLong("reportperiod.reporttype.id"));
        manager.setHasDetailPeriod(periodType != null && periodType.getDetailPeriodType() != null);
        List<ReportCalcVal> pageCalcVals = new ArrayList<>();
        manager.setPageDimValMap(pageValues(template, report.getLong("reportorg.id"), pageDimIds, queryParam.getDimFilterMap(), pageCalcVals));
        keep();
        view.getCache().put(TEMPLATE_TYPE_CACHE, template.getTemplateType().getNumber());
        view.refreshPageDim(pageCalcVals, true, template);
        draw();
    }

    /**
     * The page members a report is shown with, dimension id to member id: the report org for the
     * org page dimension, then for each other page dimension the member given (pageDimIds, the
     * report org first), else the first one passed for it, else the first in the template's scope;
     * each of those also goes to pageCalcVals as the value of its page field.
     */
    static Map<Long, Long> pageValues(ReportTemplate template, Long reportOrgId, List<Long> pageDimIds, Map<Long, List<Object>> passedMembers,
                                      List<ReportCalcVal> pageCalcVals) {
        Map<Long, Long> pageVals = new LinkedHashMap<>();
        template.getPageDimList().stream().filter(dim -> dim.getDimType().isOrgDim())
                .forEach(dim -> pageVals.put(dim.getDimensionId(), reportOrgId));
        int index = 1;
        for (TemplateDim dim : template.getPageDimList()) {
            if (dim.getDimType().isOrgDim()) {
                continue;
            }
            Long member = pageDimIds != null && index < pageDimIds.size() ? pageDimIds.get(index) : null;
            index++;
            List<Object> passed = passedMembers.get(dim.getDimensionId());
            if (member == null && passed != null && !passed.isEmpty()) {
                member = Long.valueOf(passed.get(0).toString());
            }
            if (member == null && !dim.getMemberScope().isEmpty()) {
                member = dim.getMemberScope().get(0);
            }
            pageVals.put(dim.getDimensionId(), member);
            ReportCalcVal calcVal = new ReportCalcVal();
            calcVal.setDimensionId(dim.getDimensionId());
            calcVal.setValue(member);
            pageCalcVals.add(calcVal);
        }
        return pageVals;
    }

    /** Draws the page shown from the stored values. */
    private void draw() {
        ReportSheetBuilder builder = builder();
        Map<Long, Long> pageVals = manager.getPageDimValMap();
        List<ReportData> page = new ReportRepository().loadReportData(manager.getReportId(), builder.getDimsById(), pageVals);
        if (manager.isSmartVersion()) {
            // a zero reference amount is none: nothing was fetched for the cell
            page.forEach(value -> value.setPlanAmt(value.getReferenceAmt() == null || value.getReferenceAmt().signum() == 0
                    ? null : value.getReferenceAmt()));
        }
        ReportSheet sheet = builder.build(page);
        dataSource().refresh(sheet.getMeta(), sheet.getCells());
        view.refreshBook(sheet.getBook());
        if (!sheet.getFormulas().isEmpty()) {
            view.cellFormulaUpdate(sheet.getFormulas());
        }
    }

    @Override
    public void release() {
        view.getCache().remove(ReportDataManagerFactoryV2.CACHE_KEY);
        view.getCache().remove(TEMPLATE_TYPE_CACHE);
        dataSource().clear();
        manager = null;
    }

    /** Sets the cells' new values (totals are not entered), then redraws them with the totals they feed. */
    @Override
    public void updateReportData(List<Cell> cells) {
        CellDataSource source = dataSource();
        Set<String> edited = new TreeSet<>();
        for (Cell cell : cells) {
            CacheCell target = source.getCell(cell.getRow(), cell.getCol());
            if (target == null || target.isSummary()) {
                continue;
            }
            Object value = cell.getNewValue() != null ? cell.getNewValue() : cell.getValue();
            BigDecimal amount = target.getCellType() == CellTypeEnum.AMOUNT ? CommonUtils.getBigDecimalValue(value) : null;
            target.setValue(amount != null ? amount.setScale(2, RoundingMode.HALF_UP) : value);
            target.setDisplayValue(cell.getDisplayValue());
            edited.add(cell.getRow() + "," + cell.getCol());
        }
        redraw(builder().extract(source), edited);
    }

    /**
     * Lays the page out again from its values and draws the cells that changed (the edited ones
     * too): emptied cells are cleaned, the others (totals, which keep their formulas) updated.
     */
    private void redraw(List<ReportData> data, Set<String> edited) {
        CellDataSource source = dataSource();
        Map<String, CacheCell> before = new HashMap<>();
        source.getAllCell().forEach(cell -> before.put(cell.getRow() + "," + cell.getCol(), cell));
        ReportSheet sheet = builder().build(data);
        List<Cell> updated = new ArrayList<>();
        List<Cell> cleaned = new ArrayList<>();
        for (CacheCell cell : sheet.getCells()) {
            String key = cell.getRow() + "," + cell.getCol();
            CacheCell old = before.get(key);
            if (old != null && Objects.equals(old.getValue(), cell.getValue())) {
                cell.setSourceIdList(old.getSourceIdList());
                if (cell.getDisplayValue() == null) {
                    cell.setDisplayValue(old.getDisplayValue());
                }
            }
            boolean changed = old == null || !Objects.equals(old.getValue(), cell.getValue()) || !Objects.equals(old.getDisplayValue(), cell.getDisplayValue());
            if (changed || edited.contains(key)) {
                (cell.getValue() == null && old != null && old.getValue() != null && !cell.isSummary() ? cleaned : updated).add(cell);
            }
        }
        source.refresh(sheet.getMeta(), sheet.getCells());
        manager().setDirty(true);
        keep();
        if (!cleaned.isEmpty()) {
            view.cleanCell(cleaned);
        }
        if (!updated.isEmpty()) {
            view.updateCell(updated);
        }
    }

    /**
     * Pasted or typed text in lookup and drop-down cells: a lookup takes the record whose number or
     * name it is (among those the cell offers), a drop-down the item whose value or text it is;
     * text that names none is left out with an error.
     */
    @Override
    public void copyDataHandle(List<Cell> cells) {
        List<String> errors = new ArrayList<>();
        List<Cell> resolved = resolveTexts(cells, dataSource(), (row, col) -> getF7Filter(row, col, null), errors);
        view.showErrMessage(errors);
        if (!resolved.isEmpty()) {
            updateReportData(resolved);
        }
    }

    /**
     * The cells with the records their texts name, as copyDataHandle takes them (filters gives the
     * lookup filters of a cell by row and column); the texts that name none go to errors.
     */
    static List<Cell> resolveTexts(List<Cell> cells, CellDataSource source, BiFunction<Integer, Integer, List<QFilter>> filters, List<String> errors) {
        List<Cell> resolved = new ArrayList<>();
        for (Cell cell : cells) {
            CacheCell target = source.getCell(cell.getRow(), cell.getCol());
            String text = cell.getValue() == null ? "" : cell.getValue().toString().trim();
            Cell value = new Cell(cell.getRow(), cell.getCol(), null);
            if (!text.isEmpty() && target.getWidgetValue() instanceof Map) {
                ((Map<?, ?>) target.getWidgetValue()).forEach((key, item) -> {
                    if (text.equals(key) || text.equals(String.valueOf(item))) {
                        value.setValue(key);
                        value.setDisplayValue(String.valueOf(item));
                    }
                });
            } else if (!text.isEmpty() && target.getWidgetValue() != null) {
                List<QFilter> lookup = filters.apply(cell.getRow(), cell.getCol());
                lookup.add(new QFilter("number", "=", text).or("name", "=", text));
                DynamicObject record = QueryServiceHelper.queryOne(target.getWidgetValue().toString(), "id,name", lookup.toArray(new QFilter[0]));
                if (record != null) {
                    value.setValue(record.getLong("id"));
                    value.setDisplayValue(record.getString("name"));
                }
            }
            if (text.isEmpty() || value.getValue() != null) {
                resolved.add(value);
            } else {
                errors.add(String.format(ResManager.loadKDString("单元格%1$s的值%2$s不在可选范围内。", "ReportManageController_1",
                        "tmc-fpm-business", new Object[0]), ExcelUtils.xy2Pos(cell.getCol(), cell.getRow()), text));
            }
        }
        return resolved;
    }

    /** Deletes data rows of a detail sheet; the rows below move up. Header and total rows stay. */
    @Override
    public void deleteRows(AskExecuteEvent event) {
        CacheCellMeta meta = dataSource().getMeta();
        if (manager().getReportTemplate().getTemplateType() != TemplateType.DETAIL) {
            return;
        }
        Set<Integer> lines = ((List<?>) event.getParams()).stream().map(row -> Integer.parseInt(row.toString()))
                .filter(row -> row >= meta.getRowOffSet() && row <= meta.getMaxRow()).map(row -> row - meta.getRowOffSet())
                .collect(Collectors.toCollection(TreeSet::new));
        List<ReportData> data = builder().extract(dataSource()).stream().filter(value -> !lines.contains(value.getRowNo()))
                .collect(Collectors.toList());
        data.forEach(value -> value.setRowNo(value.getRowNo() - (int) lines.stream().filter(line -> line < value.getRowNo()).count()));
        redraw(data, Collections.emptySet());
    }

    /**
     * Fills the page shown from the collection bills the body system's smart-fetch rule maps to
     * it (cells fetched before and not now lose their reference amount and source bills): each
     * fetched value replaces the reference amount and source bills of its cell (a
     * detail sheet takes a new row for a new combination of row members, while lines are left),
     * and its plan amount too when the template fills plan amounts or updatePlanAmt asks for it.
     * The report is saved, the bills get it among their related reports, and the page is drawn.
     */
    @Override
    public void smartGetVal(boolean updatePlanAmt) {
        IReportDataBizService service = (IReportDataBizService) FpmServiceFactory.getBizService(IReportDataBizService.class);
        ReportSheetBuilder builder = builder();
        FpmOperateResult<List<ReportData>> fetched = service.getSmartGetData(manager().getReportId(), builder.getDimsById());
        if (!fetched.isSuccess()) {
            view.showErrMessage(Collections.singletonList(
                    ResManager.loadKDString("无可用的智能编报业务取数规则。", "ReportManageController_11", "tmc-fpm-business", new Object[0])));
            return;
        }
        DynamicObject setting = QueryServiceHelper.queryOne("fpm_report", "templatebak.smartgetvalset",
                new QFilter[]{new QFilter("id", "=", manager().getReportId())});
        boolean fillPlanAmt = updatePlanAmt
                || TemplateSmartGetValSetEnum.get(setting.getString("templatebak.smartgetvalset")) == TemplateSmartGetValSetEnum.FILLPLANAMT;
        ReportTemplate template = manager().getReportTemplate();
        boolean detail = template.getTemplateType() == TemplateType.DETAIL;
        Set<Long> amountDims = template.getColDimList().stream().filter(TemplateDim::isExpand).map(TemplateDim::getDimensionId)
                .collect(Collectors.toSet());
        List<ReportData> data = builder.extract(dataSource());
        Map<String, Integer> rows = new HashMap<>();
        Map<String, ReportData> cells = new HashMap<>();
        for (ReportData value : data) {
            if (!value.getSourceIds().isEmpty()) {
                value.setReferenceAmt(BigDecimal.ZERO);
                value.setSourceIds(new ArrayList<>());
            }
            rows.put(key(value, amountDims), value.getRowNo());
            cells.put(value.getRowNo() + key(value, Collections.emptySet()), value);
        }
        Set<Long> billIds = new TreeSet<>();
        for (ReportData value : fetched.getData()) {
            Map<Long, Object> dims = value.getDimValMap();
            boolean onPage = manager().getPageDimValMap().entrySet().stream().allMatch(page -> Objects.equals(page.getValue(), dims.get(page.getKey())))
                    && template.getAllTemplateDim().stream().allMatch(dim -> dims.containsKey(dim.getDimensionId()));
            int next = rows.values().stream().mapToInt(row -> row + 1).max().orElse(0);
            int rowNo = detail ? rows.getOrDefault(key(value, amountDims), next) : 0;
            if (!onPage || rowNo >= Math.max(template.getMaxLineCount(), 1)) {
                continue;
            }
            rows.put(key(value, amountDims), rowNo);
            value.setRowNo(rowNo);
            ReportData cell = cells.computeIfAbsent(rowNo + key(value, Collections.emptySet()), k -> value);
            if (cell == value) {
                data.add(value);
            }
            cell.setReferenceAmt(value.getReferenceAmt());
            cell.setSourceIds(value.getSourceIds());
            if (fillPlanAmt) {
                cell.setPlanAmt(value.getReferenceAmt());
            }
            billIds.addAll(value.getSourceIds());
        }
        if (billIds.isEmpty()) {
            view.showWarnMessage(ResManager.loadKDString("没有可取数的收支计划采集单。", "ReportManageController_12", "tmc-fpm-business", new Object[0]));
            return;
        }
        store(data);
        service.relateCollectBills(manager().getReportId(), billIds);
        draw();
        view.showSuccessMessage(String.format(ResManager.loadKDString("智能取值完成，取自%d张收支计划采集单。", "ReportManageController_13",
                "tmc-fpm-business", new Object[0]), billIds.size()));
    }

    /** The key of a value's members, leaving out the dimensions given (those of a detail sheet's amount columns, say). */
    private static String key(ReportData value, Set<Long> leftOut) {
        Map<Long, String> members = new TreeMap<>();
        value.getDimValMap().forEach((dimId, member) -> {
            if (!leftOut.contains(dimId)) {
                members.put(dimId, String.valueOf(member));
            }
        });
        return members.toString();
    }

    @Override
    public void submitReport() {
        changeStatus(ReportProcessStatus.SAVE, ReportProcessStatus.SUBMIT,
                ResManager.loadKDString("只有暂存的报表才能提交。", "ReportManageController_2", "tmc-fpm-business", new Object[0]),
                ResManager.loadKDString("提交成功。", "ReportManageController_3", "tmc-fpm-business", new Object[0]));
    }

    public void unSubmit() {
        changeStatus(ReportProcessStatus.SUBMIT, ReportProcessStatus.SAVE,
                ResManager.loadKDString("只有已提交的报表才能撤销提交。", "ReportManageController_4", "tmc-fpm-business", new Object[0]),
                ResManager.loadKDString("撤销提交成功。", "ReportManageController_5", "tmc-fpm-business", new Object[0]));
    }

    public void audit() {
        changeStatus(ReportProcessStatus.SUBMIT, ReportProcessStatus.AUDIT,
                ResManager.loadKDString("只有已提交的报表才能审核。", "ReportManageController_6", "tmc-fpm-business", new Object[0]),
                ResManager.loadKDString("审核成功。", "ReportManageController_7", "tmc-fpm-business", new Object[0]));
    }

    public void unAudit() {
        changeStatus(ReportProcessStatus.AUDIT, ReportProcessStatus.SAVE,
                ResManager.loadKDString("只有已审核的报表才能反审核。", "ReportManageController_8", "tmc-fpm-business", new Object[0]),
                ResManager.loadKDString("反审核成功。", "ReportManageController_9", "tmc-fpm-business", new Object[0]));
    }

    /**
     * Moves the stored report from one bill status to the next (a submit saves unsaved values
     * first and makes the current user its informant), then rewrites the page's status and buttons.
     */
    private void changeStatus(ReportProcessStatus from, ReportProcessStatus to, String refused, String done) {
        DynamicObject report = BusinessDataServiceHelper.loadSingle(manager().getReportId(), "fpm_report");
        if (ReportProcessStatus.getStatusByVal(report.getString("billstatus")) != from) {
            view.showErrMessage(Collections.singletonList(refused));
            return;
        }
        if (to == ReportProcessStatus.SUBMIT) {
            if (hasDirty()) {
                store();
            }
            report.set("informant", RequestContext.get().getCurrUserId());
        }
        report.set("billstatus", to.getValue());
        SaveServiceHelper.update(new DynamicObject[]{report});
        view.refreshFields(Collections.singletonMap("billstatus", to.getValue()));
        view.refreshPageControl();
        view.showSuccessMessage(done);
    }

    /** Saves the values of the page shown; the rows of a detail sheet close up. */
    public void saveReport() {
        store();
        view.showSuccessMessage(ResManager.loadKDString("保存成功。", "ReportManageController_10", "tmc-fpm-business", new Object[0]));
    }

    private void store() {
        store(builder().extract(dataSource()));
    }

    private void store(List<ReportData> data) {
        List<Integer> rows = data.stream().map(ReportData::getRowNo).distinct().sorted().collect(Collectors.toList());
        data.forEach(value -> value.setRowNo(rows.indexOf(value.getRowNo())));
        new ReportRepository().saveReportData(manager().getReportId(), new LinkedHashMap<>(manager().getPageDimValMap()), data);
        manager().setDirty(false);
        keep();
    }

    public boolean hasDirty() {
        return manager() != null && manager().isDirty();
    }

    public void clearDirty() {
        if (manager() != null) {
            manager().setDirty(false);
            keep();
        }
    }

    @Override
    public void clearTotalRows() {
        List<Cell> totals = totalCells();
        totals.forEach(cell -> cell.setValue(null));
        dataSource().save();
        view.cleanCell(totals);
    }

    /** The total rows of a detail sheet: each flow's total of the given amount cells, in each amount column. */
    @Override
    public void updateTotalRows(List<Cell> cells) {
        CacheCellMeta meta = dataSource().getMeta();
        int flowCol = flowCol(meta);
        Map<Integer, Object> flows = new HashMap<>();
        if (flowCol >= 0) {
            cells.forEach(cell -> flows.put(cell.getRow(), dataSource().getCell(cell.getRow(), flowCol).getValue()));
        }
        FlowType[] order = {FlowType.INFLOW, FlowType.OUTFLOW};
        List<Cell> totals = totalCells();
        for (Cell total : totals) {
            int k = total.getRow() - (meta.getRowOffSet() - 3);
            Map<Integer, BigDecimal> amounts = new LinkedHashMap<>();
            cells.stream().filter(cell -> cell.getCol() == total.getCol()).forEach(cell -> amounts.put(cell.getRow(), CommonUtils.getBigDecimalValue(cell.getValue())));
            if (k < 2) {
                total.setValue(ReportSheetBuilder.sumByFlow(flows, amounts, order[k], flowCol < 0));
            } else {
                BigDecimal in = ReportSheetBuilder.sumByFlow(flows, amounts, FlowType.INFLOW, flowCol < 0);
                BigDecimal out = ReportSheetBuilder.sumByFlow(flows, amounts, FlowType.OUTFLOW, flowCol < 0);
                total.setValue(in == null && out == null ? null
                        : (in == null ? BigDecimal.ZERO : in).subtract(out == null ? BigDecimal.ZERO : out));
            }
        }
        dataSource().save();
        view.updateCell(totals);
    }

    /** The amount cells of the total rows of a detail sheet (none for a fixed one). */
    private List<Cell> totalCells() {
        CacheCellMeta meta = dataSource().getMeta();
        int totalRows = manager().getReportTemplate().getTotalRow();
        return dataSource().getAllCell().stream()
                .filter(cell -> cell.isSummary() && cell.getRow() >= meta.getRowOffSet() - totalRows && cell.getRow() < meta.getRowOffSet())
                .collect(Collectors.toList());
    }

    /** The flow column of a detail sheet: the column headed by no dimension that holds no amounts; -1 when none. */
    private static int flowCol(CacheCellMeta meta) {
        return meta.getColDimTree().getRoot().getChildren().stream().map(ReportCalcValTreeNode::getCalcVal)
                .filter(val -> val.getDimensionId() == null && !val.isMetric()).mapToInt(ReportCalcVal::getCol).findFirst().orElse(-1);
    }

    /**
     * The filters of the records a lookup cell offers: for members of a dimension, the enabled
     * members of the body system's dimension in the template's scope; with typed text, the records
     * whose number or name holds it.
     */
    public List<QFilter> getF7Filter(int row, int col, String typed) {
        return f7Filter(dataSource(), manager(), row, col, typed);
    }

    /** The lookup filters of a cell of the sheet of a page's report state, as getF7Filter gives them. */
    static List<QFilter> f7Filter(CellDataSource source, ReportDataManagerV2 manager, int row, int col, String typed) {
        List<QFilter> filters = new ArrayList<>();
        CacheCell cell = source.getCell(row, col);
        if (cell != null && "fpm_member".equals(cell.getWidgetValue())) {
            Long dimId = source.getMeta().getColDimTree().getRoot().getChildren().stream().map(ReportCalcValTreeNode::getCalcVal)
                    .filter(val -> val.getCol() == col).map(ReportCalcVal::getDimensionId).findFirst().orElse(null);
            filters.add(new QFilter("bodysystem", "=", manager.getSystemId()));
            filters.add(new QFilter("dimension", "=", dimId));
            filters.add(new QFilter("enable", "=", "1"));
            TemplateDim dim = manager.getReportTemplate().getAllTemplateDim().stream().filter(d -> d.getDimensionId().equals(dimId)).findFirst().orElse(null);
            if (dim != null && !dim.getMemberScope().isEmpty()) {
                filters.add(new QFilter("id", "in", dim.getMemberScope()));
            }
        }
        if (typed != null && !typed.isEmpty()) {
            filters.add(new QFilter("number", "like", "%" + typed + "%").or("name", "like", "%" + typed + "%"));
        }
        return filters;
    }

    private ReportSheetBuilder builder() {
        return new ReportSheetBuilder(manager().getReportTemplate(), manager().getSystem(), manager().getPageDimValMap(), manager().isHasDetailPeriod());
    }

    private ReportDataManagerV2 manager() {
        if (manager == null) {
            manager = ReportDataManagerFactoryV2.getReportDataManagerV2(view.getCache());
        }
        return manager;
    }

    private CellDataSource dataSource() {
        if (dataSource == null) {
            dataSource = new CellDataSource(new FpmPageCacheService(view.getPageId()));
        }
        return dataSource;
    }

    private void keep() {
        ReportDataManagerFactoryV2.putReportDataManagerV2(view.getCache(), manager);
    }
}
