/*
 * Drives a fund-plan report spreadsheet form. It collects selected dimension members and
 * source-document IDs for link searches. It hides detail-report rows that fail the filter controls
 * and can recompute total rows from the amount cells left visible. It also seeds filter controls
 * from parameters passed by a calling page. Filtering flows from the model's filter collections,
 * through per-property maps and a scan of the cell data source, to a hidden-row set. That set goes
 * to setRowAndColVisible, which shares the HIDEROWS and HIDECOLS page-cache entries across calls.
 */
package kd.tmc.fpm.formplugin.report;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.OptionalInt;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.orm.util.CollectionUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.cache.data.CacheCell;
import kd.tmc.fpm.business.cache.data.CacheCellMeta;
import kd.tmc.fpm.business.cache.data.CellDataSource;
import kd.tmc.fpm.business.domain.enums.DimLocation;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.FlowType;
import kd.tmc.fpm.business.domain.enums.TemplateType;
import kd.tmc.fpm.business.domain.enums.TemplateUseType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.report.SourceIdQueryParam;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.helper.ReportHelper;
import kd.tmc.fpm.business.helper.TemplateInfoHelper;
import kd.tmc.fpm.business.mvc.service.IReportDataBizService;
import kd.tmc.fpm.business.mvc.view.IReportInnerTradeView;
import kd.tmc.fpm.business.mvc.view.IReportManageView;
import kd.tmc.fpm.business.mvc.view.IReportVerifyView;
import kd.tmc.fpm.business.servicefactory.FpmServiceFactory;
import kd.tmc.fpm.business.spread.command.ISpreadCommand;
import kd.tmc.fpm.business.spread.command.chain.RowAndColVisibleCmdChain;
import kd.tmc.fpm.business.spread.datamanager.impl.ReportCalcTree;
import kd.tmc.fpm.business.spread.datamanager.impl.ReportCalcValTreeNode;
import kd.tmc.fpm.business.spread.datamanager.impl.ReportDataManagerV2;
import kd.tmc.fpm.common.enums.DimsionEnums;
import kd.tmc.fpm.common.property.ReportPlanProp;
import kd.tmc.fpm.spread.plugin.AbstractSpreadPlugin;
import kd.tmc.fpm.spread.widget.CellTypeEnum;
import kd.tmc.fpm.spread.widget.SpreadSelector;
import kd.tmc.fpm.spread.widget.core.Cell;

import org.apache.commons.collections4.MapUtils;

/**
 * Acts as the spreadsheet plugin and as the report's manage, verify and inner-trade view. The
 * methods here read the spread's selection and cell data source, then write visibility and totals
 * back through spread commands and the report controller.
 */
public class ReportPlanPlugin extends AbstractSpreadPlugin implements IReportManageView, IReportVerifyView, IReportInnerTradeView, HyperLinkClickListener {

