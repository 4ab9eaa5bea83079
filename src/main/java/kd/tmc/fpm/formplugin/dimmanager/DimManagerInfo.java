package kd.tmc.fpm.formplugin.dimmanager;

import java.io.Serializable;

/**
 * What the member list works on: the body system, the dimension and the member chosen. It is
 * kept in the page cache between requests.
 */
public class DimManagerInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private ModelInfo model;
    private DimensionInfo dimension;
    private MemberInfo member;

    public ModelInfo getModel() {
        return model;
    }

    public void setModel(String id) {
        this.model = id == null ? null : new ModelInfo(id);
    }

    public DimensionInfo getDimension() {
        return dimension;
    }

    /** Sets the dimension by its id; an empty id leaves no dimension chosen. */
    public void setDimension(String id) {
        this.dimension = id == null || id.isEmpty() ? null : new DimensionInfo(id);
    }

    public MemberInfo getMember() {
        return member;
    }

    public void setMember(String id) {
        this.member = id == null || id.isEmpty() ? null : new MemberInfo(id);
    }
}
