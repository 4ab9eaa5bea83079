package kd.tmc.fpm.business.spread.export.excel.impl;

import java.util.Set;

import kd.bos.dataentity.Tuple;

/**
 * Exports plan reports, a sheet each, to an Excel file.
 */
public class ReportPlanFormsExportImpl extends AbsReportFormsExportExcel {

    private final Set<Long> reportIds;

    public ReportPlanFormsExportImpl(Set<Long> reportIds) {
        this.reportIds = reportIds;
    }

    @Override
    public Tuple<Boolean, String> export() {
        throw new UnsupportedOperationException("The Excel export of reports " + reportIds + " comes with the exports (the report sheet, part 2).");
    }
}