    /**
     * 获取明细模板中选中行的维度成员，用于联查
     *
     * @param meta              当前报表的单元格元数据
     * @param isRowDim          true：钻取的维度在行维度上，false：钻取的维度在列维度上
     * @param formShowParameter 传参
     */
    private List<Map<Long, ReportCalcVal>> getDetailTempSelectedDim4LinkSearch(CacheCellMeta meta, boolean isRowDim, FormShowParameter formShowParameter) {
        // Members are only collected when the drilled dimension lies on the row axis; column
        // drilling yields an empty mutable list.
        if (!isRowDim) {
            return new LinkedList<>();
        }
        SpreadSelector spreadSelector = getSpreadSelector();

        LinkedList<Map<Long, ReportCalcVal>> selectedDimNodeList = new LinkedList<>();


        // Each child of the column-dimension tree root is one column carrying a dimension, so the
        // result holds one map per such column.
        List<ReportCalcValTreeNode> colDimAllMemberList = meta.getColDimTree().getRoot().getAllChildren();

        for (ReportCalcValTreeNode calcValTreeNode : colDimAllMemberList) {
            // Nodes without a calculated value or dimension ID cannot name a member and are
            // skipped.
            if (Objects.isNull(calcValTreeNode.getCalcVal()) || Objects.isNull(calcValTreeNode.getCalcVal().getDimensionId())) {
                continue;
            }
            // Keyed by member ID, so duplicates collapse: selected rows 5 to 7 holding 101, 101
            // and 102 give two entries.
            Map<Long, ReportCalcVal> dimMemberMap = new HashMap<>(4);
            // The selector's start and end rows are both inclusive.
            for (int i = spreadSelector.getStartRow(); i <= spreadSelector.getEndRow(); i++) {
                // Rows that the metadata records as having no non-empty values are left out of the
                // drill.
                if (!EmptyUtil.isEmpty(meta.getRowNonEmptyValMap().get(i))) {
                    CacheCell cacheCell = getCellDS().getCell(i, calcValTreeNode.getCol());
                    // Only Long cell values are taken as member IDs; text or amount values are
                    // ignored.
                    if (cacheCell.getValue() instanceof Long) {
                        Long dimVal = (Long) cacheCell.getValue();
                        ReportCalcVal reportCalcVal = new ReportCalcVal();
                        reportCalcVal.setDimensionId(calcValTreeNode.getCalcVal().getDimensionId());
                        reportCalcVal.setValue(dimVal);
                        dimMemberMap.put(dimVal, reportCalcVal);
                    }
                }
            }
            // The map is added even when empty, so list positions line up with the column nodes in
            // tree order.
            selectedDimNodeList.add(dimMemberMap);
        }
        return selectedDimNodeList;
    }
    /**
     * 根据模板中被选中的维度组合获取来源单据ID
     *
     * @param isMainTable      是否是主表
     * @param templateTypeEnum 模板类型
     * @return 来源单据ID集合
     */
    private List<Long> getSourceIdsBySelectedDimCombination(boolean isMainTable, TemplateType templateTypeEnum) {
        // The form's data entity supplies the system, report org and period IDs through dotted
        // paths such as bodysys.id.
        DynamicObject dataEntity = getModel().getDataEntity(true);

        SourceIdQueryParam queryParam = new SourceIdQueryParam();
        Long systemId = dataEntity.getLong(String.join(".", "bodysys", "id"));
        queryParam.setSystemId(systemId);
        queryParam.setReportOrgId(dataEntity.getLong(String.join(".", "reportorg", "id")));
        queryParam.setReportPeriodId(dataEntity.getLong(String.join(".", "reportperiod", "id")));

        // The custom parameter is cast directly, so it must be a Long or absent.
        Long reportId = (Long) getView().getFormShowParameter().getCustomParam("report_id");
        queryParam.setReportId(reportId);
        queryParam.setMainTable(isMainTable);
        queryParam.setTemplateType(templateTypeEnum);

        // Builds one ReportData per selected dimension combination, taking page dimensions from
        // the pagedim1 and pagedim2 fields.
        List<ReportData> reportDataList = ReportHelper.getFixReportSelectedDimCombinationData(getCellDS().getMeta(), dataEntity, getSpreadSelector(), Arrays.asList("pagedim1", "pagedim2"));
        queryParam.setReportDataList(reportDataList);
        queryParam.setTemplateUseType(TemplateUseType.PLANING);
        IReportDataBizService iReportDataBizService = (IReportDataBizService) FpmServiceFactory.getBizService(IReportDataBizService.class);

        FpmOperateResult<List<Long>> operateResult = iReportDataBizService.getSmartGetSourceIds(queryParam);
        // A failed service call yields an empty list instead of an error, so callers cannot tell
        // failure from no matches.
        if (operateResult.isSuccess()) {
            return operateResult.getData();
        }
        return new ArrayList<>(0);
    }

