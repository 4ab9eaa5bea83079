package kd.tmc.fpm.business.domain.model.report;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.tmc.fpm.business.domain.enums.AmountUnit;
import kd.tmc.fpm.business.domain.enums.AnalysisReportType;
import kd.tmc.fpm.business.domain.enums.BillState;
import kd.tmc.fpm.business.domain.enums.ReportStatus;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;

/**
 * What an analysis sums: the reports of a body system, report type, periods and orgs, the members
 * of the other dimensions, and how amounts are shown (report currency, rate table and date,
 * amount unit).
 */
public class AnalysisHeader {

    private String dimType;
    private Long bodySystemId;
    private Long reportTypeId;
    private List<Long> periodId = new ArrayList<>();
    private List<Long> org = new ArrayList<>();
    private List<Long> subjects = new ArrayList<>();
    private List<Long> currency = new ArrayList<>();
    private List<Long> company = new ArrayList<>();
    private List<Long> settlementMethod = new ArrayList<>();
    private Map<String, List<Long>> customDimension = new HashMap<>();
    private List<Long> metricIds = new ArrayList<>();
    private Long reportCurrency;
    private boolean containDetailReportType;
    private boolean displaycurrency;
    private String internalOffsetState;
    private String flow;
    private String plannversion;
    private AmountUnit amountUnit;
    private Long exchangeRateTableId;
    private Date exchangeRateDate;
    private List<BillState> billStateList = new ArrayList<>();
    private List<ReportStatus> reportStatusList = new ArrayList<>();
    private ReportTemplate parentViewTemplate;
    private AnalysisReportType parentAnalyseReportType;

    /** The number of the dimension the analysis lays out across its columns. */
    public String getDimType() {
        return dimType;
    }

    public void setDimType(String dimType) {
        this.dimType = dimType;
    }

    public Long getBodySystemId() {
        return bodySystemId;
    }

    public void setBodySystemId(Long bodySystemId) {
        this.bodySystemId = bodySystemId;
    }

    public Long getReportTypeId() {
        return reportTypeId;
    }

    public void setReportTypeId(Long reportTypeId) {
        this.reportTypeId = reportTypeId;
    }

    /** The period members of the reports summed. */
    public List<Long> getPeriodId() {
        return periodId;
    }

    public void setPeriodId(List<Long> periodId) {
        this.periodId = periodId;
    }

    /** The org members of the reports summed; all when empty. */
    public List<Long> getOrg() {
        return org;
    }

    public void setOrg(List<Long> org) {
        this.org = org;
    }

    /** The plan subject members shown; all (of the flow) when empty. */
    public List<Long> getSubjects() {
        return subjects;
    }

    public void setSubjects(List<Long> subjects) {
        this.subjects = subjects;
    }

    /** The currency members summed; all when empty. */
    public List<Long> getCurrency() {
        return currency;
    }

    public void setCurrency(List<Long> currency) {
        this.currency = currency;
    }

    /** The company members summed; all when empty. */
    public List<Long> getCompany() {
        return company;
    }

    public void setCompany(List<Long> company) {
        this.company = company;
    }

    /** The settlement type members summed; all when empty. */
    public List<Long> getSettlementMethod() {
        return settlementMethod;
    }

    public void setSettlementMethod(List<Long> settlementMethod) {
        this.settlementMethod = settlementMethod;
    }

    /** Custom dimension number to the members summed; a dimension not named takes all. */
    public Map<String, List<Long>> getCustomDimension() {
        return customDimension;
    }

    public void setCustomDimension(Map<String, List<Long>> customDimension) {
        this.customDimension = customDimension;
    }

    /** The metric members shown as columns; none lays out no metric columns. */
    public List<Long> getMetricIds() {
        return metricIds;
    }

    public void setMetricIds(List<Long> metricIds) {
        this.metricIds = metricIds;
    }

    /** The currency member amounts are converted into. */
    public Long getReportCurrency() {
        return reportCurrency;
    }

    public void setReportCurrency(Long reportCurrency) {
        this.reportCurrency = reportCurrency;
    }

    /** Whether values of the detail periods below a report's period are summed too. */
    public boolean isContainDetailReportType() {
        return containDetailReportType;
    }

    public void setContainDetailReportType(boolean containDetailReportType) {
        this.containDetailReportType = containDetailReportType;
    }

    /** Whether each currency gets rows of its own, in its own amounts. */
    public boolean isDisplaycurrency() {
        return displaycurrency;
    }

    public void setDisplaycurrency(boolean displaycurrency) {
        this.displaycurrency = displaycurrency;
    }

    public void setInternalOffsetState(String internalOffsetState) {
        this.internalOffsetState = internalOffsetState;
    }

    /** The flow (FlowEnum value) of the subjects shown. */
    public String getFlow() {
        return flow;
    }

    public void setFlow(String flow) {
        this.flow = flow;
    }

    public void setPlannversion(String plannversion) {
        this.plannversion = plannversion;
    }

    public AmountUnit getAmountUnit() {
        return amountUnit;
    }

    public void setAmountUnit(AmountUnit amountUnit) {
        this.amountUnit = amountUnit;
    }

    public Long getExchangeRateTableId() {
        return exchangeRateTableId;
    }

    public void setExchangeRateTableId(Long exchangeRateTableId) {
        this.exchangeRateTableId = exchangeRateTableId;
    }

    public Date getExchangeRateDate() {
        return exchangeRateDate;
    }

    public void setExchangeRateDate(Date exchangeRateDate) {
        this.exchangeRateDate = exchangeRateDate;
    }

    /** The bill states of the reports summed; all when empty. */
    public List<BillState> getBillStateList() {
        return billStateList;
    }

    public void setBillStateList(List<BillState> billStateList) {
        this.billStateList = billStateList;
    }

    /** The plan states of the reports summed; all when empty. */
    public List<ReportStatus> getReportStatusList() {
        return reportStatusList;
    }

    public void setReportStatusList(List<ReportStatus> reportStatusList) {
        this.reportStatusList = reportStatusList;
    }

    /** The template of the analysis a query analysis was opened from. */
    public ReportTemplate getParentViewTemplate() {
        return parentViewTemplate;
    }

    public void setParentViewTemplate(ReportTemplate parentViewTemplate) {
        this.parentViewTemplate = parentViewTemplate;
    }

    public void setParentAnalyseReportType(AnalysisReportType parentAnalyseReportType) {
        this.parentAnalyseReportType = parentAnalyseReportType;
    }
}
