/*
 * Drives a spreadsheet plan-report form through background data import and through checks before a
 * link search of execution records. For import, a modal dialog closes under callback id
 * "importData", a background job is dispatched, and its close comes back under
 * "importDataCloseCallBack"; on success the report is refreshed and the layout reapplied. The
 * link-search checks all read the same two pieces of state: the current spread selection and the
 * cell data source's meta, which gives the data-block bounds and the row and column dimension
 * trees. Other helpers turn the selection into source ids, a cell label, selected periods and the
 * dimension members per tree level.
 */
package kd.tmc.fpm.formplugin.report;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Queue;
import java.util.Set;
import java.util.function.IntPredicate;
import java.util.stream.Collectors;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.cache.data.CacheCell;
import kd.tmc.fpm.business.cache.data.CacheCellMeta;
import kd.tmc.fpm.business.domain.enums.ReportImportTypeEnum;
import kd.tmc.fpm.business.domain.enums.ReportStatus;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.report.BizReportRefreshParam;
import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.helper.ReportHelper;
import kd.tmc.fpm.business.mvc.view.IReportInnerTradeView;
import kd.tmc.fpm.business.mvc.view.IReportManageView;
import kd.tmc.fpm.business.mvc.view.IReportVerifyView;
import kd.tmc.fpm.business.spread.datamanager.impl.ReportCalcTree;
import kd.tmc.fpm.business.spread.datamanager.impl.ReportCalcValTreeNode;
import kd.tmc.fpm.formplugin.helper.ReportImportJobHelper;
import kd.tmc.fpm.spread.plugin.AbstractSpreadPlugin;
import kd.tmc.fpm.spread.utils.ExcelUtils;
import kd.tmc.fpm.spread.widget.SpreadSelector;

/**
 * 编报表
 */
public class ReportPlanPlugin extends AbstractSpreadPlugin implements IReportManageView, IReportVerifyView, IReportInnerTradeView, HyperLinkClickListener {



