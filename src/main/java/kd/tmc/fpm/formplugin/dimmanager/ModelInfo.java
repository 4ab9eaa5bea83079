package kd.tmc.fpm.formplugin.dimmanager;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The body system the member list works in, by id.
 */
public class ModelInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String id;

    public ModelInfo(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    /** The app type of the body system (fpm_bodysysmanage.apptypevalue); 0 when it has none. */
    public int getAppTypeValue() {
        DynamicObject system = QueryServiceHelper.queryOne("fpm_bodysysmanage", "apptypevalue",
                new QFilter[]{new QFilter("id", "=", Long.valueOf(id))});
        return system == null ? 0 : system.getInt("apptypevalue");
    }
}