    /**
     * 筛选时，根据筛选的节点，设置报表行可见性
     *
     * @param system         资金计划体系
     * @param reportTemplate 报表模板
     */
    private void detailReportRowVisible(FundPlanSystem system, ReportTemplate reportTemplate) {
        // When combining is enabled, total rows are recomputed from the rows that stay visible
        // after filtering.
        boolean enableCombine = TemplateInfoHelper.hasEnableCombine(reportTemplate);

        // Non-virtual column filter dimensions sorted by level; position i pairs with the i-th
        // filter property name in FILTER_COL_PROP_LIST.
        List<TemplateDim> filterDimList = reportTemplate.getColDimList().stream()
                .filter(tplDim -> !tplDim.isViDim())
                .filter(TemplateDim::isFilterDim)    //筛选项中过滤成员
                .sorted(Comparator.comparingInt(TemplateDim::getLevel))
                .collect(Collectors.toList());

        //<filterColProp, 科目成员流量类型虚拟ID>
        Map<String, Set<Long>> subjectFlowMap = new HashMap<>(8, 1.0F);
        //<filterColProp, 选中成员ID>
        Map<String, Set<Long>> prop2MemberIdMap = new HashMap<>(8, 1.0F);
        Map<String, Long> prop2DimIdMap = new HashMap<>(8, 1.0F);
        Map<String, String> prop2DimTypeMap = new HashMap<>(8, 1.0F);
        // Bounded by the shorter list, so filter dimensions beyond the available filter properties
        // are never applied.
        for (int i = 0; i < filterDimList.size() && i < ReportPlanProp.FILTER_COL_PROP_LIST.size(); i++) {
            String filterColProp = ReportPlanProp.FILTER_COL_PROP_LIST.get(i);
            //获取每个筛选维度下选中的成员的id
            DynamicObjectCollection filterColMemberDyColl = getModel().getDataEntity(true).getDynamicObjectCollection(filterColProp);
            // Member IDs the user picked in this filter's multi-select collection.
            Set<Long> filterColMemberIdSet = filterColMemberDyColl.stream()
                    .map(item -> item.getLong("fbasedataid.id"))
                    .collect(Collectors.toSet());
            // For subject members, the flow number is mapped to its FlowType virtual ID; unknown
            // or missing flows are dropped.
            Set<Long> subjectFlowList = filterColMemberDyColl.stream()
                    .map(item -> item.getDynamicObject("fbasedataid"))
                    .filter(Objects::nonNull)
                    .filter(item -> DimsionEnums.SUBJECT.getNumber().equals(item.getString("dimtype")))
                    .map(item -> item.getString("flow"))
                    .filter(Objects::nonNull)
                    .map(FlowType::getByNumber)
                    .filter(Objects::nonNull)
                    .map(FlowType::getVirtualId)
                    .collect(Collectors.toSet());


            // Only filters with at least one member are recorded, so all four maps share the same
            // keys.
            if (!CollectionUtils.isEmpty(filterColMemberIdSet)) {
                prop2MemberIdMap.put(filterColProp, filterColMemberIdSet);
                subjectFlowMap.put(filterColProp, subjectFlowList);
                prop2DimIdMap.put(filterColProp, filterDimList.get(i).getDimensionId());
                prop2DimTypeMap.put(filterColProp, filterDimList.get(i).getDimType().getNumber());
            }
        }

        // With no active filter, empty lists restore every row and column cached as hidden, and
        // totals cover all rows.
        if (MapUtils.isEmpty(prop2MemberIdMap) && MapUtils.isEmpty(prop2DimIdMap)) {
            setRowAndColVisible(new ArrayList<>(0), new ArrayList<>(0));
            if (enableCombine) {
                setTotalRowsAmount(new HashSet<>(0));
            }
            return;
        }

        boolean hasDetailPeriod = hasDetailPeriodByPageCache(system);

        // Example: a head row of 3, 2 total rows and a max line count of 10 give data rows 5 to
        // 14, with rows 3 and 4 checked separately below.
        int headRow = reportTemplate.getDataStartRow(hasDetailPeriod);
        int dataStartRow = reportTemplate.getTotalRow() + headRow;
        int dataMaxRow = dataStartRow + reportTemplate.getMaxLineCount() - 1;

        Set<Long> filterColDimIdSet = new HashSet<>(prop2DimIdMap.values());

        CacheCellMeta meta = getCellDataSource().getMeta();
        List<ReportCalcVal> currColDimValList = meta.getColDimTree()
                .getRoot()
                .getAllChildren().stream()
                .map(ReportCalcValTreeNode::getCalcVal)
                .collect(Collectors.toList());    //当前列维度层级下的维度信息

        // A dimension may sit in several columns, so nodes are grouped by dimension ID. Nodes
        // without a value cannot be compared and are dropped.
        Map<Long, List<ReportCalcVal>> dimId2ColNodeMap = currColDimValList.stream()
                .filter(item -> filterColDimIdSet.contains(item.getDimensionId()))
                .filter(item -> item.getValue() != null)
                .collect(Collectors.groupingBy(ReportCalcVal::getDimensionId));

        // For expanded dimensions the member comes from the column node's value, not from the
        // cell.
        Set<Long> expandDimIdSet = reportTemplate.getColDimList().stream()
                .filter(TemplateDim::isExpand)
                .map(TemplateDim::getDimensionId)
                .collect(Collectors.toSet());

        Set<Integer> needHideRowList = new HashSet<>(10);
        // Indexed directly by row number, so the array spans row 0 to dataMaxRow.
        int[] emptyRowArr = new int[dataMaxRow + 1];
        int lastNonEmptyRow = -1;
        // A data row stays visible only if every active filter matches at least one of its
        // columns: AND across filters, OR across columns.
        for (int row = dataStartRow; row <= dataMaxRow; row++) {
            if (isEmptyRowIfDetailReport(row, currColDimValList)) {
                //记录空行
                emptyRowArr[row] = 1;
                continue;
            }
            lastNonEmptyRow = row;
            boolean isHideRow = false;
            for (Map.Entry<String, Long> prop2DimIdEntry : prop2DimIdMap.entrySet()) {
                if (isHideRow) {
                    break;
                }

                boolean memberAnyMatch = false;    //是否存在匹配的成员

                Long dimId = prop2DimIdEntry.getValue();
                List<ReportCalcVal> colNodeList = dimId2ColNodeMap.get(dimId);

                Set<Long> filterMemberIdSet = prop2MemberIdMap.get(prop2DimIdEntry.getKey());
                for (ReportCalcVal colNode : colNodeList) {
                    Object cellVal;
                    if (expandDimIdSet.contains(colNode.getDimensionId())) {
                        cellVal = colNode.getValue();
                    } else {
                        int col = colNode.getCol();
                        CacheCell currDimValCell = getCellDS().getCell(row, col);
                        cellVal = Objects.nonNull(currDimValCell) ? currDimValCell.getValue() : null;
                    }
                    // Matching uses the cell's own value object, so only values equal to a Long ID
                    // in the set count.
                    memberAnyMatch = Objects.nonNull(cellVal) && filterMemberIdSet.contains(cellVal);
                    if (memberAnyMatch) {
                        break;
                    }
                }
                // One filter without a matching column hides the row and stops the check of the
                // remaining filters.
                isHideRow = !memberAnyMatch;
            }

            if (isHideRow) {
                //行不匹配
                needHideRowList.add(row);
            }
        }

        // Empty rows before the last non-empty row are hidden, while trailing empty rows stay
        // visible. With data only in rows 5 and 8, rows 6 and 7 are hidden and rows 9 to 14 stay
        // shown.
        if (lastNonEmptyRow >= 0) {
            IntStream.range(0, lastNonEmptyRow)
                    .filter(row -> emptyRowArr[row] == 1)
                    .forEach(needHideRowList::add);
        }

        // Present only when a net-inflow total row is enabled; it gives the subject column whose
        // right neighbour holds the flow type.
        OptionalInt subjectCol4ViewNetFlowRow = getSubjectColIfNetFlowTotalRowExist(reportTemplate, system, meta.getColDimTree());

        //表头区域只检查币别、科目维度
        for (int row = headRow; row < dataStartRow; row++) {
            // In the band above the data rows, only subject and currency filters are checked. A
            // row with no such filter is never hidden here.
            boolean isHideRow = false;
            for (Map.Entry<String, Long> prop2DimIdEntry : prop2DimIdMap.entrySet()) {
                if (isHideRow) {
                    break;
                }
                String dimType = prop2DimTypeMap.get(prop2DimIdEntry.getKey());
                DimsionEnums dimensionType = DimsionEnums.getDimsionByNumber(dimType);
                if (DimsionEnums.SUBJECT != dimensionType && DimsionEnums.CURRENCY != dimensionType) {
                    continue;
                }

                boolean memberAnyMatch = false;    //是否存在匹配的成员

                Long dimId = prop2DimIdEntry.getValue();
                List<ReportCalcVal> colNodeList = dimId2ColNodeMap.get(dimId);

                Set<Long> flowVirtualIds = subjectFlowMap.get(prop2DimIdEntry.getKey());
                Set<Long> filterMemberIdSet = prop2MemberIdMap.get(prop2DimIdEntry.getKey());

                for (ReportCalcVal colNode : colNodeList) {
                    int col = colNode.getCol();
                    // Subject filters that carry flow types match on the flow column just right of
                    // the subject column, with the text parsed as a Long. This takes precedence
                    // over plain member IDs.
                    if (!CollectionUtils.isEmpty(flowVirtualIds)) {
                        //取下一列数据
                        CacheCell currDimValCell = getCellDS().getCell(row, col + 1);
                        Object cellVal = Objects.nonNull(currDimValCell) ? currDimValCell.getValue() : null;
                        memberAnyMatch = cellVal != null && flowVirtualIds.contains(Long.valueOf(cellVal.toString()));
                    } else if (!CollectionUtils.isEmpty(filterMemberIdSet)) {
                        Object cellVal;
                        if (expandDimIdSet.contains(colNode.getDimensionId())) {
                            cellVal = colNode.getValue();
                        } else {
                            CacheCell currDimValCell = getCellDS().getCell(row, col);
                            cellVal = Objects.nonNull(currDimValCell) ? currDimValCell.getValue() : null;
                        }
                        memberAnyMatch = cellVal != null && filterMemberIdSet.contains(Long.valueOf(cellVal.toString()));
                    }
                    //显示净流入合计行时，根据科目列下一列的流量类型进行判断
                    //流量类型如果是净流量的话，且筛选维度不是币别维度
                    if (!memberAnyMatch && DimsionEnums.CURRENCY != dimensionType && subjectCol4ViewNetFlowRow.isPresent()) {
                        CacheCell flowColCellInNetFlowRow = getCellDS().getCell(row, subjectCol4ViewNetFlowRow.getAsInt() + 1);
                        Object cellVal = Objects.nonNull(flowColCellInNetFlowRow) ? flowColCellInNetFlowRow.getValue() : null;
                        memberAnyMatch = cellVal != null && Objects.equals(Long.valueOf(FlowType.NETINFLOW.getVirtualId()), Long.valueOf(cellVal.toString()));
                    }
                    if (memberAnyMatch) {
                        break;
                    }
                }
                isHideRow = !memberAnyMatch;
            }

            if (isHideRow) {
                //行不匹配
                needHideRowList.add(row);
            }
        }

        // Only rows are hidden; the hidden set replaces whatever the page cache recorded before.
        setRowAndColVisible(new ArrayList<>(needHideRowList), new ArrayList<>(0));
        if (enableCombine) {
            setTotalRowsAmount(needHideRowList);
        }
    }

