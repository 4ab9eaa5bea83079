/*
 * Drives a spreadsheet-style planning report form by reacting to cell edits, dialog close
 * callbacks, row-deletion requests and clicks, and passing checked changes to the report
 * controller. A cell edit goes through cellValueUpdate. Events outside the data source are
 * dropped, and selector-type cells are sent to copyDataHandle. Amount values at or beyond plus or
 * minus 10^13 are reverted, and the remaining non-summary cells go through CellValueUpdateFactory
 * before updateReportData. The page cache carries state between requests: the largest row and
 * column seen, the pending delete event, the filter label, the current F7 cell and the
 * page-dimension mapping. closedCallBack sends each returned dialog to its handler by action id.
 */
package kd.tmc.fpm.formplugin.report;
import com.alibaba.fastjson.JSONArray;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.cache.data.CacheCell;
import kd.tmc.fpm.business.cache.data.CellDataSource;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.ReportVerifyCheckEffectEnum;
import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.mvc.service.dto.ReportVerifyRuleNotifyDTO;
import kd.tmc.fpm.business.mvc.view.IReportInnerTradeView;
import kd.tmc.fpm.business.mvc.view.IReportManageView;
import kd.tmc.fpm.business.mvc.view.IReportVerifyView;
import kd.tmc.fpm.business.spread.command.ISpreadCommand;
import kd.tmc.fpm.business.spread.command.chain.CellFormulaCmdChain;
import kd.tmc.fpm.business.spread.command.generator.UpdateCellInfoGenerator;
import kd.tmc.fpm.business.spread.update.CellValueUpdateFactory;
import kd.tmc.fpm.business.spread.update.bean.CellUpdateResult;
import kd.tmc.fpm.business.utils.CommonUtils;
import kd.tmc.fpm.common.helper.FpmPageCacheHelper;
import kd.tmc.fpm.common.utils.FpmSerializeUtil;
import kd.tmc.fpm.common.utils.NumberUtils;
import kd.tmc.fpm.spread.command.event.AskExecuteEvent;
import kd.tmc.fpm.spread.command.event.CellValueEvent;
import kd.tmc.fpm.spread.plugin.AbstractSpreadPlugin;
import kd.tmc.fpm.spread.utils.ExcelUtils;
import kd.tmc.fpm.spread.widget.CellTypeEnum;
import kd.tmc.fpm.spread.widget.FormulaCell;
import kd.tmc.fpm.spread.widget.core.Cell;

public class ReportPlanPlugin extends AbstractSpreadPlugin implements IReportManageView, IReportVerifyView, IReportInnerTradeView, HyperLinkClickListener {

