package kd.tmc.fpm.business.spread.export;

import kd.bos.dataentity.Tuple;

/**
 * Exports report sheets to a file.
 */
public interface IReportFormsExport {

    /** Whether the export worked, with the url of the file, or the error. */
    Tuple<Boolean, String> export();
}