    /**
     * 启用净流入合计行时，返回科目所在列
     *
     * @param reportTemplate 模板
     * @param system         资金计划体系
     * @param colDimTree     列维度树
     * @return 返回科目数据列
     */
    private OptionalInt getSubjectColIfNetFlowTotalRowExist(ReportTemplate reportTemplate, FundPlanSystem system, ReportCalcTree colDimTree) {
        // The net-inflow check is made against the system's main subject dimension.
        Dimension subjectDim = system.getMainDimensionByDimType(DimensionType.SUBJECTS);
        boolean hasEnableNetInFlowTotalRow = TemplateInfoHelper.hasEnableNetInFlowTotalRow(reportTemplate, subjectDim);
        if (!hasEnableNetInFlowTotalRow) {
            return OptionalInt.empty();
        }
        return OptionalInt.of(ReportHelper.getSubjectColIfNeedUpdateSubjectFlow(reportTemplate, colDimTree));
    }

    /**
     * 根据未隐藏行中的金额单元格更新合计行
     */
    private void setTotalRowsAmount(Set<Integer> needHideRowList) {
        CellDataSource dataSource = getCellDS();
        // Sums only non-summary amount cells on rows that are not hidden, so hidden rows drop out
        // of the totals.
        List<CacheCell> amountCacheCells = dataSource.getAllCell()
                .stream()
                .filter(item -> !needHideRowList.contains(item.getRow()))
                .filter(item -> !item.isSummary())
                .filter(item -> item.getCellType() == CellTypeEnum.AMOUNT)
                .collect(Collectors.toList());
        // Totals are cleared first, so no stale totals remain when every amount cell is hidden.
        getOrCreateReportController().clearTotalRows();
        if (!CollectionUtils.isEmpty(amountCacheCells)) {
            // Each cached cell is passed to the controller as a plain Cell.
            List<Cell> cells = amountCacheCells.stream()
                    .map(item -> (Cell) item)
                    .collect(Collectors.toList());
            getOrCreateReportController().updateTotalRows(cells);
        }
    }

