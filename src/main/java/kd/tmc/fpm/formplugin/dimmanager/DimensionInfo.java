package kd.tmc.fpm.formplugin.dimmanager;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fpm.common.enums.DimsionEnums;

/**
 * A dimension of the body system, read from fpm_dimension. Its number is the dimension kind
 * (basedata, e.g. "Org" or "Custom"), the value its members carry in dimtype.
 */
public class DimensionInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String id;
    private final String number;
    private final String name;
    private final String cffName;
    private final String memberFrom;
    private final String relBaseData;

    public DimensionInfo(String id) {
        DynamicObject dimension = BusinessDataServiceHelper.loadSingle(Long.valueOf(id), "fpm_dimension");
        this.id = id;
        String kind = dimension.getString("basedata");
        this.number = kind == null || kind.isEmpty() ? dimension.getString("number") : kind;
        this.name = dimension.getString("name");
        this.cffName = dimension.getString("cffname");
        this.memberFrom = dimension.getString("memberfrom");
        DynamicObject relBaseData = dimension.getDynamicObject("relbasedata");
        this.relBaseData = relBaseData == null ? null : relBaseData.getString("number");
    }

    public String getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public String getCffName() {
        return cffName;
    }

    public String getMemberFrom() {
        return memberFrom;
    }

    /** The entity the members come from, for a dimension sourced from base data. */
    public String getRelBaseData() {
        return relBaseData;
    }

    /** The member form of the dimension's kind. */
    public Object getMembermodel() {
        DimsionEnums kind = DimsionEnums.getDimsionByNumber(number);
        return kind == null ? null : kind.getMetadata();
    }

    /** Whether the dimension is preset in every body system. */
    public boolean isSysDimension() {
        return DimsionEnums.isMainDim(number);
    }
}
