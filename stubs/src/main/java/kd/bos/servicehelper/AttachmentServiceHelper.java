// Stands in for the host platform: the files attached to a record's attachment panel.
package kd.bos.servicehelper;

import java.util.List;
import java.util.Map;

import host.Store;

public class AttachmentServiceHelper {

    /** Each file with its uid, name, size and url. */
    public static List<Map<String, Object>> getAttachments(String formId, Object pkId, String attachKey) {
        return Store.get().attachments(formId, pkId, attachKey);
    }
}
