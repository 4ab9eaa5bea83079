package kd.tmc.fpm.business.utils;

import kd.bos.form.IFormView;

/**
 * Checks that the person may download an exported file.
 */
public class DownloadPermissionHelper {

    public static void controlExportPermission(String url, IFormView view) {
        throw new UnsupportedOperationException("The export permission of " + url + " comes with the exports (the report sheet, part 2).");
    }
}
