package kd.tmc.fpm.business.task;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fpm.business.helper.InOutCollectHelper;

/**
 * The upgrade of the inner in/out flag (innerinoutflag) of the stored in/out plan collection
 * bills, made before the flag was kept: each bill whose flag differs from what its counterparty
 * gives (an org is inner) is saved with the flag it should have. Feeds back {"count": bills changed}.
 */
public class InOutPlanCollectFieldUpgradeTask extends AbstractTask {

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) {
        List<DynamicObject> changed = new ArrayList<>();
        for (DynamicObject bill : BusinessDataServiceHelper.load("fpm_inoutcollect", "opusertype,opusername,innerinoutflag", null)) {
            boolean before = bill.getBoolean("innerinoutflag");
            InOutCollectHelper.setInnerInOutFlagIfNeed(Collections.singletonList(bill));
            if (before != bill.getBoolean("innerinoutflag")) {
                changed.add(bill);
            }
        }
        SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
        feedbackCustomdata(Collections.singletonMap("count", changed.size()));
    }
}
