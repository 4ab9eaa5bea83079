/*
 * Checks plan reports against the inner-trade pool and turns pool rows into sheet cells. For each
 * report, loadRule finds the enabled inner-audit rules that apply to it. The check service then
 * matches the report's pool rows using the rule ids in each check. The matched rows go to the view
 * as JSON in the dialog parameters, and a submit is cancelled while any row is unmatched.
 * generateReportDataCell groups waiting pool rows into lines keyed by subject, currency and
 * counterpart members, sums their amounts into the columns whose members they fit, and writes the
 * lines into the free rows below the page's data.
 */
package kd.tmc.fpm.business.mvc.controller.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fpm.business.cache.data.CacheCellMeta;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.report.VerifyReport;
import kd.tmc.fpm.business.mvc.controller.IReportInnerTradeController;
import kd.tmc.fpm.business.mvc.service.dto.ReportInnerTradeGenerateDataParamDTO;
import kd.tmc.fpm.business.mvc.service.dto.ReportInnerTradePoolMatchDataDTO;
import kd.tmc.fpm.business.mvc.service.dto.ReportInnerTradeRuleCheckDTO;
import kd.tmc.fpm.business.mvc.service.dto.ReportInnerTradeRuleCheckParamDTO;
import kd.tmc.fpm.business.mvc.view.IReportInnerTradeView;
import kd.tmc.fpm.business.service.innertrade.IReportInnerTradeCheckService;
import kd.tmc.fpm.business.service.innertrade.impl.ReportInnerTradeCheckServiceImpl;
import kd.tmc.fpm.business.spread.datamanager.impl.ReportCalcValTreeNode;
import kd.tmc.fpm.business.spread.datamanager.impl.ReportDataManagerV2;
import kd.tmc.fpm.business.spread.datamanager.impl.ReportSheetBuilder;
import kd.tmc.fpm.common.enums.InnerTradeMatchStsEnum;
import kd.tmc.fpm.common.enums.InnerTradePoolUseTypeEnum;
import kd.tmc.fpm.common.enums.InternalCancelRulePurposeEnum;
import kd.tmc.fpm.common.utils.FpmSerializeUtil;
import kd.tmc.fpm.spread.widget.core.Cell;

/**
 * Matches reports against the inner-trade pool by the inner-audit rules (fpm_innertraderule) of
 * their body system and reports to its view: the pool dialog (fpm_innertrade_notify) shows the
 * rows, a submit is stopped while rows do not match, and the rows a report lacks are written into
 * its sheet.
 */
public class ReportInnerTradeControllerImpl implements IReportInnerTradeController {

    private final IReportInnerTradeView view;
    /**
     * Matches a report's pool rows and gives the counterpart's dimension members of a pool row; it
     * is created with the controller.
     */
    private final IReportInnerTradeCheckService checkService = new ReportInnerTradeCheckServiceImpl();

    public ReportInnerTradeControllerImpl(IReportInnerTradeView view) {
        this.view = view;
    }

    /**
     * The enabled inner-audit rules of each report's body system that apply to its report type and
     * org (a rule without report types or orgs applies to all).
     */
    @Override
    public List<ReportInnerTradeRuleCheckDTO> loadRule(ReportInnerTradeRuleCheckParamDTO param) {
        List<ReportInnerTradeRuleCheckDTO> checks = new ArrayList<>();
        for (VerifyReport report : param.getVerifyReports()) {
            // Reads only the rule's id and its two applicability lists, for rules of this report's
            // body system with the inner-audit purpose and enable "1".
            DynamicObject[] rules = BusinessDataServiceHelper.load("fpm_innertraderule", "id,applyreporttype,apply_entryentity.apply_reportorg", new QFilter[]{
                    new QFilter("bodysys", "=", report.getSystemId()),
                    new QFilter("purpose", "=", InternalCancelRulePurposeEnum.INNER_AUDIT.getNumber()),
                    new QFilter("enable", "=", "1")});
            List<Long> ruleIds = new ArrayList<>();
            for (DynamicObject rule : rules) {
                // The report types sit in a multi-select base-data field, read through
                // fbasedataid; the orgs sit in an entry, read through apply_reportorg.
                List<Long> types = rule.getDynamicObjectCollection("applyreporttype").stream()
                        .map(row -> row.getLong("fbasedataid.id")).collect(Collectors.toList());
                List<Long> orgs = rule.getDynamicObjectCollection("apply_entryentity").stream()
                        .map(row -> row.getLong("apply_reportorg.id")).collect(Collectors.toList());
                // An empty list sets no limit. A rule listing report type A and no orgs applies to
                // every org's type-A report; one listing types A and B and org X applies only to
                // org X.
                if ((types.isEmpty() || types.contains(report.getReportTypeId())) && (orgs.isEmpty() || orgs.contains(report.getOrgId()))) {
                    ruleIds.add(rule.getLong("id"));
                }
            }
            // A report with no applicable rule gets no check, so it is never matched or stopped.
            if (!ruleIds.isEmpty()) {
                ReportInnerTradeRuleCheckDTO check = new ReportInnerTradeRuleCheckDTO();
                check.setSystemId(report.getSystemId());
                check.setReportId(report.getReportId());
                check.setOrgId(report.getOrgId());
                check.setReportPeriodId(report.getPeriodId());
                check.setBillStatus(report.getBillStatus());
                check.setFromForm(param.isFromForm());
                check.setCommit(param.isCommit());
                check.setRuleIds(ruleIds);
                checks.add(check);
            }
        }
        return checks;
    }

