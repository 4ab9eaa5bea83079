/*
 * Backs a list of records whose rows are always limited to orgid values in getAuthMemberOrgIds(),
 * and tells the base list class which entity and property names to use. It has two modes, chosen
 * by the custom parameter param_from_link_search_child. When opened as a link-search child, the
 * filter-container filters are stripped, and the filter panel, submit, audit and common buttons
 * and the left split panel are hidden. Otherwise only rows whose sumplanrecordid.planstatus equals
 * ReportStatus.ENABLE are listed. A custom search on declarestartdate is limited to a 365-day
 * range, and the outcome is recorded in the page cache under tipFlag.
 */
package kd.tmc.fpm.formplugin.innercancelrecord;

import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.SplitDirection;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fpm.business.domain.enums.ReportStatus;
import kd.tmc.fpm.formplugin.common.FpmFilterBaseList;
import kd.tmc.fpm.formplugin.helper.LinkSearchSubFormHelper;

public class InnerCancelRecordList extends FpmFilterBaseList {

    /**
     * The four overrides return the permission entity and the system, reporting-org and currency
     * property names that the base class asks for.
     */
    @Override
    protected String getAuthEntityName() {
        return "fpm_report";
    }

    @Override
    protected String getBodySystemProp() {
        return "systemid";
    }

    @Override
    protected String getReportOrgProp() {
        return "orgid";
    }

    @Override
    protected String getCurrencyProp() {
        return "currency";
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        // The base class adds its filters first, and this method appends to the same QFilter list
        // afterwards.
        super.setFilter(e);
        List<QFilter> qFilters = e.getQFilters();
        ListShowParameter formShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
        // The parameter is absent for a normal list, so null counts as false and takes the
        // status-filter branch.
        Boolean isFormLinkSearchChild = (Boolean) formShowParameter.getCustomParam("param_from_link_search_child");
        if(Objects.nonNull(isFormLinkSearchChild) && isFormLinkSearchChild){
            LinkSearchSubFormHelper.removeListFilterContainerFilters(formShowParameter, e);
        }else {
            QFilter qFilter = new QFilter("sumplanrecordid.planstatus", "=", ReportStatus.ENABLE.getVal());
            qFilters.add(qFilter);
        }
        // This is added after the branch, so the org limit applies in both modes, including the
        // link-search child that had its container filters removed.
        qFilters.add(new QFilter("orgid", "in", this.getAuthMemberOrgIds()));
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        //作为联查子页面打开时，精简列表界面
        Boolean isFormLinkSearchChild = (Boolean) this.getView().getFormShowParameter().getCustomParam("param_from_link_search_child");
        if(Objects.nonNull(isFormLinkSearchChild) && isFormLinkSearchChild){
            //隐藏过滤面板，提交，审核和通用按钮
            this.getView().setVisible(Boolean.FALSE, new String[]{"filtercontainerap", "submit", "audit","baritemap"});
            // The left panel is collapsed as well, so the child view shows only the grid.
            SplitContainer splitContainer = this.getControl("splitcontainerap");
            splitContainer.hidePanel(SplitDirection.left,true);
        }

    }
    //查询框
    @Override
    protected void customSearchClickFilter(List<Map<String, List<Object>>> customFilterList) {
        // The base handling runs first; this loop only adds the date-range check on top of it.
        super.customSearchClickFilter(customFilterList);
        for (Map<String, List<Object>> map : customFilterList) {
            // If the FieldName list is empty, fieldName becomes "", which fails startsWith, so
            // that entry is skipped.
            String fieldName = map.get("FieldName").size() > 0 ? map.get("FieldName").get(0).toString() : "";
            if (fieldName.startsWith("declarestartdate")) {
                // 判断自定义
                this.getPageCache().put("tipFlag", "false");
                // Only a start and end pair is checked; a single value passes without a range
                // check.
                if (map.get("Value").size() > 1) {
                    Object startDateStr = map.get("Value").get(0);
                    Object endDateStr =  map.get("Value").get(1);
                    Date startDate = DateUtils.stringToDate((String) startDateStr, "yyyy-MM-dd");
                    Date endDate = DateUtils.stringToDate((String) endDateStr, "yyyy-MM-dd");
                    int diffDays = DateUtils.getDiffDays(startDate, endDate);
                    // The limit is strict: a difference of 365 passes, while 366 shows the tip and
                    // sets tipFlag to "true".
                    if (diffDays > 365) {
                        this.getView().showTipNotification(ResManager.loadKDString("申报开始日期自定义时间不能超过365天。", "ReportPlanList_0", "tmc-fpm-formplugin"));
                        this.getPageCache().put("tipFlag", "true");
                        // The return stops checking any later entries and leaves tipFlag at
                        // "true".
                        return;
                    }
                }
            }
        }
    }

}
