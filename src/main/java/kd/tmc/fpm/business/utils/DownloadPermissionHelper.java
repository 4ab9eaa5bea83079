package kd.tmc.fpm.business.utils;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * Checks that the person may download a file exported from a form: the current user must hold
 * the export permission item on the form's entity in its app; otherwise the download is refused
 * with an error.
 */
public class DownloadPermissionHelper {

    /** The permission item of exporting (by its number). */
    private static final String EXPORT_PERM_ITEM = "export";

    public static void controlExportPermission(String url, IFormView view) {
        String entityId = view.getEntityId();
        if (!PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), view.getFormShowParameter().getAppId(),
                entityId, EXPORT_PERM_ITEM)) {
            throw new KDBizException(String.format(ResManager.loadKDString("没有%1$s的导出权限，不能下载文件%2$s。", "DownloadPermissionHelper_0",
                    "tmc-fpm-business", new Object[0]), entityId, url));
        }
    }
}
