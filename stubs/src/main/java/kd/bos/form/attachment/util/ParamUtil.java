// Stands in for the host platform: the parameters of the attachment preview.
package kd.bos.form.attachment.util;

public class ParamUtil {

    /** How the client previews a file: this host previews it by its preview url. */
    public static String getPreviewType() {
        return "url";
    }
}
