package kd.tmc.fpm.formplugin.helper;

import java.util.Map;

import kd.bos.form.IFormView;
import kd.bos.schedule.form.JobFormInfo;

/**
 * Makes the background job that imports a report file.
 */
public class ReportImportJobHelper {

    public static JobFormInfo getJobFormInfo(Map<String, Object> importParams, IFormView view) {
        throw new UnsupportedOperationException("The import job comes with the imports (the report sheet, part 2).");
    }
}
