package kd.tmc.fpm.business.domain.model.template;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.tmc.fpm.business.domain.enums.DimLocation;
import kd.tmc.fpm.business.domain.enums.DimensionType;

/**
 * A dimension laid out by a template: where it lies on the sheet, at which level there, and the
 * members the template lays out of it.
 */
public class TemplateDim implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long dimensionId;
    private String dimensionName;
    private DimensionType dimType;
    private DimLocation location;
    private int level;
    private final List<Long> memberScope = new ArrayList<>();
    private boolean filterDim;
    private boolean expand;
    private boolean viDim;

    public Long getDimensionId() {
        return dimensionId;
    }

    public void setDimensionId(Long dimensionId) {
        this.dimensionId = dimensionId;
    }

    public String getDimensionName() {
        return dimensionName;
    }

    public void setDimensionName(String dimensionName) {
        this.dimensionName = dimensionName;
    }

    public DimensionType getDimType() {
        return dimType;
    }

    public void setDimType(DimensionType dimType) {
        this.dimType = dimType;
    }

    public DimLocation getLocation() {
        return location;
    }

    public void setLocation(DimLocation location) {
        this.location = location;
    }

    /** The level among the dimensions of the same place, 1 outermost. */
    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    /** The ids of the members the template lays out. */
    public List<Long> getMemberScope() {
        return memberScope;
    }

    /** Whether the report offers a filter on the dimension. */
    public boolean isFilterDim() {
        return filterDim;
    }

    public void setFilterDim(boolean filterDim) {
        this.filterDim = filterDim;
    }

    /** Whether each member gets a row or column of its own. */
    public boolean isExpand() {
        return expand;
    }

    public void setExpand(boolean expand) {
        this.expand = expand;
    }

    /** Whether the dimension is virtual (laid out for the sheet's own use, never filtered); no stored template marks one. */
    public boolean isViDim() {
        return viDim;
    }

    /** Whether the sheet shows the dimension as rows or columns, rather than as a page field. */
    public boolean isVisible() {
        return location != DimLocation.PAGE;
    }

    /** Whether the dimension is a detail field of a detail template. */
    public boolean isDetailDim() {
        return dimType == DimensionType.DETAILDIM;
    }
}