    /** Opens the pool dialog with the report's pool rows, for the use the check names; without rows a warning. */
    @Override
    public void matchInnerAuditPoolData(ReportInnerTradeRuleCheckDTO checkDTO) {
        // Matched and unmatched rows are both shown here.
        List<ReportInnerTradePoolMatchDataDTO> rows = checkService.matchReport(checkDTO.getReportId(), checkDTO.getRuleIds(), checkDTO.getPageDimValList());
        if (rows.isEmpty()) {
            view.showWarnMessage(ResManager.loadKDString("当前报表没有内部交易池数据。", "ReportInnerTradeControllerImpl_0", "tmc-fpm-business", new Object[0]));
            return;
        }
        // forceControlAmt is false, so this dialog only shows rows and blocks nothing.
        view.showInnerAuditPoolDialog(dialogParams(rows, checkDTO.getInnerTradePoolUseType(), false));
    }

    /**
     * Cancels the operation and opens the pool dialog with the rows that do not match, when there
     * are any; a rule row with forced control among them forbids submitting.
     */
    @Override
    public void ruleCheck(List<ReportInnerTradeRuleCheckDTO> checkDTOs, BeforeDoOperationEventArgs args) {
        List<ReportInnerTradePoolMatchDataDTO> failed = new ArrayList<>();
        for (ReportInnerTradeRuleCheckDTO check : checkDTOs) {
            // Collects the rows whose match status is not MATCHED's number, from every report, so
            // one dialog lists all the failures.
            checkService.matchReport(check.getReportId(), check.getRuleIds(), check.getPageDimValList()).stream()
                    .filter(row -> !InnerTradeMatchStsEnum.MATCHED.getNumber().equals(row.getMatchSts())).forEach(failed::add);
        }
        if (failed.isEmpty()) {
            return;
        }
        args.setCancel(true);
        // Forced control is on as soon as any one failed row asks for it.
        view.showInnerAuditPoolDialog(dialogParams(failed, InnerTradePoolUseTypeEnum.VERIFY_DATA.getNumber(),
                failed.stream().anyMatch(ReportInnerTradePoolMatchDataDTO::isForceControlAmt)));
    }

    private static Map<String, Object> dialogParams(List<ReportInnerTradePoolMatchDataDTO> rows, String useType, boolean forceControlAmt) {
        // Sized for the three keys below. The rows go as a JSON string so the dialog receives
        // plain text.
        Map<String, Object> params = new HashMap<>(4);
        params.put("matchDataResult", JSON.toJSONString(rows));
        params.put("useType", useType);
        params.put("forceControlAmt", forceControlAmt);
        return params;
    }