    /**
     * Opens the import dialog as a modal add-new form with ReportImportDataPlugin attached. Its
     * result only arrives later through the "importData" close callback; nothing is imported here.
     */
    private void showImportForm() {

        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("fpm_import");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setStatus(OperationStatus.ADDNEW);
        formShowParameter.setCaption(ResManager.loadKDString("导入数据", "ReportPlanList_7", "tmc-fpm-formplugin", new Object[0]));
        // The config is fetched under the same form id as setFormId, so the parameter and its form
        // metadata match.
        FormConfig formConfig = FormMetadataCache.getFormConfig("fpm_import");
        formShowParameter.setFormConfig(formConfig);
        formShowParameter.addCustPlugin("kd.tmc.fpm.formplugin.report.ReportImportDataPlugin");
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "importData"));// 导入后的回调，获取文件地址
        formShowParameter.setCustomParam("tipslabel", ResManager.loadKDString("注：导入数据需要基于系统最新计划编制模板，请先下载模板。", "ReportPlanList_8", "tmc-fpm-formplugin", new Object[0]));// 显示标签
        formShowParameter.setCustomParam("reportImportType", ReportImportTypeEnum.IMPORT_SINGLE.getCode());
        getView().showForm(formShowParameter);
    }

    /**
     * 后台导入，回调事件，处理需要后台导入的报表ID等参数
     * @param closedCallBackEvent
     */
    private void handleImportCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // Null return data means the dialog closed without a result, so no job is dispatched.
        Object backData = closedCallBackEvent.getReturnData();
        if (Objects.isNull(backData)) {
            return;
        }
        Map<String, Object> returnMap = (Map<String, Object>) backData;
        // Both the file url and the custom params must be present, because the job helper builds
        // the task from the whole returned map.
        if (!returnMap.containsKey("reportFileUrl") || !returnMap.containsKey("customParams")) {
            return;
        }
        // 构建任务实例
        JobFormInfo jobFormInfo = ReportImportJobHelper.getJobFormInfo(returnMap, getView());
        // 回调方法
        CloseCallBack closeCallBack = new CloseCallBack(this, "importDataCloseCallBack");
        // The callback id set here is what the job's close event is reported under once it
        // finishes.
        jobFormInfo.setCloseCallBack(closeCallBack);
        // 显示导入进度条
        JobForm.dispatch(jobFormInfo, getView());
    }

    /**
     * 后台导入，导入结束后回调数据，导入成功重新查询
     * @param event 异步任务结束后回调的数据
     */
    private void afterImportCallBack(ClosedCallBackEvent event) {
        // The instanceof test also rejects null, so a job closed without data is ignored.
        Object returnData = event.getReturnData();
        if (!(returnData instanceof Map)) {
            return;
        }
        Map<String, Object> result = (Map<String, Object>) returnData;
        Object taskinfoObj = result.get("taskinfo");
        if (EmptyUtil.isEmpty(taskinfoObj)) {
            return;
        }
        // The task info is expected as a JSON string; an empty string stops processing, just as a
        // missing entry does.
        String taskInfoStr = (String) taskinfoObj;
        if (EmptyUtil.isEmpty(taskInfoStr)) {
            return;
        }
        TaskInfo taskInfo = SerializationUtils.fromJsonString(taskInfoStr, TaskInfo.class);
        // A task that has not ended shows nothing; only an ended task's data map decides between
        // the error notice and the success path.
        if (taskInfo.isTaskEnd()) {
            String data = taskInfo.getData();
            Map<String, Object> mapData = SerializationUtils.fromJsonString(data, Map.class);
            // The task data is itself JSON; its success flag chooses the branch, and errorMessage
            // is read only on failure.
            boolean success = (boolean)mapData.get("success");
            if (!success) {
                String errorMessage = (String)mapData.get("errorMessage");
                getView().showErrorNotification(
                        String.format(ResManager.loadKDString(
                                "执行导入数据任务异常：%1$s", "ReportPlanList_13", "tmc-fpm-formplugin", new Object[0]
                        ),errorMessage)
                );
            } else {
                getView().showSuccessNotification(ResManager.loadKDString("导入成功。", "ReportPlanList_14",
                        "tmc-fpm-formplugin", new Object[0]));

                //刷新
                Long systemId = getModel().getDataEntity().getLong("bodysys.id");
                // The refresh reuses the system id from bodysys, the current page dimension
                // members and the smart-version flag. Its own success message is turned off
                // because the import success notice was already shown.
                BizReportRefreshParam refreshParam = new BizReportRefreshParam(systemId, getPageDimMemberIds(), isSmartVersion());
                refreshParam.setShowSuccessMessage(false);
                getOrCreateReportController().refreshReport(refreshParam);

                // 非明细表
                if (!isDetail()) {
                    // 金额列宽度自动调整
                    amtColsAutoFix();
                }
                // 加载预隐藏行
                hideRowByMeta();
            }
        }
    }

    /**
     * 过滤待选单元格数据范围
     * @param fundPlanSystem 资金计划体系维对象
     */
    private boolean checkSelectedDataBeforeLinkSearch(FundPlanSystem fundPlanSystem) {
        // 校验选择的单元格：合并”小计“单元格区间;小计单元格数据行;小计单元格数据列
        SpreadSelector spreadSelector = getSpreadSelector();
        // Selector bounds are inclusive on both ends; every loop below iterates start through end.
        int selectedStartCol = spreadSelector.getStartCol();
        int selectedEndCol = spreadSelector.getEndCol();
        int selectedStartRow = spreadSelector.getStartRow();
        int selectedEndRow = spreadSelector.getEndRow();

        CacheCellMeta cacheCellMeta = getCellDS().getMeta();

        String tipSupplier = ResManager.loadKDString("联查失败，请选择“非小计”的计划额度单元格操作联查执行记录。",
                "ReportLinkExecRecordPlugin_3", "tmc-fpm-formplugin", new Object[0]);

        // 选择的范围包含了维度区域，不允许联查执行记录
        boolean rowCover = selectedStartRow >= cacheCellMeta.getRowOffSet() && selectedEndRow <= cacheCellMeta.getMaxRow();
        boolean colCover = selectedStartCol >= cacheCellMeta.getColOffSet() && selectedEndCol <= cacheCellMeta.getMaxCol();
        if (!rowCover || !colCover) {
            getView().showTipNotification(tipSupplier);
            return false;
        }

        // 维度成员
        List<ReportCalcValTreeNode> colDimAllMemberList = cacheCellMeta.getColDimTree().getRoot().getAllChildren();
        ReportCalcTree rowDimTree = getCellDS().getMeta().getRowDimTree();
        // A report without row dimensions has no row tree; an empty list is passed in its place so
        // the row predicate can still be built.
        List<ReportCalcValTreeNode> rowDimAllMemberList = Objects.nonNull(rowDimTree)
                ? rowDimTree.getRoot().getAllChildren()
                : new ArrayList<>(0);

        IntPredicate selectedSummaryRowPredicate = ReportHelper.getSummaryRowPredicate(rowDimAllMemberList);
        IntPredicate selectedSummaryColPredicate = ReportHelper.getSummaryColPredicate(colDimAllMemberList);
        IntPredicate selectedRemarkColPredicate = ReportHelper.getRemarkColPredicate(colDimAllMemberList);
        IntPredicate illegalMetricColPredicate = ReportHelper.getIllegalMetricColPredicate4LinkSearchExecRecord(fundPlanSystem, colDimAllMemberList);
        // Summary, remark and metric columns not allowed for the given system are merged with or.
        // A single matching row or column anywhere in the selection rejects the whole selection.
        if (!validateSelectedDataCell(tipSupplier, selectedSummaryRowPredicate, selectedSummaryColPredicate.or(selectedRemarkColPredicate).or(illegalMetricColPredicate))) {
            return false;
        }
        // 当选择了编辑期间时，要求当前期间状态必须为‘已生效’才支持查看执行记录
        if (!validatePlanStsIfSelectedCurrPeriod()) {
            return false;
        }
        // 选中的范围内超过 10个单元格
        tipSupplier = ResManager.loadKDString("联查失败，一次最多可支持选择10个单元格数值进行联查执行记录，请确认查询范围。",
                "ReportLinkExecRecordPlugin_1", "tmc-fpm-formplugin", new Object[0]);
        // At most 10 cells: 2 rows by 5 columns (10) passes, while 3 by 4 (12) fails.
        if (!validateSelectedDataCellSize(tipSupplier, 10)) {
            return false;
        }

        return true;
    }

    /**
     * 获取当前选中的所有单元格的sourceId集合
     */
    private List<Long> getSelectedCellSourceIds() {
        SpreadSelector spreadSelector = getSpreadSelector();
        // Cells are visited row by row, and each cell's source ids are appended. Ids repeated
        // across cells are kept, and the list is empty when no selected cell has any.
        List<Long> sourceIdList = new LinkedList<>();
        for (int i = spreadSelector.getStartRow(); i <= spreadSelector.getEndRow(); i++) {
            for (int j = spreadSelector.getStartCol(); j <= spreadSelector.getEndCol(); j++) {
                CacheCell cacheCell = getCellDS().getCell(i, j);
                if (!CollectionUtils.isEmpty(cacheCell.getSourceIdList())) {
                    sourceIdList.addAll(cacheCell.getSourceIdList());
                }
            }
        }
        return sourceIdList;
    }

    /**
     * 将当前选中的单元格位置以逗号拼接后写入 reportcell 字段
     */
    private void setReportCellLabel() {
        SpreadSelector spreadSelector = getSpreadSelector();
        StringBuilder builder = new StringBuilder();
        for (int i = spreadSelector.getStartRow(); i <= spreadSelector.getEndRow(); i++) {
            for (int j = spreadSelector.getStartCol(); j <= spreadSelector.getEndCol(); j++) {
                // xy2Pos takes the column first and then the row; positions are collected row by
                // row, each followed by a comma.
                String pos = ExcelUtils.xy2Pos(j, i);
                builder.append(pos);
                builder.append(",");
            }
        }
        // The trailing comma is removed. The builder stays empty only when the selection spans no
        // cells, and then reportcell is set to an empty text.
        if (builder.length() > 0) {
            builder.deleteCharAt(builder.length()-1);
        }
        getModel().setValue("reportcell", builder.toString());
    }

    /**
     * 校验选择的单元格：不可以选择‘维度区’、‘小计单元格’、且选择单元格数量不超过 10个
     */
    private boolean checkSelectedDataRequire() {
        String tipMsg = ResManager.loadKDString("请选择非小计行/列对应维度组合下的计划额度进行联查。",
                "ReportPlanList_17", "tmc-fpm-formplugin", new Object[0]);

        // Same data-block, summary and remark checks as the execution-record path, but with no
        // metric-column or period-status check; the cap is also 10.
        if (!validateSelectedDataInDataBlock(tipMsg)) {
            return false;
        }
        // 维度成员
        ReportCalcTree rowDimTree = getCellDS().getMeta().getRowDimTree();
        List<ReportCalcValTreeNode> rowDimAllMemberList = Objects.nonNull(rowDimTree)
                ? rowDimTree.getRoot().getAllChildren()
                : new ArrayList<>(0);
        IntPredicate selectedSummaryRowPredicate = ReportHelper.getSummaryRowPredicate(rowDimAllMemberList);

        List<ReportCalcValTreeNode> colDimAllMemberList = getCellDS().getMeta().getColDimTree().getRoot().getAllChildren();
        IntPredicate selectedSummaryColPredicate = ReportHelper.getSummaryColPredicate(colDimAllMemberList);
        IntPredicate selectedRemarkColPredicate = ReportHelper.getRemarkColPredicate(colDimAllMemberList);

        if (!validateSelectedDataCell(tipMsg, selectedSummaryRowPredicate, selectedSummaryColPredicate.or(selectedRemarkColPredicate))) {
            return false;
        }
        tipMsg = ResManager.loadKDString("批量联查单元格数量不允许超过10个，请确认联查范围。",
                "ReportPlanList_18", "tmc-fpm-formplugin", new Object[0]);
        if (!validateSelectedDataCellSize(tipMsg, 10)) {
            return false;
        }
        return true;
    }

    /**
     * 校验选择的区间是否位于数据块
     * @param message 报错信息
     */
    private boolean validateSelectedDataInDataBlock(String message) {
        SpreadSelector spreadSelector = getSpreadSelector();
        CacheCellMeta cacheCellMeta = getCellDS().getMeta();
        // Both bounds are inclusive, so a selection ending exactly on maxRow or maxCol still
        // counts as inside.
        boolean rowCover = spreadSelector.getStartRow() >= cacheCellMeta.getRowOffSet() && spreadSelector.getEndRow() <= cacheCellMeta.getMaxRow();
        boolean colCover = spreadSelector.getStartCol() >= cacheCellMeta.getColOffSet() && spreadSelector.getEndCol() <= cacheCellMeta.getMaxCol();
        if (!rowCover || !colCover) {
            getView().showTipNotification(message);
            return false;
        }
        return true;
    }

    private boolean validateSelectedDataCell(String msg, IntPredicate rowPredicate, IntPredicate colPredicate) {
        // 命中行或列条件的单元格不允许联查
        SpreadSelector spreadSelector = getSpreadSelector();
        for (int i = spreadSelector.getStartRow(); i <= spreadSelector.getEndRow(); i++) {
            for (int j = spreadSelector.getStartCol(); j <= spreadSelector.getEndCol(); j++) {
                // The row predicate gets the row index and the column predicate the column index.
                // The first matching cell shows the message and ends the scan.
                if (rowPredicate.test(i) || colPredicate.test(j)) {
                    getView().showTipNotification(msg);
                    return false;
                }
            }
        }
        return true;
    }

    private boolean validateSelectedDataCellSize(String tipSupplier, int maxSelectedSize) {
        // 选中的单元格数量超过上限时提示
        SpreadSelector spreadSelector = getSpreadSelector();
        // Count = rows × columns of the rectangle; for example rows 4..5 and columns 2..6 give 2 ×
        // 5 = 10.
        int selectedCellSize = (spreadSelector.getEndRow() - spreadSelector.getStartRow() + 1) * (spreadSelector.getEndCol() - spreadSelector.getStartCol() + 1);
        if (selectedCellSize > maxSelectedSize) {
            getView().showTipNotification(tipSupplier);
            return false;
        }
        return true;
    }

    private boolean validatePlanStsIfSelectedCurrPeriod() {
        ReportCalcTree rowDimTree = getCellDS().getMeta().getRowDimTree();
        // Without a row dimension tree the status check is skipped and the selection is accepted.
        if (Objects.isNull(rowDimTree)) {
            return true;
        }
        // 当选择了编辑期间时，要求当前期间状态必须为‘已生效’才支持查看执行记录
        Optional<Object> planStatusOpt = Optional.ofNullable(this.getView().getModel().getValue("planstatus"));
        // The planstatus value is mapped by its string form; an empty field gives null and falls
        // through to the column check.
        ReportStatus planStatus = (ReportStatus)planStatusOpt.map(o -> ReportStatus.getByVal(o.toString())).orElse(null);
        // An effective (ENABLE) period accepts any selection; any other status allows only
        // reference columns.
        if (Objects.nonNull(planStatus) && planStatus == ReportStatus.ENABLE) {
            return true;
        }
        // 当前期间状态未生效，要求当前列维选中的必须是‘引用’单元格才可以联查执行记录
        ReportCalcTree colDimTree = getCellDS().getMeta().getColDimTree();
        List<ReportCalcValTreeNode> allColDimTreeNode = colDimTree.getRoot().getAllChildren();
        IntPredicate noneReferencePeriodColPredicate = ReportHelper.getNoneReferenceColPredicate(allColDimTreeNode);
        String tipSupplier = ResManager.loadKDString("当前编报期间未生效，不支持查看当前期间的执行记录。",
                "ReportLinkExecRecordPlugin_7", "tmc-fpm-formplugin", new Object[0]);
        // The row predicate is always false, so only columns decide: any selected column that is
        // not a reference column rejects the selection.
        return validateSelectedDataCell(tipSupplier, x -> false, noneReferencePeriodColPredicate);
    }

    /**
     * 判定当前选择的区间内，期间维度选中的情况
     * @param reportTemplate 报表模板
     * @param selectedColDimList 列维度组合
     * @return 期间
     */
    private List<Long> listSelectedPeriod4LinkSearch(ReportTemplate reportTemplate, List<Map<Long, ReportCalcVal>> selectedColDimList) {

        DynamicObject dataEntity = getModel().getDataEntity();
        // The current period comes from the form's reportperiod; that period is the one returned
        // for non-fixed templates.
        DynamicObject periodDy = dataEntity.getDynamicObject("reportperiod");
        // 当前期间id
        Long currPeriodId = periodDy.getLong("id");

        List<Long> selectedPeriodIds = new ArrayList<>(2);

        // A non-fixed template always yields only the current period id, whatever columns are
        // selected.
        if (!reportTemplate.getTemplateType().isFixed()) {
            selectedPeriodIds.add(currPeriodId);
            return selectedPeriodIds;
        }

        // A fixed template must contain a period dimension, because get() throws on an empty
        // Optional.
        TemplateDim periodTpl = reportTemplate.getAllTemplateDim().stream()
                .filter(tpl -> tpl.getDimType().isPeriodDim())
                .findAny()
                .get();
        // 期间维度id
        Long periodDimId = periodTpl.getDimensionId();
        // 模板定义的可选期间id集合
        Set<Long> tplPeriodIdSet = new HashSet<>(periodTpl.getMemberScope());

        // Column combinations are scanned in order. Empty maps and maps with no member of the
        // period dimension are skipped, and the first period combination found ends the loop.
        for (Map<Long, ReportCalcVal> selectedColDimMap : selectedColDimList) {
            if (selectedColDimMap.isEmpty()) {
                continue;
            }
            // 判定当前列是否为期间
            boolean isPeriod = selectedColDimMap.values().stream()
                    .map(ReportCalcVal::getDimensionId)
                    .anyMatch(dimensionId -> Objects.equals(dimensionId, periodDimId));
            if (!isPeriod) {
                continue;
            }
            // 不在模板限制内的期间
            selectedColDimMap.keySet().stream().
                    filter(periodId -> !tplPeriodIdSet.contains(periodId))
                    .forEach(selectedPeriodIds::add);
            // 判定当前期间是否在此列表中
            boolean selectedCurrPeriod = selectedColDimMap.keySet().stream().anyMatch(tplPeriodIdSet::contains);
            if (selectedCurrPeriod) {
                selectedPeriodIds.add(currPeriodId);
            }
            // 只处理第一个期间维度
            break;
        }
        return selectedPeriodIds;
    }


    /**
     * 固定模板。获取联查执行记录时选中的列维或行维的维度、成员信息
     * @param meta 单元格元数据包装对象
     * @param isRowDim true：行维度，false：列维度
     * @param ignoreReferenceCell 是否过滤引用单元格
     * @param formShowParameter 用于传递是否包含小计等信息
     * @return key:成员id，value:报表显示和成员信息
     */
    private List<Map<Long, ReportCalcVal>> getFixTemplateSelectedDim4LinkSearch(CacheCellMeta meta, boolean isRowDim, boolean ignoreReferenceCell, FormShowParameter formShowParameter) {
        // Walks the chosen dimension tree breadth-first, one tree level per outer pass, keeping
        // only nodes whose span overlaps the selection. Each level that yields members becomes one
        // map in the returned list.
        SpreadSelector spreadSelector = getSpreadSelector();
        LinkedList<Map<Long, ReportCalcVal>> selectedDimNodeList = new LinkedList<>();
        Map<Long, Integer> selectedDimIdxMap = new HashMap<>(4);
        Map<Long/**维度*/, Boolean/**是否包含小计显示值*/> dimIncludeSumMap = new HashMap<>(4);
        boolean containDetailReportType = false;
        Queue<ReportCalcValTreeNode> queue = new LinkedList<>();
        // 选中区间的起止行或列
        int b1 = isRowDim ? spreadSelector.getStartRow() : spreadSelector.getStartCol();
        int b2 = isRowDim ? spreadSelector.getEndRow() : spreadSelector.getEndCol();

        if (isRowDim) {
            queue.addAll(meta.getRowDimTree().getRoot().getChildren());
        } else {
            queue.addAll(meta.getColDimTree().getRoot().getChildren());
        }
        while (!queue.isEmpty()) {
            // The queue size is captured first, so one pass handles exactly one level even while
            // children are appended. The parent used for the summary fallback is taken from the
            // first node of the level.
            int size = queue.size();
            Map<Long, ReportCalcVal> dimMemberMap = new HashMap<>(4);
            Boolean includeSum = Boolean.FALSE;
            ReportCalcValTreeNode parentNode = queue.peek().getParent();
            for (int i = 0; i < size; i++) {
                ReportCalcValTreeNode curr = queue.poll();
                // 当前节点的起止行或列
                int a1 = isRowDim ? curr.getCalcVal().getStartRow() : curr.getCalcVal().getStartCol();
                int a2 = isRowDim ? curr.getCalcVal().getEndRow() : curr.getCalcVal().getEndCol();
                // No overlap when the selection ends before the node starts or starts after it
                // ends; for example, a selection of 5..7 skips a node spanning 8..9.
                if (b2 < a1 || b1 > a2) {
                    // 选择的单元格和当前节点，不在同一行、列
                    continue;
                }
                // 过滤引用单元格
                if (ignoreReferenceCell && curr.getCalcVal().isReferenceCell()) {
                    continue;
                }
                // Only overlapping, non-skipped nodes add their children, so subtrees outside the
                // selection are never visited.
                if (!CollectionUtils.isEmpty(curr.getChildren())) {
                    queue.addAll(curr.getChildren());
                }
                // A summary node has a null value and the summary flag; member nodes are keyed by
                // member id, and putIfAbsent keeps the first node for a repeated id.
                if (Objects.isNull(curr.getCalcVal().getValue()) && curr.getCalcVal().isSummary()) {
                    // 小计行|列
                    includeSum = Boolean.TRUE;
                } else if (Objects.nonNull(curr.getCalcVal().getValue())) {
                    // 成员行|列
                    dimMemberMap.putIfAbsent((Long) curr.getCalcVal().getValue(), curr.getCalcVal());
                }
            }
            // When only summary nodes were hit, all non-reference member siblings under that
            // parent stand in for the summary.
            if (CollectionUtils.isEmpty(dimMemberMap) && includeSum) {
                // 只选中了小计行列时，取同级的全部非引用成员
                dimMemberMap = (Map<Long, ReportCalcVal>) parentNode.getChildren().stream()
                        .filter(node -> !node.getCalcVal().isReferenceCell())
                        .filter(node -> Objects.nonNull(node.getCalcVal().getValue()))
                        .collect(Collectors.toMap(key -> (Long) key.getCalcVal().getValue(), val -> val.getCalcVal()));
            }
            if (CollectionUtils.isEmpty(dimMemberMap)) {
                continue;
            }
            // The level's dimension is read from an arbitrary entry, so all members of one level
            // are taken to share one dimension.
            Long dimensionId = dimMemberMap.values().stream().findAny().get().getDimensionId();
            // 非小计，移除重复项，为判定明细表做准备
            if (Objects.nonNull(selectedDimIdxMap.get(dimensionId))) {
                containDetailReportType = true;
            } else {
                // A new dimension is appended to the list. The indexes already recorded are
                // shifted up by one and the new one is set to 0, so with dimensions A then B, A→1
                // and B→0.
                selectedDimNodeList.add(dimMemberMap);
                // 已有维度的索引依次加一
                selectedDimIdxMap.forEach((k, v) -> {
                    int idx = selectedDimIdxMap.get(k);
                    selectedDimIdxMap.put(k, idx + 1);
                });
                selectedDimIdxMap.put(dimensionId, 0);
            }
            // The include-summary flag is kept per dimension; a deeper level of the same dimension
            // overwrites the earlier flag.
            dimIncludeSumMap.put(dimensionId, includeSum);
        }
        Map<Long, Boolean> existDimIncludeSumMap = (Map<Long, Boolean>)formShowParameter.getCustomParam("dimIncludeSumMap");
        // Merging into an existing map lets separate row and column calls build up one shared
        // dimIncludeSumMap on the parameter.
        if (Objects.isNull(existDimIncludeSumMap)) {
            formShowParameter.setCustomParam("dimIncludeSumMap", dimIncludeSumMap);
        } else {
            existDimIncludeSumMap.putAll(dimIncludeSumMap);
            formShowParameter.setCustomParam("dimIncludeSumMap", existDimIncludeSumMap);
        }
        // Only the column call writes containdetailreporttype, so the row call's detail flag is
        // never passed on.
        if (!isRowDim) {
            formShowParameter.setCustomParam("containdetailreporttype", containDetailReportType);
        }
        return selectedDimNodeList;
    }
}
