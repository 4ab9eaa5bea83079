/*
 * Shows the results of report data verification rules in a grid, with a coloured summary message,
 * built from a JSON list passed in by the calling page. afterCreateNewData parses that list into
 * ReportVerifyRuleNotifyDTO rows and picks one DTO to phrase the message. The text depends on
 * whether the page was opened from a commit, on that DTO's check effect, and on whether the commit
 * was a batch. Clicking the rule cell opens that rule in a modal, view-only fpm_reportcheckrule
 * form. The confirm operation hands the page's own custom parameters back to the parent and closes
 * the page.
 */
package kd.tmc.fpm.formplugin.basesetting;

import com.alibaba.fastjson.JSONArray;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.tmc.fpm.business.domain.enums.ReportVerifyCheckEffectEnum;
import kd.tmc.fpm.business.mvc.service.dto.ReportVerifyRuleNotifyDTO;

public class RuleVerifyRuleNotifyList extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        EntryGrid entryGrid = this.getControl("entryentity");
        // The listener receives hyperlink clicks on every column of the grid but reacts only to
        // rulecheck.
        entryGrid.addHyperClickListener(hyperLinkClickEvent -> {
            String fieldName = hyperLinkClickEvent.getFieldName();
            // The value is read on every click but cast to DynamicObject only for the rulecheck
            // column, where its primary key identifies the rule to open.
            Object ruleObj = this.getModel().getValue("rulecheck", hyperLinkClickEvent.getRowIndex());
            if ("rulecheck".equals(fieldName)) {
                OperationStatus status = OperationStatus.VIEW;
                BaseShowParameter formShowParameter = new BaseShowParameter();
                formShowParameter.setPkId(((DynamicObject) ruleObj).getPkValue());
                formShowParameter.setFormId("fpm_reportcheckrule");
                formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
                formShowParameter.setStatus(status);
                this.getView().showForm(formShowParameter);
            }
        });
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        // fromCommit, batchCommit and dataVerifyResult must all be present, because each one is
        // read through toString; parseBoolean gives true only for the text "true", ignoring case.
        boolean fromCommit = Boolean.parseBoolean(customParams.get("fromCommit").toString());
        boolean batchCommit = Boolean.parseBoolean(customParams.get("batchCommit").toString());
        String dataVerifyResult = customParams.get("dataVerifyResult").toString();
        List<ReportVerifyRuleNotifyDTO> notifyDTOList = JSONArray.parseArray(dataVerifyResult, ReportVerifyRuleNotifyDTO.class);
        // A null or empty list returns before any row is added, so the grid stays empty and
        // neither the message text nor its colour is set.
        if (CollectionUtils.isEmpty(notifyDTOList)) {
            return;
        }
        for (ReportVerifyRuleNotifyDTO notifyDTO : notifyDTOList) {
            // One grid row is created per DTO, in list order.
            int newEntryRow = this.getModel().createNewEntryRow("entryentity");
            this.getModel().setValue("reportnumber", notifyDTO.getReportNumber(), newEntryRow);
            // checkResult is text; only "true" in any case shows the pass text, and anything else,
            // including null, shows the fail text.
            this.getModel().setValue("result", Boolean.parseBoolean(notifyDTO.getCheckResult()) ? ResManager.loadKDString("通过", "RuleVerifyRuleNotifyList_4", "tmc-fpm-formplugin") : ResManager.loadKDString("不通过", "RuleVerifyRuleNotifyList_5", "tmc-fpm-formplugin"), newEntryRow);
            new QFilter("id", "=", notifyDTO.getRuleId());
            this.getModel().setValue("rulecheck", notifyDTO.getRuleId(), newEntryRow);
            this.getModel().setValue("leftvalue", notifyDTO.getLeftExpressResult(), newEntryRow);
            this.getModel().setValue("rightvalue", notifyDTO.getRightExpressResult(), newEntryRow);
            if (!CollectionUtils.isEmpty(notifyDTO.getReportOrgDimensionId())) {
                // Each dimension id is converted through toString to Long, so ids may arrive as
                // numbers or numeric strings; for example [101, "102"] becomes {101L, 102L}. A
                // null or empty list leaves that field blank.
                Long[] ids = notifyDTO.getReportOrgDimensionId().stream().map(dimension -> Long.valueOf(dimension.toString())).toArray(Long[]::new);
                this.getModel().setValue("reportorg", ids, newEntryRow);
            }
            if (!CollectionUtils.isEmpty(notifyDTO.getCurrencyDimensionId())) {
                Long[] ids = notifyDTO.getCurrencyDimensionId().stream().map(dimension -> Long.valueOf(dimension.toString())).toArray(Long[]::new);
                this.getModel().setValue("currency", ids, newEntryRow);
            }
            if (!CollectionUtils.isEmpty(notifyDTO.getSubjectDimensionId())) {
                Long[] ids = notifyDTO.getSubjectDimensionId().stream().map(dimension -> Long.valueOf(dimension.toString())).toArray(Long[]::new);
                this.getModel().setValue("subject", ids, newEntryRow);
            }
            if (!CollectionUtils.isEmpty(notifyDTO.getPeriodDimensionId())) {
                Long[] ids = notifyDTO.getPeriodDimensionId().stream().map(dimension -> Long.valueOf(dimension.toString())).toArray(Long[]::new);
                this.getModel().setValue("period", ids, newEntryRow);
            }
            if (!CollectionUtils.isEmpty(notifyDTO.getSettlementTypeDimensionId())) {
                Long[] ids = notifyDTO.getSettlementTypeDimensionId().stream().map(dimension -> Long.valueOf(dimension.toString())).toArray(Long[]::new);
                this.getModel().setValue("settlement", ids, newEntryRow);
            }
            if (!CollectionUtils.isEmpty(notifyDTO.getCompanyDimensionId())) {
                Long[] ids = notifyDTO.getCompanyDimensionId().stream().map(dimension -> Long.valueOf(dimension.toString())).toArray(Long[]::new);
                this.getModel().setValue("company", ids, newEntryRow);
            }
        }
        String messageColor = "";
        String message = "";
        // The message describes the first DTO whose effect is DISABLE, or else the first DTO; for
        // example, effects [REPORT, DISABLE, REPORT] pick the second item. The count shown is the
        // size of the whole list.
        ReportVerifyRuleNotifyDTO notifyDTO = notifyDTOList.stream().filter(item -> item.getCheckEffect() == ReportVerifyCheckEffectEnum.DISABLE).findFirst().orElseGet(() -> notifyDTOList.get(0));
        // From a commit, REPORT asks whether to continue and DISABLE reports that the commit
        // failed; any other effect leaves the message and colour empty.
        if (fromCommit) {
            ReportVerifyCheckEffectEnum checkEffect = notifyDTO.getCheckEffect();
            switch (checkEffect) {
                case REPORT:
                    message = String.format(ResManager.loadKDString("“%1$s”计划编制单据数据校验未全部通过，共有%2$s条不通过记录。是否继续提交？", "RuleVerifyRuleNotifyList_0", "tmc-fpm-formplugin"), notifyDTO.getOrgName(), notifyDTOList.size());
                    messageColor = "#FF991C";
                    break;
                case DISABLE:
                    message = String.format(ResManager.loadKDString("提交失败。“%1$s”的计划编制单据数据校验未全部通过，共有%2$s条不通过记录，请确认后再操作。", "RuleVerifyRuleNotifyList_1", "tmc-fpm-formplugin"), notifyDTO.getOrgName(), notifyDTOList.size());
                    messageColor = "#FB2323";
                    break;
                default:
                    break;
            }
        } else {
            // Outside a commit the same wording is used for every check effect, asking only for
            // confirmation.
            message = String.format(ResManager.loadKDString("“%1$s”计划编制单据数据校验未全部通过，共有%2$s条不通过记录，请确认。", "RuleVerifyRuleNotifyList_2", "tmc-fpm-formplugin"), notifyDTO.getOrgName(), notifyDTOList.size());
            messageColor = "#FF991C";
        }
        // A batch commit replaces whatever message and colour were chosen above, so it takes
        // precedence over fromCommit.
        if (batchCommit) {
            message = ResManager.loadKDString("批量提交不成功。当前选择的计划编制表中存在未通过数据校验的结果，请重新编制后提交。", "RuleVerifyRuleNotifyList_3", "tmc-fpm-formplugin", notifyDTO.getOrgName(), notifyDTOList.size());
            messageColor = "#FB2323";
        }

        Label messageLabel = this.getView().getControl("message");
        messageLabel.setText(message);

        // The colour is applied to the message label as control metadata under the fc key, after
        // the text has been set.
        Map<String, Object> item = new HashMap<>();
        item.put("fc", messageColor);
        this.getView().updateControlMetadata("message", item);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String opKey = args.getOperateKey();
        switch (opKey) {
            // Confirm returns the same custom parameter map the page was opened with; nothing from
            // the grid is added to it.
            case "confirm":
                FormShowParameter formShowParameter = this.getView().getFormShowParameter();
                Map<String, Object> customParams = formShowParameter.getCustomParams();
                this.getView().returnDataToParent(customParams);
                this.getView().close();
                break;
            default:
                break;
        }
    }

}
