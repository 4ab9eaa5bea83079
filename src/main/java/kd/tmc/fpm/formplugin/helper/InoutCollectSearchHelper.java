package kd.tmc.fpm.formplugin.helper;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.IListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.common.enums.LinkSearchSubTypeEnum;

/**
 * The searches of an in/out plan collection bill: up to the business bill it was collected from,
 * down to the plan reports its rows went into, and its approval record.
 */
public class InoutCollectSearchHelper {

    /** Opens the source bill (sourcebill, sourcebillid) read-only. */
    public static void upSearch(DynamicObject bill, IFormView view) {
        String sourceBill = bill.getString("sourcebill");
        long sourceBillId = bill.getLong("sourcebillid");
        if (EmptyUtil.isEmpty(sourceBill) || sourceBillId == 0L) {
            view.showTipNotification(noData());
            return;
        }
        BillShowParameter show = new BillShowParameter();
        show.setFormId(sourceBill);
        show.setPkId(sourceBillId);
        show.setStatus(OperationStatus.VIEW);
        show.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        view.showForm(show);
    }

    /** Opens the plan reports the bill's rows are related to (entry_relateplanreportid). */
    public static void downSearch(DynamicObject bill, IFormView view) {
        List<Object> reportIds = bill.getDynamicObjectCollection("entryentity").stream()
                .map(row -> (Object) row.getLong("entry_relateplanreportid"))
                .filter(id -> (Long) id != 0L).distinct().collect(Collectors.toList());
        if (reportIds.isEmpty()) {
            view.showTipNotification(noData());
            return;
        }
        view.showForm(LinkSearchSubFormHelper.createLinkSearchFormShow(LinkSearchSubFormHelper.LinkSearchFormParam.builder()
                .formId("fpm_reportplan").searchFormNumber("fpm_report").listForm("fpm_report")
                .listFormId("bos_treelist").searchIds(reportIds)
                .linkSearchSubTypeEnum(LinkSearchSubTypeEnum.LINK_SEARCH_REPORT_PLAN).linkSearch(true)
                .caption(ResManager.loadKDString("下查计划编制表", "InoutCollectSearchHelper_1", "tmc-fpm-formplugin", new Object[0]))
                .build()));
    }

    /** The approval record of the bill's workflow; a bill no workflow has run for has none. */
    public static void approvalRecord(IFormView view, DynamicObject bill) {
        if (!WorkflowServiceHelper.inProcess(String.valueOf(bill.getPkValue()))
                && WorkflowServiceHelper.getAllApprovalRecord(String.valueOf(bill.getPkValue())).isEmpty()) {
            view.showTipNotification(ResManager.loadKDString("当前单据没有审批记录。", "InoutCollectSearchHelper_2", "tmc-fpm-formplugin", new Object[0]));
            return;
        }
        BillShowParameter show = new BillShowParameter();
        show.setFormId("wf_approvalrecord");
        show.setCustomParam("businessKey", String.valueOf(bill.getPkValue()));
        show.getOpenStyle().setShowType(ShowType.Modal);
        view.showForm(show);
    }

    /** The up search of the one bill selected in a list. */
    public static void upSearch(IListView view) {
        DynamicObject bill = selectedBill(view);
        if (bill != null) {
            upSearch(bill, view);
        }
    }

    /** The down search of the one bill selected in a list. */
    public static void downSearch(IListView view) {
        DynamicObject bill = selectedBill(view);
        if (bill != null) {
            downSearch(bill, view);
        }
    }

    /** The approval record of the one bill selected in a list. */
    public static void approvalRecord(IListView view) {
        DynamicObject bill = selectedBill(view);
        if (bill != null) {
            approvalRecord(view, bill);
        }
    }

    /** The bill selected in a list; with none or several selected, a tip and null. */
    private static DynamicObject selectedBill(IListView view) {
        List<Object> ids = view.getSelectedRows().stream().map(ListSelectedRow::getPrimaryKeyValue).distinct().collect(Collectors.toList());
        if (ids.size() != 1) {
            view.showTipNotification(ResManager.loadKDString("请选择一条数据。", "InoutCollectSearchHelper_3", "tmc-fpm-business", new Object[0]));
            return null;
        }
        return BusinessDataServiceHelper.loadSingle(ids.get(0), view.getBillFormId());
    }

    private static String noData() {
        return ResManager.loadKDString("无关联数据。", "InoutCollectSearchHelper_0", "tmc-fpm-formplugin", new Object[0]);
    }
}
