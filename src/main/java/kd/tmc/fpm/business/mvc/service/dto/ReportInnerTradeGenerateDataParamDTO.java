package kd.tmc.fpm.business.mvc.service.dto;

import java.util.List;

/**
 * What the inner-trade pool writes into a report: the page's report state (JSON), the report, the
 * page members shown, the last row of the page holding data, and the pool rows waiting for cells.
 */
public class ReportInnerTradeGenerateDataParamDTO {

    private String reportManagerJson;
    private Long reportId;
    private List<Long> pageDimValList;
    private int curPageDataMaxRow;
    private List<Object> waitGenerateDataList;

    public String getReportManagerJson() {
        return reportManagerJson;
    }

    public void setReportManagerJson(String reportManagerJson) {
        this.reportManagerJson = reportManagerJson;
    }

    public void setReportId(Long reportId) {
        this.reportId = reportId;
    }

    public void setPageDimValList(List<Long> pageDimValList) {
        this.pageDimValList = pageDimValList;
    }

    public int getCurPageDataMaxRow() {
        return curPageDataMaxRow;
    }

    public void setCurPageDataMaxRow(int curPageDataMaxRow) {
        this.curPageDataMaxRow = curPageDataMaxRow;
    }

    public List<Object> getWaitGenerateDataList() {
        return waitGenerateDataList;
    }

    public void setWaitGenerateDataList(List<Object> waitGenerateDataList) {
        this.waitGenerateDataList = waitGenerateDataList;
    }
}
