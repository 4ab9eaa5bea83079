package kd.tmc.fpm.business.mvc.service.dto;

import java.util.Date;
import java.util.List;

/**
 * What the inner trade query (fpm_innertrade_query) asks the pool for: the system, report type,
 * report periods and org (with the orgs below it), the currencies and match statuses shown (all
 * when none are given), whether matched rows and the values of saved reports are shown, and how
 * amounts are converted: rate table, rate date, statistical currency and amount unit.
 */
public class ReportInnerTradeQueryDTO {

    private Long systemId;
    private Long reportTypeId;
    private List<Long> periodIds;
    private Long reportOrgId;
    private List<Long> currencyIds;
    private List<String> matchStatus;
    private boolean showZeroDifferenceAmount;
    private boolean includeUnsavedData;
    private String amountUnit;
    private Long exchangeRateTableId;
    private Date exchangeRateDate;
    private Long statisticalCurrencyId;

    public Long getSystemId() {
        return systemId;
    }

    public void setSystemId(Long systemId) {
        this.systemId = systemId;
    }

    public Long getReportTypeId() {
        return reportTypeId;
    }

    public void setReportTypeId(Long reportTypeId) {
        this.reportTypeId = reportTypeId;
    }

    /** The report periods (fpm_member). */
    public List<Long> getPeriodIds() {
        return periodIds;
    }

    public void setPeriodIds(List<Long> periodIds) {
        this.periodIds = periodIds;
    }

    public Long getReportOrgId() {
        return reportOrgId;
    }

    public void setReportOrgId(Long reportOrgId) {
        this.reportOrgId = reportOrgId;
    }

    /** The currency members shown; null for all. */
    public List<Long> getCurrencyIds() {
        return currencyIds;
    }

    public void setCurrencyIds(List<Long> currencyIds) {
        this.currencyIds = currencyIds;
    }

    /** The match statuses shown (InnerTradeMatchStsEnum numbers); null for all. */
    public List<String> getMatchStatus() {
        return matchStatus;
    }

    public void setMatchStatus(List<String> matchStatus) {
        this.matchStatus = matchStatus;
    }

    public boolean isShowZeroDifferenceAmount() {
        return showZeroDifferenceAmount;
    }

    public void setShowZeroDifferenceAmount(boolean showZeroDifferenceAmount) {
        this.showZeroDifferenceAmount = showZeroDifferenceAmount;
    }

    public boolean isIncludeUnsavedData() {
        return includeUnsavedData;
    }

    public void setIncludeUnsavedData(boolean includeUnsavedData) {
        this.includeUnsavedData = includeUnsavedData;
    }

    public String getAmountUnit() {
        return amountUnit;
    }

    public void setAmountUnit(String amountUnit) {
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

    /** The currency (bd_currency) amounts are converted into. */
    public Long getStatisticalCurrencyId() {
        return statisticalCurrencyId;
    }

    public void setStatisticalCurrencyId(Long statisticalCurrencyId) {
        this.statisticalCurrencyId = statisticalCurrencyId;
    }
}
