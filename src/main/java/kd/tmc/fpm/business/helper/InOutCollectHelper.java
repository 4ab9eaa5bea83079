package kd.tmc.fpm.business.helper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.fpm.common.enums.InoutOpUserTypeEnum;

/**
 * Rules of the in/out plan collection bill (fpm_inoutcollect).
 */
public class InOutCollectHelper {

    /**
     * Marks each bill as inner when its counterparty is an org of the group (innerinoutflag),
     * and clears the mark otherwise.
     */
    public static void setInnerInOutFlagIfNeed(List<DynamicObject> bills) {
        for (DynamicObject bill : bills) {
            boolean inner = InoutOpUserTypeEnum.BOS_ORG.getCode().equals(bill.getString("opusertype")) && bill.get("opusername") != null;
            bill.set("innerinoutflag", inner);
        }
    }
}
