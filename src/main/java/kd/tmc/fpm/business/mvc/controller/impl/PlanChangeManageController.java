package kd.tmc.fpm.business.mvc.controller.impl;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fpm.business.cache.FpmPageCacheService;
import kd.tmc.fpm.business.cache.data.CacheCell;
import kd.tmc.fpm.business.cache.data.CacheCellMeta;
import kd.tmc.fpm.business.cache.data.CellDataSource;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.report.PlanChangeHeader;
import kd.tmc.fpm.business.domain.model.report.PlanChangeRecord;
import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.mvc.controller.IPlanChangeManageController;
import kd.tmc.fpm.business.mvc.enums.PlanChangeReferIndex;
import kd.tmc.fpm.business.mvc.repository.impl.PlanChangeRepository;
import kd.tmc.fpm.business.mvc.view.IPlanChangeManageView;
import kd.tmc.fpm.business.mvc.view.IReportVerifyView;
import kd.tmc.fpm.business.spread.datamanager.impl.PlanChangeSheet;
import kd.tmc.fpm.business.spread.datamanager.impl.ReportDataManagerV2;
import kd.tmc.fpm.business.spread.datamanager.impl.ReportSheet;
import kd.tmc.fpm.business.utils.CommonUtils;
import kd.tmc.fpm.common.utils.FpmSerializeUtil;
import kd.tmc.fpm.spread.command.event.AskExecuteEvent;
import kd.tmc.fpm.spread.widget.CellTypeEnum;
import kd.tmc.fpm.spread.widget.core.Cell;

/**
 * Manages the adjustment sheet (PlanChangeSheet) a page shows of one report of a plan adjustment
 * bill. It keeps in the page's cache the report state (ReportDataManagerV2 under
 * "adjustbill_reportdata_manager_cache": the report, its template with the adjust data type
 * dimension, the page members shown, whether adjustments were entered since the last save), the
 * bill shown and the cells. Adjustments entered are laid out again with the amounts they change;
 * a save writes those of the page shown, with the bill's header.
 */
public class PlanChangeManageController implements IPlanChangeManageController {

    private static final String MANAGER_CACHE = "adjustbill_reportdata_manager_cache";
    private static final String ADJUST_ID_CACHE = "adjustbill_id_cache";

    private final IPlanChangeManageView view;
    private final IReportVerifyView verifyView;
    private CellDataSource dataSource;

    public PlanChangeManageController(IPlanChangeManageView view, IReportVerifyView verifyView) {
        this.view = view;
        this.verifyView = verifyView;
    }

    @Override
    public void load(Long adjustId, Long reportId, String pageId) {
        load(adjustId, reportId, null, pageId);
    }

    /**
     * Loads and draws the sheet; the page members are the report org, then one a page dimension
     * other than the org. A page without values or adjustments has nothing to adjust: no sheet is
     * kept and the view gets no book. A sheet that cannot be laid out (its body system has no adjust
     * data type dimension) is not kept either; the view shows why.
     */
    @Override
    public void load(Long adjustId, Long reportId, List<Long> pageMembers, String pageId) {
        dataSource = new CellDataSource(new FpmPageCacheService(pageId));
        PlanChangeSheet sheet;
        try {
            sheet = new PlanChangeSheet(adjustId, reportId, view.getReferIndex());
        } catch (KDBizException e) {
            release();
            verifyView.showErrMessage(Collections.singletonList(e.getMessage()));
            return;
        }
        DynamicObject report = sheet.getPages().getReport();
        ReportDataManagerV2 manager = new ReportDataManagerV2();
        manager.setReportId(reportId);
        manager.setSystemId(report.getLong("bodysys.id"));
        manager.setReportTemplate(sheet.getTemplate());
        manager.setHasDetailPeriod(sheet.getPages().isHasDetailPeriod());
        List<ReportCalcVal> pageCalcVals = new ArrayList<>();
        manager.setPageDimValMap(ReportManageController.pageValues(sheet.getTemplate(), report.getLong("reportorg.id"), pageMembers,
                new HashMap<>(), pageCalcVals));
        List<ReportData> adjustments = sheet.loadAdjustments(manager.getPageDimValMap());
        view.refreshPageDim(pageCalcVals, true, sheet.getTemplate());
        if (adjustments.isEmpty() && sheet.getPages().loadValues(manager.getPageDimValMap()).isEmpty()) {
            release();
            view.refreshBook(null);
            return;
        }
        keep(manager);
        view.getCache().put(ADJUST_ID_CACHE, String.valueOf(adjustId));
        ReportSheet drawn = sheet.build(manager.getPageDimValMap(), adjustments);
        dataSource().refresh(drawn.getMeta(), drawn.getCells());
        view.refreshBook(drawn.getBook());
    }

