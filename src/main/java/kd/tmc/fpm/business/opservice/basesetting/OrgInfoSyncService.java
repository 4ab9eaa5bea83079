package kd.tmc.fpm.business.opservice.basesetting;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fpm.business.opservice.AbstractOperationService;
import kd.tmc.fpm.common.enums.OrgInfoUpdateResultEnum;

/**
 * The own part of the org members' "syncdborginfo": each member takes the number and name of
 * the org it comes from (sourceid); updateresult and updatelog tell what happened. Members that
 * did not change, or whose org is gone, are reported in the custom data as "sync_fail_<id>" with
 * the result's number. With variable cancel_sync_org_info "true" nothing is changed.
 */
public class OrgInfoSyncService extends AbstractOperationService {

    @Override
    public void process(DynamicObject[] dataEntities) {
        getOperationResult().setSuccess(true);
        if (Boolean.parseBoolean(getOperationVariable().get("cancel_sync_org_info"))) {
            return;
        }
        List<DynamicObject> changed = new ArrayList<>();
        for (DynamicObject member : dataEntities) {
            DynamicObject org = BusinessDataServiceHelper.loadSingle(member.getLong("sourceid"), "bos_org");
            String failKey = "sync_fail_" + member.getPkValue();
            if (org == null) {
                member.set("updateresult", OrgInfoUpdateResultEnum.EXCEPTION.getNumber());
                member.set("updatelog", ResManager.loadKDString("对应的组织已不存在。", "OrgInfoSyncService_0", "tmc-fpm-business", new Object[0]));
                getOperationResult().getCustomData().put(failKey, OrgInfoUpdateResultEnum.EXCEPTION.getNumber());
                changed.add(member);
            } else if (org.getString("number").equals(member.getString("number"))
                    && org.getString("name").equals(member.getString("name"))) {
                getOperationResult().getCustomData().put(failKey, OrgInfoUpdateResultEnum.NONE.getNumber());
            } else {
                member.set("updatelog", String.format(ResManager.loadKDString("%1$s %2$s 更新为 %3$s %4$s。", "OrgInfoSyncService_1",
                        "tmc-fpm-business", new Object[0]), member.getString("number"), member.getString("name"),
                        org.getString("number"), org.getString("name")));
                member.set("number", org.getString("number"));
                member.set("name", org.getString("name"));
                member.set("updateresult", OrgInfoUpdateResultEnum.SUCCESS.getNumber());
                getOperationResult().getSuccessPkIds().add(member.getPkValue());
                changed.add(member);
            }
        }
        SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
    }
}
