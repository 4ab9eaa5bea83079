package kd.tmc.fpm.business.spread.export.excel.impl;

import kd.bos.dataentity.Tuple;

/**
 * Exports report sheets to an Excel file.
 */
public abstract class AbsReportFormsExportExcel {

    /** Whether the export worked, with the url of the file, or the error. */
    public abstract Tuple<Boolean, String> export();
}