    @Override
    public void copy(List<Cell> cells) {
        List<String> errors = new ArrayList<>();
        List<Cell> resolved = ReportManageController.resolveTexts(cells, dataSource(), (row, col) -> getF7Filter(row, col, null), errors);
        verifyView.showErrMessage(errors);
        if (!resolved.isEmpty()) {
            update(resolved);
        }
    }

    /** Enters the values of the cells that take one (adjustments, and the members of added rows), then redraws what they change. */
    @Override
    public void update(List<Cell> cells) {
        ReportDataManagerV2 manager = manager();
        if (manager == null) {
            return;
        }
        Set<String> edited = new TreeSet<>();
        for (Cell cell : cells) {
            CacheCell target = dataSource().getCell(cell.getRow(), cell.getCol());
            edited.add(cell.getRow() + "," + cell.getCol());
            if (target == null || target.isSummary() || target.isLocked()) {
                continue;
            }
            Object value = cell.getNewValue() != null ? cell.getNewValue() : cell.getValue();
            BigDecimal amount = target.getCellType() == CellTypeEnum.AMOUNT ? CommonUtils.getBigDecimalValue(value) : null;
            target.setValue(target.getCellType() == CellTypeEnum.AMOUNT ? (amount == null ? null : amount.setScale(2, RoundingMode.HALF_UP)) : value);
            target.setDisplayValue(cell.getDisplayValue());
        }
        PlanChangeSheet sheet = sheet(manager);
        redraw(sheet, manager, sheet.extractAdjustments(dataSource(), manager.getPageDimValMap()), edited);
    }

    /** Clears the adjustments (and the members of added rows) of the data rows of a detail sheet that take them. */
    @Override
    public void deleteRows(AskExecuteEvent event) {
        ReportDataManagerV2 manager = manager();
        CacheCellMeta meta = dataSource().getMeta();
        if (manager == null) {
            return;
        }
        Set<Integer> lines = ((List<?>) event.getParams()).stream().map(row -> Integer.parseInt(row.toString()))
                .filter(row -> row >= meta.getRowOffSet() && row <= meta.getMaxRow())
                .filter(row -> dataSource().getAllCell().stream().anyMatch(cell -> cell.getRow() == row && !cell.isLocked()))
                .map(row -> row - meta.getRowOffSet()).collect(Collectors.toSet());
        PlanChangeSheet sheet = sheet(manager);
        List<ReportData> adjustments = sheet.extractAdjustments(dataSource(), manager.getPageDimValMap()).stream()
                .filter(adjustment -> !lines.contains(adjustment.getRowNo())).collect(Collectors.toList());
        redraw(sheet, manager, adjustments, Collections.emptySet());
    }

    /** Lays the page out again with the adjustments and redraws the cells that changed (and those edited). */
    private void redraw(PlanChangeSheet sheet, ReportDataManagerV2 manager, List<ReportData> adjustments, Set<String> edited) {
        Map<String, CacheCell> before = new HashMap<>();
        dataSource().getAllCell().forEach(cell -> before.put(cell.getRow() + "," + cell.getCol(), cell));
        ReportSheet drawn = sheet.build(manager.getPageDimValMap(), adjustments);
        List<Cell> changed = new ArrayList<>();
        for (CacheCell cell : drawn.getCells()) {
            String place = cell.getRow() + "," + cell.getCol();
            CacheCell old = before.get(place);
            if (old == null || edited.contains(place) || !Objects.equals(old.getValue(), cell.getValue())
                    || !Objects.equals(old.getDisplayValue(), cell.getDisplayValue()) || old.getCellStyleMark() != cell.getCellStyleMark()) {
                changed.add(cell);
            }
        }
        dataSource().refresh(drawn.getMeta(), drawn.getCells());
        manager.setDirty(true);
        keep(manager);
        if (!changed.isEmpty()) {
            view.updateCell(changed);
        }
    }

    @Override
    public void release() {
        view.getCache().remove(MANAGER_CACHE);
        view.getCache().remove(ADJUST_ID_CACHE);
        dataSource().clear();
    }

    /** Saves the bill's header, and the adjustments of the page shown when the page shows this bill. */
    @Override
    public void save(PlanChangeRecord record) {
        PlanChangeRepository repository = new PlanChangeRepository();
        repository.saveRecord(record);
        ReportDataManagerV2 manager = manager();
        if (manager == null || !String.valueOf(record.getId()).equals(view.getCache().get(ADJUST_ID_CACHE))) {
            return;
        }
        List<ReportData> adjustments = sheet(manager).extractAdjustments(dataSource(), manager.getPageDimValMap()).stream()
                .filter(adjustment -> adjustment.getAdjustAmt() != null).collect(Collectors.toList());
        repository.saveAdjustData(record.getId(), manager.getReportId(), manager.getPageDimValMap(), adjustments);
        manager.setDirty(false);
        keep(manager);
    }

