/*
 * Shows the internal-trade match results that the calling form passes in as custom parameters: a
 * JSON array under matchDataResult, plus useType and forceControlAmt. afterCreateNewData parses
 * the array, sets up the form for the use type, and then adds one entryentity row per DTO in list
 * order. In view mode the OK button is hidden. In verify mode a message banner is shown, and
 * confirm returns useType and allowCommit to the parent. In generate-data mode, confirm first
 * checks the selected rows and asks Yes/No; on Yes, the selected original DTOs are returned under
 * waitGenerateData. Each path that returns data also closes the view.
 */
package kd.tmc.fpm.formplugin.innertrade;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.tmc.fpm.business.mvc.service.dto.ReportInnerTradePoolMatchDataDTO;
import kd.tmc.fpm.common.enums.InnerTradeMatchStsEnum;
import kd.tmc.fpm.common.enums.InnerTradePoolUseTypeEnum;

public class InnerTradeMatchResultNotifyPlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        //使用类型（查看、生成数据、校验数据），校验结果
        FormShowParameter fsp =this.getView().getFormShowParameter();
        Map<String, Object> customParams = fsp.getCustomParams();
        List<ReportInnerTradePoolMatchDataDTO> matchDataList = JSON.parseArray(String.valueOf(customParams.get("matchDataResult")), ReportInnerTradePoolMatchDataDTO.class);
        String useType = String.valueOf(customParams.get("useType"));
        // The value must be a Boolean if present, or the cast throws ClassCastException; if it is
        // absent, it defaults to false.
        Boolean forceControlAmt = (Boolean) customParams.getOrDefault("forceControlAmt", Boolean.FALSE);
        //初始化使用类型
        this.initialEntryUseType(useType, forceControlAmt, matchDataList);
        //数据加载
        this.initialEntryData(matchDataList);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        FormShowParameter fsp =this.getView().getFormShowParameter();
        Map<String, Object> customParams = fsp.getCustomParams();
        String useType = String.valueOf(customParams.get("useType"));
        // The banner panel stays visible only in verify mode, which is the only mode in which
        // initialEntryUseType fills it.
        if (!Objects.equals(InnerTradePoolUseTypeEnum.VERIFY_DATA.getNumber(), useType)) {
            this.getView().setVisible(false, "flexpanelap");
        }
    }
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        String opKey = op.getOperateKey();
        // Only the confirm operation is intercepted; any other operation runs without extra
        // checks.
        if (opKey.equals("confirm")) {
            this.beforeConfirm(args);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String opKey = args.getOperateKey();
        // Only verify mode reaches a return here; in generate-data mode beforeConfirm always
        // cancels confirm, and the result is returned from confirmCallBack instead.
        if(Objects.equals("confirm", opKey)){
            //提交时，仅关闭界面，返回数据
            this.afterConfirm();
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        String callBackId = event.getCallBackId();
        MessageBoxResult result = event.getResult();
        // The id matches the listener registered in beforeConfirm; if the user answers No or
        // closes the box, nothing happens and the dialog stays open.
        if (Objects.equals("confirmgeneratedata", callBackId)) {
            if (MessageBoxResult.Yes.equals(result)) {
                //返回需要生成数据的行
                this.returnWaitGenerateData();
            }
        }
    }

    private void beforeConfirm(BeforeDoOperationEventArgs args) {
        FormShowParameter fsp =this.getView().getFormShowParameter();
        Map<String, Object> customParams = fsp.getCustomParams();
        String useType = String.valueOf(customParams.get("useType"));
        // Checks run only in generate-data mode; in view and verify modes confirm goes ahead
        // unchanged.
        if (!Objects.equals(InnerTradePoolUseTypeEnum.GENERATE_DATA.getNumber(), useType)) {
            return;
        }
        //提交，是否有选中数据，选中的数据，匹配状态是否是未匹配或者是部分匹配
        EntryGrid entryGrid = this.getControl("entryentity");
        int[] selectRows = entryGrid.getSelectRows();
        // An empty selection is rejected before the entry rows are read.
        if (selectRows.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "MemberManagerListPlugin_5", "tmc-fpm-formplugin"));
            args.setCancel(true);
            return;
        }
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        for (int selectRow : selectRows) {
            DynamicObject entryRow = entryEntity.get(selectRow);
            String matchSts = entryRow.getString("entry_matchsts");
            // A single matched or partially matched row cancels the whole confirm, so only rows
            // with some other match status can be generated.
            if (Objects.equals(InnerTradeMatchStsEnum.MATCHED.getNumber(), matchSts)
                    || Objects.equals(InnerTradeMatchStsEnum.PARTIAL_MATCH.getNumber(), matchSts)) {
                this.getView().showTipNotification(ResManager.loadKDString("仅支持对未匹配的内部交易数据进行确认，请检查。",
                        "InnerTradeMatchResultNotifyPlugin_0", "tmc-fpm-formplugin"));
                args.setCancel(true);
                return;
            }
        }
        // 生成数据，提示是否继续
        String msg = ResManager.loadKDString("将根据内部往来勾稽规则自动生成当前明细表中数据，是否继续？",
                "InnerTradeMatchResultNotifyPlugin_1", "tmc-fpm-formplugin");
        // The confirm box does not block; the answer arrives later in confirmCallBack under the id
        // "confirmgeneratedata".
        this.getView().showConfirm("", msg, MessageBoxOptions.YesNo, ConfirmTypes.Default,
                new ConfirmCallBackListener("confirmgeneratedata", this));
        //阻止执行默认操作
        args.setCancel(true);
    }

    private void afterConfirm() {
        FormShowParameter fsp =this.getView().getFormShowParameter();
        Map<String, Object> customParams = fsp.getCustomParams();
        String useType = String.valueOf(customParams.get("useType"));
        if (Objects.equals(InnerTradePoolUseTypeEnum.VERIFY_DATA.getNumber(), useType)) {
            Map<String, Object> returnDataMap = this.buildGeneralReturnData();
            Boolean forceControlAmt = (Boolean) customParams.getOrDefault("forceControlAmt", Boolean.FALSE);
            // allowCommit is the inverse of forceControlAmt: a forced amount check returns false,
            // and a soft warning returns true.
            returnDataMap.put("allowCommit", !forceControlAmt);
            this.getView().returnDataToParent(returnDataMap);
            this.getView().close();
        }
    }

    private void returnWaitGenerateData() {
        //返回选中的数据
        FormShowParameter fsp =this.getView().getFormShowParameter();
        Map<String, Object> customParams = fsp.getCustomParams();
        // The custom parameter is parsed again instead of reading the grid, so the parent gets the
        // full DTOs, including fields the grid does not show.
        List<ReportInnerTradePoolMatchDataDTO> matchDataList = JSON.parseArray(String.valueOf(customParams.get("matchDataResult")),
                ReportInnerTradePoolMatchDataDTO.class);
        EntryGrid entryGrid = this.getControl("entryentity");
        int[] selectRows = entryGrid.getSelectRows();
        List<ReportInnerTradePoolMatchDataDTO> waitGenerateDataList = new ArrayList<>(selectRows.length);
        // Selected row indexes are used as list positions, because initialEntryData added rows in
        // list order. For example, selecting rows 0 and 2 of a three-row list returns DTOs 0 and
        // 2. The loop stops at the smaller of the selection count and the list size.
        for (int i = 0; i < selectRows.length && i < matchDataList.size(); i++) {
            int idx = selectRows[i];
            waitGenerateDataList.add(matchDataList.get(idx));
        }
        Map<String, Object> returnDataMap = this.buildGeneralReturnData();
        returnDataMap.put("waitGenerateData", waitGenerateDataList);
        this.getView().returnDataToParent(returnDataMap);
        this.getView().close();
    }

    private void initialEntryData(List<ReportInnerTradePoolMatchDataDTO> matchDataList) {
        for (ReportInnerTradePoolMatchDataDTO matchData : matchDataList) {
            // createNewEntryRow returns the index of the new row, and every following setValue
            // call writes to that row.
            int newEntryRow = this.getModel().createNewEntryRow("entryentity");
            this.getModel().setValue("entry_matchsts", matchData.getMatchSts(), newEntryRow);
            this.getModel().setValue("entry_matchrule", matchData.getMatchRuleId(), newEntryRow);
            // The id list is joined with commas, so [101, 102] becomes "101,102", and the same
            // string is written to both the field and its _tag field.
            String reportOrgDataIds = matchData.getReportOrgDataIds().stream().map(String::valueOf)
                    .collect(Collectors.joining(","));
            this.getModel().setValue("entry_reportorgdataids", reportOrgDataIds, newEntryRow);
            this.getModel().setValue("entry_reportorgdataids_tag", reportOrgDataIds, newEntryRow);
            this.getModel().setValue("entry_reportnumber", matchData.getReportOrgReportNumber(), newEntryRow);
            this.getModel().setValue("entry_reportorg", matchData.getReportOrgId(), newEntryRow);
            this.getModel().setValue("entry_parentorg", matchData.getParentOrgId(), newEntryRow);
            this.getModel().setValue("entry_period", matchData.getPeriodId(), newEntryRow);
            // Subject ids are passed as a Long array rather than a List.
            this.getModel().setValue("entry_subject", matchData.getReportOrgSubjectIds().toArray(new Long[0]), newEntryRow);
            this.getModel().setValue("entry_subjectflow", matchData.getReportOrgSubjectFlow(), newEntryRow);
            this.getModel().setValue("entry_currency", matchData.getCurrencyId(), newEntryRow);
            this.getModel().setValue("entry_planamt", matchData.getReportOrgPlanAmt(), newEntryRow);
            // The counterpart org ids are joined the same way as the reporting-org ids.
            String corOrgDataIds = matchData.getCorrespondenceOrgDataIds().stream().map(String::valueOf)
                    .collect(Collectors.joining(","));
            this.getModel().setValue("entry_corrorgdataids", corOrgDataIds, newEntryRow);
            this.getModel().setValue("entry_corrorgdataids_tag", corOrgDataIds, newEntryRow);
            this.getModel().setValue("entry_corrorg", matchData.getCorrespondenceOrgId(), newEntryRow);
            this.getModel().setValue("entry_corrsubject", matchData.getCorrespondenceOrgSubjectIds().toArray(new Long[0]), newEntryRow);
            this.getModel().setValue("entry_corrsubjectflow", matchData.getCorrespondenceOrgSubjectFlow(), newEntryRow);
            this.getModel().setValue("entry_corrplanamt", matchData.getCorrespondenceOrgPlanAmt(), newEntryRow);
            this.getModel().setValue("entry_diffamt", matchData.getDiffAmt(), newEntryRow);
        }
    }

    private void initialEntryUseType(String useType, boolean forceControlAmt,
                                     List<ReportInnerTradePoolMatchDataDTO> matchDataList) {
        // In verify mode the banner text includes the number of failed records, taken from the
        // size of matchDataList.
        if (Objects.equals(InnerTradePoolUseTypeEnum.VERIFY_DATA.getNumber(), useType)) {
            String messageColor = "";
            String msgFlexColor = "";
            String message = "";
            // A forced amount check hides both OK and Cancel, so the user cannot continue the
            // commit from this dialog, and the message uses a different colour pair from the
            // non-forced case.
            if (forceControlAmt) {
                message = String.format(ResManager.loadKDString("提交失败，内部交易数据存在%1$s条校验未通过的记录，请确认后再操作。",
                        "InnerTradeMatchResultNotifyPlugin_4", "tmc-fpm-formplugin"), matchDataList.size());
                messageColor = "#FB2323";
                msgFlexColor = "#FFF2F4";
                //前端提交不能操作，按钮隐藏
                this.getView().setVisible(Boolean.FALSE, "btnok", "btncancel");
            } else {
                //内部交易数据存在%1$s条校验未通过的记录，请确认是否继续提交。
                message = ResManager.loadKDString("内部交易数据存在%1$s条校验未通过的记录，请确认是否继续提交。",
                        "InnerTradeMatchResultNotifyPlugin_5", "tmc-fpm-formplugin", matchDataList.size());
                messageColor = "#FDC200";
                msgFlexColor = "#FFFBF2";
            }
            // The label text, the icon colour (fc on vectorap) and the panel background (bc on
            // flexpanelap) are changed through control metadata at runtime.
            Label messageLabel = this.getControl("message");
            messageLabel.setText(message);
            //动态设置图标color
            Map<String, Object> item=new HashMap<>(2, 1.0F);
            item.put("fc", messageColor);
            this.getView().updateControlMetadata("vectorap", item);
            //动态设置颜色
            Map<String, Object> flexMetadata = new HashMap<>(2, 1.0F);
            flexMetadata.put("bc", msgFlexColor);
            this.getView().updateControlMetadata("flexpanelap", flexMetadata);
        }
        // View mode only hides OK, and the grid stays read-only for browsing.
        if (Objects.equals(InnerTradePoolUseTypeEnum.VIEW_DATA.getNumber(), useType)) {
            this.getView().setVisible(Boolean.FALSE, "btnok");
        }
    }

    private Map<String, Object> buildGeneralReturnData() {
        FormShowParameter fsp =this.getView().getFormShowParameter();
        Map<String, Object> customParams = fsp.getCustomParams();
        // Every map returned to the parent carries the useType the form was opened with; the
        // capacity of 2 with load factor 1.0 holds that key plus the one key the caller adds
        // (allowCommit or waitGenerateData).
        Map<String, Object> returnDataMap = new HashMap<>(2, 1.0F);
        returnDataMap.put("useType", customParams.get("useType"));
        return returnDataMap;
    }

}
