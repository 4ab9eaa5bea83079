package kd.tmc.fpm.business.domain.model.report;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.tmc.fpm.business.domain.model.template.TemplateDim;

/**
 * One value of a report: the members (or entered values) of its dimensions, its plan amount and
 * its reference amount, the amounts of it locked and really spent; the values of one row of a
 * detail sheet share the row number. An adjustment of a plan adjustment bill is a value too: its
 * adjust amount, with the plan amount it was added to once the bill is audited.
 */
public class ReportData {

    private final List<TemplateDim> dimList = new ArrayList<>();
    private final List<Object> dimValList = new ArrayList<>();
    private BigDecimal planAmt;
    private BigDecimal referenceAmt;
    private BigDecimal lockAmt;
    private BigDecimal realAmt;
    private BigDecimal adjustAmt;
    private int rowNo;
    private List<Long> sourceIds = new ArrayList<>();

    /** The dimensions, in the order of getDimValList. */
    public List<TemplateDim> getDimList() {
        return dimList;
    }

    /** The member ids or values, one for each dimension of getDimList. */
    public List<Object> getDimValList() {
        return dimValList;
    }

    public void addDimVal(TemplateDim dim, Object value) {
        dimList.add(dim);
        dimValList.add(value);
    }

    /** Dimension id to member id or value. */
    public Map<Long, Object> getDimValMap() {
        Map<Long, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < dimList.size(); i++) {
            map.put(dimList.get(i).getDimensionId(), dimValList.get(i));
        }
        return map;
    }

    public BigDecimal getPlanAmt() {
        return planAmt;
    }

    public void setPlanAmt(BigDecimal planAmt) {
        this.planAmt = planAmt;
    }

    public BigDecimal getReferenceAmt() {
        return referenceAmt;
    }

    public void setReferenceAmt(BigDecimal referenceAmt) {
        this.referenceAmt = referenceAmt;
    }

    public BigDecimal getLockAmt() {
        return lockAmt;
    }

    public void setLockAmt(BigDecimal lockAmt) {
        this.lockAmt = lockAmt;
    }

    public BigDecimal getRealAmt() {
        return realAmt;
    }

    public void setRealAmt(BigDecimal realAmt) {
        this.realAmt = realAmt;
    }

    public BigDecimal getAdjustAmt() {
        return adjustAmt;
    }

    public void setAdjustAmt(BigDecimal adjustAmt) {
        this.adjustAmt = adjustAmt;
    }

    /** The row of a detail sheet the value belongs to, from 0; 0 for a fixed sheet. */
    public int getRowNo() {
        return rowNo;
    }

    public void setRowNo(int rowNo) {
        this.rowNo = rowNo;
    }

    /** The ids of the collection bills (fpm_inoutcollect) the smart fetch took the value from. */
    public List<Long> getSourceIds() {
        return sourceIds;
    }

    public void setSourceIds(List<Long> sourceIds) {
        this.sourceIds = sourceIds;
    }
}
