// Stands in for the host platform: requests to the host's attachment services.
package kd.bos.entity.operate;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

public class AttachmentView {

    /**
     * A GET request to an attachment service; this host answers the preview probe: the status of
     * the file its "path" parameter names in the files folder, as JSON.
     */
    public static String sendGet(String url, Map<String, String> headers) {
        Map<String, Object> answer = new LinkedHashMap<>();
        String path = parameter(url, "path");
        if (path != null && Files.isRegularFile(Paths.get(path))) {
            answer.put("status", "success");
        } else {
            answer.put("status", "error");
            answer.put("description", "文件不存在：" + path);
        }
        return JSON.toJSONString(answer);
    }

    private static String parameter(String url, String name) {
        int query = url.indexOf('?');
        for (String pair : url.substring(query + 1).split("&")) {
            if (query >= 0 && pair.startsWith(name + "=")) {
                try {
                    return URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8.name());
                } catch (UnsupportedEncodingException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return null;
    }
}
