package kd.tmc.fpm.business.domain.model.template;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.tmc.fpm.business.domain.enums.TemplateType;
import kd.tmc.fpm.business.domain.enums.TemplateUseType;

/**
 * A report template (fpm_template) of a body system: its kind and use, the orgs it is assigned
 * to, the report types, currencies and plan subjects it covers, the settings of its subjects and
 * the dimensions it lays out as page fields, rows and columns (each list by level).
 */
public class ReportTemplate implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private String name;
    private Long systemId;
    private TemplateType templateType;
    private TemplateUseType templateUse;
    private List<Long> userIdList = new ArrayList<>();
    private List<Long> reportTypeIds = new ArrayList<>();
    private List<Long> currencyIds = new ArrayList<>();
    private List<Long> subjectIds = new ArrayList<>();
    private List<TemplateAccountSetting> accountSettings = new ArrayList<>();
    private List<TemplateDim> pageDimList = new ArrayList<>();
    private List<TemplateDim> rowDimList = new ArrayList<>();
    private List<TemplateDim> colDimList = new ArrayList<>();
    private int maxLineCount;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** The body system. */
    public Long getSystemId() {
        return systemId;
    }

    public void setSystemId(Long systemId) {
        this.systemId = systemId;
    }

    public TemplateType getTemplateType() {
        return templateType;
    }

    public void setTemplateType(TemplateType templateType) {
        this.templateType = templateType;
    }

    public TemplateUseType getTemplateUse() {
        return templateUse;
    }

    public void setTemplateUse(TemplateUseType templateUse) {
        this.templateUse = templateUse;
    }

    /** The org members the template is assigned to. */
    public List<Long> getUserIdList() {
        return userIdList;
    }

    public void setUserIdList(List<Long> userIdList) {
        this.userIdList = userIdList;
    }

    public List<Long> getReportTypeIds() {
        return reportTypeIds;
    }

    /** The currency members the template covers. */
    public List<Long> getCurrencyIds() {
        return currencyIds;
    }

    /** The plan subject members the template covers. */
    public List<Long> getSubjectIds() {
        return subjectIds;
    }

    public List<TemplateAccountSetting> getAccountSettings() {
        return accountSettings;
    }

    public List<TemplateDim> getPageDimList() {
        return pageDimList;
    }

    public List<TemplateDim> getRowDimList() {
        return rowDimList;
    }

    public List<TemplateDim> getColDimList() {
        return colDimList;
    }

    /** The page, row and column dimensions, in that order. */
    public List<TemplateDim> getAllTemplateDim() {
        List<TemplateDim> all = new ArrayList<>(pageDimList);
        all.addAll(rowDimList);
        all.addAll(colDimList);
        return all;
    }

    /** The rows a detail sheet offers for entries; 20 when the template sets none. */
    public int getMaxLineCount() {
        return maxLineCount > 0 ? maxLineCount : 20;
    }

    public void setMaxLineCount(int maxLineCount) {
        this.maxLineCount = maxLineCount;
    }

    /**
     * The first row below the headers: on a fixed sheet one header row a column dimension (at
     * least one, for the amount caption); on a detail sheet a hidden row of the columns'
     * dimensions and a row of captions, and one more for the detail periods when the report's
     * period has them.
     */
    public int getDataStartRow(boolean hasDetailPeriod) {
        return templateType == TemplateType.DETAIL ? (hasDetailPeriod ? 3 : 2) : Math.max(1, colDimList.size());
    }

    /** The total rows below the headers: inflow, outflow and net inflow on a detail sheet, none on a fixed one. */
    public int getTotalRow() {
        return templateType == TemplateType.DETAIL ? 3 : 0;
    }
}
