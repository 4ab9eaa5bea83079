/*
 * Saves an uploaded spreadsheet as an attachment record and opens the platform's attachment
 * preview for it on a mobile form. The file is moved from temporary storage to the file service
 * under a freshly generated id, and a bos_attachment row is saved with that id. The saved
 * attachment is then read back to build session-encrypted preview and download URLs, each carrying
 * a CSRF ticket. The preview URL is requested once before preview is shown. The resulting
 * descriptor is cached in the page cache and passed to the view.
 */
package kd.tmc.fpm.formplugin.report;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.AttachmentView;
import kd.bos.form.attachment.util.ParamUtil;
import kd.bos.form.plugin.AbstractMobFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.session.EncreptSessionUtils;
import kd.bos.session.SessionManager;
import kd.bos.url.UrlService;
import kd.tmc.fpm.common.utils.GlobalIdUtil;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Base class for mobile report plugins; its only helper is setAttachPanelVal, which subclasses
 * call with a map holding the keys url, name, uid, size, type and modifytime.
 */
public class AbstractReportMobPlugin extends AbstractMobFormPlugin {
    private static final Log log = LogFactory.getLog(AbstractReportMobPlugin.class);

    protected void setAttachPanelVal(Map<String, Object> map, String appId, String formId) {
        // A new id is generated on every call, so each call creates a separate attachment record
        // rather than replacing an earlier one.
        long pkId = GlobalIdUtil.genGlobalLongId();
        // The returned path is stored as fFileId and also used below to build the preview URL.
        String urlstr = AttachmentServiceHelper.saveTempToFileService((String) map.get("url"), appId, formId, pkId,
                (String) map.get("name"));
        DynamicObject dynObj = BusinessDataServiceHelper.newDynamicObject("bos_attachment");
        dynObj.set("fBillType", "fpm_report_mob");
        dynObj.set("fnumber", map.get("uid"));
        dynObj.set("fInterID", pkId);
        dynObj.set("fFileId", urlstr);
        dynObj.set("fAttachmentName", map.get("name"));
        // The extension is always stored as xlsx, whatever the map's type value says.
        dynObj.set("fExtName", "xlsx");
        dynObj.set("fAttachmentSize", map.get("size"));
        dynObj.set("FBillStatus", "A");
        dynObj.set("fattachmentpanel", "attachmentfield");
        // The record must be saved before getAttachments runs, because that lookup by form id and
        // pkId is what finds it again.
        SaveServiceHelper.save(new DynamicObject[]{dynObj});
        List<Map<String, Object>> attachmentfield = AttachmentServiceHelper.getAttachments("fpm_report_mob", pkId, "attachmentfield");
        if(CollectionUtils.isNotEmpty(attachmentfield)){
            // Only the first attachment returned for this pkId is used.
            Map<String, Object> attachmentMap = attachmentfield.get(0);
            String url = EncreptSessionUtils.encryptSession(UrlService.getAttachmentPreviewUrl(urlstr));
            String csrfTokenValue = SessionManager.getCSRFTokenValue(RequestContext.get().getGlobalSessionId());
            // URL预览专用url拼接
            if (!url.contains("&kdedcba=")) {
                // The already encrypted URL is encrypted a second time only when it still lacks
                // the marker parameter.
                url = EncreptSessionUtils.encryptSession(url);
            }
            // The form id and ticket are appended after encryption, so they stay outside the
            // encrypted part of the URL.
            url = url + "&fId=fpm_report_mob&kd_cs_ticket=" + csrfTokenValue;
            String downloadUrl = (String) attachmentMap.get("url");
            // 根据相对路径生产绝对路径
            String domainUrl = UrlService.getDomainContextUrl();
            if (domainUrl == null) {
                throw new RuntimeException("domain.contextUrl is empty");
            }
            // A relative path is prefixed with the domain's download endpoint; a value already
            // starting with http is kept unchanged.
            if (!downloadUrl.startsWith("http")) {
                downloadUrl = domainUrl + "/attachment/download.do?path=" + downloadUrl;
            }
            // 下载专用url拼接
            if (!downloadUrl.contains("&kdedcba=")) {
                downloadUrl = EncreptSessionUtils.encryptSession(downloadUrl);
            }
            downloadUrl = downloadUrl + "&fId=fpm_report_mob&kd_cs_ticket=" + csrfTokenValue;
            Map<String, Object> previewMap = new HashMap<>(16);
            previewMap.put("downloadUrl", downloadUrl);
            // Both download keys get the same URL.
            previewMap.put("fileDownloadUrl", downloadUrl);
            previewMap.put("fileExt", map.get("type"));
            previewMap.put("fileId", map.get("uid"));
            previewMap.put("fileName", map.get("name"));
            previewMap.put("previewUrl", url);
            previewMap.put("previewType", ParamUtil.getPreviewType());
            previewMap.put("modifytime", map.get("modifytime"));
            log.info("previewMap put, fileId:{}, fileName:{}", previewMap.get("fileId"), previewMap.get("fileName"));
            // url预览前发一遍，确保原生附件预览不报错
            String result = AttachmentView.sendGet(url, null);
            try {
                // A status of error in the probe response shows its description and returns before
                // anything is cached or previewed; a parse failure only shows the exception
                // message and still goes on to preview.
                JSONObject resultMap = (JSONObject) JSON.parse(result);
                if (resultMap != null && "error".equals(resultMap.get("status"))) {
                    getView().showTipNotification(resultMap.get("description").toString());
                    return;
                }
            } catch (Exception exception) {
                getView().showTipNotification(exception.getMessage());
            }
            // The descriptor is cached as JSON under previewMap, so later handlers on this view
            // can reuse it.
            getView().getPageCache().put("previewMap", SerializationUtils.toJsonString(previewMap));
            getView().previewAttachment(previewMap);
        }else {
            // Reached when the saved attachment cannot be read back; nothing is cached or
            // previewed.
            getView().showErrorNotification(ResManager.loadKDString("附件下载失败","MobReportDetailPlugin_4", "epm-eb-formplugin", new Object[]{}));
        }
    }
}
