package kd.tmc.fpm.business.domain.model.dimension;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import com.alibaba.fastjson.annotation.JSONField;

import kd.tmc.fpm.business.domain.enums.DimensionType;

/**
 * A body system (fpm_bodysysmanage) with its main dimensions and the detail fields of its detail
 * templates.
 */
public class FundPlanSystem {

    private Long id;
    private String number;
    private String name;
    private List<Dimension> dimList = new ArrayList<>();
    private List<ReportPeriodType> periodTypeList = new ArrayList<>();

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** The main dimensions, then the detail fields. */
    public List<Dimension> getDimList() {
        return dimList;
    }

    /** The main dimension of that kind, or null. */
    public Dimension getMainDimensionByDimType(DimensionType dimType) {
        return dimList.stream().filter(dimension -> dimension.getDimType() == dimType).findFirst().orElse(null);
    }

    /** The custom dimensions, in the order of the system's dimensions. */
    @JSONField(serialize = false)
    public List<Dimension> getCustomDimensionByDimType() {
        return dimList.stream().filter(dimension -> dimension.getDimType() == DimensionType.CUSTOM).collect(Collectors.toList());
    }

    /** The dimension with that id, or null. */
    public Dimension getMainDimensionByDimensionId(Long dimensionId) {
        return dimList.stream().filter(dimension -> dimension.getId().equals(dimensionId)).findFirst().orElse(null);
    }

    /** The report types the system plans by. */
    public List<ReportPeriodType> getPeriodTypeList() {
        return periodTypeList;
    }

    /** The report type with that id, or null. */
    public ReportPeriodType getPeriodTypeByPeriodTypeId(Long periodTypeId) {
        return periodTypeList.stream().filter(type -> type.getId().equals(periodTypeId)).findFirst().orElse(null);
    }
}