    /**
     * Writes the waiting rows the counterpart planned into the empty rows after the page's data: a
     * row for each subject, currency and counterpart, naming the counterpart as the rule's scheme
     * does, with the counterpart's amount in the period's column. Rows the counterpart did not plan
     * have nothing to write.
     */
    @Override
    public void generateReportDataCell(ReportInnerTradeGenerateDataParamDTO param) {
        ReportDataManagerV2 manager = FpmSerializeUtil.deserialize(param.getReportManagerJson(), ReportDataManagerV2.class);
        FundPlanSystem system = manager.getSystem();
        // An empty sheet is built only for its meta: the column layout and the row range of the
        // data area.
        CacheCellMeta meta = new ReportSheetBuilder(manager.getReportTemplate(), system, manager.getPageDimValMap(), manager.isHasDetailPeriod())
                .build(Collections.emptyList()).getMeta();
        Map<Long, Integer> cols = new HashMap<>();
        // Maps each top-level column that carries a dimension and is not a metric to its column
        // index; if two such columns share a dimension, the later one wins.
        meta.getColDimTree().getRoot().getChildren().stream().map(ReportCalcValTreeNode::getCalcVal)
                .filter(val -> val.getDimensionId() != null && !val.isMetric()).forEach(val -> cols.put(val.getDimensionId(), val.getCol()));
        Long subjectDim = system.getMainDimensionByDimType(DimensionType.SUBJECTS).getId();
        Long currencyDim = system.getMainDimensionByDimType(DimensionType.CURRENCY).getId();
        Long periodDim = system.getMainDimensionByDimType(DimensionType.PERIOD).getId();
        // Keyed by the line's member map, so pool rows with equal subject, currency and
        // counterpart members merge into one row, kept in first-seen order.
        Map<Map<Long, Object>, Map<Integer, BigDecimal>> lines = new LinkedHashMap<>();
        // Serialises the waiting list to JSON and parses it back to turn its elements into DTOs.
        for (ReportInnerTradePoolMatchDataDTO data : JSON.parseArray(JSON.toJSONString(param.getWaitGenerateDataList()), ReportInnerTradePoolMatchDataDTO.class)) {
            if (data.getCorrespondenceOrgDataIds().isEmpty()) {
                continue;
            }
            Map<Long, Object> line = new LinkedHashMap<>();
            // Only the first subject of the report org is used.
            line.put(subjectDim, data.getReportOrgSubjectIds().get(0));
            line.put(currencyDim, data.getCurrencyId());
            line.putAll(checkService.getCounterpartDimValues(system, data));
            // The period is added only to the copy used to match columns and stays out of the line
            // key, so one line collects several periods, each in its own column.
            Map<Long, Object> dims = new HashMap<>(line);
            dims.put(periodDim, data.getPeriodId());
            Map<Integer, BigDecimal> amounts = lines.computeIfAbsent(line, k -> new LinkedHashMap<>());
            meta.getColDimValMap().forEach((col, combo) -> {
                // Members are compared as strings, so 5 and "5" match, and every member of the
                // column's combination must match. A column combining period 101 with one currency
                // takes only rows of period 101 in that currency.
                if (combo.entrySet().stream().allMatch(e -> Objects.equals(String.valueOf(e.getValue()), String.valueOf(dims.get(e.getKey()))))) {
                    // When several pool rows land in the same line and column, their amounts add
                    // up.
                    amounts.merge(col, data.getCorrespondenceOrgPlanAmt(), BigDecimal::add);
                }
            });
        }
        List<Cell> cells = new ArrayList<>();
        // Writing starts on the row after the page's data but never above the first data row. With
        // a row offset of 5 and a data max row of 3, writing starts at 5; with a max row of 12,
        // there is room for 8 lines.
        int start = Math.max(param.getCurPageDataMaxRow() + 1, meta.getRowOffSet());
        int row = start;
        for (Map.Entry<Map<Long, Object>, Map<Integer, BigDecimal>> line : lines.entrySet()) {
            // Once the data area is full, the remaining lines are dropped with one warning.
            if (row > meta.getMaxRow()) {
                view.showWarnMessage(ResManager.loadKDString("明细表没有足够的空行，部分内部交易数据未生成。", "ReportInnerTradeControllerImpl_1", "tmc-fpm-business", new Object[0]));
                break;
            }
            // The row is copied into at because the lambdas below need a value that does not
            // change.
            int at = row++;
            line.getKey().forEach((dimId, value) -> {
                // Members of dimensions with no column of their own are not written.
                if (cols.containsKey(dimId)) {
                    cells.add(new Cell(at, cols.get(dimId), value));
                }
            });
            line.getValue().forEach((col, amount) -> cells.add(new Cell(at, col, amount)));
        }
        if (cells.isEmpty()) {
            view.showWarnMessage(ResManager.loadKDString("所选数据没有可生成的内部交易数据。", "ReportInnerTradeControllerImpl_2", "tmc-fpm-business", new Object[0]));
            return;
        }
        view.generateData(cells);
        // row - start counts the lines placed, including any line that produced no cells.
        view.showSuccessMessage(String.format(ResManager.loadKDString("已生成%1$s行内部交易数据。", "ReportInnerTradeControllerImpl_3", "tmc-fpm-business", new Object[0]), row - start));
    }
}
