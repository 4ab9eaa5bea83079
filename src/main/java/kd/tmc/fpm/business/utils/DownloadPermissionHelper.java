package kd.tmc.fpm.business.utils;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * Checks that the person may download a file exported from a form: the current user must hold
 * the export permission item on the form's entity in its app; otherwise the download is refused
 * with an error. A file exported from a list needs it on the records exported too (the user's data
 * rules of the permission).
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

    public static void controlListExportPermission(String url, List<Long> ids, IFormView view) {
        controlExportPermission(url, view);
        if (!PermissionServiceHelper.matchDataRule(RequestContext.get().getCurrUserId(), view.getFormShowParameter().getAppId(),
                view.getEntityId(), EXPORT_PERM_ITEM, new QFilter[]{new QFilter("id", "in", ids)})) {
            throw new KDBizException(String.format(ResManager.loadKDString("没有所选数据的导出权限，不能下载文件%s。", "DownloadPermissionHelper_1",
                    "tmc-fpm-business", new Object[0]), url));
        }
    }
}