    /**
     * 处理行列可见性
     *
     * @param needHideRowList 需要隐藏掉的行
     * @param needHideColList 需要隐藏掉的列
     */
    private void setRowAndColVisible(List<Integer> needHideRowList, List<Integer> needHideColList) {
        // The page cache stores the previously hidden rows and columns as JSON integer arrays.
        String hideColsStr = (String) getPageCache().get("HIDECOLS");
        String hideRowsStr = (String) getPageCache().get("HIDEROWS");
        // Previously hidden rows and columns are shown again first, so each call replaces the
        // hidden set instead of adding to it.
        if (!kd.bos.orm.util.StringUtils.isEmpty(hideColsStr) || !kd.bos.orm.util.StringUtils.isEmpty(hideRowsStr)) {
            // 先把当前隐藏，记录在缓存里的行和列显示出来
            List<Integer> colS = new ArrayList<>(16);
            if (!kd.bos.orm.util.StringUtils.isEmpty(hideColsStr)) {
                colS = JSONArray.parseArray(hideColsStr, Integer.class);
            }
            List<Integer> rowS = new ArrayList<>(16);
            if (!kd.bos.orm.util.StringUtils.isEmpty(hideRowsStr)) {
                rowS = JSONArray.parseArray(hideRowsStr, Integer.class);
            }
            ISpreadCommand showSpreadCommand = new RowAndColVisibleCmdChain(getSpreadCommandInvoker(), rowS, colS, true);
            showSpreadCommand.execCommand();
        }
        // The cache is rewritten only when something new is hidden; with two empty lists it keeps
        // its earlier contents.
        if (!CollectionUtils.isEmpty(needHideRowList) || !CollectionUtils.isEmpty(needHideColList)) {
            ISpreadCommand hideSpreadCommand = new RowAndColVisibleCmdChain(getSpreadCommandInvoker(), needHideRowList, needHideColList, false);
            hideSpreadCommand.execCommand();
            getPageCache().put("HIDECOLS", JSON.toJSONString(needHideColList));
            getPageCache().put("HIDEROWS", JSON.toJSONString(needHideRowList));
        }
    }