    /**
     * Cancels the operation and asks the person (verify_type check_adjusted_available_amt) when,
     * after the stored adjustments of the bills, less of a plan amount is left than is locked and
     * spent of it.
     */
    @Override
    public void checkAdjustedAvailableAmt(List<Long> adjustIds, BeforeDoOperationEventArgs args) {
        PlanChangeHeader header = new PlanChangeHeader();
        header.setReferIndexS(Collections.singletonList(PlanChangeReferIndex.ADJUSTEDAVAILABLEAMT));
        List<String> shortfalls = new ArrayList<>();
        for (Long adjustId : adjustIds) {
            DynamicObject bill = BusinessDataServiceHelper.loadSingle(adjustId, "fpm_reportplan_adjust");
            for (Long reportId : PlanChangeRepository.getOriginalReportIds(bill)) {
                PlanChangeSheet sheet = new PlanChangeSheet(adjustId, reportId, header);
                List<ReportData> adjustments = sheet.loadAdjustments(null);
                Set<String> adjusted = adjustments.stream().map(PlanChangeSheet::cellKey).collect(Collectors.toSet());
                List<ReportData> reportValues = sheet.getPages().loadValues(null).stream()
                        .filter(value -> adjusted.contains(PlanChangeSheet.cellKey(value))).collect(Collectors.toList());
                for (ReportData value : sheet.values(reportValues, adjustments)) {
                    if (value.getPlanAmt() != null && value.getPlanAmt().signum() < 0) {
                        shortfalls.add(describe(sheet, value));
                    }
                }
            }
        }
        if (shortfalls.isEmpty()) {
            return;
        }
        args.setCancel(true);
        Map<String, String> params = new HashMap<>();
        params.put("verify_type", "check_adjusted_available_amt");
        params.put("notify_msg", String.format(ResManager.loadKDString("以下计划调整后可用额小于0：%s。是否继续提交？", "PlanChangeManageController_0",
                "tmc-fpm-business", new Object[0]), String.join("；", shortfalls)));
        verifyView.showVerifyResultDialog(params);
    }

    /** A cell by its report's number, its members' names (the adjust data type's left out) and its amount. */
    private static String describe(PlanChangeSheet sheet, ReportData value) {
        FundPlanSystem system = sheet.getPages().getSystem();
        List<String> names = new ArrayList<>();
        value.getDimValMap().forEach((dimId, member) -> {
            Dimension dimension = system.getMainDimensionByDimensionId(dimId);
            if (dimension != null && dimension.getDimType() != DimensionType.ADJUSTDATATYPE && dimension.getDimType() != DimensionType.ORG) {
                DimMember dimMember = member instanceof Long ? dimension.getDimMemberById((Long) member) : null;
                names.add(dimMember == null ? String.valueOf(member) : dimMember.getName());
            } else if (dimension == null && member != null) {
                names.add(String.valueOf(member));
            }
        });
        return sheet.getPages().getReport().getString("billno") + " " + String.join("/", names) + " " + value.getPlanAmt().setScale(2, RoundingMode.HALF_UP).toPlainString();
    }

    /**
     * The filters of the records a lookup cell offers: for members of a dimension, the enabled
     * members of the body system's dimension in the template's scope; with typed text, the records
     * whose number or name holds it.
     */
    public List<QFilter> getF7Filter(int row, int col, String typed) {
        return ReportManageController.f7Filter(dataSource(), manager(), row, col, typed);
    }

    private PlanChangeSheet sheet(ReportDataManagerV2 manager) {
        return new PlanChangeSheet(Long.valueOf(view.getCache().get(ADJUST_ID_CACHE)), manager.getReportId(), view.getReferIndex());
    }

    private ReportDataManagerV2 manager() {
        return FpmSerializeUtil.deserialize(view.getCache().get(MANAGER_CACHE), ReportDataManagerV2.class);
    }

    private void keep(ReportDataManagerV2 manager) {
        view.getCache().put(MANAGER_CACHE, FpmSerializeUtil.serialize(manager));
    }

    private CellDataSource dataSource() {
        if (dataSource == null) {
            dataSource = new CellDataSource(new FpmPageCacheService(view.getPageId()));
        }
        return dataSource;
    }
}
