package kd.tmc.fpm.formplugin.dimmanager;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * A dimension member, read from fpm_member: the parent a new member is added under.
 */
public class MemberInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String id;
    private final int level;

    public MemberInfo(String id) {
        DynamicObject member = BusinessDataServiceHelper.loadSingle(Long.valueOf(id), "fpm_member");
        this.id = id;
        this.level = member == null ? 0 : member.getInt("level");
    }

    public String getId() {
        return id;
    }

    public int getLevel() {
        return level;
    }
}