    /**
     * A null or empty list shows nothing. Several messages are joined with newlines into the
     * detail of one message box, while a single message appears as an error notification.
     */
    public void showErrMessage(List<String> errMessageList) {
        if (!CollectionUtils.isEmpty(errMessageList)) {
            if (errMessageList.size() > 1) {
                this.getView().showMessage(ResManager.loadKDString("有多条错误消息需要确认。", "ReportPlanPlugin_1", "tmc-fpm-formplugin", new Object[0]), errMessageList.stream().reduce((a, b) -> a + '\n' + b).orElse(""),
                        MessageTypes.Default);
            } else if (errMessageList.size() == 1) {
                this.getView().showErrorNotification(errMessageList.get(0));
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
		// Only the "openfilter" label is handled here. Every other control key falls through after
		// the superclass has processed the click.
		switch (key) {
		case "openfilter":
			Label label = this.getView().getControl("openfilter");
			String openFilter = this.getView().getPageCache().get("open_filter");
			String open = ResManager.loadKDString("展开过滤", "ReportPlanSumPlugin_4", "tmc-fpm-formplugin", new Object[0]);
			String close = ResManager.loadKDString("收起过滤", "ReportPlanSumPlugin_5", "tmc-fpm-formplugin", new Object[0]);
			// The cached label text records the panel state. On the first click nothing is cached,
			// so that case is treated like the expand text: the filter panel is shown and the
			// label switches to the collapse text. Otherwise the panel is hidden and the label
			// switches back.
			if (EmptyUtil.isEmpty(openFilter) || open.equals(openFilter)) {
				openFilter = close;
				this.getView().setVisible(true, "filterflex");
			} else {
				openFilter = open;
				this.getView().setVisible(false, "filterflex");
			}
			label.setText(openFilter);
			// Caching the new label lets the next click know which way to toggle.
			this.getView().getPageCache().put("open_filter", openFilter);
			break;
		default:
			break;
		}
    }

    @Override
    public void deleteRows(AskExecuteEvent event) {
        List<Integer> rows = (List) event.getParams();
        // Row 0 is the header row, so when it is selected the prompt appends a note that it is not
        // deleted.
        String tipMsg = rows.contains(0) ? ResManager.loadKDString("(标头行不删除)", "ReportPlanPlugin_14", "tmc-fpm-formplugin", new Object[0]) : "";
        this.getView().getPageCache().put("deleterows", FpmSerializeUtil.serialize(event));
        // Row indexes are zero-based and shown one-based, so selected rows [0, 3] appear as "1,4".
        String rowsStr = rows.stream().map((o) -> {
            return String.format("%s", o + 1);
        }).collect(Collectors.joining(","));
        this.getView().showConfirm("", String.format(ResManager.loadKDString("确定删除%1$s行%2$s吗?", "ReportPlanPlugin_6", "tmc-fpm-formplugin", new Object[0]), rowsStr, tipMsg), MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener("deleterows", this));
    }

    /**
     * A non-empty message is shown unless "showSaveSuccess" is cached with any value other than
     * "true" (case-insensitive). In that case the key is removed and only this one notification is
     * skipped.
     */
    public void showSuccessMessage(String successMessage) {
        if (EmptyUtil.isNoEmpty(successMessage)) {
            String showSaveSuccess = this.getView().getPageCache().get("showSaveSuccess");
            if (EmptyUtil.isNoEmpty(showSaveSuccess) && !Boolean.parseBoolean(showSaveSuccess)) {
                this.getView().getPageCache().remove("showSaveSuccess");
                return;
            }

            this.getView().showSuccessNotification(successMessage);
        }
    }

    public void showWarnMessage(String warnMessage) {
        // Only null is filtered, so an empty string still produces a tip notification.
        if (null != warnMessage) {
            this.getView().showTipNotification(warnMessage);
        }
    }

    public void cellFormulaUpdate(List<FormulaCell> formulaCells) {
        // Builds a formula command chain over the given cells, with null as its second argument,
        // and executes it at once.
        CellFormulaCmdChain cmdChain = new CellFormulaCmdChain(getSpreadCommandInvoker(), null, formulaCells);
        cmdChain.execCommand();
    }

    @Override
    public void cellValueUpdate(List<CellValueEvent> events) {
        super.cellValueUpdate(events);
        // Both bounds are read from the page cache, may grow in the loop below, and are written
        // back only after all events are processed.
        int maxRow = FpmPageCacheHelper.getCacheData(this.getView(), "maxrow", Integer.class);
        int maxCol = FpmPageCacheHelper.getCacheData(this.getView(), "maxcol", Integer.class);
        CellDataSource cellDS = this.getCellDS();
        // Removes events from the caller's list in place, so out-of-bounds cells take no part in
        // any later step.
        events.removeIf((event) -> {
            return !cellDS.checkBounds(event.getCell().getRow(), event.getCell().getCol());
        });
        // F7, drop-down and multi-type widget cells are collected as new Cell objects carrying the
        // new value. They are handled by copyDataHandle instead of the update factory and are
        // skipped again at the type check in the loop.
        List<Cell> copyDataBaseCellSources = (List) events.stream().filter(Objects::nonNull).filter((o) -> {
            Cell cellByCoord = cellDS.getCell(o.getCell().getRow(), o.getCell().getCol());
            if (cellByCoord == null) {
                return false;
            } else {
                CellTypeEnum cellType1 = cellByCoord.getCellType();
                return cellType1 == CellTypeEnum.F7WIDGET || CellTypeEnum.DOWNBOXWIDGET == cellType1 || CellTypeEnum.MUTITYPEWIDGET == cellType1;
            }
        }).map((o) -> {
            return new Cell(o.getCell().getRow(), o.getCell().getCol(), o.getNewValue());
        }).collect(Collectors.toList());
        // Stays empty unless selector cells were copied. It is shown only when no regular cell
        // update follows, because updateReportData takes that path instead.
        String copySuccessMsg = "";
        if (EmptyUtil.isNoEmpty(copyDataBaseCellSources)) {
            this.getOrCreateReportController().copyDataHandle(copyDataBaseCellSources);
            String operateName = ResManager.loadKDString("更新单元格", "ReportPlanPlugin_27", "tmc-fpm-formplugin", new Object[0]);
            copySuccessMsg = String.format(ResManager.loadKDString("%1$s成功。", "ReportPlanPlugin_28", "tmc-fpm-formplugin", new Object[0]), operateName);
        }

        List<CellUpdateResult> cellUpdateResults = new ArrayList(events.size());
        StringBuilder sb = new StringBuilder();
        sb.append(ResManager.loadKDString("当前单元格", "ReportPlanPlugin_20", "tmc-fpm-formplugin", new Object[0]));
        // Both limits are exclusive bounds that count as errors themselves. 10000000000000 is
        // rejected, while 9999999999999.99 is accepted.
        BigDecimal max = new BigDecimal("10000000000000");
        BigDecimal min = new BigDecimal("-10000000000000");
        boolean hasErr = false;
        Iterator<CellValueEvent> eventIterator = events.iterator();

        while (eventIterator.hasNext()) {
            CellValueEvent event = eventIterator.next();
            Object newValue = event.getNewValue();
            // A cell with no entry in the data source is not updated. It only widens the cached
            // maximum row and column.
            Cell originCell = cellDS.getCell(event.getCell().getRow(), event.getCell().getCol());
            if (originCell == null) {
                maxRow = Math.max(event.getCell().getRow(), maxRow);
                maxCol = Math.max(event.getCell().getCol(), maxCol);
            } else {
                if (originCell.getCellType() == CellTypeEnum.AMOUNT) {
                    BigDecimal amount = CommonUtils.getBigDecimalValue(newValue);
                    if (NumberUtils.greaterEqualsThan(amount, max) || NumberUtils.lessEqualsThan(amount, min)) {
                        // Each out-of-range value appends its spreadsheet position, the entered
                        // amount and a trailing separator. The last separator is trimmed before
                        // the tip is shown.
                        sb.append("【").append(ExcelUtils.xy2Pos(event.getCell().getCol(), event.getCell().getRow())).append("】").append(ResManager.loadKDString("填入的数值", "ReportPlanPlugin_21", "tmc-fpm-formplugin", new Object[0])).append(amount.toPlainString()).append("、");
                        // The event is reset to the cell's previous value and still passes through
                        // the update below, so the stored value is rewritten unchanged.
                        event.setNewValue(originCell.getValue());
                        hasErr = true;
                    }
                }

                CellTypeEnum cellType = originCell.getCellType();
                // Summary cells and selector cells are excluded from direct updates.
                if (cellType != CellTypeEnum.F7WIDGET && CellTypeEnum.DOWNBOXWIDGET != cellType && CellTypeEnum.MUTITYPEWIDGET != cellType && !originCell.isSummary()) {
                    try {
                        CellUpdateResult updateCellInfo = null;
                        updateCellInfo = CellValueUpdateFactory.createCellValueUpdateInstance(event, originCell).update();
                        cellUpdateResults.add(updateCellInfo);
                    } catch (Exception e) {
                        // Any exception from an updater aborts the whole batch as a KDBizException
                        // with the same message. Nothing collected so far is sent to the
                        // controller, and the cached bounds are not saved.
                        throw new KDBizException(e.getMessage());
                    }
                }
            }
        }

        // Error messages from all results are shown together. Results carrying an error still
        // contribute their cell to the update list below.
        List<String> failureMsgs = (List) cellUpdateResults.stream().filter(Objects::nonNull).filter((o) -> {
            return EmptyUtil.isNoEmpty(o.getErrMsg());
        }).map(CellUpdateResult::getErrMsg).collect(Collectors.toList());
        this.showErrMessage(failureMsgs);
        List<Cell> updateCells = (List) cellUpdateResults.stream().filter(Objects::nonNull).map(CellUpdateResult::getCell).collect(Collectors.toList());
        // When regular cells were updated, the copy success message is not shown, even if selector
        // cells were also copied.
        if (!CollectionUtils.isEmpty(updateCells)) {
            this.getOrCreateReportController().updateReportData(updateCells);
        } else if (EmptyUtil.isNoEmpty(copySuccessMsg)) {
            this.showSuccessMessage(copySuccessMsg);
        }

        // The possibly widened bounds are saved for the next edit.
        FpmPageCacheHelper.setCacheData(this.getView(), "maxrow", maxRow);
        FpmPageCacheHelper.setCacheData(this.getView(), "maxcol", maxCol);
        if (hasErr) {
            // Drops the trailing separator left by the last appended error.
            sb.deleteCharAt(sb.length() - 1);
            sb.append(ResManager.loadKDString("超出范围，请重新录入。", "ReportPlanPlugin_22", "tmc-fpm-formplugin", new Object[0]));
            this.getView().showTipNotification(sb.toString());
        }

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        // Handlers run only when the dialog returned data. Without data, the only case handled is
        // closing the in/out collect panel.
        if(event.getReturnData()!=null){
            switch (event.getActionId()) {
                case "spreadjs_f7winclose_callback":
                    if (updateCellValue(event)) return;
                    break;
                case "dataverify":
                    if (dataVerify(event)) {
                        return;
                    }
                    break;
                case "exporttaskcloseback":
                    exportTaskCloseBack(event);
                    break;
                case "importData":
                    handleImportCallBack(event);
                    break;
                case "importDataCloseCallBack":
                    afterImportCallBack(event);
                    break;
                case "innertradegeneratedata":
                    innerTradeMatchResultNotifyCloseCallBack(event);
                    break;
                default:
                    break;
            }
        }else{
            switch (event.getActionId()) {
                case "closeInOutCollectPanel":
                    // Hides the collect panel and the split pane together so the layout does not
                    // keep an empty pane.
                    this.getView().setVisible(Boolean.FALSE, "flexpanelap5");
                    hideSplitPane();
                    break;
                default:
                    break;
            }
        }
	}

    /**
     * Returns true when there is nothing further to do: the return map is empty, the parsed notice
     * list is empty, or no notice came from a commit. Otherwise it returns false after submitting,
     * but only when no notice has the DISABLE check effect. For example, two commit notices with
     * one DISABLE means no submit.
     */
    private boolean dataVerify(ClosedCallBackEvent event) {
        Map<String, Object> returnData = (Map) event.getReturnData();
        if (CollectionUtils.isEmpty(returnData)) {
            return true;
        } else {
            // Expects a "dataVerifyResult" entry whose text is a JSON array of notice objects.
            String dataVerifyResult = returnData.get("dataVerifyResult").toString();
            List<ReportVerifyRuleNotifyDTO> notifyDTOList = JSONArray.parseArray(dataVerifyResult, ReportVerifyRuleNotifyDTO.class);
            if (CollectionUtils.isEmpty(notifyDTOList)) {
                return true;
            } else {
                boolean commit = notifyDTOList.stream().anyMatch(ReportVerifyRuleNotifyDTO::getFromCommit);
                if (!commit) {
                    return true;
                } else {
                    boolean anyMatch = notifyDTOList.stream().anyMatch((item) -> {
                        return ReportVerifyCheckEffectEnum.DISABLE.getCode().equals(item.getCheckEffect().getCode());
                    });
                    if (!anyMatch) {
                        this.submitOp();
                    }

                    return false;
                }
            }
        }
    }

    /**
     * Applies a base-data selection to the cell that opened the F7 window and returns true only
     * when nothing was selected. Only the first selected primary key is used, and it must be a
     * Long.
     */
    private boolean updateCellValue(ClosedCallBackEvent event) {
        ListSelectedRowCollection returnData  = (ListSelectedRowCollection) event.getReturnData();
        if(returnData==null || returnData.size() == 0){
            return true;
        }
        Long id = (Long)returnData.getPrimaryKeyValues()[0];
        // The target cell position comes from "cell_pagecache", which must have been stored before
        // the F7 window opened.
        Cell currCell = (Cell) FpmSerializeUtil.deserialize(this.getPageCache().get("cell_pagecache"), Cell.class);
        CacheCell cell = getCellDS().getCell(currCell.getRow(), currCell.getCol());
        // The cell's widget value is used as the entity to query for the selected record's id and
        // name.
        DynamicObject selectDataDy = QueryServiceHelper.queryOne(cell.getWidgetValue().toString(), "id,name", new QFilter("id", "=", id).toArray());
        // The name becomes the visible text, while value and newValue both hold the id, so the
        // controller and the spreadsheet see the same selection.
        cell.setDisplayValue(selectDataDy.getString("name"));
        cell.setNewValue(id);
        cell.setValue(id);
        this.getOrCreateReportController().updateReportData(Collections.singletonList(cell));
        // Pushes the changed cell back to the spreadsheet after the report data was updated.
        ISpreadCommand spreadCommand = new UpdateCellInfoGenerator(false, true, 0, 0, false).generatorChain(getSpreadCommandInvoker(), Collections.singletonList(cell));
        spreadCommand.execCommand();
        return false;
    }

    /**
     * Returns silently unless the result is a map with a non-empty "taskinfo" string. A task that
     * has not ended also does nothing.
     */
    private void exportTaskCloseBack(ClosedCallBackEvent event) {
        Object returnData = event.getReturnData();
        if(!(returnData instanceof Map))
            return;
        Map<String,Object> result = (Map<String, Object>) returnData;
        Object taskinfoObj = result.get("taskinfo");
        if(EmptyUtil.isEmpty(taskinfoObj))
            return;
        String taskInfoStr= (String) taskinfoObj;
        if(EmptyUtil.isEmpty(taskInfoStr))
            return;
        TaskInfo taskInfo= (TaskInfo) SerializationUtils.fromJsonString(taskInfoStr,TaskInfo.class);
        if(taskInfo.isTaskEnd()){
            String data=taskInfo.getData();
            Map<String,Object> mapData=SerializationUtils.fromJsonString(data,Map.class);
            // The task data is JSON with a "success" flag. On success the "taskinfo" string is
            // passed to download; on failure the "error" text is shown under an export-failure
            // title.
            boolean success=(boolean)mapData.get("success");
            if(success){
                String casesResult=(String) mapData.get("taskinfo");
                if(EmptyUtil.isNoEmpty(casesResult)){
                    this.getView().download(casesResult);
                }
            }else{
                String error=(String) mapData.get("error");
                this.getView().showErrMessage(ResManager.loadKDString("导出模板任务异常。", "ReportPlanPlugin_17", "tmc-fpm-formplugin", new Object[0]),error);
            }
        }
    }
    /**
     * Page dimensions other than ORG are numbered pagedim1, pagedim2 and so on in template order.
     * ORG does not use up a number, so [ORG, A, B] maps A to pagedim1 and B to pagedim2.
     */
    public void refreshPageDim(List<ReportCalcVal> reportCalcVals,boolean isChange,ReportTemplate reportTemplate){
        Map<String, TemplateDim> mapper = new HashMap<>(16);
        List<TemplateDim> pageDimList = reportTemplate.getPageDimList();
        int count = 1;
        for (TemplateDim templateDim : pageDimList){
            if(templateDim.getDimType() != DimensionType.ORG) {
                mapper.put(String.format("pagedim%s", count++), templateDim);
            }
        }
        IFormView view = this.getView();
        // Both page-dimension controls start hidden and are shown again only when a calculated
        // value matches one of their member scopes.
        view.setVisible(false,"pagedim1","pagedim2");
        DynamicObject reportorg = (DynamicObject)this.getModel().getValue("reportorg");

        // 找到数值在单据上对应的元素

        for(ReportCalcVal reportCalcVal : reportCalcVals){
            // Each value must be convertible to a Long id.
            Long id = Long.valueOf((reportCalcVal.getValue()).toString());
            Set<Map.Entry<String, TemplateDim>> entrys = mapper.entrySet();
            Iterator<Map.Entry<String, TemplateDim>> entryIterator = entrys.iterator();
            // The first dimension whose member scope contains the id takes it. Iteration follows
            // HashMap order, not template order.
            while (entryIterator.hasNext()) {
                Map.Entry<String, TemplateDim> entry = entryIterator.next();
                String sign = (String)entry.getKey();
                List<Long> ids =((TemplateDim)entry.getValue()).getMemberScope();
                if (ids.contains(id)){
                    // A dimension whose value equals the report organization's id stays hidden,
                    // though its caption and value are still set.
                    boolean bool = id.compareTo(Long.valueOf(reportorg.getPkValue().toString())) == 0;
                    view.setVisible(!bool, sign);
                    BasedataEdit control = (BasedataEdit)this.getControl(sign);
                    control.setCaption(new LocaleString(((TemplateDim)entry.getValue()).getDimensionName() + "："));
                    // When isChange is set, the value is written without firing property-change
                    // events. Otherwise a normal setValue fires them.
                    if(isChange){
                        TmcViewInputHelper.setValWithoutPropChgEvt(view, this.getModel(), sign, id);
                    }else{
                        view.getModel().setValue(sign, id);
                    }
                    break;
                }
            }
        }
        // The mapping and the template's system id are cached so later requests can resolve
        // page-dimension controls.
        view.getPageCache().put("page_dim_mapping_cache", FpmSerializeUtil.serialize(mapper));
        view.getPageCache().put("system_id_cache",reportTemplate.getSystemId().toString());
    }

    public void refreshPageControl(){
        // Refreshing page controls only reapplies the button rules.
        btnRule();
    }

    @Override
    public void pageRelease(EventObject e) {
        // The report controller is released after the superclass has handled the page release.
        super.pageRelease(e);
        getOrCreateReportController().release();
    }
}
