/*
 * Handles the list of smart collection schemes. Before an operation runs, it limits "genbill" and
 * "collectlog" to one selected record. For "genbill" it also warns when other enabled schemes
 * share the same source bill. After a successful operation, afterDoOperation either opens the
 * execution form for that scheme in a modal window or opens a linked view of its collection logs.
 */
package kd.tmc.fpm.formplugin.collet.plan;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.logorm.LogORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.list.AbstractTmcListPlugin;
import kd.tmc.fpm.common.enums.LinkSearchSubTypeEnum;

/**
 * 智能采集列表
 */
public class SmartCollectPlanList extends AbstractTmcListPlugin {

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs evt) {
        super.beforeDoOperation(evt);
        AbstractOperate operate = (AbstractOperate) evt.getSource();
        String opKey = operate.getOperateKey();
        if (StringUtils.equals(opKey, "genbill")) {
            List<Long> idList = getSelectedIdList();
            // An empty selection is not cancelled here, so whatever happens next is left to the
            // operation itself.
            if (!CollectionUtils.isEmpty(idList)) {
                // Duplicate ids count once, so selecting the same row twice is still one record.
                Set<Long> ids = new HashSet<>(idList);
                if (ids.size() > 1) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择一条记录，执行智能采集，生成收支计划采集单。", "SmartCollectPlanList_01", "tmc-fpm-formplugin", new Object[0]));
                    evt.setCancel(true);
                }

                // The source-bill lookup runs only when the single-record check has passed.
                if (!evt.isCancel()) {
                    DynamicObject smartCollectDy = QueryServiceHelper.queryOne("fpm_smartcollect", "id,sourcebill", new QFilter[]{new QFilter("id", "in", ids)});
                    if (EmptyUtil.isNoEmpty(smartCollectDy)) {
                        String sourceBillStr = smartCollectDy.getString("sourcebill");
                        // Counts the enabled schemes on the same source bill. A count above 1
                        // means at least one enabled scheme other than the selected one shares it.
                        int sameSourceBillSmartCollect = TmcDataServiceHelper.count("fpm_smartcollect", new QFilter[]{new QFilter("sourcebill", "=", sourceBillStr), new QFilter("enable", "=", "1")});
                        if (sameSourceBillSmartCollect > 1) {
                            // This is only a notice: the operation is not cancelled, and the user
                            // is told that every scheme on that business bill will be run.
                            this.getView().showTipNotification(ResManager.loadKDString("当前业务单据存在多个智能采集方案，为保证数据一致性，系统将自动执行该业务单据下的所有采集方案。", "SmartCollectPlanList_05", "tmc-fpm-formplugin", new Object[0]));
                        }
                    }
                }
            }
        } else if (StringUtils.equals(opKey, "collectlog")) {
            List<Long> idList = getSelectedIdList();
            if (!CollectionUtils.isEmpty(idList)) {
                Set<Long> ids = new HashSet<>(idList);
                // Viewing logs follows the same one-record rule as generating bills.
                if (ids.size() > 1) {
                    this.getView().showTipNotification(ResManager.loadKDString("不支持批量查看采集日志，请检查。", "SmartCollectPlanList_03", "tmc-fpm-formplugin", new Object[0]));
                    evt.setCancel(true);
                }
            }
        }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);
        String opKey = evt.getOperateKey();
        OperationResult opRes = evt.getOperationResult();
        if (StringUtils.equals(opKey, "genbill") && opRes.isSuccess()) {
            // Uses only the first successful id; the check before the operation keeps that to a
            // single scheme.
            intelligentCollect(opRes.getSuccessPkIds().get(0));
        } else if (StringUtils.equals(opKey, "collectlog") && opRes.isSuccess()) {
            List<Object> successPkIds = evt.getOperationResult().getSuccessPkIds();
            // Every successful id is passed on, although the check before the operation allows
            // only one.
            trackUp(successPkIds);
        }

    }

    private void intelligentCollect(Object pkId) {
        // Opens the execution form in a modal window and passes the scheme id to it as the
        // "schemeId" custom parameter.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("fpm_execsmartcollect");


        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCaption(ResManager.loadKDString("执行智能采集", "InOutPlanCollectList_10", "tmc-fpm-formplugin", new Object[0]));
        showParameter.setCustomParam("schemeId", pkId);
        this.getView().showForm(showParameter);
    }


    @Override
    public void packageData(PackageDataEvent e) {
        super.packageData(e);
    }

    private void trackUp(List<Object> schemeIds) {
        // Looks up the ids of collection-log records whose collectcase is one of the given
        // schemes.
        DynamicObjectCollection inOutColl = LogORM.create().query("fpm_log_collectlog", "id", new QFilter[]{new QFilter("collectcase", "in", schemeIds)}, 100000, 0);
        if (CollectionUtils.isEmpty(inOutColl)) {
            // When no log exists, a tip is shown and no form opens.
            this.getView().showTipNotification(ResManager.loadKDString("无关联数据", "SmartCollectPlanList_04", "tmc-fpm-formplugin", new Object[0]));
        } else {
            FormShowParameter showParameter = new FormShowParameter();
            // The linked view opens under the current app, and the same app id is passed on as
            // checkRightAppId.
            String appId = this.getView().getFormShowParameter().getAppId();
            showParameter.setAppId(appId);
            showParameter.getCustomParams().put("checkRightAppId", appId);
            showParameter.setStatus(OperationStatus.VIEW);
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setFormId("fpm_linksubreport");
            showParameter.setCustomParam("FORM_ENTITY_NAME", "fpm_log_collectlog");
            showParameter.setCustomParam("SEARCH_ENTITY_NAME", "fpm_log_collectlog");
            // The found log ids are passed as a list, so the linked view shows exactly these
            // records.
            showParameter.setCustomParam("ENTITY_IDS", inOutColl.stream().map((item) -> {
                return item.get("id");
            }).collect(Collectors.toList()));
            showParameter.setCustomParam("LIST_ENTITY_NAME", "fpm_log_collectlog");
            // Passes the name of the gather-logger search type as the sub-parameter of the linked
            // search.
            showParameter.setCustomParam("LINK_SEARCH_SUB_PARAM", LinkSearchSubTypeEnum.LINK_SEARCH_GATHER_LOGGER_SEARCH.getType().getName());
            String caption = ResManager.loadKDString("采集日志", "SmartCollectPlanList_02", "tmc-fpm-formplugin", new Object[0]);
            showParameter.setCaption(caption);
            this.getView().showForm(showParameter);
        }
    }
}
