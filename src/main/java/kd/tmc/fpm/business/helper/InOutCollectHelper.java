package kd.tmc.fpm.business.helper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Rules of the in/out plan collection bill (fpm_inoutcollect).
 */
public class InOutCollectHelper {

    /** The counterparty type of an org inside the group. */
    private static final String INNER_OP_USER_TYPE = "bos_org";

    /**
     * Marks each bill as inner when its counterparty is an org of the group (innerinoutflag),
     * and clears the mark otherwise.
     */
    public static void setInnerInOutFlagIfNeed(List<DynamicObject> bills) {
        for (DynamicObject bill : bills) {
            boolean inner = INNER_OP_USER_TYPE.equals(bill.getString("opusertype")) && bill.get("opusername") != null;
            bill.set("innerinoutflag", inner);
        }
    }
}
