// Stands in for the host platform: the urls of the host's web services.
package kd.bos.url;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class UrlService {

    /** The address of the host (setting fpm.domain.url). */
    public static String getDomainContextUrl() {
        return System.getProperty("fpm.domain.url", "http://localhost:8080/fpm");
    }

    /** The url that previews a file of the file service by its path. */
    public static String getAttachmentPreviewUrl(String path) {
        try {
            return getDomainContextUrl() + "/attachment/preview.do?path=" + URLEncoder.encode(path, StandardCharsets.UTF_8.name());
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