    /**
     * A row counts as empty when none of the given columns holds a non-empty value; an empty
     * column list makes every row empty.
     */
    private boolean isEmptyRowIfDetailReport(int row, List<ReportCalcVal> colDimValLeafList) {
        for (ReportCalcVal colNode : colDimValLeafList) {
            int col = colNode.getCol();
            CacheCell currDimValCell = getCellDS().getCell(row, col);
            if (Objects.nonNull(currDimValCell) && EmptyUtil.isNoEmpty(currDimValCell.getValue())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns filter dimensions from every location, sorted by level, or an empty list when no
     * data manager exists yet.
     */
    private List<TemplateDim> loadFilterDimList() {
        ReportDataManagerV2 reportDataManager = getReportDataManagerV2();
        if (reportDataManager == null) {
            return new ArrayList<>(0);
        }
        ReportTemplate reportTemplate = reportDataManager.getReportTemplate();

        return reportTemplate.getAllTemplateDim().stream().filter(TemplateDim::isFilterDim).sorted(Comparator.comparingInt(TemplateDim::getLevel)).collect(Collectors.toList());
    }

    /**
     * Collapses panel splitpanelap3 inside splitcontainerap1 and does nothing when the container
     * is absent.
     */
    public void hideSplitPane() {
        SplitContainer splitContainer = this.getControl("splitcontainerap1");
        if (Objects.nonNull(splitContainer)) {
            splitContainer.setCollapse("splitpanelap3", true);
        }
    }

    /**
     * Expands the same panel that hideSplitPane collapses.
     */
    public void showSplitPane() {
        SplitContainer splitContainer = this.getControl("splitcontainerap1");
        if (Objects.nonNull(splitContainer)) {
            splitContainer.setCollapse("splitpanelap3", false);
        }
    }

    /**
     * 根据传入的筛选信息初始化筛选维度控件的值
     */
    public void initFilterMap() {
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        if (Objects.isNull(formShowParameter)) {
            return;
        }
        // The calling page passes a map from dimension ID to the member IDs it had filtered.
        Object filterInfo = getView().getFormShowParameter().getCustomParams().get("transParamFilterInfo");
        //上一个页面筛选了部分维度成员传过来
        Map<Long, List<Object>> filterInfoMap = null;
        String needRequery = getPageCache().get("needrequery");
        // The passed filter is applied when needrequery is unset or "true"; "false" leaves
        // filterInfoMap null, so no control is set.
        if ((Objects.nonNull(filterInfo) && StringUtils.isEmpty(needRequery))
                || (Objects.nonNull(filterInfo) && StringUtils.isNotEmpty(needRequery) && Boolean.parseBoolean(needRequery))) {
            filterInfoMap = (Map<Long, List<Object>>) filterInfo;
        }

        List<TemplateDim> filterDimList = new ArrayList<>();
        ReportDataManagerV2 reportDataManager = getReportDataManagerV2();
        if (EmptyUtil.isNoEmpty(reportDataManager)) {
            ReportTemplate reportTemplate = reportDataManager.getReportTemplate();
            // Takes filter and page dimensions except organisation dimensions, sorted by level, so
            // control numbering follows template order.
            filterDimList.addAll(reportTemplate.getAllTemplateDim().stream()
                    .filter(item -> item.isFilterDim() || item.getLocation().inPage())
                    .filter(i -> !i.getDimType().isOrgDim())
                    .sorted(Comparator.comparingInt(TemplateDim::getLevel))
                    .collect(Collectors.toList()));
        }

        // Each location keeps its own counter: the second column filter maps to filter_col_02 and
        // the first page dimension to pagedim1.
        int colFilterIndex = 1, rowFilterIndex = 1, pageFilterIndex = 1;
        for (TemplateDim templateDim : filterDimList) {
            String controlKey = "";
            if (templateDim.getLocation() == DimLocation.COL) {
                controlKey = String.format("filter_col_0%s", colFilterIndex++);
            } else if (templateDim.getLocation() == DimLocation.ROW) {
                controlKey = String.format("filter_row_0%s", rowFilterIndex++);
            } else if (templateDim.getLocation() == DimLocation.PAGE) {
                controlKey = String.format("pagedim%s", pageFilterIndex++);
            } else {
                continue;
            }
            // Counters still advance for dimensions with no passed members, so later dimensions
            // keep their own control keys.
            if (filterInfoMap != null) {
                List<Object> memberIds = filterInfoMap.get(templateDim.getDimensionId());
                if (CollectionUtils.isEmpty(memberIds)) {
                    continue;
                }
                if (templateDim.getLocation() == DimLocation.PAGE) {
                    // Page fields hold a single member, so only the first ID is used, parsed from
                    // its text.
                    long id = Long.parseLong(memberIds.get(0).toString());
                    getModel().setValue(controlKey, id);
                } else {
                    // Row and column filters are multi-select, so every passed ID is set at once
                    // as an array.
                    getModel().setValue(controlKey, memberIds.toArray());
                }


            }
        }
    }
}
